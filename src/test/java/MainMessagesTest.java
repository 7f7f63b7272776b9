/*
 * Drives MainMidlet's message screens in name order against the stub server. A second account,
 * registered through MessengerMessagesTest, sends and receives the messages. The setup signs up
 * the own number and adds that account as a contact with its number and mailbox address, plus a
 * group holding it, so the compose screens have entries to pick. Most helpers wrap a MainStartTest
 * step in retry, which reruns the step when it hit a ConcurrentModificationException while the
 * MIDlet changed the screen. see also pauses after each wait. Server rows are read back with
 * Harness.server.ask to check what the service stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MainMidlet messages: the mailbox set-up and the folder list, pages and the check for new
 * messages, reading, sending an SMS and e-mails (reply, forward), move, delete and
 * folders, search. Bob is another account of the server (as the Messenger would be).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMessagesTest {

    /**
     * Both numbers are typed with spaces, as a user would enter them. BOB is the second account
     * and ME is the number signed up here.
     */
    static final String BOB = "0160 1111111", ME = "0151 2345678";

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("MainMidlet", MainStartTest.UI);
        // The other account exists on the server before the sign-up, so its mailbox name is
        // already taken when j4 tries it.
        MessengerMessagesTest.account(BOB, "Bob", "bob.box", "bob");
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.waitForText("Welcome");
        Harness.press("OK");
        type(0, ME);
        tap("Next");
        tap("Next");
        tap("Yes");
        type(0, Harness.server.lastCode(ME));
        tap("OK");
        // Nothing has been received yet, so the message count reads 0/0.
        see("Messages (0/0)");
        // Bob as a contact, with his number and mailbox address, and a group of him
        pick("Contacts");
        MainContactsTest.add("Bob", false, BOB);
        tap("Add entry");
        pick("E-mail");
        type(0, "bob.box@service.example");
        tap("Save");
        see("Bob\n" + BOB + "\nbob.box@service.example");
        tap("Back");
        pick("Contacts");
        MainContactsTest.add("Friends", true, null);
        pick("Back");
        pick("Bob");
        tap("OK");
        see("Group\nFriends");
        // Leaves the contact screens for the home list so that the first test starts there.
        back("Communicator");
    }

    @Test
    public void j4_theMailboxIsSetUpBeforeTheFolders() throws Exception {
        pick("Messages");
        // The first visit asks for a mailbox address before any folder is shown.
        see("Mailbox address");
        choose("Other");
        // Three characters fall short of the six-character minimum.
        type(0, "ann");
        tap("OK");
        see("at least 6 characters");
        tap("OK");
        // The address must be given without its domain, so '@' is refused.
        type(0, "ann.s@x");
        tap("OK");
        see("without '@'");
        tap("OK");
        // The other account's mailbox name is refused as taken, and a choice offered after that is
        // accepted instead.
        type(0, "bob.box");
        tap("OK");
        see("This address is taken");
        MainStartTest.choose(0);
        tap("OK");
        see("Messages\nNew folder\nNew message\nInbox (0/0)\nSent (0/0)");
        assertTrue(MainStartTest.model().hasFlag(2097153));
        back("Communicator");
        pick("Settings");
        pick("Message options");
        see("Mail address: " + MainStartTest.model().ownAddress + "\n");
        // The stored own address gains an '@' part that the user never typed.
        assertTrue(MainStartTest.model().ownAddress, MainStartTest.model().ownAddress.contains("@"));
        back("Communicator");
        pick("Messages");
        see("Messages\nNew folder");
    }

    @Test
    public void j5_pagesOfTwentyAndTheCheckForNewMessages() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // Each call has the other account put one message with the text Note i into the
            // service for ME.
            Harness.server.ask(BOB, 1025, "4", "", "", "Note " + i, "", "", ME, "", "to");
        }
        tap("Check for new messages");
        see("Inbox (25/25)");
        pick("Inbox");
        see("Inbox (Page 1/2)");
        // 25 messages split into pages of 20: page 1 holds 20 rows and page 2 holds the remaining
        // 5.
        Harness.waitFor("20 rows", () -> MainStartTest.top().items.size() == 20);
        tap("Next page");
        see("Inbox (Page 2/2)");
        Harness.waitFor("5 rows", () -> MainStartTest.top().items.size() == 5);
        tap("Previous page");
        see("Inbox (Page 1/2)\nBob");
    }

    @Test
    public void j6_readingMarksTheMessageReadAndLoadsItsFurtherParts() throws Exception {
        // 2500 'x' characters, long enough to be shown in three parts.
        String text = new String(new char[2500]).replace('\0', 'x');
        Harness.server.ask(BOB, 1025, "5", "", "Long", text, "", "", MainStartTest.model().ownAddress, "", "to");
        tap("Check for new messages");
        see("Inbox (Page 1/2)\nBob");
        row(0);
        // Only the first part is shown at first. Next part and Previous part load the others.
        see("Message (1/3)\nLong");
        // Polls the server until the stored row shows the change, so the test does not depend on
        // when the MIDlet sends it.
        Harness.waitFor("the message read", () -> Harness.server.ask(ME, 1034, "1", "0", "1").rows.get(1)[3].equals("1"));
        tap("Next part");
        see("Message (2/3)\nxxx");
        tap("Previous part");
        see("Message (1/3)\nLong");
        tap("Details");
        see("From: Bob <bob.box@service.example>");
        tap("Back");
    }

    @Test
    public void j7_anSmsAndEMailsWithReplyAndForward() throws Exception {
        // No sender name has been set yet, so replying first asks for one.
        tap("Reply");
        see("Sender name");
        type(0, "Ann");
        tap("OK");
        see("New message\nBob(bob.box@service.exam)");
        // the reply goes to the contact Bob, picked on the recipients screen
        retry(() -> midlet().handleItemAction(2, midlet().firstPickerField, midlet().settingsForm));
        see("To\nBob\nFriends");
        assertSame(midlet().icons[4], ((UiElement) MainStartTest.top().items.elementAt(0)).image);
        tap("Back");
        see("New message\nBob");
        body("Thanks");
        tap("Send");
        see("The message was sent.\nSubject: Re: Long");
        // New message on the folder list starts with no recipients, whatever the contact list showed
        tap("Back");
        tap("Back");
        back("Communicator");
        pick("Contacts");
        // The group is left highlighted in the contact list. The next new message must still start
        // with no recipients.
        MainContactsTest.highlight("Friends");
        tap("Back");
        pick("Messages");
        pick("New message");
        pick("SMS");
        Harness.waitFor("the text box", () -> Harness.current() instanceof TextBox);
        ((TextBox) Harness.current()).setString("Hello Bob");
        Harness.press("Next");
        tap("Send");
        // Sending with no recipient is refused before anything goes to the service.
        see("Please choose at least one entry.");
        tap("OK");
        tap("New number");
        type(0, BOB);
        tap("OK");
        tap("Send");
        see("Sent: 1\nDelivered: 1");
        tap("Back");
        pick("New message");
        pick("E-mail");
        tap("Send");
        see("Add at least one recipient.");
        tap("OK");
        retry(() -> midlet().handleItemAction(2, midlet().firstPickerField, midlet().settingsForm));
        tap("New e-mail");
        type(0, "bob.box@service.example");
        tap("OK");
        // Back leaves the recipients screen for the compose form, where the subject and body are
        // then filled in.
        tap("Back");
        type(0, "Hi");
        body("Hi Bob");
        tap("Back");
        // Leaving a filled form asks first. No keeps the form, so the message can still be sent.
        see("Leave without sending?");
        tap("No");
        tap("Send");
        see("The message was sent.\nSubject: Hi");
        String inbox = MessengerMessagesTest.folder(BOB, 1);
        // The other account's folder rows are '|'-separated fields. All three messages must have
        // arrived: the reply, the SMS with an empty subject, and the e-mail.
        assertTrue(inbox, inbox.contains("5|Re: Long|Thanks") && inbox.contains("4||Hello Bob") && inbox.contains("5|Hi|Hi Bob"));
        back("Messages");
        // Three sent messages, none counted in the first figure.
        pick("Sent (0/3)");
        see("Sent (Page 1/1)");
        Harness.waitFor("3 rows", () -> MainStartTest.top().items.size() == 3);
        row(0);
        // Send again on the newest sent row. j7a checks the confirmation it leaves.
        tap("Send again");
        see("The message was sent.");
    }

    @Test
    public void j7a_sendingAgainNamesTheSubject() throws Exception {
        see("The message was sent.");
        // The confirmation ends with the resent message's subject, which is the subject of the
        // newest row.
        assertTrue(MainStartTest.screen(), MainStartTest.screen().endsWith("\nThe message was sent.\nHi"));
    }

    @Test
    public void j8_foldersAreMadeRenamedAndDeletedAndMessagesMovedAndDeleted() throws Exception {
        back("Messages");
        pick("New folder");
        type(0, "Work");
        tap("Save");
        // The new folder is listed after Sent, and Sent now counts four after Send again.
        see("Sent (0/4)\nWork (0/0)");
        select("Work");
        // Open on a folder row renames it.
        tap("Open");
        type(0, "Jobs");
        tap("Save");
        see("Jobs (0/0)");
        pick("Inbox");
        see("Inbox (Page 1/2)");
        tap("Copy or move");
        pick("Jobs");
        see("Inbox (Page 1/2)");
        tap("Delete");
        see("Delete this message?");
        tap("OK");
        see("Inbox (Page 1/2)");
        tap("Back");
        // The inbox had 26 messages (25 notes plus the long one). One moved to the new folder and
        // one deleted leaves 24.
        see("Inbox (24/24)\nSent (0/4)\nJobs (0/1)");
        select("Jobs");
        tap("Delete");
        see("Delete this folder?");
        tap("OK");
        // A folder that still holds a message is not deleted.
        see("not empty");
        tap("OK");
        see("Sent (0/4)");
        assertEquals(2, Harness.server.ask(ME, 28683).rows.size());
    }

    @Test
    public void j9_searchFindsTheMessagesOfAllFolders() throws Exception {
        tap("Search");
        // The query is matched as a part of the text, so Note 20 to Note 24 count along with Note
        // 2, six hits in all.
        type(0, "Note 2");
        tap("Search");
        see("Search (Page 1/1)\nBob");
        Harness.waitFor("6 hits", () -> MainStartTest.top().items.size() == 6);
    }

    @Test
    public void k_theTimedCheckTellsOfNewMessages() throws Exception {
        tap("Back");
        tap("Back");
        // A compose form from an earlier test is still open, and OK leaves it without sending.
        see("Leave without sending?");
        tap("OK");
        back("Communicator");
        Harness.server.ask(BOB, 1025, "4", "", "", "Later", "", "", ME, "", "to");
        // Runs the timed check at once instead of waiting for its timer.
        MainStartTest.model().checkNewMessages();
        see("1 new messages");
        tap("Messages");
        // The new message raises the inbox from 24 to 25.
        see("Inbox (25/25)");
    }

    static MainMidlet midlet() {
        return (MainMidlet) Harness.midlet;
    }

    /** Writes the text of the compose form, as its editor's Save does. */
    static void body(String text) throws Exception {
        // Sets the compose form's value field directly, without opening its editor.
        MainStartTest.canvas().setDescription(midlet().valueField, text);
    }

    // MainStartTest's steps, tried again when the screen changed while they described it
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs step up to 22 times. It fails for good only when the 22nd attempt (i = 21) throws
     * ConcurrentModificationException. Any other exception ends it at once, and attempts follow
     * each other with no pause.
     */
    static void retry(Step step) throws Exception {
        for (int i = 0;; i++) {
            try {
                step.run();
                return;
            } catch (java.util.ConcurrentModificationException e) {
                if (i > 20) {
                    throw e;
                }
            }
        }
    }

    static void tap(String label) throws Exception {
        retry(() -> MainStartTest.tap(label));
    }

    static void pick(String part) throws Exception {
        retry(() -> MainStartTest.pick(part));
    }

    /** Waits for the text, then a moment, so that the action that shows it ends before the next step. */
    static void see(String part) throws Exception {
        retry(() -> MainStartTest.waitFor(part));
        // The pause lets the action that showed the text finish before the next step starts.
        Thread.sleep(150);
    }

    static void type(int field, String text) throws Exception {
        retry(() -> MainStartTest.type(field, text));
    }

    /** Selects row index of the top list, as the fire key does. */
    static void row(int index) throws Exception {
        MainStartTest.canvas().setSelectedEntryIndex(MainStartTest.top(), index, true);
        // Sends SELECT_COMMAND to the list's own listener, the way the fire key reports a choice
        // on an implicit list.
        MainStartTest.top().listener.commandAction(List.SELECT_COMMAND, MainStartTest.canvas());
    }

    /** Goes back until the top screen has this title. */
    static void back(String title) throws Exception {
        // String.valueOf turns a null title into "null", so the comparison cannot throw. After
        // each Back the loop waits briefly for the new screen.
        while (!String.valueOf(MainStartTest.top().title).equals(title)) {
            tap("Back");
            Thread.sleep(100);
        }
    }

    /** Moves the cursor of the top list to the row holding part. */
    static void select(String part) throws Exception {
        java.util.Vector rows = MainStartTest.top().items;
        for (int i = 0; i < rows.size(); i++) {
            // The loop does not stop at a match, so the last row containing part keeps the cursor.
            if (String.valueOf(((UiElement) rows.elementAt(i)).text).contains(part)) {
                MainStartTest.canvas().setSelectedEntryIndex(MainStartTest.top(), i, true);
            }
        }
    }

    /** Chooses the entry with this label in the first choice group of the top screen. */
    static void choose(String label) throws Exception {
        // Every item's choice group is scanned, and each entry whose label matches is selected.
        for (Object o : MainStartTest.top().items) {
            javax.microedition.lcdui.ChoiceGroup group = ((UiElement) o).choiceGroup;
            for (int i = 0; group != null && i < group.size(); i++) {
                if (group.getString(i).equals(label)) {
                    group.setSelectedIndex(i, true);
                }
            }
        }
    }
}
