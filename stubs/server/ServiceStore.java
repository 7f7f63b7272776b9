/*
 * Stand-in for the service both MIDlets talk to: its data, kept in memory while the server runs.
 * Accounts with their profile, folders, messages, contact backups, external accounts, payment
 * attempts; the open sessions and pending registrations; the post timeline; the lines
 * the SMS / mail / call gateway stand-ins "sent"; and the start data (notices, payment methods).
 * See PROTOCOL.md.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.HashSet;
import java.util.stream.Collectors;

final class ServiceStore {

    /** A message is split into parts of this many characters. */
    static final int PART = 1000;

    /** Folder ids: inbox, sent; user folders count up from FIRST_USER; -2 is the post timeline. */
    static final int INBOX = 1, SENT = 2, FIRST_USER = 3, NEWS = -2, SEARCH = -1;

    /** External account kinds and the statuses the server gives them. */
    static final int KIND_LOGIN = 2, KIND_SERVER = 4, KIND_POSTS = 16;
    static final int ACTIVE = 0, INCOMPLETE = 2, DISABLED = 5;

    /** A request the server turns down, with the status of its answer. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    static final class Folder {
        final int id;
        String name;

        Folder(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Message implements Cloneable {
        int id;
        int folder;
        int type;
        int state;
        long time;
        int serial;
        String from = "", fromName = "", subject = "", text = "";
        /** Recipients: [address, name, role "to"|"cc"|"bcc"]. */
        List<String[]> to = new ArrayList<>();

        /** A copy with its own id and recipient list, for a delivery. */
        Message copy(int newId) {
            try {
                Message m = (Message) clone();
                m.id = newId;
                m.to = new ArrayList<>(to);
                return m;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        int parts() {
            return Math.max(1, (text.length() + PART - 1) / PART);
        }

        String part(int n) {
            return text.substring(Math.min(text.length(), n * PART), Math.min(text.length(), (n + 1) * PART));
        }

        boolean contains(String query) {
            String q = query.toLowerCase();
            StringBuilder all = new StringBuilder().append(from).append('\n').append(fromName).append('\n')
                    .append(subject).append('\n').append(text);
            for (String[] r : to) {
                all.append('\n').append(r[0]).append('\n').append(r[1]);
            }
            return all.toString().toLowerCase().contains(q);
        }
    }

    static final class Backup {
        final int id;
        final String name;
        final long time;
        final List<String> records = new ArrayList<>();

        Backup(int id, String name, long time) {
            this.id = id;
            this.name = name;
            this.time = time;
        }
    }

    static final class Account {
        final int id;
        final String number;
        String name;
        final String secret;
        String mailbox = "";
        String termsAccepted = "";
        final Map<Integer, Folder> folders = new TreeMap<>();
        int nextFolder = FIRST_USER;
        final List<Message> messages = new ArrayList<>();
        final List<Backup> backups = new ArrayList<>();
        /** External accounts, 17 columns each (PROTOCOL.md, "External accounts"). */
        final List<String[]> externals = new ArrayList<>();
        /** Payment attempts: [id, time, method, option, "unpaid", text]. */
        final List<String[]> payments = new ArrayList<>();
        /** Notices already given at login, and the answers to them. */
        final Set<String> noticesGiven = new HashSet<>();
        final Map<String, String> answers = new LinkedHashMap<>();
        /** The message serial the last poll reported up to. */
        int polled;
        int sentCount;
        int callCount;

        Account(int id, String number, String name, String secret) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.secret = secret;
            folders.put(INBOX, new Folder(INBOX, "Inbox"));
            folders.put(SENT, new Folder(SENT, "Sent"));
        }

        Message message(int id) {
            return messages.stream().filter(m -> m.id == id).findFirst().orElse(null);
        }

        List<Message> inFolder(int folder) {
            List<Message> list = messages.stream().filter(m -> m.folder == folder).collect(Collectors.toList());
            newestFirst(list);
            return list;
        }

        String[] external(int id) {
            return externals.stream().filter(row -> row[0].equals(String.valueOf(id))).findFirst().orElse(null);
        }

        /** The address of the first active external account of the kinds given, or "". */
        String activeAddress(int kindA, int kindB) {
            return externals.stream().filter(r -> (toInt(r[1]) == kindA || toInt(r[1]) == kindB) && toInt(r[2]) == ACTIVE)
                    .map(r -> r[3]).findFirst().orElse("");
        }

        String postHandle() {
            return activeAddress(KIND_POSTS, KIND_POSTS);
        }
    }

    final Properties data = new Properties();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    /** Pending registrations: number to [code, name]. */
    final Map<String, String[]> pending = new HashMap<>();
    final List<Message> posts = new ArrayList<>();
    final List<String> gateway = new ArrayList<>();
    final Random random = new SecureRandom();
    private int nextId = 1;
    int serial;

    void load(String file) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data.load(in);
        }
    }

    String data(String key) {
        return data.getProperty(key, "").trim();
    }

    /** The domain of the service mailboxes. */
    String mailDomain() {
        return data("mailbox.domain").length() > 0 ? data("mailbox.domain") : "service.example";
    }

    int newId() {
        return nextId++;
    }

    String randomHex(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) {
            b.append(Integer.toHexString(random.nextInt(16)));
        }
        return b.toString();
    }

    /** One line the SMS, mail or call gateway "sent": printed on stdout and kept for tests. */
    void gateway(String line) {
        gateway.add(line);
        System.out.println(line);
        System.out.flush();
    }

    // ------------------------------------------------------------------ lookups

    /**
     * A phone number without blanks, dashes, dots, slashes and brackets; "00" becomes "+". Null when
     * it is not a number of at least 3 digits.
     */
    static String number(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= '0' && c <= '9' || c == '+' && b.length() == 0) {
                b.append(c);
            } else if (" -./()".indexOf(c) < 0) {
                return null;
            }
        }
        String n = b.toString();
        if (n.startsWith("00")) {
            n = "+" + n.substring(2);
        }
        return n.replace("+", "").length() >= 3 ? n : null;
    }

    /** Equal numbers, or a national "0…" number and the same number with a 1–3 digit country code. */
    static boolean sameNumber(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        String intl = a.startsWith("+") ? a : b;
        String national = intl == a ? b : a;
        if (!intl.startsWith("+") || !national.startsWith("0") || national.startsWith("00")) {
            return false;
        }
        String rest = national.substring(1);
        int country = intl.length() - 1 - rest.length();
        return country >= 1 && country <= 3 && intl.endsWith(rest);
    }

    Account byNumber(String number) {
        String n = number == null ? null : number(number);
        return n == null ? null : accounts.values().stream().filter(a -> sameNumber(a.number, n)).findFirst().orElse(null);
    }

    /** The account with this service mailbox or this active external e-mail address. */
    Account byAddress(String address) {
        for (Account a : accounts.values()) {
            for (String[] row : a.externals) {
                int kind = toInt(row[1]);
                if ((kind == KIND_LOGIN || kind == KIND_SERVER) && toInt(row[2]) == ACTIVE && row[3].equalsIgnoreCase(address)) {
                    return a;
                }
            }
            if (a.mailbox.equalsIgnoreCase(address)) {
                return a;
            }
        }
        return null;
    }

    /** The account whose active post account has this handle (a leading '@' is ignored). */
    Account byHandle(String handle) {
        String h = handle.startsWith("@") ? handle.substring(1) : handle;
        return h.length() == 0 ? null
                : accounts.values().stream().filter(a -> a.postHandle().equalsIgnoreCase(h)).findFirst().orElse(null);
    }

    /** True when an address is in use as a mailbox or as an external account (other than skip). */
    boolean addressTaken(String address, String[] skip) {
        for (Account a : accounts.values()) {
            if (a.mailbox.equalsIgnoreCase(address)) {
                return true;
            }
            for (String[] row : a.externals) {
                if (row != skip && row[3].equalsIgnoreCase(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    Message post(int id) {
        return posts.stream().filter(m -> m.id == id).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ rows and arguments

    static ServiceStub.Reply reply(int status, String[]... rows) {
        ServiceStub.Reply reply = new ServiceStub.Reply(status);
        reply.rows.addAll(java.util.Arrays.asList(rows));
        return reply;
    }

    static void newestFirst(List<Message> list) {
        list.sort((x, y) -> x.time != y.time ? Long.compare(y.time, x.time) : Integer.compare(y.id, x.id));
    }

    String[] folderRow(Account a, Folder f) {
        int total = 0, unread = 0;
        for (Message m : a.messages) {
            total += m.folder == f.id ? 1 : 0;
            unread += m.folder == f.id && (m.state & 1) == 0 ? 1 : 0;
        }
        return new String[] { String.valueOf(f.id), f.name, String.valueOf(total), String.valueOf(unread) };
    }

    /** [id, folder, type, state, time, from, fromName, subject, parts, part 0, then address, name, role per recipient]. */
    static String[] messageRow(Message m) {
        List<String> row = new ArrayList<>();
        Object[] columns = { m.id, m.folder, m.type, m.state, m.time, m.from, m.fromName, m.subject, m.parts(), m.part(0) };
        for (Object o : columns) {
            row.add(String.valueOf(o));
        }
        for (String[] r : m.to) {
            row.add(r[0]);
            row.add(r[1]);
            row.add(r[2]);
        }
        return row.toArray(new String[0]);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Turns the request down with this status when the condition holds. */
    static void refuseIf(boolean condition, int status) {
        if (condition) {
            throw new Refusal(status);
        }
    }

    /** Argument i, or "" when it is missing. */
    static String arg(String[] args, int i) {
        return i < args.length ? args[i].trim() : "";
    }

    /** Argument i as an int; a missing or non-numeric one refuses the request. */
    static int intArg(String[] args, int i) {
        try {
            return Integer.parseInt(arg(args, i));
        } catch (NumberFormatException e) {
            throw new Refusal(ServiceStub.BAD_ARGS);
        }
    }

    /** Argument i, which must not be empty. */
    static String need(String[] args, int i) {
        refuseIf(arg(args, i).length() == 0, ServiceStub.BAD_ARGS);
        return arg(args, i);
    }
}
