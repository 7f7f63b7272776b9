/*
 * Drives the Messenger MIDlet through Harness as Alice, checking the server side through
 * Harness.server. The one-time setup starts the MIDlet, creates Bob's and Alice's server accounts,
 * runs the registration of MessengerStartTest and stores Bob as a local contact. The tests run in
 * name order and share one running MIDlet and server, so later tests rely on what earlier ones
 * left behind. The 22 notes of c feed the search in ca and the folder move in d, and the Team
 * group saved in h is called in ha. Each step presses keys or picks list rows, waits for screen
 * text, then asserts on folder rows, gateway lines or local contacts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Messenger's messages: e-mail, type-1 message and invitation, mailbox, folders, polling, news, calls,
 * conference call and group, between Alice (the MIDlet) and Bob (an account on the server); then
 * the choice among several numbers of a contact.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerMessagesTest {

    /**
     * The number that MessengerStartTest.register types in, so the MIDlet runs as Alice; the
     * server's CALL lines show it with digits only, as 01512345678.
     */
    static final String ALICE = "0151 2345678";
    /**
     * Bob exists on the server and, after start, as a local contact; no MIDlet runs for him.
     */
    static final String BOB = "0160 7654321";

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("MessengerMidlet", MessengerStartTest.UI);
        // Both server accounts are made before the registration below, Bob's first, on a MIDlet
        // started with the same UI settings as MessengerStartTest.
        account(BOB, "Bob", "bob.box", "bob");
        account(ALICE, "Alice", "alice.box", "alice");
        // Ends on the main screen with Inbox (0/0), the screen the first test starts from.
        MessengerStartTest.register();
        // Bob is stored locally so the recipient and contact lists offer him in later tests; the
        // field codes are the ones Carl gets in test i, a name then a phone.
        ContactEntry bob = ContactEntry.createContact();
        bob.addField(bob.createField((byte) 11, ContactEntry.encodeName("Bob", "", "")), false);
        bob.addField(bob.createField((byte) 13, ContactEntry.encodePhone(BOB, "", (byte) 0, (byte) 0, "0")), false);
        ContactEntry.addContact(bob, true);
    }

    /** An account on the server with a service mailbox and a post handle. */
    static void account(String number, String name, String mailbox, String handle) {
        Harness.server.handle(1284, "", new String[] { number, name });
        Harness.server.handle(1287, "", new String[] { number, Harness.server.lastCode(number) });
        // In ServiceAccounts, 1032 takes a service mailbox and appends the mail domain to a bare
        // name, which needs at least six characters before the '@' (bob.box has seven); 2305 with
        // kind 16 adds a post account whose address is the handle.
        Harness.server.ask(number, 1032, mailbox);
        Harness.server.ask(number, 2305, "0", "16", "0", handle, "");
    }

    /** The messages of a folder on the server: "type|subject|text" each. */
    static String folder(String number, int id) {
        StringBuilder sb = new StringBuilder();
        // Only rows with more than nine columns count, and columns 2, 7 and 9 become one line. An
        // e-mail with subject Lunch shows as 5|Lunch|At noon?, and an empty subject leaves two
        // bars, as in 1||See you.
        for (String[] row : Harness.server.ask(number, 1034, String.valueOf(id), "0", "100").rows) {
            if (row.length > 9) sb.append(row[2]).append('|').append(row[7]).append('|').append(row[9]).append('\n');
        }
        return sb.toString();
    }

    /** Picks the first row holding part, once the list shows it. */
    static void pick(String part) throws Exception {
        // Waiting first keeps the select from running before the list has loaded that row.
        Harness.waitForText(part);
        Harness.select(part);
    }



    /** Back to the main screen. */
    static void home() throws Exception {
        // Presses the same key every 100 ms, one screen at a time, until the main screen's text
        // comes up; it has no bound of its own, so only a test timeout ends it if that screen
        // never appears.
        while (!Harness.text().startsWith("Communicator\nContacts")) {
            Harness.press(-124);
            Thread.sleep(100);
        }
    }

    @Test
    public void a_emailToTheOtherAccount() throws Exception {
        Harness.press(-91);
        pick("E-mail");
        Harness.waitForText("Choose a PIN");
        Harness.type(0, "1234");
        Harness.press(-126);
        // Sending with no recipient is refused first, so the warning is checked before an address
        // is added.
        Harness.press(-90);
        Harness.waitForText("at least one recipient");
        Harness.dismiss();
        Harness.press(-66);
        pick("Add e-mail address");
        Harness.type(0, "bob.box@service.example");
        Harness.press(-127);
        Harness.press(-127);
        Harness.press(-63);
        Harness.type(0, "Lunch");
        Harness.press(-127);
        Harness.press(-62);
        Harness.typeBox("At noon?");
        Harness.press(-127);
        // The preview lists recipient, subject and body in that order before the final send.
        Harness.waitForText("To: bob.box@service.example\nSubject: Lunch\n\nAt noon?");
        Harness.press(-90);
        Harness.waitForText("Message sent:\nSubject: Lunch");
        // The e-mail shows up in Bob's folder 1 and in Alice's folder 2, both with type 5.
        assertTrue(folder(BOB, 1).contains("5|Lunch|At noon?"));
        assertTrue(folder(ALICE, 2).contains("5|Lunch|At noon?"));
        home();
    }

    @Test
    public void b_messageToPickedRecipients() throws Exception {
        Harness.press(-91);
        pick("Message");
        Harness.typeBox("See you");
        Harness.press(-125);
        // Send with nothing picked gets the warning; Bob is then picked in the same list.
        Harness.press(-90);
        Harness.waitForText("choose at least one recipient");
        Harness.dismiss();
        pick("Bob");
        Harness.press(-90);
        Harness.waitForText("Messages sent: 1");
        // A plain message is stored with type 1 and an empty subject.
        assertTrue(folder(BOB, 1).contains("1||See you"));
        home();
        Harness.press(-91);
        pick("Message");
        Harness.typeBox("Join us");
        Harness.press(-125);
        pick("Bob");
        // Invite instead of send stores the same text with type 4.
        Harness.press("Invite");
        Harness.waitForText("Message sent");
        assertTrue(folder(BOB, 1).contains("4||Join us"));
        home();
    }

    @Test(timeout = 30000)
    public void c_pagesReaderReplyForwardDeleteSearch() throws Exception {
        // Bob sends Alice Note 1 to Note 22, so the inbox needs two pages. Page 1 starts at Note
        // 22 and page 2 holds only Note 2 and Note 1, which makes 20 rows a page.
        for (int i = 1; i <= 22; i++) {
            Harness.server.ask(BOB, 1025, "4", "", "", "Note " + i, "", "", ALICE, "Alice", "to");
        }
        pick("Inbox");
        Harness.waitForText("Folders\nNew folder");
        // This press brings the notice for the 22 new notes, after which the list shows Inbox
        // (22/22).
        Harness.press(-68);
        Harness.waitForText("new message(s)");
        Harness.dismiss();
        pick("Inbox (22/22)");
        Harness.waitForText("Inbox (Page 1/2)\nBob: Note 22");
        Harness.press(-79);
        Harness.waitForText("Inbox (Page 2/2)\nBob: Note 2\nBob: Note 1");
        pick("Note 2");
        Harness.waitForText("From: Bob");
        Harness.press(-88);
        Harness.press(-62);
        Harness.typeBox("Thanks");
        Harness.press(-127);
        Harness.press(-90);
        Harness.waitForText("Message sent:");
        // The reply goes back to Bob with the subject Re: and type 4.
        assertTrue(folder(BOB, 1).contains("4|Re:|Thanks"));
        Harness.press(-124);
        Harness.press(-124);
        // a forward after the reply: Send goes back to the list it came from
        Harness.highlight("Note 1");
        Harness.press(-86);
        Harness.press(-66);
        pick("Bob");
        Harness.press(-127);
        Harness.waitForText("To: Bob (0160 7654321)\nSubject: Fwd:");
        Harness.press(-90);
        Harness.waitForText("Message sent:\nSubject: Fwd:");
        assertTrue(folder(BOB, 1).contains("4|Fwd:|Note 1"));
        Harness.press(-124);
        Harness.waitForText("Inbox (Page 2/2)\nBob: Note 2\nBob: Note 1");
        Harness.highlight("Note 1");
        Harness.press(-104);
        Harness.press(-120);
        // Exact text: Note 1 must be gone from page 2, with nothing taking its place.
        Harness.waitFor("the delete", () -> Harness.text().equals("Inbox (Page 2/2)\nBob: Note 2"));
        // 21 of the 22 notes remain on the server in Alice's folder 1.
        assertEquals(21, folder(ALICE, 1).split("\n").length);
        Harness.press(-124);
        Harness.press(-102);
        // an empty search is refused; Back leaves the error for the search screen
        Harness.type(0, "");
        Harness.press(-102);
        Harness.waitForText("An error occurred. (3)");
        Harness.press(-124);
        Harness.waitForText("Search\nEnter words to search");
        // Lower-case words still find Note 7.
        Harness.type(0, "note 7");
        Harness.press(-102);
        Harness.waitForText("Search (Page 1/1)\nBob: Note 7");
        home();
    }

    @Test(timeout = 30000)
    public void ca_aCancelledSearchShowsTheSearchScreenAgain() throws Exception {
        pick("Inbox");
        Harness.waitForText("Folders\nNew folder");
        Harness.press(-102);
        Harness.type(0, "note 5");
        // The lock on Harness.server is held across both presses and the wait. Server code that
        // synchronizes on that same object cannot finish until the search has been cancelled and
        // the search screen is back.
        synchronized (Harness.server) {
            Harness.press(-102);
            Harness.press(-101);
            Harness.waitForText("Search\nEnter words to search");
        }
        // After the lock is released, the cancelled search still completes and its result is
        // shown.
        Harness.waitForText("Search (Page 1/1)\nBob: Note 5");
        home();
    }

    @Test
    public void d_folders() throws Exception {
        pick("Inbox");
        Harness.waitForText("Folders\nNew folder");
        pick("New folder");
        // Saving with no name is refused before Work is typed.
        Harness.press(-105);
        Harness.waitForText("Please enter a folder name");
        Harness.dismiss();
        Harness.type(0, "Work");
        Harness.press(-105);
        Harness.waitForText("Work (0/0)");
        // move a message there, then rename the folder and delete it with its message
        pick("Inbox");
        // Note 3 from test c is moved; the wait then needs the inbox page back without it.
        Harness.highlight("Note 3");
        Harness.press(-81);
        pick("Work");
        Harness.waitFor("the move", () -> Harness.text().startsWith("Inbox (Page") && !Harness.text().contains("Note 3\n"));
        Harness.press(-124);
        Harness.highlight("Work (1/1)");
        // Renames Work to Jobs; the (1/1) count shows the moved message is in it.
        Harness.press(-106);
        Harness.type(0, "Jobs");
        Harness.press(-105);
        Harness.highlight("Jobs (1/1)");
        Harness.press(-104);
        // The first confirmation only brings the not-empty warning; the second deletes the folder
        // and its message.
        Harness.press(-120);
        Harness.waitForText("not empty");
        Harness.press(-120);
        Harness.waitFor("the delete", () -> !Harness.text().contains("Jobs") && Harness.text().contains("Inbox (19/20)"));
        assertEquals(2, Harness.server.ask(ALICE, 28683).rows.size());
        home();
    }

    @Test
    public void e_pollingRaisesTheNewMessageAlert() throws Exception {
        // Set to 1 only for this test; the finally puts 0 back even when a wait fails, since the
        // static field outlives the test.
        AppSettings.intervalValue = 1;
        try {
            Harness.press(-68);
            Harness.waitForText("Inbox (");
            // Bob sends Ping while the inbox is open; the test then waits for the notice without
            // pressing anything.
            Harness.server.ask(BOB, 1025, "4", "", "", "Ping", "", "", ALICE, "Alice", "to");
            Harness.waitForText("1 new message(s)");
            Harness.dismiss();
        } finally {
            AppSettings.intervalValue = 0;
        }
        // Once the notice is dismissed, the inbox list shows Bob's new message.
        Harness.waitForText("Bob: Ping");
    }

    @Test
    public void f_newsPostAndReply() throws Exception {
        // Bob posts Hello world on the server before the news list is opened.
        Harness.server.ask(BOB, 2049, "Hello world", "");
        pick("News");
        Harness.waitForText("Bob: Hello world");
        Harness.press(-70);
        Harness.typeBox("My first post");
        Harness.press(-90);
        Harness.waitForText("request has been completed");
        Harness.press(-124);
        // Alice's new post is listed above Bob's older one.
        Harness.waitForText("News\nAlice: My first post\nBob: Hello world");
        pick("Bob: Hello world");
        Harness.press(-69);
        Harness.typeBox("Hi Bob");
        Harness.press(-90);
        Harness.waitForText("Messages sent: 1");
        // A reply to Bob's post arrives in his folder 1 as a type 3 message with no subject.
        assertTrue(folder(BOB, 1).contains("3||Hi Bob"));
        home();
    }

    @Test
    public void g_callsAContactAndATypedNumber() throws Exception {
        pick("Contacts");
        Harness.waitForText("Contacts\nCall a number");
        pick("Bob");
        Harness.highlight(BOB);
        Harness.press(-95);
        Harness.waitForText("Setting up your call");
        // ServiceAccounts.call writes one CALL line for each called entry; the check only needs
        // Bob's digits 7654321 somewhere in such a line.
        assertTrue(Harness.server.gatewayLines().stream().anyMatch(l -> l.startsWith("CALL") && l.contains("7654321")));
        Harness.press(-124);
        Harness.press(-124);
        pick("Call a number");
        Harness.press(-60);
        Harness.waitForText("Please enter a number");
        Harness.dismiss();
        Harness.typeBox("030 555111");
        Harness.press(-60);
        Harness.waitForText("030 555111");
        Harness.press(-125);
        Harness.waitForText("Save this number");
        Harness.press(-119);
        // 30555111 matches whether or not the leading 0 of 030 555111 is kept.
        assertTrue(Harness.server.gatewayLines().stream().anyMatch(l -> l.contains("30555111")));
        home();
    }

    @Test
    public void h_conferenceCallSavedAsGroup() throws Exception {
        pick("Contacts");
        Harness.waitForText("Contacts\nCall a number");
        pick("Conference call");
        Harness.press(-60);
        // Starting with nobody picked is refused.
        Harness.waitForText("choose at least one recipient");
        Harness.dismiss();
        pick("Bob");
        pick("Alice");
        Harness.press(-60);
        Harness.waitForText("Setting up your call");
        Harness.press(-125);
        Harness.waitForText("as a group?");
        Harness.press(-120);
        Harness.type(0, "Team");
        Harness.press(-105);
        Harness.waitForText("Start the conference call now?");
        // Two picked people give at least two more CALL lines, one for each entry in
        // ServiceAccounts.call.
        int before = Harness.server.gatewayLines().size();
        Harness.press(-120);
        Harness.waitFor("the conference", () -> Harness.server.gatewayLines().size() >= before + 2);
        // The saved group is a local contact named Team with isGroup set.
        assertTrue(ContactEntry.getContacts().stream().anyMatch(c -> ((ContactEntry) c).getDisplayName().equals("Team") && ((ContactEntry) c).isGroup()));
        home();
    }

    @Test
    public void ha_callsANumberOfTheGroup() throws Exception {
        pick("Contacts");
        // Team is the group test h saved; highlighting 7654321 picks Bob's number in it.
        pick("Team");
        Harness.highlight("7654321");
        Harness.press(-95);
        Harness.waitForText("Setting up your call");
        home();
    }

    /**
     * A direct call to a contact's e-mail address; a contact with two numbers asks which one to call
     * (-32755), and that one is called.
     */
    @Test
    public void i_severalNumbersAskWhichOneToCall() throws Exception {
        // Carl gets two phone fields and an e-mail field, where Bob has a single phone.
        ContactEntry carl = ContactEntry.createContact();
        carl.addField(carl.createField((byte) 11, ContactEntry.encodeName("Carl", "", "")), false);
        carl.addField(carl.createField((byte) 13, ContactEntry.encodePhone("0170 1111111", "", (byte) 0, (byte) 0, "0")), false);
        carl.addField(carl.createField((byte) 14, ContactEntry.encodePhone("0170 2222222", "", (byte) 0, (byte) 0, "0")), false);
        carl.addField(carl.createField((byte) 15, ContactEntry.encodeUtf("carl@example.org")), false);
        ContactEntry.addContact(carl, true);
        pick("Contacts");
        Harness.waitForText("Contacts\nCall a number");
        pick("Carl");
        Harness.highlight("carl@example.org");
        Harness.press(-95);
        Harness.waitForText("Setting up your call");
        assertTrue(Harness.server.gatewayLines().contains("CALL 01512345678 -> carl@example.org"));
        Harness.press(-124);
        Harness.highlight("0170 1111111");
        Harness.press(-59);
        Harness.type(0, "0180 333");
        Harness.press(-127);
        // The choice lists Carl's two numbers; the wait needs this exact text.
        Harness.waitFor("the number choice", () -> Harness.text().equals("Carl\n0170 1111111\n0170 2222222"));
        // Index 1 is the second number, 0170 2222222, which the gateway then shows as 01702222222.
        Harness.select(1);
        Harness.waitForText("Setting up your call...\n\n0170 2222222");
        assertTrue(Harness.server.gatewayLines().contains("CALL 01512345678 -> 01702222222"));
    }
}
