/*
 * Stand-in for the service both MIDlets talk to: folders and messages, sending (SMS, e-mail, type-1
 * messages, short posts) with delivery to the accounts on the server and the SMS / mail gateway
 * stand-ins for everyone else, search, polling for new messages, and the post timeline. See
 * PROTOCOL.md.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ServiceMail {

    /** Message types as the clients compose them. */
    static final int TYPE1 = 1, POST = 3, SMS = 4, MAIL = 5;

    private final ServiceStore store;

    ServiceMail(ServiceStore store) {
        this.store = store;
    }

    /** Answers the requests of this part, or null for any other code. */
    ServiceStub.Reply answer(int code, ServiceStore.Account a, String[] args) {
        switch (code) {
            case 28683:
                ServiceStub.Reply reply = ServiceStore.reply(ServiceStub.OK);
                a.folders.values().forEach(f -> reply.rows.add(store.folderRow(a, f)));
                return reply;
            case 28680:
                return createFolder(a, args);
            case 28681:
                return renameFolder(a, args);
            case 28682:
                return deleteFolder(a, args);
            case 1034:
                return page(a, args);
            case 1035:
                return search(a, args);
            case 1043:
                return part(a, args);
            case 1036:
                ServiceStore.Message m = message(a, args);
                m.state = ServiceStore.intArg(args, 1);
                return ServiceStore.reply(ServiceStub.OK, new String[] { String.valueOf(m.id), String.valueOf(m.state) });
            case 1040:
                a.messages.remove(message(a, args));
                return ServiceStore.reply(ServiceStub.OK);
            case 1041:
                ServiceStore.Message moved = message(a, args);
                int folder = ServiceStore.intArg(args, 1);
                ServiceStore.refuseIf(!a.folders.containsKey(folder), ServiceStub.NOT_FOUND);
                moved.folder = folder;
                return ServiceStore.reply(ServiceStub.OK);
            case 1042:
                return poll(a);
            case 1025:
                return send(a, args);
            case 2049:
                return post(a, args);
            default:
                return null;
        }
    }

    // ================================================================ folders

    private void checkName(ServiceStore.Account a, String name, ServiceStore.Folder self) {
        for (ServiceStore.Folder f : a.folders.values()) {
            ServiceStore.refuseIf(f != self && f.name.equalsIgnoreCase(name), ServiceStub.NAME_TAKEN);
        }
    }

    private ServiceStub.Reply createFolder(ServiceStore.Account a, String[] args) {
        String name = ServiceStore.need(args, 0);
        checkName(a, name, null);
        ServiceStore.Folder f = new ServiceStore.Folder(a.nextFolder++, name);
        a.folders.put(f.id, f);
        return ServiceStore.reply(ServiceStub.OK, store.folderRow(a, f));
    }

    /** The user folder named by argument 0; inbox and sent cannot be renamed or deleted. */
    private ServiceStore.Folder userFolder(ServiceStore.Account a, String[] args) {
        int id = ServiceStore.intArg(args, 0);
        ServiceStore.refuseIf(!a.folders.containsKey(id), ServiceStub.NOT_FOUND);
        ServiceStore.refuseIf(id < ServiceStore.FIRST_USER, ServiceStub.NOT_ALLOWED);
        return a.folders.get(id);
    }

    private ServiceStub.Reply renameFolder(ServiceStore.Account a, String[] args) {
        ServiceStore.Folder f = userFolder(a, args);
        String name = ServiceStore.need(args, 1);
        checkName(a, name, f);
        f.name = name;
        return ServiceStore.reply(ServiceStub.OK, store.folderRow(a, f));
    }

    /** [id, force]: a folder that holds messages is deleted only with force "1", and its messages with it. */
    private ServiceStub.Reply deleteFolder(ServiceStore.Account a, String[] args) {
        ServiceStore.Folder f = userFolder(a, args);
        List<ServiceStore.Message> inside = a.inFolder(f.id);
        if (!inside.isEmpty() && !ServiceStore.arg(args, 1).equals("1")) {
            return new ServiceStub.Reply(ServiceStub.NOT_EMPTY).row(String.valueOf(f.id), String.valueOf(inside.size()));
        }
        a.messages.removeAll(inside);
        a.folders.remove(f.id);
        return ServiceStore.reply(ServiceStub.OK);
    }

    // ================================================================ reading

    /** [folder, offset, count]: the folder row, then its messages newest first; folder -2 is the timeline. */
    private ServiceStub.Reply page(ServiceStore.Account a, String[] args) {
        int folder = ServiceStore.intArg(args, 0);
        if (folder == ServiceStore.NEWS) {
            List<ServiceStore.Message> posts = new ArrayList<>(store.posts);
            ServiceStore.newestFirst(posts);
            return slice(new String[] { String.valueOf(folder), "News", String.valueOf(posts.size()), "0" }, posts, args);
        }
        ServiceStore.refuseIf(!a.folders.containsKey(folder), ServiceStub.NOT_FOUND);
        return slice(store.folderRow(a, a.folders.get(folder)), a.inFolder(folder), args);
    }

    /** [query, offset, count, folder]: the messages of all folders (or of one) that hold the query. */
    private ServiceStub.Reply search(ServiceStore.Account a, String[] args) {
        String query = ServiceStore.need(args, 0);
        int folder = ServiceStore.toInt(ServiceStore.arg(args, 3));
        List<ServiceStore.Message> hits = new ArrayList<>();
        int unread = 0;
        for (ServiceStore.Message m : a.messages) {
            if ((folder <= 0 || m.folder == folder) && m.contains(query)) {
                hits.add(m);
                unread += (m.state & 1) == 0 ? 1 : 0;
            }
        }
        ServiceStore.newestFirst(hits);
        String[] head = { String.valueOf(ServiceStore.SEARCH), query, String.valueOf(hits.size()), String.valueOf(unread) };
        return slice(head, hits, args);
    }

    /** The head row, then the messages from offset (argument 1) on, at most count (argument 2). */
    private static ServiceStub.Reply slice(String[] head, List<ServiceStore.Message> list, String[] args) {
        int offset = ServiceStore.intArg(args, 1);
        int count = ServiceStore.intArg(args, 2);
        ServiceStore.refuseIf(offset < 0 || count < 0, ServiceStub.BAD_ARGS);
        ServiceStub.Reply reply = ServiceStore.reply(ServiceStub.OK, head);
        for (int i = offset; i < list.size() && i < offset + count; i++) {
            reply.rows.add(ServiceStore.messageRow(list.get(i)));
        }
        return reply;
    }

    /** The account's message named by argument 0. */
    private static ServiceStore.Message message(ServiceStore.Account a, String[] args) {
        ServiceStore.Message m = a.message(ServiceStore.intArg(args, 0));
        ServiceStore.refuseIf(m == null, ServiceStub.NOT_FOUND);
        return m;
    }

    /** [id, part]: one part of a message or a post. */
    private ServiceStub.Reply part(ServiceStore.Account a, String[] args) {
        int id = ServiceStore.intArg(args, 0);
        ServiceStore.Message m = a.message(id) != null ? a.message(id) : store.post(id);
        int n = ServiceStore.intArg(args, 1);
        ServiceStore.refuseIf(m == null || n < 0 || n >= m.parts(), ServiceStub.NOT_FOUND);
        return ServiceStore.reply(ServiceStub.OK, new String[] { String.valueOf(id), String.valueOf(n), m.part(n) });
    }

    /** The count of messages that reached the inbox since the last poll, and the inbox's unread count. */
    private ServiceStub.Reply poll(ServiceStore.Account a) {
        long fresh = a.messages.stream().filter(m -> m.folder == ServiceStore.INBOX && m.serial > a.polled).count();
        a.polled = store.serial;
        String unread = store.folderRow(a, a.folders.get(ServiceStore.INBOX))[3];
        return ServiceStore.reply(ServiceStub.OK, new String[] { String.valueOf(fresh), unread });
    }

    // ================================================================ sending

    /**
     * [type, from, subject, text, refId, refMode, then address, name, role per recipient]. Stores
     * the message in the sender's sent folder (a post also on the timeline, under the same id),
     * delivers a copy to the inbox of each recipient that is an account here and hands the others
     * (except unknown mailboxes of the service's own domain and unknown post handles) to the
     * gateway stand-ins.
     */
    private ServiceStub.Reply send(ServiceStore.Account a, String[] args) {
        int type = ServiceStore.intArg(args, 0);
        ServiceStore.refuseIf(type != TYPE1 && type != POST && type != SMS && type != MAIL, ServiceStub.BAD_ARGS);
        ServiceStore.refuseIf(args.length < (type == POST ? 6 : 9) || (args.length - 6) % 3 != 0, ServiceStub.BAD_ARGS);
        ServiceStore.Message m = new ServiceStore.Message();
        m.type = type;
        m.from = sender(a, type, ServiceStore.arg(args, 1));
        m.fromName = a.name;
        m.subject = ServiceStore.arg(args, 2);
        m.text = args[3];
        for (int i = 6; i < args.length; i += 3) {
            String role = ServiceStore.arg(args, i + 2).length() == 0 ? "to" : ServiceStore.arg(args, i + 2);
            ServiceStore.refuseIf(ServiceStore.arg(args, i).length() == 0 || !Arrays.asList("to", "cc", "bcc").contains(role),
                    ServiceStub.BAD_ARGS);
            m.to.add(new String[] { ServiceStore.arg(args, i), ServiceStore.arg(args, i + 1), role });
        }
        if (ServiceStore.arg(args, 4).length() > 0) {
            message(a, new String[] { args[4] }).state |= ServiceStore.arg(args, 5).equals("forward") ? 4 : 2;
        }
        m.id = store.newId();
        m.folder = ServiceStore.SENT;
        m.state = 1;
        m.time = ServiceStore.now();
        a.messages.add(m);
        a.sentCount++;
        if (type == POST) {
            ServiceStore.Message p = m.copy(m.id);
            p.folder = ServiceStore.NEWS;
            p.state = 0;
            store.posts.add(p);
        }
        ServiceStub.Reply reply = ServiceStore.reply(ServiceStub.OK, ServiceStore.messageRow(m));
        deliver(m, reply.rows);
        return reply;
    }

    /** The sender: the number for SMS and type 1, the post handle, or an e-mail address of the account. */
    private String sender(ServiceStore.Account a, int type, String from) {
        if (type == SMS || type == TYPE1) {
            return a.number;
        }
        if (type == POST || from.length() == 0 || from.equals("self")) {
            from = type == POST ? a.postHandle()
                    : a.mailbox.length() > 0 ? a.mailbox : a.activeAddress(ServiceStore.KIND_LOGIN, ServiceStore.KIND_SERVER);
            ServiceStore.refuseIf(from.length() == 0, ServiceStub.NO_SENDER);
        }
        ServiceStore.refuseIf(type == MAIL && store.byAddress(from) != a, ServiceStub.NOT_ALLOWED);
        return from;
    }

    /** Adds one result row a recipient: [address, result, id of the delivered copy]; 0 delivered, 1 gateway, 2 unknown. */
    private void deliver(ServiceStore.Message m, List<String[]> results) {
        Set<ServiceStore.Account> reached = new HashSet<>();
        for (String[] r : m.to) {
            String address = r[0];
            boolean ownDomain = address.toLowerCase().endsWith("@" + store.mailDomain().toLowerCase());
            ServiceStore.Account to = m.type == MAIL ? store.byAddress(address)
                    : m.type == POST ? store.byHandle(address) : store.byNumber(address);
            String result = "2";
            String copyId = "";
            if (to != null) {
                result = "0";
                copyId = reached.add(to) ? String.valueOf(inbox(to, m).id) : "";
            } else if (m.type != MAIL && m.type != POST && ServiceStore.number(address) != null) {
                result = "1";
                store.gateway("SMS to " + ServiceStore.number(address) + ": " + m.text);
            } else if (m.type == MAIL && address.indexOf('@') > 0 && !ownDomain) {
                result = "1";
                store.gateway("MAIL to " + address + ": " + m.subject);
            }
            results.add(new String[] { address, result, copyId });
        }
    }

    /** Puts an unread copy of m into an account's inbox, without the bcc recipients. */
    private ServiceStore.Message inbox(ServiceStore.Account to, ServiceStore.Message m) {
        ServiceStore.Message copy = m.copy(store.newId());
        copy.folder = ServiceStore.INBOX;
        copy.state = 0;
        copy.serial = ++store.serial;
        copy.to.removeIf(r -> r[2].equals("bcc"));
        to.messages.add(copy);
        return copy;
    }

    /** [text, replyTo]: a post (a send of type 3); a reply goes to the author of the post replied to. */
    private ServiceStub.Reply post(ServiceStore.Account a, String[] args) {
        List<String> send = new ArrayList<>(Arrays.asList("3", "", "", ServiceStore.need(args, 0), "", ""));
        if (ServiceStore.arg(args, 1).length() > 0) {
            ServiceStore.Message original = store.post(ServiceStore.intArg(args, 1));
            ServiceStore.refuseIf(original == null, ServiceStub.NOT_FOUND);
            send.addAll(Arrays.asList(original.from, original.fromName, "to"));
        }
        return send(a, send.toArray(new String[0]));
    }
}
