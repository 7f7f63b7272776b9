import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite headless in MicroEmulator, against the server stand-in on a free
 * loopback port, and drives it the way a user does: commands on the current screen, list rows,
 * text fields.
 */
public class Harness {
    static ServiceStub server;
    static MIDlet midlet;

    /** Starts the server stand-in and the MIDlet; uiConfig is the suite's UI-Config setting. */
    static MIDlet start(String midletClass, String uiConfig) throws Exception {
        return start(midletClass, uiConfig, "memory");
    }

    static MIDlet start(String midletClass, String uiConfig, String rms) throws Exception {
        server = new ServiceStub(0);
        server.start();
        return restart(midletClass, uiConfig, rms);
    }

    /** Starts the MIDlet again against the same server; with rms "file" it finds what it stored. */
    static MIDlet restart(String midletClass, String uiConfig, String rms) throws Exception {
        MIDlet before = midlet;
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/communicator.jad")), "UTF-8")
                .replaceAll("Server-URL:.*", "Server-URL: http://localhost:" + server.port() + "/")
                .replaceAll("UI-Config:.*", "UI-Config: " + uiConfig);
        File file = File.createTempFile("suite", ".jad");
        file.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(jad);
        out.close();
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--propertiesjad", file.getPath(), midletClass });
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass));
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + text());
            }
            Thread.sleep(50);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen's text contains part. */
    static void waitForText(String part) throws Exception {
        waitFor("\"" + part + "\"", () -> text().contains(part));
    }

    /** Title, items and rows of the current screen, one line each. */
    static String text() {
        Displayable d = current();
        if (d == null) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                sb.append('\n');
                if (item.getLabel() != null) {
                    sb.append(item.getLabel()).append(": ");
                }
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    sb.append(((TextField) item).getString());
                } else if (item instanceof Choice) {
                    appendRows(sb, (Choice) item);
                }
            }
        } else if (d instanceof Choice) {
            appendRows(sb, (Choice) d);
        } else if (d instanceof javax.microedition.lcdui.Alert) {
            sb.append('\n').append(((javax.microedition.lcdui.Alert) d).getString());
        } else if (d instanceof javax.microedition.lcdui.TextBox) {
            sb.append('\n').append(((javax.microedition.lcdui.TextBox) d).getString());
        }
        return sb.toString();
    }

    private static void appendRows(StringBuilder sb, Choice choice) {
        for (int i = 0; i < choice.size(); i++) {
            sb.append('\n').append(choice.getString(i));
        }
    }

    /** Presses the command with this label on the current screen, once it shows there. */
    static void press(String label) throws Exception {
        Command[] found = new Command[1];
        waitFor("command \"" + label + "\"", () -> {
            for (Object o : commands(current())) {
                if (((Command) o).getLabel().equals(label)) {
                    found[0] = (Command) o;
                    return true;
                }
            }
            return false;
        });
        fire(current(), found[0]);
    }

    /** Presses the canvas command with this id on the current screen, once it shows there. */
    static void press(int commandId) throws Exception {
        Object canvas = field(midlet, "screen");
        Command c = (Command) ((Hashtable) field(canvas, "commands")).get(new Integer(commandId));
        waitFor("command " + commandId, () -> commands(current()).contains(c));
        fire(current(), c);
    }

    /** Dismisses the alert on the screen, as its Done key does. */
    static void dismiss() throws Exception {
        waitFor("an alert", () -> current() instanceof javax.microedition.lcdui.Alert);
        fire(current(), javax.microedition.lcdui.Alert.DISMISS_COMMAND);
    }

    /** Picks row index of the current list, as the select key does. */
    static void select(int index) throws Exception {
        Displayable d = current();
        ((Choice) d).setSelectedIndex(index, true);
        fire(d, javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    /** Picks the first row of the current list that contains part. */
    static void select(String part) throws Exception {
        Choice list = (Choice) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).contains(part)) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no row \"" + part + "\" on: " + text());
    }

    /** Types text into the text field number index (from 0) of the current form, once it shows. */
    static void type(int index, String value) throws Exception {
        TextField[] found = new TextField[1];
        waitFor("text field " + index, () -> {
            Form form = (Form) current();
            for (int i = 0, n = 0; i < form.size(); i++) {
                if (form.get(i) instanceof TextField && n++ == index) {
                    found[0] = (TextField) form.get(i);
                    return true;
                }
            }
            return false;
        });
        found[0].setString(value);
    }

    private static void fire(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    private static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static Object field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Types text into the text box on the screen, once it shows. */
    static void typeBox(String text) throws Exception {
        waitFor("a text box", () -> current() instanceof javax.microedition.lcdui.TextBox);
        ((javax.microedition.lcdui.TextBox) current()).setString(text);
    }

    /** Moves the selection of the current list to the first row containing part, without picking it. */
    static void highlight(String part) throws Exception {
        waitForText(part);
        Choice list = (Choice) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).contains(part)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
    }
}
