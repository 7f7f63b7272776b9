/*
 * Walks the MIDlet's first start against the server stub: language, terms, phone number,
 * activation code and the first-run questions, then help, exit and restarts. The tests run in name
 * order and share state. Test a registers, tests b to ca expect the main screen that registration
 * leaves, and d swaps in a new server stub. register() repeats the successful path for
 * MessengerMessagesTest, which calls it after its own start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The first start (language, terms, registration, activation code, login, main screen) and a
 * later start, exit, help.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerStartTest {

    /**
     * Semicolon-separated key=value settings; test ca appends 51=0 to the same string.
     */
    static final String UI = "1=-1;2=-1;5003=forms;62=false";

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary home directory, so the first start finds nothing stored from another
        // run.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        Harness.start("MessengerMidlet", UI, "file");
    }

    /** Registers 0151 2345678 and answers the first-run questions with No. */
    static void register() throws Exception {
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
        // Types whatever code the server holds last for this number, so it matches even after a
        // resend.
        Harness.type(0, Harness.server.lastCode("0151 2345678"));
        Harness.press(-127);
        // the first run offers the phone-book import, then an e-mail account
        Harness.waitForText("Import the contacts");
        Harness.press(-119);
        Harness.waitForText("no e-mail account");
        Harness.press(-119);
        Harness.waitForText("Inbox (0/0)");
    }

    @Test
    public void a_firstStartChecksItsInputsAndReachesTheMainScreen() throws Exception {
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.press("OK");
        Harness.waitForText("Phone number");
        // Three digits are rejected as a number before the real one is typed.
        Harness.type(0, "123");
        Harness.press(-125);
        Harness.waitForText("number is not valid");
        Harness.dismiss();
        Harness.type(0, "0151 2345678");
        Harness.press(-125);
        Harness.waitForText("was sent to you by SMS");
        // the code did not arrive: a new one is sent
        Harness.press(-125);
        // Asks for another code, so every later lastCode read must come after this resend.
        Harness.press(-119);
        Harness.waitForText("A new activation code");
        Harness.press(-125);
        Harness.press(-120);
        Harness.waitForText("Activation code");
        // An empty code is refused with its own message before any code is checked.
        Harness.press(-127);
        Harness.waitForText("enter a valid number");
        Harness.dismiss();
        // Always a wrong code: 0000, or 1111 when the server's code happens to be 0000.
        Harness.type(0, "0000".equals(Harness.server.lastCode("0151 2345678")) ? "1111" : "0000");
        Harness.press(-127);
        Harness.waitForText("The code is not correct. (5)");
        Harness.press(-124);
        Harness.type(0, Harness.server.lastCode("0151 2345678"));
        Harness.press(-127);
        Harness.waitForText("Import the contacts");
        Harness.press(-119);
        Harness.press(-119);
        Harness.waitForText("Inbox (0/0)");
        // the empty contact list got the own entry
        assertEquals(1, ContactEntry.getContacts().size());
        // The own entry shows the number with its space removed.
        assertEquals("01512345678", ((ContactEntry) ContactEntry.getContacts().elementAt(0)).getDisplayName());
    }

    @Test
    public void b_helpShowsTheTextOfTheScreen() throws Exception {
        Harness.press(-99);
        Harness.waitForText("Open your contacts");
        Harness.press(-124);
        Harness.waitForText("Inbox");
    }

    @Test
    public void c_exitAsksFirstAndTheNextStartGoesStraightToTheMainScreen() throws Exception {
        Harness.press(-100);
        Harness.waitForText("really want to exit");
        // The first exit is declined, so the main screen stays; the second is confirmed.
        Harness.press(-119);
        Harness.waitForText("Inbox");
        Harness.press(-100);
        Harness.press(-120);
        // The restart waits until MicroEmulator holds no context for the old MIDlet.
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
        Harness.restart("MessengerMidlet", UI, "file");
        Harness.waitForText("Inbox");
        // Still one contact: the restart neither loses nor adds the own entry.
        assertEquals(1, ContactEntry.getContacts().size());
    }

    /** Native screens with layout mode 0 (config 51): help opens and goes back. */
    @Test
    public void ca_nativeScreensInLayoutModeZeroGoBack() throws Exception {
        Harness.restart("MessengerMidlet", UI + ";51=0", "file");
        Harness.waitForText("Inbox");
        Harness.press(-99);
        Harness.waitForText("Open your contacts");
        Harness.press(-124);
        Harness.waitForText("Inbox");
    }

    @Test
    public void d_aServiceThatLostTheAccountLeadsBackToTheRegistration() throws Exception {
        int port = Harness.server.port();
        Harness.server.stop();
        // A new ServiceStub on the same port replaces the running one. The MIDlet reaches the same
        // address but none of the old stub's state, and the restart is expected to end at the
        // phone-number screen.
        Harness.server = new ServiceStub(port);
        Harness.server.start();
        Harness.restart("MessengerMidlet", UI, "file");
        Harness.waitForText("Phone number");
    }
}
