/*
 * Stand-in for the service both MIDlets talk to: a small Java SE HTTP server on loopback that speaks
 * the protocol of PacketLink (one POST a request: code, session token, string arguments; the answer:
 * a status and rows of strings). It keeps its data in memory while it runs. The requests are
 * described in PROTOCOL.md beside this file. This file holds the HTTP plumbing, the dispatch, sign-up
 * and login with the server notices; ServiceMail and ServiceAccounts do the rest.
 *
 * Start: java -cp target/test-classes ServiceStub [port] [--data start.properties]
 * (port 0 or none picks a free one; the port is printed on the first line; the start data file
 * gives the notices, payment methods and mail providers, see PROTOCOL.md).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceStub {

    /** Answer statuses (PROTOCOL.md, "Statuses"). */
    public static final int OK = 0;
    /** Status of a request the server does not know. */
    public static final int UNKNOWN = 1;
    public static final int NO_SESSION = 2;
    public static final int BAD_ARGS = 3;
    public static final int NOT_FOUND = 4;
    public static final int WRONG_CODE = 5;
    public static final int NAME_TAKEN = 6;
    public static final int NOT_ALLOWED = 7;
    public static final int NO_SENDER = 8;
    public static final int TERMS = 9;
    public static final int BAD_LOGIN = 10;
    public static final int NOT_EMPTY = 1283;

    private HttpServer http;
    final ServiceStore store = new ServiceStore();
    private final ServiceMail mail = new ServiceMail(store);
    private final ServiceAccounts accounts = new ServiceAccounts(store);

    public ServiceStub(int port) throws IOException {
        http = listen(port);
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        return server;
    }

    /** A server that starts with the notices, payment methods and providers of a start data file. */
    public ServiceStub(int port, String dataFile) throws IOException {
        this(port);
        if (dataFile != null) {
            store.load(dataFile);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Listens again on the same port after stop(), with the data kept: the service was away a while. */
    public void restart() throws IOException {
        http = listen(port());
        http.start();
    }

    /** The answer to one request: a status and its rows. */
    public static final class Reply {
        public final int status;
        public final List<String[]> rows = new ArrayList<>();

        public Reply(int status) {
            this.status = status;
        }

        public Reply row(String... columns) {
            rows.add(columns);
            return this;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try (DataInputStream in = new DataInputStream(ex.getRequestBody())) {
            int code = in.readShort();
            String token = in.readUTF();
            String[] args = new String[in.readShort()];
            for (int i = 0; i < args.length; i++) {
                args[i] = in.readUTF();
            }
            reply = handle(code, token, args);
        } catch (IOException e) {
            reply = new Reply(BAD_ARGS);
        } catch (RuntimeException e) {
            reply = new Reply(UNKNOWN);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(reply.status);
        out.writeShort(reply.rows.size());
        for (String[] row : reply.rows) {
            out.writeShort(row.length);
            for (String column : row) {
                out.writeUTF(column == null ? "" : column);
            }
        }
        ex.sendResponseHeaders(200, bytes.size());
        ex.getResponseBody().write(bytes.toByteArray());
        ex.close();
    }

    /** Answers one request. */
    synchronized Reply handle(int code, String token, String[] args) {
        try {
            switch (code) {
                case 1284:
                    return register(args);
                case 1285:
                    return requestCode(args);
                case 1286:
                    return cancelRegistration(args);
                case 1287:
                    return verifyPin(args);
                case 1288:
                    return login(args);
                default:
                    break;
            }
            ServiceStore.Account a = store.sessions.get(token);
            return a == null ? new Reply(NO_SESSION) : answer(code, a, args);
        } catch (ServiceStore.Refusal r) {
            return new Reply(r.status);
        }
    }

    /** Answers a request of a signed-in account. */
    private Reply answer(int code, ServiceStore.Account a, String[] args) {
        switch (code) {
            case 1291:
                return acceptRate(a);
            case 1293:
                return acceptSuggestion(a, args);
            case 1295:
                return answerInvite(a, args);
            default:
                Reply reply = mail.answer(code, a, args);
                return reply != null ? reply : accounts.answer(code, a, args);
        }
    }

    // ================================================================ sign-up and login

    /** 1284 register [number, name]: makes a code and "sends" it by SMS. */
    private Reply register(String[] args) {
        String number = ServiceStore.number(ServiceStore.arg(args, 0));
        ServiceStore.refuseIf(number == null || number.replace("+", "").length() < 4, BAD_ARGS);
        store.pending.keySet().removeIf(n -> ServiceStore.sameNumber(n, number));
        store.pending.put(number, new String[] { "", ServiceStore.arg(args, 1) });
        sendCode(number);
        ServiceStore.Account existing = store.byNumber(number);
        return new Reply(OK).row(number, existing != null ? "1" : "0", existing != null ? existing.name : "");
    }

    private void sendCode(String number) {
        String code = String.format("%04d", store.random.nextInt(10000));
        store.pending.get(number)[0] = code;
        store.gateway("SMS to " + number + ": " + code);
    }

    /** The number of the pending registration that argument 0 names. */
    private String pending(String[] args) {
        String number = ServiceStore.number(ServiceStore.arg(args, 0));
        for (String n : store.pending.keySet()) {
            if (number != null && ServiceStore.sameNumber(n, number)) {
                return n;
            }
        }
        throw new ServiceStore.Refusal(NOT_FOUND);
    }

    /** 1285 requestCode [number]: a new code for a pending registration. */
    private Reply requestCode(String[] args) {
        String number = pending(args);
        sendCode(number);
        return new Reply(OK).row(number);
    }

    /** 1286 cancelAccount [number]: drops a pending registration. */
    private Reply cancelRegistration(String[] args) {
        store.pending.remove(pending(args));
        return new Reply(OK);
    }

    /** 1287 verifyPin [number, pin]: checks the code; answers the credentials to log in with. */
    private Reply verifyPin(String[] args) {
        String number = pending(args);
        String[] pending = store.pending.get(number);
        String pin = ServiceStore.arg(args, 1);
        while (pin.length() > 0 && pin.length() < 4) {
            pin = "0" + pin;
        }
        ServiceStore.refuseIf(!pin.equals(pending[0]), WRONG_CODE);
        store.pending.remove(number);
        ServiceStore.Account a = store.byNumber(number);
        if (a == null) {
            String name = pending[1].length() > 0 ? pending[1] : number;
            a = new ServiceStore.Account(store.newId(), number, name, store.randomHex(16));
            store.accounts.put(a.id, a);
        } else if (pending[1].length() > 0) {
            a.name = pending[1];
        }
        return new Reply(OK).row(String.valueOf(a.id), a.secret, a.number, a.name);
    }

    /**
     * 1288 login [accountId, secret, termsId]: opens a session. While the start data has terms the
     * account has not accepted, the answer is TERMS with the terms; a login that names their id
     * accepts them. The notices the account has not been given yet follow the session row.
     */
    private Reply login(String[] args) {
        ServiceStore.Account a = store.accounts.get(ServiceStore.toInt(ServiceStore.arg(args, 0)));
        ServiceStore.refuseIf(a == null || !a.secret.equals(ServiceStore.arg(args, 1)), BAD_LOGIN);
        String terms = store.data("terms.text");
        String termsId = store.data.getProperty("terms.id", "1").trim();
        if (terms.length() > 0 && !a.termsAccepted.equals(termsId)) {
            if (!ServiceStore.arg(args, 2).equals(termsId)) {
                return new Reply(TERMS).row("terms", termsId, store.data("terms.title"), terms);
            }
            a.termsAccepted = termsId;
        }
        String token = store.randomHex(24);
        store.sessions.put(token, a);
        Reply reply = new Reply(OK).row("session", token, String.valueOf(a.id), a.number, a.name, a.mailbox);
        if (store.data("rate.link").length() > 0 && a.noticesGiven.add("rate")) {
            reply.row("rate", store.data("rate.type"), store.data("rate.link"));
        }
        if (store.data("suggest.text").length() > 0 && a.noticesGiven.add("suggest")) {
            reply.row("suggest", store.data("suggest.mode"), store.data("suggest.text"), store.data("suggest.number"));
        }
        String inviteId = store.data.getProperty("invite.id", "1").trim();
        if (store.data("invite.text").length() > 0 && a.noticesGiven.add("invite:" + inviteId)) {
            List<String> row = new ArrayList<>(Arrays.asList("invite", inviteId, store.data("invite.text")));
            row.addAll(inviteChoices());
            reply.rows.add(row.toArray(new String[0]));
        }
        return reply;
    }

    private List<String> inviteChoices() {
        String choices = store.data("invite.choices");
        return choices.length() == 0 ? new ArrayList<>() : Arrays.asList(choices.split("\\|"));
    }

    // ================================================================ answers to the notices

    /** 1291 acceptNotice []: the account follows the rate prompt. */
    private Reply acceptRate(ServiceStore.Account a) {
        ServiceStore.refuseIf(!a.noticesGiven.contains("rate"), NOT_FOUND);
        a.answers.put("rate", "accepted");
        return new Reply(OK).row(store.data("rate.link"));
    }

    /** 1293 acceptUpdate [number]: accepts the suggestion; with a number, sends it the suggestion by SMS. */
    private Reply acceptSuggestion(ServiceStore.Account a, String[] args) {
        ServiceStore.refuseIf(!a.noticesGiven.contains("suggest"), NOT_FOUND);
        String given = ServiceStore.arg(args, 0);
        String number = given.length() == 0 ? "" : ServiceStore.number(given);
        ServiceStore.refuseIf(number == null, BAD_ARGS);
        if (number.length() > 0) {
            String sms = store.data("suggest.sms");
            store.gateway("SMS to " + number + ": " + (sms.length() > 0 ? sms : store.data("suggest.text")));
        }
        a.answers.put("suggest", number.length() > 0 ? number : "accepted");
        return new Reply(OK).row(number);
    }

    /** 1295 answerInvite [inviteId, choice]: records the choice (-1 = declined). */
    private Reply answerInvite(ServiceStore.Account a, String[] args) {
        String id = ServiceStore.arg(args, 0);
        ServiceStore.refuseIf(!a.noticesGiven.contains("invite:" + id), NOT_FOUND);
        int choice = ServiceStore.intArg(args, 1);
        List<String> choices = inviteChoices();
        ServiceStore.refuseIf(choice < -1 || choice >= choices.size(), BAD_ARGS);
        String label = choice < 0 ? "" : choices.get(choice);
        a.answers.put("invite:" + id, String.valueOf(choice));
        return new Reply(OK).row(id, String.valueOf(choice), label);
    }

    // ================================================================ for tests

    /** The last sign-up code "sent" to a number, or null. */
    public synchronized String lastCode(String number) {
        String n = ServiceStore.number(number);
        String[] pending = n == null ? null : store.pending.get(n);
        return pending == null ? null : pending[0];
    }

    /** The lines the SMS, mail and call gateway stand-ins "sent", oldest first. */
    public synchronized List<String> gatewayLines() {
        return new ArrayList<>(store.gateway);
    }

    /** The answers the account with this number gave to the notices (key "rate", "suggest", "invite:<id>"). */
    public synchronized Map<String, String> noticeAnswers(String number) {
        ServiceStore.Account a = store.byNumber(number);
        return a == null ? null : new LinkedHashMap<>(a.answers);
    }

    /** Answers a request as the account with this number would get it (no token needed), or null. */
    public synchronized Reply ask(String number, int code, String... args) {
        ServiceStore.Account a = store.byNumber(number);
        try {
            return a == null ? null : answer(code, a, args);
        } catch (ServiceStore.Refusal r) {
            return new Reply(r.status);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String data = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data") && i + 1 < args.length) {
                data = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        ServiceStub stub = new ServiceStub(port, data);
        stub.start();
        System.out.println(stub.port());
        System.out.flush();
    }
}
