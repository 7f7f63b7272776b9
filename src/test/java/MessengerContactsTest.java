/*
 * Tests the Messenger's contacts: a phone book is written to a temporary file whose path is passed
 * as the "pim.contacts" system property before the first start, and registration imports it. The
 * tests share one MIDlet and run in name order, each starting on the contact list the previous one
 * left. The last test makes a backup, restarts with the same "file" storage to see the list kept,
 * then restarts with "memory" storage, so registration runs again and offers that backup. The
 * helpers wait for a screen by its first lines before selecting or pressing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Choice;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The Messenger's contacts: phone-book import on the first start, browse and search,
 * add, edit and delete, favourites, merge, backup and restore (and the list kept across
 * a restart).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerContactsTest {

    /**
     * The same UI setting as the other Messenger tests.
     */
    static final String UI = MessengerStartTest.UI;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Path book = Files.createTempFile("phonebook", ".txt");
        // The fourth entry matches the first apart from letter case, and the first test expects it
        // merged into Anna Smith, so the list shows three names.
        Files.write(book, ("name=Anna Smith;mobile=0170 1111111;email=anna@example.com\n"
                + "name=Bob Jones;work=030 2222222\n"
                + "name=Carl Smithers;home=040 3333333;email=carl@example.com\n"
                + "name=anna smith;home=0171 5555555;email=anna@example.com\n").getBytes("UTF-8"));
        // Must be set before the start, so the first-start import reads this file.
        System.setProperty("pim.contacts", book.toString());
        Harness.start("MessengerMidlet", UI, "file");
    }

    /** Registers 0151 2345678 and says yes to the phone-book import, or with restore to the backup. */
    static void register(boolean restore) throws Exception {
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.waitForText("Terms of use");
        Harness.press("OK");
        Harness.waitForText("Phone number");
        Harness.type(0, "0151 2345678");
        Harness.press(-125);
        Harness.waitForText("was sent to you by SMS");
        Harness.press(-125);
        Harness.press(-120);
        Harness.waitForText("Activation code");
        Harness.type(0, Harness.server.lastCode("0151 2345678"));
        Harness.press(-127);
        Harness.waitForText(restore ? "backup of your contacts was found" : "Import the contacts");
        Harness.press(-120);
    }



    /** Goes back one screen, to the screen with this title. */
    static void back(String title) throws Exception {
        Harness.press(-124);
        // The title is matched as the text before the first newline, so a partial title does not
        // match.
        Harness.waitFor("screen " + title, () -> Harness.text().startsWith(title + "\n"));
    }

    /** Picks the row containing part on the screen with this title, once it shows. */
    static void choose(String title, String part) throws Exception {
        // A title given with a newline, such as "Communicator\nContacts", also checks the first
        // row of that screen.
        Harness.waitFor("screen " + title, () -> Harness.text().startsWith(title + "\n"));
        Harness.select(part);
    }

    /** Leaves the contact list and exits from the main screen. */
    static void exit() throws Exception {
        // Leaves for the main screen, exits with confirmation, and waits until the emulator has no
        // context for the MIDlet, so a restart can follow.
        back("Communicator");
        Harness.press(-100);
        Harness.press(-120);
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
    }

    static String selected() {
        // Works only while the current displayable is a Choice; it returns the text of its
        // selected row.
        Choice list = (Choice) Harness.current();
        return list.getString(list.getSelectedIndex());
    }

    static CommSession session() throws Exception {
        return (CommSession) Harness.field(Harness.midlet, "session");
    }

    @Test
    public void a_firstStartImportsThePhoneBook() throws Exception {
        register(false);
        Harness.waitForText("no e-mail account");
        Harness.press(-119);
        Harness.waitForText("Inbox (0/0)");
        choose("Communicator\nContacts", "Contacts");
        Harness.waitForText("Carl Smithers");
        assertTrue(Harness.text().contains("Anna Smith\nBob Jones\nCarl Smithers"));
        // an entry with the same name is merged into the contact
        Harness.select("Anna Smith");
        // The merged entry adds its number 0171 5555555, while the duplicate e-mail address shows
        // once.
        Harness.waitForText("0170 1111111\n0171 5555555\nanna@example.com");
        back("Contacts");
    }

    @Test
    public void b_browseAndSearchByTheStartOfAWord() throws Exception {
        Harness.select("Bob Jones");
        Harness.waitForText("030 2222222");
        back("Contacts");
        Harness.press(-102);
        // "xy" finds nothing; "smi" finds Carl Smithers but not Bob Jones.
        Harness.typeBox("xy");
        Harness.press(-102);
        Harness.waitForText("No contacts found");
        Harness.dismiss();
        Harness.typeBox("smi");
        Harness.press(-102);
        Harness.waitForText("Carl Smithers");
        assertFalse(Harness.text().contains("Bob"));
        Harness.select("Carl");
        Harness.waitFor("the contact list", () -> Harness.text().startsWith("Contacts"));
        // Selecting a search result goes back to the full list with that contact selected.
        assertEquals("Carl Smithers", selected());
    }

    @Test
    public void c_addEditAndDeleteAContact() throws Exception {
        Harness.select("New contact");
        Harness.waitForText("First name");
        Harness.press(-105);
        // A contact without a name is refused.
        Harness.waitForText("Please enter a name");
        Harness.dismiss();
        Harness.type(0, "Dora");
        Harness.type(1, "Miller");
        Harness.press(-105);
        choose("Add detail", "Phone number");
        choose("Type", "Phone number private");
        Harness.type(0, "0160 4444444");
        Harness.press(-105);
        Harness.waitForText("Dora Miller\n0160 4444444");
        Harness.press(-111);
        choose("Add detail", "E-mail");
        choose("Type", "E-mail private");
        Harness.type(0, "dora@example.com");
        Harness.press(-105);
        Harness.waitForText("0160 4444444\ndora@example.com");
        Harness.highlight("dora@");
        Harness.press(-110);
        Harness.waitForText("E-mail private\n");
        Harness.type(0, "dora.miller@example.com");
        Harness.press(-105);
        Harness.waitForText("0160 4444444\ndora.miller@example.com");
        // a favourite while the favourites are not shown is deleted like any other contact
        Harness.press(-71);
        back("Contacts");
        Harness.highlight("Dora Miller");
        Harness.press(-104);
        Harness.waitForText("Delete this contact?");
        Harness.press(-120);
        Harness.waitFor("Dora gone", () -> Harness.text().startsWith("Contacts") && !Harness.text().contains("Dora"));
    }

    @Test
    public void d_aFavouriteShowsOnTheMainScreen() throws Exception {
        // Flag 131073 is set directly on the session, so the main screen lists favourites under
        // its Contacts row.
        session().setFlag(131073, true);
        Harness.select("Bob Jones");
        Harness.press(-71);
        back("Contacts");
        back("Communicator");
        Harness.waitForText("Contacts\nBob Jones\n");
        Harness.select("Bob Jones");
        Harness.press(-72);
        back("Communicator");
        // Once the favourite is removed, the row under Contacts shows a single space.
        Harness.waitFor("no favourite", () -> Harness.text().startsWith("Communicator\nContacts\n \n"));
        choose("Communicator\nContacts", "Contacts");
    }

    @Test
    public void e_mergeTwoContacts() throws Exception {
        Harness.highlight("Anna Smith");
        Harness.press(-73);
        Harness.waitForText("Merge contacts");
        Harness.select("Carl Smithers");
        Harness.waitForText("Merge the selected contacts into this one?");
        Harness.press(-120);
        Harness.waitFor("Carl merged", () -> Harness.text().startsWith("Contacts") && !Harness.text().contains("Carl"));
        Harness.select("Anna Smith");
        // Carl's number and e-mail now belong to Anna, and Carl's own entry is gone.
        Harness.waitForText("040 3333333");
        assertTrue(Harness.text().contains("carl@example.com"));
        back("Contacts");
    }

    @Test
    public void f_backupDeleteRestartAndRestoreOnANewPhone() throws Exception {
        // the reminder after many changes offers the backup
        Field changes = ContactEntry.class.getDeclaredField("changeCount");
        changes.setAccessible(true);
        // changeCount is static, so it is set on no instance; with it at 20 and the last rate
        // prompt cleared, leaving the list offers the backup reminder.
        changes.setInt(null, 20);
        session().lastRatePrompt = 0;
        Harness.press(-124);
        Harness.waitForText("Back them up now?");
        Harness.press(-120);
        Harness.waitForText("Your contacts have been backed up.");
        back("Communicator");
        choose("Communicator\nContacts", "Contacts");
        Harness.highlight("Bob Jones");
        Harness.press(-104);
        Harness.press(-120);
        Harness.waitFor("Bob gone", () -> Harness.text().startsWith("Contacts") && !Harness.text().contains("Bob"));
        // the list is kept across a restart
        exit();
        Harness.restart("MessengerMidlet", UI, "file");
        choose("Communicator\nContacts", "Contacts");
        Harness.waitForText("Anna Smith");
        assertFalse(Harness.text().contains("Bob"));
        // a new phone: the first start offers the backup
        exit();
        // "memory" storage starts without the stored data, so the start acts like a new phone and
        // registration finds the server backup.
        Harness.restart("MessengerMidlet", UI, "memory");
        register(true);
        Harness.waitForText("Contacts)");
        // Row 0 is the backup entry; confirming it replaces the contacts, so Bob Jones, deleted
        // after the backup was made, comes back.
        Harness.select(0);
        Harness.waitForText("will be replaced by this backup");
        Harness.press(-120);
        Harness.waitForText("no e-mail account");
        Harness.press(-119);
        choose("Communicator\nContacts", "Contacts");
        Harness.waitForText("Bob Jones");
        assertTrue(Harness.text().contains("Anna Smith\nBob Jones"));
    }
}
