/*
 * Drives MainMidlet in the emulator from a first start in an empty home directory and then across
 * restarts. Tests run in name order, so each one begins on the screen the previous one left. The
 * helpers read the MenuCanvas screen stack through fields of the MIDlet: top gives the canvas's
 * top UiElement only while the canvas is displayed, and screen flattens it to text. tap, pick,
 * choose and type act on that element by calling its listener or setting its items directly,
 * rather than by sending keys. Every helper first polls with Harness.waitFor until its text,
 * command, row or field shows, so a slow screen change is waited out rather than failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * MainMidlet: the first start through sign-up and login to the home list, help, hints,
 * About and statistics, exit, the first-start question on the next start; a start while
 * the service cannot be reached.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainStartTest {

    /**
     * Passed unchanged to the first start and to every restart, so all starts of the MIDlet in
     * this class run with the same setting.
     */
    static final String UI = "1=-1;2=-1";

    @BeforeClass
    public static void start() throws Exception {
        // Runs before the MIDlet starts, so the run begins in a new temporary directory with no
        // data from an earlier run; the first test depends on the language screen of a first start
        // showing.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        // The same "file" argument is given to each restart, and the later tests rely on the
        // account and the online choice still being there.
        Harness.start("MainMidlet", UI, "file");
    }

    @Test
    public void a_signUpChecksItsInputsAndReachesTheHomeList() throws Exception {
        // The language and welcome screens are driven with Harness calls; from the number screen
        // on, the canvas helpers are used.
        Harness.waitForText("English");
        Harness.press("Next");
        Harness.waitForText("Welcome");
        Harness.press("OK");
        waitFor("Your number");
        // "123" has three digits, so Next is refused with the minimum-length message and OK
        // returns to the form.
        type(0, "123");
        tap("Next");
        waitFor("at least 4 digits");
        tap("OK");
        // Spaces are accepted here, and the end of the test shows they are dropped: the account
        // name becomes "01512345678".
        type(0, "0151 2345678");
        tap("Next");
        waitFor("A code was sent");
        tap("Next");
        waitFor("Enter the code from the SMS now?");
        tap("Yes");
        waitFor("Activation code");
        // OK with the code field still empty is refused as an invalid number before any code
        // check.
        tap("OK");
        waitFor("Please enter a valid number.");
        tap("OK");
        String code = Harness.server.lastCode("0151 2345678");
        // Always a wrong code: if the server's code is "0000" the test types "1111", otherwise
        // "0000".
        type(0, code.equals("0000") ? "1111" : "0000");
        tap("OK");
        waitFor("The code is not correct. (5)");
        tap("Back");
        type(0, code);
        tap("OK");
        waitFor("Communicator\nContacts");
        waitFor("Messages (0/0)");
        // The model keeps the digits only, with no spaces.
        assertEquals("01512345678", model().accountName);
    }

    @Test
    public void b_helpHintsAboutAndStatistics() throws Exception {
        tap("Help");
        waitFor("open your contacts, your messages");
        tap("OK");
        // the help of the contact list, the services, the folder list and the compose form
        pick("Contacts");
        tap("Help");
        waitFor("Your contacts and groups. Select one to open it");
        tap("OK");
        tap("Back");
        pick("Services");
        tap("Help");
        waitFor("Top up your account, see your balance");
        tap("OK");
        tap("Back");
        pick("Messages");
        // Uses the Messages test's helper to pick the "Other" entry; the name typed next leads to
        // a folder list that shows the New folder and New message rows.
        MainMessagesTest.choose("Other");
        type(0, "annabox");
        tap("OK");
        waitFor("Messages\nNew folder\nNew message");
        tap("Help");
        waitFor("Your folders. Select one to open it.");
        tap("OK");
        pick("New message");
        pick("SMS");
        // The compose form is driven with Harness.press rather than tap.
        Harness.press("Help");
        waitFor("Write the text of your message");
        tap("OK");
        Harness.press("Back");
        tap("Back");
        tap("Back");
        pick("Settings");
        pick("General");
        pick("About");
        waitFor("Communicator\n1.0.0\nCommunicator");
        tap("Back");
        // Choice index 0 turns hints on, which makes the later screens show their help alert when
        // they open or come back.
        pick("Hints: Off");
        choose(0);
        tap("Back");
        pick("Advanced options: Off");
        // Because hints are now on, opening this setting first shows its help alert, and OK must
        // close it before the choice can be set.
        waitFor("Help\nAdvanced options show more settings.");
        tap("OK");
        choose(0);
        tap("Back");
        pick("Network");
        pick("Statistics");
        waitFor("This session");
        // Only the label is checked, because the received count depends on the traffic of the
        // earlier steps.
        assertTrue(screen().contains("Received: "));
        tap("Back");
        // with hints on, each screen shows its hint the first time it comes back
        waitFor("Help\nSelect");
        tap("OK");
        tap("Back");
        waitFor("open your contacts, your messages");
        tap("OK");
        waitFor("Communicator\nContacts");
    }

    @Test
    public void c_exitAsksFirstAndTheNextStartAsksToGoOnline() throws Exception {
        tap("Exit");
        waitFor("really want to exit");
        tap("No");
        waitFor("Communicator\nContacts");
        tap("Exit");
        tap("Yes");
        // The restart waits until the emulator holds no context for the old MIDlet, so two
        // instances never share the stored data.
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
        Harness.restart("MainMidlet", UI, "file");
        // The stored data from the first start survives, so this start skips sign-up and asks
        // about going online instead.
        waitFor("Go online now?");
    }

    @Test
    public void d_goingOnlineIsKeptForTheNextStart() throws Exception {
        tap("OK");
        waitFor("Communicator\nContacts");
        // Polls the model until flag 16385 is set; the static AppInfo.online is checked as well.
        Harness.waitFor("the online state", () -> model().hasFlag(16385));
        assertTrue(AppInfo.online);
        tap("Exit");
        tap("Yes");
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
        Harness.restart("MainMidlet", UI, "file");
        waitFor("Communicator\nContacts");
        // A missing prompt cannot be polled for, so the test waits a fixed half second before
        // asserting that none appeared.
        Thread.sleep(500);
        assertFalse(screen().contains("Go online"));
    }

    @Test
    public void e_aStartWithoutTheServiceGoesOnOffline() throws Exception {
        tap("Exit");
        tap("Yes");
        Harness.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Harness.midlet) == null);
        // With the service stopped before the restart, the start must still reach the home list,
        // with the model not connected.
        Harness.server.stop();
        Harness.restart("MainMidlet", UI, "file");
        waitFor("Communicator\nContacts");
        assertFalse(model().isConnected());
    }

    @Test
    public void f_withTypeAheadALetterKeySelectsTheContactsRow() throws Exception {
        // Main-Config 53=true, which the tests' suite setting leaves out, as loadConfig sets it
        java.lang.reflect.Field typeAhead = MenuCanvas.class.getDeclaredField("typeAhead");
        typeAhead.setAccessible(true);
        // typeAhead is private, so it is switched on by reflection and switched off again at the
        // end of the test.
        typeAhead.setBoolean(canvas(), true);
        pick("Contacts");
        waitFor("Your contacts and groups.");
        tap("OK");
        waitFor("New contact");
        // Both press and release of 'n' are sent, as a real key would send them.
        canvas().keyPressed('n');
        canvas().keyReleased('n');
        // Reads the row the canvas now marks as selected on the top screen; its text must begin
        // with "New".
        assertTrue(((UiElement) top().items.elementAt(canvas().getSelectedEntryIndex(top()))).text.trim().startsWith("New"));
        typeAhead.setBoolean(canvas(), false);
        tap("Back");
    }

    @Test
    public void g_onPlatformCommandsTheSearchBoxStaysShown() throws Exception {
        pick("Contacts");
        waitFor("New contact");
        Command search = null;
        // Keeps the last command labelled Search, or null if none is found.
        for (Object c : top().commands) {
            search = "Search".equals(((Command) c).getLabel()) ? (Command) c : search;
        }
        // Main-Config 51=0: the platform shows the commands and hands them to the canvas
        java.lang.reflect.Field mode = MenuCanvas.class.getDeclaredField("commandMode");
        mode.setAccessible(true);
        // The command is handed over as the platform would send it with mode 0; the mode is set to
        // 2 straight after, so only this one call takes that path.
        mode.setInt(canvas(), 0);
        canvas().commandAction(search, canvas());
        mode.setInt(canvas(), 2);
        // The text box opens asynchronously, so the test sleeps briefly before checking the
        // current displayable.
        Thread.sleep(300);
        assertTrue(Harness.current() instanceof javax.microedition.lcdui.TextBox);
        Harness.press("Back");
        tap("Back");
    }

    // ------------------------------------------------------------------ MenuCanvas screens

    static AppState model() throws Exception {
        // Reads the MIDlet's field named "model" by reflection.
        return (AppState) Harness.field(Harness.midlet, "model");
    }

    static MenuCanvas canvas() throws Exception {
        // The MenuCanvas is held in the MIDlet's field named "formBuilder".
        return (MenuCanvas) Harness.field(Harness.midlet, "formBuilder");
    }

    /** The screen on top of MenuCanvas, or null while a platform screen shows. */
    static UiElement top() throws Exception {
        MenuCanvas canvas = canvas();
        // The peeked screen counts only while the canvas itself is the current displayable.
        return canvas != null && Harness.current() == canvas ? (UiElement) canvas.peekScreen() : null;
    }

    /** Title and items of the top screen, one line each (or the platform screen's text). */
    static String screen() throws Exception {
        UiElement el = top();
        if (el == null) {
            return Harness.text();
        }
        // String.valueOf turns a null title into the text "null" rather than throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(el.title));
        for (Object o : el.items) {
            UiElement item = (UiElement) o;
            sb.append('\n');
            // Each item adds one line: "label: value" for a text field, the choice entries joined
            // by "|", plain text, or its lines on separate lines; an item with none of these adds
            // an empty line.
            if (item.textField != null) {
                sb.append(item.textField.getLabel()).append(": ").append(item.textField.getString());
            } else if (item.choiceGroup != null) {
                for (int i = 0; i < item.choiceGroup.size(); i++) {
                    sb.append(i > 0 ? "|" : "").append(item.choiceGroup.getString(i));
                }
            } else if (item.text != null) {
                sb.append(item.text);
            } else if (item.lines != null) {
                sb.append(String.join("\n", item.lines));
            }
        }
        // Drops one leading space after each newline, so an indented row such as "\n Contacts"
        // compares as "\nContacts".
        return sb.toString().replace("\n ", "\n");
    }

    static void waitFor(String part) throws Exception {
        // wrapped lines: compare the words
        Harness.waitFor("\"" + part + "\" on " + screen(), () -> screen().replaceAll("\\s+", " ").contains(part.replaceAll("\\s+", " ")));
    }

    /** Runs the command with this label on the top screen, as its soft key or menu entry does. */
    static void tap(String label) throws Exception {
        // One-element arrays let the lambda hand back the screen and the command it found, so the
        // action runs on the same screen the check saw.
        Command[] found = new Command[1];
        UiElement[] on = new UiElement[1];
        Harness.waitFor("command \"" + label + "\" on " + screen(), () -> {
            on[0] = top();
            for (Object c : on[0].commands) {
                if (((Command) c).getLabel().equals(label)) {
                    found[0] = (Command) c;
                    return true;
                }
            }
            return false;
        });
        // Calls the screen's listener directly, with the canvas as the displayable, instead of
        // sending a soft key.
        on[0].listener.commandAction(found[0], canvas());
    }

    /** Selects the first row of the top list that contains part, as the fire key does. */
    static void pick(String part) throws Exception {
        Harness.waitFor("row \"" + part + "\" on " + screen(), () -> rowOf(part) >= 0);
        UiElement list = top();
        // The row is looked up again after the wait and selected before the SELECT command is
        // sent, as the fire key would.
        canvas().setSelectedEntryIndex(list, rowOf(part), true);
        list.listener.commandAction(List.SELECT_COMMAND, canvas());
    }

    /**
     * Returns the index of the first row whose text contains part, skipping rows without text, or
     * -1 if no row matches.
     */
    private static int rowOf(String part) throws Exception {
        Vector items = top().items;
        for (int i = 0; i < items.size(); i++) {
            String text = ((UiElement) items.elementAt(i)).text;
            if (text != null && text.contains(part)) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses entry index of the first choice group on the top screen. */
    static void choose(int index) throws Exception {
        // Only the first choice group is set, and the wait repeats until the top screen has one.
        Harness.waitFor("a choice on " + screen(), () -> {
            for (Object o : top().items) {
                if (((UiElement) o).choiceGroup != null) {
                    ((UiElement) o).choiceGroup.setSelectedIndex(index, true);
                    return true;
                }
            }
            return false;
        });
    }

    /** Types text into text field number index (from 0) of the top screen. */
    static void type(int index, String text) throws Exception {
        Harness.waitFor("text field " + index + " on " + screen(), () -> {
            int n = 0;
            for (Object o : top().items) {
                // n counts only text fields and is compared before it is incremented; for items
                // [text, field, text, field], index 1 picks the second field.
                if (((UiElement) o).textField != null && n++ == index) {
                    ((UiElement) o).textField.setString(text);
                    return true;
                }
            }
            return false;
        });
    }
}
