/*
 * Runs MessengerMidlet against a ServiceStub that is started from a properties file holding
 * notices, an invitation, a mail provider and one payment method. Tests run in name order on one
 * MIDlet: registration and the notice answers, an e-mail account, a payment, settings kept over a
 * restart, offline handling, and a lost connection. Steps press commands through Harness.press, by
 * label or by number. The server side is checked through the stub's ask, noticeAnswers and
 * lastCode, so the tests confirm what the app actually sent. The helpers wait for the right screen
 * before acting, because screens open asynchronously.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Server notices, accounts, credit and payments, settings kept after a restart,
 * offline and online, a lost connection and the reconnect; against a server started with
 * notices, a mail provider and a payment method.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerAccountsTest {

    /**
     * The number used for registration and as the key for every server lookup.
     */
    static final String NUMBER = "0151 2345678";

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        File data = File.createTempFile("start", ".properties");
        // The stub reads these keys: the rate and suggest notices, invitation 7 with three
        // choices, settings for one mail domain, and payment method 0 with one option that has a
        // number field and a country choice.
        Files.write(data.toPath(), Arrays.asList("rate.type=2", "rate.link=http://rate.example/app", "suggest.mode=2",
                "suggest.text=Tell a friend", "suggest.number=0170 1234567", "invite.id=7", "invite.text=Join the beta group?",
                "invite.choices=Yes|Later|No", "provider.mail.example=imap,imap.mail.example,993,1,smtp.mail.example,587,2",
                "payment.0.title=Voucher", "payment.0.0.title=Voucher code", "payment.0.0.type=n",
                "payment.0.0.field.0=number|Code|", "payment.0.0.field.1=choice|Country|DE|AT"));
        // Replaces Harness.server before the restart, so lastCode, ask and stop in later steps use
        // this stub.
        Harness.server = new ServiceStub(0, data.getPath());
        Harness.server.start();
        // restart rather than start; the same UI setting as the Messenger start test.
        Harness.restart("MessengerMidlet", MessengerStartTest.UI, "file");
    }

    /** Picks row index of the first choice group on the current form. */
    static void choose(int index) throws Exception {
        // Waits for a Form and sets only its first ChoiceGroup; if the form has none, it returns
        // without doing anything.
        Harness.waitFor("a choice", () -> Harness.current() instanceof Form);
        Form form = (Form) Harness.current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(index, true);
                return;
            }
        }
    }

    /** Picks the list row that contains part, once it shows. */
    static void pick(String part) throws Exception {
        UiCanvas canvas = ((MessengerMidlet) Harness.midlet).screen;
        // Waits until the displayed screen is the one the canvas has on top, so a dialog still
        // showing over it delays the pick.
        Harness.waitFor("the top screen", () -> Harness.current() == canvas.screenById(canvas.topId()));
        Harness.waitForText(part);
        Harness.select(part);
    }


    static String[] accountRow(int kind) {
        // Server query 1047 lists the accounts of NUMBER; the first row whose column 1 equals kind
        // is returned, or null if there is none.
        for (String[] row : Harness.server.ask(NUMBER, 1047).rows) {
            if (row[1].equals(String.valueOf(kind))) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void a_noticesOfTheServerAreAnsweredOnce() throws Exception {
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.press("OK");
        Harness.waitForText("Phone number");
        Harness.type(0, NUMBER);
        Harness.press(-125);
        Harness.waitForText("was sent to you by SMS");
        Harness.press(-125);
        Harness.press(-120);
        Harness.type(0, Harness.server.lastCode(NUMBER));
        Harness.press(-127);
        Harness.waitForText("Import the contacts");
        Harness.press(-119);
        Harness.waitForText("no e-mail account");
        Harness.press(-119);
        // the three notices stand on the main screen, the invitation on top
        Harness.waitForText("Join the beta group?");
        // Index 1 of "Yes|Later|No" is "Later"; the server records it as invite:7=1.
        choose(1);
        Harness.press(-127);
        Harness.waitForText("Your request has been sent.");
        Harness.press(-124);
        Harness.waitForText("rate.example");
        Harness.press(-127);
        Harness.waitForText("Your request has been accepted.");
        Harness.press(-124);
        Harness.waitForText("Tell a friend");
        Harness.press(-124);
        Harness.waitForText("Inbox");
        // The invitation answer is stored as the choice index, and the rate notice as accepted;
        // the suggest notice adds no entry.
        assertEquals("{invite:7=1, rate=accepted}", Harness.server.noticeAnswers(NUMBER).toString());
    }

    @Test
    public void b_anEmailAccountIsAddedEditedSwitchedOffAndDeleted() throws Exception {
        pick("Settings");
        pick("Accounts");
        pick("Add account");
        pick("E-mail account");
        Harness.press(-125);
        // An empty address is refused before any provider lookup.
        Harness.waitForText("Please fill in the field.");
        Harness.dismiss();
        Harness.type(0, "me@other.example");
        Harness.press(-125);
        // an unknown provider: the server settings are set up by hand, a port is 0 to 65535
        Harness.waitForText("Incoming port: 110");
        // Opens row 6, the incoming port; 70000 is above 65535 and refused, while 995 is kept.
        Harness.select(6);
        Harness.typeBox("70000");
        Harness.press(-127);
        Harness.waitForText("between 0 and 65535");
        Harness.dismiss();
        Harness.typeBox("995");
        Harness.press(-127);
        Harness.waitForText("Incoming port: 995");
        Harness.press(-127);
        Harness.waitForText("E-mail account: me@other.example");
        // On the server the e-mail account (kind 4) holds the port in column 9, and column 2 is
        // "0" while the account is active.
        assertEquals("995", accountRow(4)[9]);
        assertEquals("0", accountRow(4)[2]);
        pick("me@other.example");
        Harness.waitForText("Status: Active");
        Harness.dismiss();
        Harness.press(-51);
        // After the switch-off command, the server row changes column 2 to "5"; the test polls
        // until it does.
        Harness.waitFor("the account switched off", () -> accountRow(4)[2].equals("5"));
        Harness.press(-104);
        Harness.waitForText("Delete this account?");
        Harness.press(-120);
        Harness.waitFor("the account deleted", () -> accountRow(4) == null);
        Harness.waitFor("the list without it", () -> !Harness.text().contains("me@other.example"));
    }

    /**
     * Sorts after b_anEmailAccount... because "i" comes before "p", so it starts on the account
     * list that test left.
     */
    @Test
    public void b_anEmptyNumberFieldIsRefused() throws Exception {
        pick("Add account");
        pick("E-mail account");
        Harness.type(0, "you@other.example");
        Harness.press(-125);
        Harness.waitForText("Incoming port: 110");
        // Port row 6 and row 2 each refuse an empty value, each with its own message.
        refuseEmpty(6, "between 0 and 65535");
        refuseEmpty(2, "valid number");
        Harness.press(-101);
        Harness.waitForText("Please enter an e-mail address");
        // the account stands from the first step on, so the add menu offers no second one
        Harness.press(-124);
        UiCanvas canvas = ((MessengerMidlet) Harness.midlet).screen;
        // The wait is for the screen registered under id -32669, which the message calls the add
        // menu.
        Harness.waitFor("the add menu", () -> Harness.current() == canvas.screenById(-32669));
        assertTrue(!Harness.text().contains("E-mail account"));
        Harness.press(-101);
        Harness.waitFor("the account list", () -> Harness.text().startsWith("Accounts\n"));
    }

    /** Empties row row of the account form; Save shows the message and the form comes back. */
    static void refuseEmpty(int row, String message) throws Exception {
        Harness.select(row);
        Harness.typeBox("");
        Harness.press(-127);
        Harness.waitForText(message);
        Harness.dismiss();
        Harness.press(-101);
        Harness.waitForText("Incoming port: 110");
    }

    @Test
    public void c_thePaymentWizardEndsUnpaid() throws Exception {
        Harness.press(-124);
        Harness.press(-124);
        pick("Credit");
        pick("Payment");
        // one method with one option: its form follows at once
        pick("Voucher");
        Harness.waitForText("Code");
        Harness.type(0, "12345");
        // Country choice index 1 is "AT".
        choose(1);
        Harness.press(-127);
        Harness.waitForText("Not paid");
        Harness.press(-127);
        Harness.waitForText("Voucher");
        Harness.press(-124);
        pick("Payment history");
        pick("Voucher / Voucher code: unpaid");
        Harness.waitForText("Not paid");
        // Server query 512 is read at row 1, column 3 for the new payment.
        assertEquals("1", Harness.server.ask(NUMBER, 512).rows.get(1)[3]);
    }

    /** Presses Back until the main screen shows. */
    static void home() throws Exception {
        UiCanvas canvas = ((MessengerMidlet) Harness.midlet).screen;
        // Loops until the top id is -32758. Each round waits for the top screen, presses Back, and
        // waits until the top id is no longer that screen's, so a screen that does not close keeps
        // the loop waiting.
        for (int top = canvas.topId(); top != -32758; top = canvas.topId()) {
            Object screen = canvas.screenById(top);
            Harness.waitFor("the top screen", () -> Harness.current() == screen);
            Harness.press(-124);
            Harness.waitFor("the screen to close", () -> canvas.topId() != canvas.idOf(screen));
        }
    }

    /** Switches a setting on. */
    static void toggle(String setting) throws Exception {
        // Picking an Off row must turn its label to On.
        pick(setting + ": Off");
        Harness.waitForText(setting + ": On");
    }

    /** Opens a setting, picks a choice and presses OK (and Cancel where the screen stays). */
    static void set(String setting, int choice, boolean stays) throws Exception {
        pick(setting);
        choose(choice);
        Harness.press(-127);
        if (stays) {
            Harness.press(-101);
        }
        // Finishes only when the top screen id is -32702, the settings list in the wait message,
        // so the next pick lands there.
        Harness.waitFor("the settings", () -> ((MessengerMidlet) Harness.midlet).screen.topId() == -32702);
    }

    @Test
    public void d_settingsAreKeptAfterARestart() throws Exception {
        home();
        pick("Settings");
        toggle("Service features");
        toggle("Advanced settings");
        pick("Check interval");
        Harness.waitForText("in seconds");
        // A negative interval is refused; 30 is accepted and checked after the restart as
        // AppSettings.intervalValue.
        Harness.type(0, "-5");
        Harness.press(-127);
        Harness.waitForText("Please enter a valid number.");
        Harness.dismiss();
        Harness.type(0, "30");
        Harness.press(-127);
        Harness.press(-101);
        toggle("Message settings");
        set("Chat view", 1, true);
        set("Vibration", 1, false);
        pick("Signature");
        Harness.type(0, "Cheers");
        choose(1);
        Harness.press(-127);
        Harness.press(-101);
        toggle("Phone settings");
        set("Vibrate: Off", 0, false);
        Harness.waitForText("Vibrate: On");
        set("Connection", 0, true);
        set("Language", 1, false);
        home();
        Harness.press(-100);
        Harness.press(-120);
        Harness.restart("MessengerMidlet", MessengerStartTest.UI, "file");
        CommSession session = ((MessengerMidlet) Harness.midlet).session;
        // the main screen is written again once the folders are in
        Harness.waitFor("the folders", () -> session.folders.size() > 0);
        pick("Einstellungen");
        Harness.waitForText("Vibrieren: An");
        assertTrue(Harness.text().contains("Dienstfunktionen: An\n"));
        // Checks the saved interval, layout, vibration, signature and signature mode, and the
        // binary mode after the restart.
        assertEquals("30 1 1 Cheers 1 true", AppSettings.intervalValue + " " + session.newsLayout + " " + session.vibrateMode + " "
                + session.signature + " " + session.signatureMode + " " + PacketLink.binaryMode);
        set("Sprache", 0, false);
        Harness.waitForText("Language");
    }

    @Test
    public void e_offlineRefusesThenGoesOnline() throws Exception {
        home();
        // This command takes the session offline, so opening Payment asks to go online first.
        Harness.press(-49);
        pick("Credit");
        pick("Payment");
        Harness.waitForText("You are offline. Go online now?");
        Harness.press(-120);
        Harness.waitForText("Payment history");
        pick("Payment");
        Harness.waitForText("Voucher");
    }

    @Test
    public void f_aLostConnectionIsShownThenSignedInAgain() throws Exception {
        home();
        pick("Credit");
        // The service stops while the Credit menu is open, so the next request fails.
        Harness.server.stop();
        pick("Payment history");
        // online: the error, and the session goes offline
        Harness.waitForText("The connection was lost. (-21846)");
        Harness.press(-124);
        home();
        pick("Settings");
        pick("Accounts");
        Harness.press(-68);
        // offline: the next lost connection offers to sign in again
        Harness.waitForText("Press OK to sign in again.");
        // The service is back before OK, so signing in again succeeds and the session is no longer
        // blocked.
        Harness.server.restart();
        Harness.press(-127);
        Harness.waitForText("Add account");
        Harness.waitFor("the session online", () -> !((MessengerMidlet) Harness.midlet).session.blocked);
    }
}
