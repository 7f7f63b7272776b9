/*
 * Runs MainMidlet against a fresh stub server configured from a temporary properties file of login
 * notices, billing and payment options, with the tests in name order. The setup moves user.home to
 * a temporary directory, writes that file, starts the server, restarts the MIDlet and signs up a
 * new number. The tests answer the notices, check settings across a restart, switch the connection
 * on and off, and make a payment the stub refuses and find it in the history. Finally the server
 * is stopped and restarted to show the lost-connection and refusal screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * MainMidlet: the server's notices at login, the settings list and its sub-forms,
 * online and offline, the payment wizard, account information and history; the error screen
 * of a lost connection and its retry, a payment the service refuses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainSettingsTest {

    static final String NUMBER = "0160 5554433";

    @BeforeClass
    public static void start() throws Exception {
        // Anything the run writes under the home directory goes to a fresh temporary directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        File data = File.createTempFile("start", ".properties");
        data.deleteOnExit();
        // One invitation with three choices, a rating notice and a recommend notice, then a
        // currency and one payment group with two methods. The first method has a number field and
        // a country choice.
        Files.write(data.toPath(), String.join("\n", "invite.id=7", "invite.text=Join the beta group?", "invite.choices=Yes|Later|No",
                "rate.type=1", "rate.link=http://rate.example/app", "suggest.mode=2", "suggest.text=Tell a friend.",
                "suggest.number=0170 1111111", "billing.currency=EUR", "payment.0.title=Voucher", "payment.0.0.title=Voucher code",
                "payment.0.0.type=n", "payment.0.0.text=Enter your voucher.", "payment.0.0.field.0=number|Code|",
                "payment.0.0.field.1=choice|Country|DE|AT", "payment.0.1.title=Gift card", "payment.0.1.field.0=text|Card|").getBytes("UTF-8"));
        // Replaces the shared server for this class, so later classes see this stub and its
        // configuration.
        Harness.server = new ServiceStub(0, data.getPath());
        Harness.server.start();
        Harness.restart("MainMidlet", MainStartTest.UI, "file");
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.press("OK");
        type(0, NUMBER);
        tap("Next");
        tap("Next");
        tap("Yes");
        type(0, Harness.server.lastCode(NUMBER));
        tap("OK");
    }

    @Test
    public void a_theNoticesOfTheLoginAreShownUntilAnswered() throws Exception {
        waitFor("Notice\nJoin the beta group?\nYes|Later|No");
        // Index 1 is the second choice. The server records the chosen index, so invite:7 is stored
        // as "1".
        choose(1);
        tap("Send");
        waitFor("Thank you, your answer was sent.");
        tap("Back");
        waitFor("Do you like Communicator?");
        tap("OK");
        waitFor("Thank you for your answer.");
        tap("Back");
        waitFor("Recommend\nTell a friend.");
        tap("Back");
        waitFor("Communicator\nContacts");
        assertEquals("1", Harness.server.noticeAnswers(NUMBER).get("invite:7"));
        assertEquals("accepted", Harness.server.noticeAnswers(NUMBER).get("rate"));
        assertFalse(MainStartTest.model().hasFlag(1024) || MainStartTest.model().hasFlag(512) || MainStartTest.model().hasFlag(65537));
    }

    @Test
    public void b_settingsAreSavedAndKeptAfterARestart() throws Exception {
        pick("Settings");
        pick("General");
        pick("Vibrate: Off");
        choose(0);
        tap("Back");
        pick("Advanced options: Off");
        choose(0);
        tap("Back");
        pick("Network");
        pick("Check for messages: 15");
        // A negative interval is refused when leaving the field, and a valid one is then typed.
        type(0, "-5");
        tap("Back");
        waitFor("Please enter a valid number.");
        tap("OK");
        type(0, "30");
        tap("Back");
        pick("Message options");
        pick("Sender name");
        type(0, "Ann Lee");
        tap("Back");
        pick("New message alert: Off");
        choose(2);
        tap("Back");
        pick("Call options");
        pick("Callback number");
        type(0, "030123456");
        // Choice 0 is why the row later reads "/Yes" after the number.
        choose(0);
        tap("Back");
        waitFor("Callback number: 030123456/Yes");
        tap("Settings");
        waitFor("Settings\nUse calls\nUse messages\nGeneral\nContact options\nNetwork\nCall options\nMessage options");
        tap("Back");
        // Restarts the MIDlet, then opens each sub-form to check that the values survived.
        restart();
        pick("Settings");
        pick("General");
        pick("Network");
        pick("Message options");
        pick("Call options");
        waitFor("Callback number: 030123456/Yes");
        waitFor("Vibrate: On");
        waitFor("Check for messages: 30 min");
        waitFor("Sender name: Ann Lee");
        waitFor("New message alert: Sound and vibration");
        pick("Language: English");
        // Choice 1 switches the interface to German. Switching back uses the German back label,
        // because the screen is already translated.
        choose(1);
        tap("Back");
        waitFor("Einstellungen");
        waitFor("Sprache: Deutsch");
        pick("Sprache");
        choose(0);
        tap("Zurück");
        waitFor("Language: English");
        tap("Back");
    }

    @Test
    public void c_goingOfflineAndOnlineAgain() throws Exception {
        pick("Settings");
        // The restart left the app offline, so the row reads Offline at first.
        pick("Connection: Offline");
        waitFor("Current state:\nOffline");
        choose(0);
        tap("Back");
        waitFor("Current state:\nOnline");
        assertTrue(AppInfo.online && MainStartTest.model().hasFlag(129));
        choose(1);
        tap("Back");
        waitFor("Current state:\nOffline");
        assertFalse(AppInfo.online || MainStartTest.model().hasFlag(129));
        tap("Back");
        waitFor("Connection: Offline");
        tap("Back");
    }

    @Test
    public void d_aPaymentIsAnsweredUnpaidAndShowsInTheHistory() throws Exception {
        pick("Services");
        pick("Top up");
        pick("Voucher");
        pick("Voucher code");
        waitFor("Voucher code\nEnter your voucher.");
        type(0, "1234");
        // The code and the second country choice are sent, and the stub refuses every payment.
        choose(1);
        tap("OK");
        waitFor("Not paid: this service takes no payments.");
        tap("OK");
        waitFor("Top up\nVoucher");
        tap("Back");
        pick("Account information");
        waitFor("Your balance:\n0.00 EUR\nLast payment:");
        waitFor("Voucher, Voucher code");
        tap("Back");
        pick("Payments");
        waitFor("Voucher, Voucher code: Refused");
        assertEquals("unpaid", Harness.server.ask(NUMBER, 513).rows.get(0)[4]);
        pick("Voucher, Voucher code: Refused");
        waitFor("Communicator:\nNot paid: this service takes no payments.");
        // The history detail shows the own number in digit form and an amount of 0.00 EUR.
        waitFor("To:\n01605554433\n\nVoucher, Voucher code = 0.00 EUR\n\nRefused");
        tap("Back");
        waitFor("Payments\n");
        waitFor("Voucher, Voucher code: Refused");
        tap("Back");
    }

    @Test
    public void e_aLostConnectionIsRetriedOnceAndARefusalShown() throws Exception {
        // With the server down, the first request shows a retry screen. Once the server is up
        // again, that retry reaches the balance.
        Harness.server.stop();
        pick("Account information");
        waitFor("The connection was lost. Trying again... (-21846)");
        Harness.server.restart();
        waitFor("Your balance:");
        tap("Back");
        pick("Top up");
        pick("Voucher");
        pick("Voucher code");
        // OK with no code typed makes the service answer with a refusal instead of a payment.
        tap("OK");
        waitFor("The service could not carry out the request. (3)");
        tap("Back");
        waitFor("Voucher code\nEnter your voucher.");
        Harness.server.stop();
        tap("OK");
        // A second lost connection ends on an error screen with a single command, so the failed
        // payment does not start another retry.
        waitFor("The connection to the service was lost. (-21846)");
        assertEquals(1, MainStartTest.top().commands.size());
        // Restarting leaves a running server for the tests that come after this one.
        Harness.server.restart();
    }

    // ------------------------------------------------------------------ helpers

    static void restart() throws Exception {
        // Exit and confirm, then wait for the emulator to drop the MIDlet before it is started
        // again with the same storage argument.
        tap("Exit");
        tap("Yes");
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
        Harness.restart("MainMidlet", MainStartTest.UI, "file");
        waitFor("Go online now?");
        // No keeps the app offline, which is the state c_goingOfflineAndOnlineAgain starts from.
        tap("No");
        waitFor("Communicator\nContacts");
    }

    static void tap(String label) throws Exception {
        MainStartTest.tap(label);
    }

    static void pick(String part) throws Exception {
        MainStartTest.pick(part);
    }

    static void choose(int index) throws Exception {
        MainStartTest.choose(index);
    }

    static void type(int field, String text) throws Exception {
        MainStartTest.type(field, text);
    }

    static void waitFor(String part) throws Exception {
        MainStartTest.waitFor(part);
    }
}
