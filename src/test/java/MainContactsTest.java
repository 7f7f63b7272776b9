/*
 * Drives MainMidlet's contact screens end to end through the emulator harness. The JUnit methods
 * run in name order, so each test starts on the screen the previous one left and relies on the
 * contacts it created. The class setup writes a temporary phone-book file, points the pim.contacts
 * property at it, starts the MIDlet and signs up, so the later import and sync tests read that
 * file. The helpers wrap MainStartTest's tap, pick, type and wait steps. calls counts the stub
 * server's gateway CALL lines for a target number, and the tests compare that count before and
 * after an action to prove the call went through the service.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * MainMidlet's contacts: add, edit, search; calls through the service (a typed number, a
 * contact with cancel, a group, the own-number prompt and the number chooser); back up and
 * restore, and the restore offer of a first start; the phone-book import and sync, then the
 * contact order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainContactsTest {

    /**
     * Taken from MainStartTest so both classes pass the same value to Harness.start and
     * Harness.restart.
     */
    static final String UI = MainStartTest.UI;

    @BeforeClass
    public static void start() throws Exception {
        // Three entries, one per line, each a ';'-separated list of key=value fields. The third
        // entry's name differs only in letter case from a contact added in the first test, and the
        // sync test expects its number to be merged into that contact.
        Path book = Files.createTempFile("phonebook", ".txt");
        Files.write(book, ("name=Dora Diaz;mobile=0160 4444444\nname=Emil Eck;work=030 5555555;email=emil@example.org\n"
                + "name=anna lee;home=040 6666666\n").getBytes("UTF-8"));
        // Set before the MIDlet starts, so the property is already in place whenever the import
        // and sync steps read the phone book.
        System.setProperty("pim.contacts", book.toString());
        Harness.start("MainMidlet", UI);
        // The number has no account yet, so the takeover question is not expected here.
        signUp(false);
    }

    /** Signs 0151 2345678 up (again, taking the account over with existing) and waits for the home list. */
    static void signUp(boolean existing) throws Exception {
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.waitForText("Welcome");
        Harness.press("OK");
        MainStartTest.type(0, "0151 2345678");
        MainStartTest.tap("Next");
        // Only a number that already has an account gets this extra Yes question.
        // f_aFirstStartOffersTheBackup passes true after the earlier sign-up has registered the
        // number.
        if (existing) {
            MainStartTest.tap("Yes");
        }
        MainStartTest.tap("Next");
        MainStartTest.tap("Yes");
        // The verification code comes from the stub server's record of the last code sent to this
        // number, so no real message is needed.
        MainStartTest.type(0, Harness.server.lastCode("0151 2345678"));
        MainStartTest.tap("OK");
    }

    /**
     * pick, tap and waitFor forward to MainStartTest unchanged, so their waiting and failure
     * behaviour is MainStartTest's.
     */
    static void pick(String part) throws Exception {
        MainStartTest.pick(part);
    }

    static void tap(String label) throws Exception {
        MainStartTest.tap(label);
    }

    static void waitFor(String part) throws Exception {
        MainStartTest.waitFor(part);
    }

    /** Moves the highlight of the top list to the row containing part, without selecting it. */
    static void highlight(String part) throws Exception {
        // Waiting first makes sure the row exists before the scan. If no row contains part, the
        // loop ends without moving the highlight and raises no error.
        waitFor(part);
        Object list = MainStartTest.top();
        for (int i = 0; i < MainStartTest.canvas().countEntries(list); i++) {
            // The match is a substring test, so the first row containing part wins, for example a
            // number row inside a contact's detail list.
            if (((UiElement) ((UiElement) list).items.elementAt(i)).text.contains(part)) {
                MainStartTest.canvas().setSelectedEntryIndex(list, i, true);
                return;
            }
        }
    }

    /** Types into the text box on the screen and runs its command with this label. */
    static void enter(String text, String command) throws Exception {
        // Polls until the current displayable is a TextBox. setString then replaces whatever text
        // the box already held.
        Harness.waitFor("a text box", () -> Harness.current() instanceof TextBox);
        ((TextBox) Harness.current()).setString(text);
        Harness.press(command);
    }

    /** Adds a contact (a group with group) from the contact list, with a number when number is not null. */
    static void add(String name, boolean group, String number) throws Exception {
        pick("New contact");
        MainStartTest.type(0, name);
        // Index 0 of the type choice makes a contact and index 1 a group.
        MainStartTest.choose(group ? 1 : 0);
        tap("Save");
        // This label only shows on the saved entry's screen, so waiting for it confirms the save
        // before a number is added. With a null number the helper ends on that screen.
        waitFor("Add entry");
        if (number != null) {
            pick("Number");
            MainStartTest.type(0, number);
            tap("Save");
            // The name and the number on consecutive lines means the contact screen is shown again
            // with the new number.
            waitFor(name + "\n" + number);
        }
    }

    static long calls(String to) throws Exception {
        // Matches whole lines, so to must be written without spaces, the way the gateway logs it:
        // a typed "030 1234567" is counted as calls("0301234567"). The log is never cleared here,
        // so the counts add up across the tests of the class.
        return Harness.server.gatewayLines().stream().filter(l -> l.equals("CALL 01512345678 -> " + to)).count();
    }

    @Test
    public void a_contactsAreAddedEditedAndFound() throws Exception {
        waitFor("Communicator\nContacts");
        pick("Contacts");
        pick("New contact");
        // Saving with an empty name must be refused before anything is stored.
        tap("Save");
        waitFor("Please enter a name.");
        tap("OK");
        tap("Back");
        add("Anna Lee", false, "0170 1111111");
        tap("Back");
        pick("Contacts");
        add("Bob Stone", false, "0171 2222222");
        tap("Back");
        pick("Contacts");
        add("Friends", true, null);
        pick("Back");
        // Picking each contact on the member chooser toggles it into the group, and OK confirms
        // the choice.
        pick("Anna Lee");
        pick("Bob Stone");
        tap("OK");
        // The group screen lists its call and message rows first, then each member with a number
        // in parentheses.
        waitFor("Group\nFriends\nCall group\nMessage to group\n");
        waitFor("Anna Lee ( 0170 1111111 )");
        waitFor("Bob Stone ( 0171 2222222 )");
        tap("Back");
        pick("Contacts");
        pick("Bob Stone");
        tap("Open");
        // Type field 0 overwrites the stored number, and the contact screen then shows the edited
        // one.
        MainStartTest.type(0, "0171 2222333");
        tap("Save");
        waitFor("Contact\nBob Stone\n0171 2222333");
        tap("Back");
        pick("Contacts");
        tap("Search");
        // The query is a lower-case prefix of the group's name, so the search must ignore case.
        enter("fri", "Search");
        pick("Friends");
        UiElement list = MainStartTest.top();
        // The search has to move the cursor onto the match, not just keep the row somewhere in the
        // list.
        assertEquals("Friends", ((UiElement) list.items.elementAt(MainStartTest.canvas().getSelectedEntryIndex(list))).text);
        tap("Back");
    }

    @Test
    public void b_callsGoThroughTheService() throws Exception {
        pick("Contacts");
        pick("Call a number");
        enter("030 1234567", "Next");
        // The note shows the own number and the target with their spaces removed, which is the
        // same form calls() matches.
        waitFor("Setting up the call...\n\n030 1234567\n\nNote: 01512345678 -> 0301234567");
        assertEquals(1, calls("0301234567"));
        tap("Next");
        waitFor("Save the number to:");
        tap("No");
        pick("Anna Lee");
        // Holding the server object's monitor makes any server code that synchronizes on it wait
        // until the cancel has been tapped and Send as is shown.
        synchronized (Harness.server) {
            pick("0170 1111111");
            pick("Call");
            waitFor("Setting up the call");
            tap("Cancel");
            waitFor("Send as");
        }
        // After the monitor is released and a moment passes, Send as must still be on screen, so a
        // late reply does not replace it.
        Thread.sleep(300);
        waitFor("Send as");
        tap("Back");
        tap("Back");
        pick("Friends");
        pick("Call group");
        waitFor("0170 1111111\n");
        waitFor("0171 2222222\n");
        tap("Next");
        tap("Yes");
        // The group still holds the number its second member had when added, not the number edited
        // in the first test. The ca test shows the same old number.
        Harness.waitFor("the call again", () -> calls("01712222222") == 2);
        waitFor("Setting up the call...");
        tap("Back");
        waitFor("Group\nFriends");
        tap("Back");
        tap("Back");
    }

    @Test
    public void c_theOwnNumberPromptTheNumberChooserAndAContactWithoutNumber() throws Exception {
        pick("Settings");
        pick("General");
        pick("Advanced options: Off");
        // Turns advanced options on. Callback, Call through and Call directly are used further
        // down in this test.
        MainStartTest.choose(0);
        tap("Back");
        tap("Back");
        pick("Contacts");
        pick("Anna Lee");
        tap("Add entry");
        pick("Number");
        MainStartTest.type(0, "0170 3333333");
        tap("Save");
        highlight("0170 3333333");
        tap("Callback");
        // An empty own number is refused with a message, and the own number is then typed instead.
        MainStartTest.type(0, "");
        tap("OK");
        waitFor("Please enter a number.");
        tap("OK");
        MainStartTest.type(0, "0151 2345678");
        tap("OK");
        waitFor("Setting up the call...\n\n0170 3333333");
        // The highlighted second number of the contact gets its first call here.
        assertEquals(1, calls("01703333333"));
        tap("Next");
        tap("No");
        pick("0170 1111111");
        pick("Call");
        waitFor("Setting up the call...\n\n0170 1111111");
        tap("Next");
        tap("No");
        // Once the contact has two numbers, Call asks which one to dial, and the second number is
        // picked.
        pick("Call");
        pick("0170 3333333");
        waitFor("Setting up the call...\n\n0170 3333333");
        assertEquals(2, calls("01703333333"));
        tap("Next");
        tap("No");
        // Call through on a picked number and on a group, Call directly on a contact's number
        tap("Back");
        highlight("0170 3333333");
        tap("Call through");
        // Call through reports the target in digit form, and its gateway line raises that number's
        // count to 3.
        waitFor("Call set up\n01703333333");
        assertEquals(3, calls("01703333333"));
        tap("Back");
        tap("Back");
        pick("Friends");
        tap("Call through");
        waitFor("Group call set up\n01712222222");
        waitFor("01701111111");
        // A group call through logs one line per member, so the second member's count goes from 2
        // to 3.
        assertEquals(3, calls("01712222222"));
        // The first member's count is read rather than fixed, then compared after Call directly,
        // which must add exactly one.
        long anna = calls("01701111111");
        tap("Back");
        tap("Call directly");
        waitFor("Setting up the call...");
        assertEquals(4, calls("01712222222"));
        assertEquals(anna + 1, calls("01701111111"));
        tap("Back");
        tap("Back");
        pick("Bob Stone");
        tap("Call directly");
        // Call directly on the contact dials its edited number, not the old one kept in the group.
        waitFor("Setting up the call...\n\n0171 2222333\n\nNote: 01512345678 -> 01712222333");
        tap("Back");
        tap("Back");
        // A contact with no number. Done ends the adding, and both Callback and Call through must
        // refuse it.
        add("Carl Nonumber", false, null);
        tap("Done");
        tap("Callback");
        waitFor("This contact has no number.");
        tap("OK");
        tap("Call through");
        waitFor("This contact has no number.");
        tap("OK");
        tap("Back");
        tap("Back");
    }

    @Test
    public void ca_deleteOnAGroupsCallRowKeepsTheGroup() throws Exception {
        pick("Contacts");
        pick("Friends");
        // Delete is pressed with the group's call row highlighted. The group and both members must
        // stay on screen.
        highlight("Call group");
        tap("Delete");
        waitFor("Friends\nCall group\nMessage to group\nBob Stone ( 0171 2222222 )\nAnna Lee ( 0170 1111111 )");
        tap("Back");
        tap("Back");
    }

    @Test
    public void cb_callThroughFromTheGroupsCallbackFormCallsEveryMember() throws Exception {
        pick("Contacts");
        pick("Friends");
        highlight("Friends");
        // Callback on the group's title row opens a form prefilled with the own number. Call
        // through from that form calls every member, and Back returns to the form first.
        tap("Callback");
        tap("Call through");
        waitFor("Group call set up\n01512345678");
        waitFor("01701111111");
        tap("Back");
        waitFor("Your number");
        tap("Back");
        waitFor("Group\nFriends");
        tap("Back");
        tap("Back");
    }

    @Test
    public void d_contactsAreBackedUpAndRestored() throws Exception {
        pick("Settings");
        pick("Contact options");
        pick("Back up contacts");
        // Four entries: three contacts plus the group, since the backup counts groups too.
        waitFor("Back up 4 Contacts.");
        tap("OK");
        waitFor("Your contacts were backed up.");
        tap("Back");
        tap("Back");
        pick("Contacts");
        pick("Bob Stone");
        // The contact's title row is highlighted so that Delete removes the whole contact rather
        // than one entry.
        highlight("Bob Stone");
        tap("Delete");
        waitFor("Delete this contact?");
        tap("OK");
        waitFor("Carl Nonumber");
        assertFalse(MainStartTest.screen().contains("Bob Stone"));
        tap("Back");
        pick("Settings");
        pick("Restore contacts");
        // The backup row carries its count, so this one must hold all four entries.
        pick("(4/4 Contacts)");
        waitFor("Restore this backup?");
        tap("OK");
        waitFor("Your contacts were restored.");
        tap("Back");
        tap("Back");
        pick("Contacts");
        // Restoring brings the deleted contact back, and the list stays in name order.
        waitFor("Anna Lee\nBob Stone\nCarl Nonumber\nFriends");
        tap("Back");
    }

    @Test
    public void e_thePhoneBookIsImportedAndSynced() throws Exception {
        pick("Settings");
        // The import reads the temporary phone-book file. Its two new names are added, and the
        // lower-case name joins the existing contact rather than making a new row.
        pick("Import contacts");
        waitFor("Import the contacts of your phone book now?");
        tap("OK");
        waitFor("Contact options");
        tap("Back");
        pick("Contacts");
        waitFor("Anna Lee\nBob Stone\nCarl Nonumber\nDora Diaz\nEmil Eck\nFriends");
        pick("Emil Eck");
        waitFor("Contact\nEmil Eck\n030 5555555\nemil@example.org");
        highlight("030 5555555");
        tap("Call directly");
        waitFor("Setting up the call...\n\n030 5555555");
        assertEquals(1, calls("0305555555"));
        assertEquals(1, calls("emil@example.org"));
        tap("Back");
        pick("030 5555555");
        // Two more calls make the imported contact recently used. The contact-order check below
        // depends on these counts.
        for (int i = 0; i < 2; i++) {
            pick("Call");
            waitFor("Setting up the call...");
            tap("Next");
            tap("No");
        }
        tap("Back");
        tap("Back");
        pick("Dora Diaz");
        highlight("Dora Diaz");
        // The imported contact is deleted so that the sync below can show it comes back from the
        // phone book.
        tap("Delete");
        tap("OK");
        waitFor("Carl Nonumber\nEmil Eck");
        tap("Back");
        pick("Settings");
        pick("Sync contacts");
        waitFor("Contact options");
        tap("Back");
        pick("Contacts");
        waitFor("Anna Lee\nBob Stone\nCarl Nonumber\nDora Diaz\nEmil Eck\nFriends");
        pick("Anna Lee");
        waitFor("Contact\nAnna Lee");
        // The whole screen is compared. The phone-book number of the lower-case entry follows the
        // contact's two own numbers, each number appears only once, and the sync also keeps the
        // deleted entry restored.
        assertEquals("Contact\nAnna Lee\n0170 1111111\n0170 3333333\n040 6666666", MainStartTest.screen());
        tap("Back");
        tap("Back");
        // Contact order: recently used, most used (Anna Lee was called more often), by name
        String[] orders = { "Anna Lee\nBob Stone\nCarl Nonumber\nDora Diaz\nEmil Eck\nFriends",
                "Anna Lee\nEmil Eck\nFriends\nBob Stone\nCarl Nonumber\nDora Diaz", "Emil Eck\nAnna Lee" };
        // Counts down so that choice 0, the by-name order, is set last and the list stays in name
        // order afterwards.
        for (int order = 2; order >= 0; order--) {
            pick("Settings");
            pick("Contact order");
            MainStartTest.choose(order);
            tap("Back");
            tap("Back");
            pick("Contacts");
            // waitFor is a substring test, so for choice 2 only the first two rows are checked.
            waitFor("New contact\n" + orders[order]);
            tap("Back");
        }
    }

    @Test
    public void f_aFirstStartOffersTheBackup() throws Exception {
        tap("Exit");
        tap("Yes");
        // Polls until the emulator no longer holds a context for the ended MIDlet. Only then is it
        // safe to start it again.
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
        Harness.restart("MainMidlet", UI, "memory");
        // The number already has an account from the class setup, so the takeover question is
        // answered.
        signUp(true);
        // The backup made in d_ is on the service, so the fresh start offers to restore it.
        waitFor("Restore one on this phone now?");
        tap("OK");
        pick("(4/4 Contacts)");
        tap("OK");
        waitFor("Communicator\nContacts");
        // The restored list holds the four backed-up entries.
        assertEquals(4, MainStartTest.model().items.size());
    }
}
