/*
 * Stand-in for the service both MIDlets talk to: the service mailbox and the external accounts
 * (e-mail, short posts), contact backups, the call set-up stand-in, and billing (payment methods,
 * information, history; a payment is never made). See PROTOCOL.md.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class ServiceAccounts {

    private final ServiceStore store;

    ServiceAccounts(ServiceStore store) {
        this.store = store;
    }

    /** Answers the requests of this part; any other code is UNKNOWN. */
    ServiceStub.Reply answer(int code, ServiceStore.Account a, String[] args) {
        switch (code) {
            case 1047:
                return accountList(a);
            case 1031:
                return mailboxNames(a, ServiceStub.OK);
            case 1032:
                return addMailbox(a, args);
            case 2305:
                return lookup(a, args);
            case 2306:
                return saveAccount(a, args);
            case 2308:
                ServiceStore.refuseIf(!a.externals.remove(a.external(ServiceStore.intArg(args, 0))), ServiceStub.NOT_FOUND);
                return new ServiceStub.Reply(ServiceStub.OK);
            case 1536:
                return beginBackup(a, args);
            case 1537:
                return upload(a, args);
            case 1539:
            case 1541:
                return backups(a);
            case 1540:
                return restore(a, args);
            case 256:
            case 260:
            case 1543:
                return call(code, a, args);
            case 519:
                return paymentMethods();
            case 512:
                return billingInfo(a);
            case 513:
                return paymentHistory(a);
            case 520:
                return pay(a, args);
            default:
                return new ServiceStub.Reply(ServiceStub.UNKNOWN);
        }
    }

    // ================================================================ service mailbox

    /** The mailbox row [address, "0", "0", "10"] when there is one, then the external accounts. */
    private ServiceStub.Reply accountList(ServiceStore.Account a) {
        ServiceStub.Reply reply = new ServiceStub.Reply(ServiceStub.OK);
        if (a.mailbox.length() > 0) {
            reply.row(a.mailbox, "0", "0", "10");
        }
        for (String[] row : a.externals) {
            reply.rows.add(row.clone());
        }
        return reply;
    }

    /** Free mailbox addresses made from the account's name and number: [address, "0", "0", "0"]. */
    private ServiceStub.Reply mailboxNames(ServiceStore.Account a, int status) {
        List<String> words = new ArrayList<>();
        for (String w : a.name.toLowerCase().split("[^a-z0-9]+")) {
            if (w.length() > 0) {
                words.add(w);
            }
        }
        String digits = a.number.replace("+", "");
        String tail = digits.substring(Math.max(0, digits.length() - 4));
        List<String> names = new ArrayList<>(Arrays.asList(String.join(".", words), String.join("", words),
                String.join(".", words) + tail, String.join("", words) + tail, digits));
        ServiceStub.Reply reply = new ServiceStub.Reply(status);
        List<String> offered = new ArrayList<>();
        for (String name : names) {
            String address = name + "@" + store.mailDomain();
            if (name.length() >= 6 && offered.size() < 3 && !offered.contains(address) && !store.addressTaken(address, null)) {
                offered.add(address);
                reply.row(address, "0", "0", "0");
            }
        }
        return reply;
    }

    /** [address]: takes a service mailbox; a bare name gets the mailbox domain. */
    private ServiceStub.Reply addMailbox(ServiceStore.Account a, String[] args) {
        String address = ServiceStore.need(args, 0);
        if (address.indexOf('@') < 0) {
            address = address + "@" + store.mailDomain();
        }
        int at = address.indexOf('@');
        ServiceStore.refuseIf(at < 6 || at == address.length() - 1 || address.indexOf('@', at + 1) >= 0, ServiceStub.BAD_ARGS);
        ServiceStore.refuseIf(a.mailbox.length() > 0, ServiceStub.NOT_ALLOWED);
        if (store.addressTaken(address, null)) {
            return mailboxNames(a, ServiceStub.NAME_TAKEN);
        }
        a.mailbox = address;
        return new ServiceStub.Reply(ServiceStub.OK).row(address, "0", "0", "10");
    }

    // ================================================================ external accounts

    /** An account row with 17 columns, from the request's columns. */
    private static String[] row(String[] args) {
        String[] row = new String[17];
        for (int i = 0; i < row.length; i++) {
            row[i] = ServiceStore.arg(args, i);
        }
        return row;
    }

    /** The position of the one '@' of an address, neither first nor last; else BAD_ARGS. */
    private static int checkAddress(String address) {
        int at = address.indexOf('@');
        ServiceStore.refuseIf(at <= 0 || at == address.length() - 1 || address.indexOf('@', at + 1) >= 0, ServiceStub.BAD_ARGS);
        return at;
    }

    private String domainOf(String address) {
        int at = checkAddress(address);
        String domain = address.substring(at + 1).toLowerCase();
        ServiceStore.refuseIf(domain.equals(store.mailDomain().toLowerCase()), ServiceStub.NOT_ALLOWED);
        return domain;
    }

    /**
     * [id, kind, status, address, user]: kind 1 looks up an e-mail address and makes a kind 2
     * account (a provider the start data knows: only the login is missing) or a kind 4 account
     * (server fields guessed from the domain), stored as not set up (status 2) until a save (2306)
     * completes it; kind 16 makes a post account, active at once.
     */
    private ServiceStub.Reply lookup(ServiceStore.Account a, String[] args) {
        int kind = ServiceStore.intArg(args, 1);
        String address = ServiceStore.need(args, 3);
        String[] row = row(new String[0]);
        row[0] = String.valueOf(store.newId());
        row[4] = ServiceStore.arg(args, 4);
        if (kind == ServiceStore.KIND_POSTS) {
            row[3] = address.startsWith("@") ? address.substring(1) : address;
        } else if (kind == 1) {
            row[3] = address;
            String domain = domainOf(address);
            String[] provider = store.data("provider." + domain).split(",");
            kind = provider.length == 7 ? ServiceStore.KIND_LOGIN : ServiceStore.KIND_SERVER;
            if (provider.length != 7) {
                provider = new String[] { "pop3", "pop." + domain, "110", "0", "smtp." + domain, "25", "0" };
            }
            // user, password, host, port, security in; sender, user, password, host, port, security out
            String[] fields = { address, "", provider[1], provider[2], provider[3], address, address, "", provider[4], provider[5], provider[6] };
            System.arraycopy(fields, 0, row, 6, fields.length);
            if (kind == ServiceStore.KIND_LOGIN) {
                row[4] = row[4].length() > 0 ? row[4] : address;
            } else {
                row[4] = provider[0].equals("imap") ? "1" : "0";
                row[5] = "0";
            }
        } else {
            return new ServiceStub.Reply(ServiceStub.BAD_ARGS);
        }
        row[1] = String.valueOf(kind);
        ServiceStore.refuseIf(row[3].length() == 0, ServiceStub.BAD_ARGS);
        ServiceStore.refuseIf(store.addressTaken(row[3], null), ServiceStub.NAME_TAKEN);
        row[2] = String.valueOf(kind == ServiceStore.KIND_POSTS ? status(row) : ServiceStore.INCOMPLETE);
        a.externals.add(row);
        return new ServiceStub.Reply(ServiceStub.OK).row(row.clone());
    }

    /** Active when the login (kind 2), both server hosts (kind 4) or the handle (kind 16) is there. */
    private static int status(String[] row) {
        if (row[2].equals(String.valueOf(ServiceStore.DISABLED))) {
            return ServiceStore.DISABLED;
        }
        int kind = ServiceStore.toInt(row[1]);
        boolean complete = kind == ServiceStore.KIND_LOGIN ? row[4].length() > 0 && row[5].length() > 0
                : kind == ServiceStore.KIND_SERVER ? set(row[8]) && set(row[14]) : row[3].length() > 0;
        return complete ? ServiceStore.ACTIVE : ServiceStore.INCOMPLETE;
    }

    private static boolean set(String s) {
        return s.length() > 0 && !s.equals("0");
    }

    /** [the 17 columns]: adds (id 0 or unknown to the server) or updates an external account. */
    private ServiceStub.Reply saveAccount(ServiceStore.Account a, String[] args) {
        String[] row = row(args);
        int kind = ServiceStore.toInt(row[1]);
        boolean known = kind == ServiceStore.KIND_LOGIN || kind == ServiceStore.KIND_SERVER || kind == ServiceStore.KIND_POSTS;
        ServiceStore.refuseIf(!known || row[3].length() == 0, ServiceStub.BAD_ARGS);
        if (kind != ServiceStore.KIND_POSTS) {
            domainOf(row[3]);
        } else if (row[3].startsWith("@")) {
            row[3] = row[3].substring(1);
        }
        String[] old = a.external(ServiceStore.toInt(row[0]));
        ServiceStore.refuseIf(store.addressTaken(row[3], old), ServiceStub.NAME_TAKEN);
        if (old == null) {
            row[0] = String.valueOf(store.newId());
            a.externals.add(row);
        } else {
            a.externals.set(a.externals.indexOf(old), row);
        }
        row[2] = String.valueOf(status(row));
        return new ServiceStub.Reply(ServiceStub.OK).row(row.clone());
    }

    // ================================================================ contact backups

    private static String date(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    /** [name]: opens a new, empty backup; without a name it is named by its date. */
    private ServiceStub.Reply beginBackup(ServiceStore.Account a, String[] args) {
        long now = ServiceStore.now();
        String name = ServiceStore.arg(args, 0).length() > 0 ? ServiceStore.arg(args, 0) : date(now);
        ServiceStore.Backup b = new ServiceStore.Backup(store.newId(), name, now);
        a.backups.add(b);
        return new ServiceStub.Reply(ServiceStub.OK).row(String.valueOf(b.id), b.name);
    }

    private ServiceStore.Backup backup(ServiceStore.Account a, String[] args) {
        int id = ServiceStore.intArg(args, 0);
        for (ServiceStore.Backup b : a.backups) {
            if (b.id == id) {
                return b;
            }
        }
        throw new ServiceStore.Refusal(ServiceStub.NOT_FOUND);
    }

    /** [backupId, record, record …]: adds contact records to a backup. */
    private ServiceStub.Reply upload(ServiceStore.Account a, String[] args) {
        ServiceStore.Backup b = backup(a, args);
        b.records.addAll(Arrays.asList(args).subList(1, args.length));
        return new ServiceStub.Reply(ServiceStub.OK).row(String.valueOf(b.id), String.valueOf(b.records.size()));
    }

    /** The backups, newest first: [id, name, time, count]. */
    private ServiceStub.Reply backups(ServiceStore.Account a) {
        ServiceStub.Reply reply = new ServiceStub.Reply(ServiceStub.OK);
        for (int i = a.backups.size() - 1; i >= 0; i--) {
            ServiceStore.Backup b = a.backups.get(i);
            reply.row(String.valueOf(b.id), b.name, String.valueOf(b.time), String.valueOf(b.records.size()));
        }
        return reply;
    }

    /** [backupId]: the backup's records, one a row. */
    private ServiceStub.Reply restore(ServiceStore.Account a, String[] args) {
        ServiceStub.Reply reply = new ServiceStub.Reply(ServiceStub.OK);
        for (String record : backup(a, args).records) {
            reply.row(record);
        }
        return reply;
    }

    // ================================================================ call set-up stand-in

    /**
     * 256 [first, number …], 1543 [mode, number …], 260 [caller, number …]: the service rings the
     * first phone ("self" = the account's number), then each entry, a phone number or an e-mail
     * address. The call gateway stand-in prints one line an entry.
     */
    private ServiceStub.Reply call(int code, ServiceStore.Account a, String[] args) {
        String first = ServiceStore.arg(args, 0);
        if (code == 1543) {
            ServiceStore.refuseIf(!first.equals("0") && !first.equals("1"), ServiceStub.BAD_ARGS);
            first = "self";
        }
        first = first.length() == 0 || first.equals("self") ? a.number : ServiceStore.number(first);
        List<String> numbers = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String n = ServiceStore.number(args[i]);
            if (n == null) {
                // an e-mail address is called as it was sent
                n = args[i];
                checkAddress(n);
            }
            ServiceStore.Account callee = n.indexOf('@') > 0 ? store.byAddress(n) : store.byNumber(n);
            numbers.add(n);
            shown.add(callee != null ? n + " (" + callee.name + ")" : n);
        }
        ServiceStore.refuseIf(first == null || numbers.isEmpty(), ServiceStub.BAD_ARGS);
        int id = store.newId();
        a.callCount++;
        for (String n : numbers) {
            store.gateway("CALL " + first + " -> " + n);
        }
        String note = first + " -> " + String.join(", ", shown);
        if (code != 260) {
            return new ServiceStub.Reply(ServiceStub.OK).row(String.valueOf(id), note);
        }
        List<String> row = new ArrayList<>(Arrays.asList(String.valueOf(id), numbers.get(0), first, note));
        row.addAll(numbers.subList(1, numbers.size()));
        return new ServiceStub.Reply(ServiceStub.OK).row(row.toArray(new String[0]));
    }

    // ================================================================ billing

    private String payment(String key) {
        return store.data("payment." + key);
    }

    /** ["method", m, title, info], ["option", m, o, title, info, type, text], ["field", m, o, f, kind, label, values …]. */
    private ServiceStub.Reply paymentMethods() {
        ServiceStub.Reply reply = new ServiceStub.Reply(ServiceStub.OK);
        for (int m = 0; payment(m + ".title").length() > 0; m++) {
            reply.row("method", String.valueOf(m), payment(m + ".title"), payment(m + ".info"));
            for (int o = 0; payment(m + "." + o + ".title").length() > 0; o++) {
                String key = m + "." + o;
                reply.row("option", String.valueOf(m), String.valueOf(o), payment(key + ".title"), payment(key + ".info"),
                        payment(key + ".type"), payment(key + ".text"));
                for (int f = 0; payment(key + ".field." + f).length() > 0; f++) {
                    List<String> row = new ArrayList<>(Arrays.asList("field", String.valueOf(m), String.valueOf(o)));
                    row.add(String.valueOf(f));
                    row.addAll(Arrays.asList(payment(key + ".field." + f).split("\\|", -1)));
                    reply.row(row.toArray(new String[0]));
                }
            }
        }
        return reply;
    }

    /** ["balance", amount, currency], ["usage", messages sent, calls, payment attempts], then ["last", time, method, option, state] of the newest attempt. */
    private ServiceStub.Reply billingInfo(ServiceStore.Account a) {
        String balance = store.data("billing.balance");
        ServiceStub.Reply reply = new ServiceStub.Reply(ServiceStub.OK)
                .row("balance", balance.length() > 0 ? balance : "0.00", store.data("billing.currency"))
                .row("usage", String.valueOf(a.sentCount), String.valueOf(a.callCount), String.valueOf(a.payments.size()));
        if (!a.payments.isEmpty()) {
            String[] last = a.payments.get(a.payments.size() - 1);
            reply.row("last", last[1], last[2], last[3], last[4]);
        }
        return reply;
    }

    /**
     * The payment attempts, newest first: [id, time, method, option, "unpaid", text, account, amount],
     * the amount paid (none: no payment is made) in the billing currency.
     */
    private ServiceStub.Reply paymentHistory(ServiceStore.Account a) {
        ServiceStub.Reply reply = new ServiceStub.Reply(ServiceStub.OK);
        String amount = ("0.00 " + store.data("billing.currency")).trim();
        for (int i = a.payments.size() - 1; i >= 0; i--) {
            List<String> row = new ArrayList<>(Arrays.asList(a.payments.get(i)));
            row.add(a.number);
            row.add(amount);
            reply.rows.add(row.toArray(new String[0]));
        }
        return reply;
    }

    /**
     * [method, option, value …]: checks the values against the option's fields (a text or number
     * field must not be empty, a choice is an index), records the attempt and answers it unpaid.
     */
    private ServiceStub.Reply pay(ServiceStore.Account a, String[] args) {
        int m = ServiceStore.intArg(args, 0);
        int o = ServiceStore.intArg(args, 1);
        String key = m + "." + o;
        ServiceStore.refuseIf(payment(key + ".title").length() == 0, ServiceStub.NOT_FOUND);
        int f = 0;
        for (; payment(key + ".field." + f).length() > 0; f++) {
            String[] field = payment(key + ".field." + f).split("\\|", -1);
            String value = ServiceStore.arg(args, 2 + f);
            boolean ok = field[0].equals("choice") ? value.matches("\\d{1,6}") && Integer.parseInt(value) < field.length - 2
                    : field[0].equals("number") ? value.matches("\\d+([.,]\\d+)?") : value.length() > 0;
            if (!ok) {
                return new ServiceStub.Reply(ServiceStub.BAD_ARGS).row(String.valueOf(f));
            }
        }
        ServiceStore.refuseIf(args.length != 2 + f, ServiceStub.BAD_ARGS);
        String id = String.valueOf(store.newId());
        String refusal = store.data("billing.refusal");
        String text = (refusal.length() > 0 ? refusal : "Not paid: this service takes no payments.") + " (" + id + ")";
        String time = String.valueOf(ServiceStore.now());
        a.payments.add(new String[] { id, time, payment(m + ".title"), payment(key + ".title"), "unpaid", text });
        return new ServiceStub.Reply(ServiceStub.OK).row("unpaid", id, text);
    }
}
