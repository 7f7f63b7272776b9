/*
 * Presents the application's screens either through native LCDUI Forms, Lists, Alerts and
 * TextBoxes (form mode) or by drawing its own FormItem-based screens on a full-screen Canvas.
 * Those drawn screens have a header, a progress bar, scrolling rows, a soft-key bar, an options
 * menu and a help overlay. Screens and items are registered by integer id in the screens table,
 * navigation is a stack of those objects, and showCurrent turns the stack top into the display
 * content and the soft-key commands. Key callbacks mostly record bits in pressedKeys; a background
 * thread reads them about every 100 ms, moves the selection, opens the menu and sends commands to
 * host.navigate. The host can claim numbered events through onScreenEvent, which cancels the
 * default push, pop, menu or selection step, and loadConfig must run before anything is drawn or
 * wrapped, since it sets the fonts, icons, key codes and FormItem's shared wrap settings.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The paint callback and the run thread share the selection, scroll and soft-key fields; only
 * drawSoftkeys takes a lock, on the command it is drawing.
 */
public final class UiCanvas extends Canvas
        implements Runnable, CommandListener {
    private MessengerMidlet host;
    /**
     * Holds the screen objects themselves, not their ids; topId maps the top object back to its id
     * through idOf, which gives 0x7fffffff for an object that is no longer registered.
     */
    private Stack screenStack;
    /**
     * Id of the screen on top of the stack, refreshed by pushScreen, popScreens and showCurrent;
     * refreshView and selectIndex only touch live scroll state when their id equals it.
     */
    private int currentId;
    private int[] colors;
    /**
     * Last command id handed out; createCommand pre-increments it, and being a byte it passes from
     * 127 to -128.
     */
    private byte nextCommandId = 0;
    /**
     * True when native LCDUI screens are used; the constructor decides it from the config and most
     * methods branch on it.
     */
    boolean formMode = true;
    /**
     * While true, layoutItems requests no further chunk parts from the session; deliverChunk sets
     * it back to false.
     */
    public boolean waiting = false;
    private Hashtable config;
    /**
     * Commands by Integer id; loadCommands replaces the whole table from resource 18 and adds
     * List.SELECT_COMMAND under -53.
     */
    private Hashtable commands = new Hashtable();
    /**
     * Images read from resource 14, keyed by Byte; findImage narrows its int key to a byte before
     * the lookup.
     */
    private Hashtable images = new Hashtable();
    /**
     * Every registered screen and item by Integer id; choice groups, text fields and text areas
     * share this id space with screens.
     */
    Hashtable screens = new Hashtable();

    /**
     * Default key codes, each replaced by loadConfig from config keys 100 to 108; keyPound and
     * keyStar are not read from the config.
     */
    private int keySoftLeft = -6;
    private int keySoftRight = -7;
    private int keyLeft = -3;
    private int keyRight = -4;
    private int keyUp = -1;
    private int keyDown = -2;
    private int keyFire = -5;
    private int keyMenu = -11;
    private int keyAlt = 0;
    private int keyPound = '#';
    private int keyStar = '*';
    /**
     * Screen size and centre start at 240 by 320 and are recomputed by loadConfig, which treats -1
     * from the config as a request to use the canvas size.
     */
    private int screenWidth = 240;
    private int centerX = screenWidth >> 1;
    private int screenHeight = 320;
    private int centerY = screenHeight >> 1;
    /**
     * With 0 the canvas commands go to the native command bar and no soft-key bar is drawn; any
     * other value draws soft keys and an options menu, and addCommandIfAbsent adds separators only
     * when it is above 0.
     */
    private int layoutMode = 2;
    /**
     * Lower bound on the height of the header's top band, from config key 54.
     */
    private int minHeight = 0;
    private boolean letterKeys;
    private boolean iconOnLeft;
    /**
     * Puts the menu opener on the left soft key and back on the right, and opens the menu at the
     * left edge.
     */
    private boolean invertSoftkeys;
    private boolean repeatKeys;
    /**
     * Hides a BACK command from the right soft key and shows a back label in the right third of
     * the bar instead.
     */
    private boolean hideLeftKey;
    private boolean swapSoftkeys;
    /**
     * When set, a repaint is requested only by repaintIfNeeded after state changes instead of
     * every frame in run; forceServiceRepaint then also flushes it at once.
     */
    private boolean deferRepaint;
    private boolean forceServiceRepaint;
    /**
     * Stops list selection at the first and last row instead of wrapping around.
     */
    private boolean clampCursor;
    /**
     * When false, the rows behind an open menu come from the cached offscreen image.
     */
    private boolean noBorder;
    /**
     * When set, hiding the canvas puts it in the idle state, so the idle message shows until a key
     * is pressed.
     */
    private boolean idleOnHide;
    private boolean flatStyle;
    private boolean showLogo;
    /**
     * Two-element arrays: a Font, and an int[4] of adjustments read by drawText, lineHeight and
     * wrapText.
     */
    private Object fontSpecs[];
    private Object smallFontSpecs[];
    private Image iconImage;
    private Image helpImage;
    private Image logoImage;
    /**
     * The commands shown on the soft keys; savedLeftCommand and savedRightCommand keep the
     * screen's own pair so closing the menu and ending the help hint can restore it.
     */
    private Command leftCommand;
    private Command rightCommand;
    private Command savedLeftCommand;
    private Command savedRightCommand;
    /**
     * Fixed commands for the canvas menu, the help toggle and the text editor, created in
     * initCommands; they are not in the commands table, so commandId maps them to 0x7fffffff.
     */
    private Command menuSelectCommand;
    private Command optionsCommand;
    private Command menuBackCommand;
    private Command showHelpCommand;
    private Command hideHelpCommand;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Entries of the options menu for the current screen, built by showCurrent; STOP commands are
     * drawn as separator lines.
     */
    private Command menuCommands[];
    /**
     * Scratch list that exists only while showCurrent sorts the screen's commands; it is null at
     * other times.
     */
    private Vector pendingCommands;
    /**
     * Slot indices into iconImages and iconWidths returned by loadIcon for the soft-key corner,
     * the frame border and the check marks.
     */
    private int arrowIdx;
    private int borderIdx;
    private int checkIdx;
    /**
     * Milliseconds since the header timestamp was rebuilt; run rebuilds it once this passes 30 s.
     */
    private long timestampAge = 0L;
    private boolean running = false;
    private boolean initialized = false;
    /**
     * Cached picture of the item area while the menu is open and borders are on, so the rows are
     * drawn only once; paint drops it when it draws rows directly.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * True while paint runs, so pause can wait for a frame in progress.
     */
    private boolean painting = false;
    /**
     * Frame width of each icon strip slot; 0 marks a free slot for loadIcon.
     */
    private int iconWidths[];
    private Image iconImages[];
    /**
     * Key bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x40 left soft, 0x80 right soft, 0x100
     * menu, 0x200 alt, 0x400 pound, 0x800 star. pressedKeys collects presses since the last frame
     * and run clears it; heldKeys keeps a bit until its key is released.
     */
    private long heldKeys = 0L;
    private long pressedKeys = 0L;
    /**
     * True while the options menu shows; run then sends up, down, fire and menu to the menu
     * instead of the rows.
     */
    private boolean menuOpen = false;
    /**
     * Index of the highlighted entry in menuCommands.
     */
    private int cursorIdx = 0;
    /**
     * Sum of all item heights plus 10 px, set by refreshView; the rows scroll when it exceeds the
     * item area height.
     */
    private int contentHeight = 0;
    /**
     * Pixels the item area is scrolled down.
     */
    private int scrollOffset = 0;
    /**
     * Selected row. On list screens (type above 1) it is an item index; on form screens (type 1)
     * it counts rows across items as itemRows numbers them, so a 3-choice group after a 2-line
     * text covers rows 2 to 5.
     */
    private int selectedIdx = 0;
    /**
     * Height of the item area, written by paint; it is 0 until the first canvas paint, and
     * layoutItems and the row handling in run do nothing until then.
     */
    private int viewHeight = 0;
    /**
     * firstVisible and lastVisible bound the selectable rows fully inside the view, firstItemIdx
     * and lastItemIdx the rows drawItems paints; all are -1 when nothing shows.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;
    private int firstItemIdx = -1;
    private int lastItemIdx = -1;
    /**
     * Set whenever scroll or content changes so the next layoutItems call recomputes the visible
     * ranges.
     */
    private boolean needsLayout = true;
    /**
     * The native editor opened by openTextEditor, and its screen id; commandAction pops it and
     * copies its text back on OK.
     */
    private TextBox textBox;
    private int textScreenId = 0;
    /**
     * Letters for keys 2 to 9, indexed by key code minus '2', used by the quick jump.
     */
    private final String keyLetters[] = {
        "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
    };
    /**
     * Quick-jump state: the last key group, how many times it was pressed in a row, and when;
     * resetKeyCycle clears the first two.
     */
    private int lastKeyGroup = -1;
    private int keyCycle = 0;
    private long lastKeyTime = 0L;
    /**
     * The progress bar shows while progressMax is above progressValue; pushScreen sets progressMax
     * to -1 to hide it.
     */
    public int progressMax = 0;
    public int progressValue = 0;
    /**
     * showingHelp shows the help overlay and blocks most keys; helpHint is the 2 s window after a
     * star press in which the right soft key toggles help, timed by hintElapsed.
     */
    private boolean showingHelp = false;
    private boolean helpHint = false;
    private long hintElapsed = 0L;
    /**
     * Header clock text built by currentTimestamp.
     */
    private String timestamp;
    /**
     * When set, paint shows only the idle message; the next key clears it and is consumed.
     */
    private boolean idle;
    /**
     * Time of the last key or show, used for the 60 s idle timeout in run.
     */
    private long lastActivity;
    /**
     * While paused, paint draws nothing and pushScreen does not show the new screen; savedScreen
     * is the top screen at pause time, compared again in resume.
     */
    private boolean paused;
    private Object savedScreen;
    /**
     * Draws the rotating squares in place of the header icon.
     */
    boolean animating;

    /**
     * Chooses native or canvas mode, loads the layout config and, in canvas mode, shows a splash
     * frame and starts the key thread; initialized is set last, so handleKey ignores keys before
     * then.
     */
    public UiCanvas(MessengerMidlet host, Hashtable config) {
        timestamp = currentTimestamp();
        idle = false;
        lastActivity = System.currentTimeMillis();
        this.config = config;
        this.host = host;
        screenStack = new Stack();
        // Canvas mode is chosen only when config string 5003 contains "gfx" in any case; the
        // default "DEFAULT" keeps form mode.
        if (CommSession.getString(config, 5003, "DEFAULT").toLowerCase().indexOf("gfx") < 0)
            formMode = true;
        else
            formMode = false;
        // Full screen is used only for the canvas, and only when config key 50 is true or absent.
        if (!formMode && CommSession.getBoolean(config, 50, true))
            setFullScreenMode(true);
        // initialized is still false here, so the config is read; an IOException ends loading at
        // that point and the remaining settings keep their field defaults.
        if (!initialized) {
            try {
                loadConfig();
            }
            catch (IOException ignored) { }
        }
        // The repaint and serviceRepaints run while initialized is false, so this first frame is
        // the splash with the logo and string 0.
        if (!formMode) {
            initCommands();
            setCommandListener(this);
            host.display.setCurrent(this);
            repaint();
            serviceRepaints();
            startThread();
            initialized = true;
        }
    }

    /**
     * Creates the fixed canvas commands with labels from session strings and then reloads the
     * commands table; since loadCommands replaces the table, commands added earlier with
     * createCommand are gone afterwards.
     */
    public final void initCommands() {
        menuSelectCommand = new Command(host.session.getString(73), Command.OK, 0xffffd8f0);
        optionsCommand = new Command(host.session.getString(130), Command.CANCEL, 0);
        menuBackCommand = new Command(host.session.getString(344), Command.BACK, 0);
        okCommand = new Command(host.session.getString(519), Command.OK, 0);
        cancelCommand = new Command(host.session.getString(356), Command.BACK, 0);
        showHelpCommand = new Command(host.session.getString(517), Command.OK, 0);
        hideHelpCommand = new Command(host.session.getString(312), Command.OK, 0);
        try {
            loadCommands();
        }
        catch (IOException ignored) { }
    }

    /**
     * 0x7fffffff is the no-id value that commandId and idOf return, so it maps to no command.
     */
    private Command findCommand(int id) {
        if (id == 0x7fffffff)
            return null;
        return (Command)commands.get(new Integer(id));
    }

    /**
     * Reverse lookup by identity over the whole table; an unregistered command, such as
     * optionsCommand, gives 0x7fffffff.
     */
    protected final int commandId(Command command) {
        for (Enumeration keys = commands.keys(); keys.hasMoreElements();) {
            Integer id = (Integer)keys.nextElement();
            if (commands.get(id) == command)
                return id.intValue();
        }
        return 0x7fffffff;
    }

    /**
     * Key 127 means no image, as appendChoice and appendRichItem pass it. Keys are stored as
     * bytes, so 200 looks up the same entry as -56.
     */
    private Image findImage(int key) {
        if (key == 127)
            return null;
        return (Image)images.get(new Byte((byte)key));
    }

    protected final Object screenById(int id) {
        return screens.get(new Integer(id));
    }

    /**
     * Finds the id an object is registered under, by identity. Rows of type 106 or 102 give
     * 0x7fffffff without a scan, as do null and unregistered objects.
     */
    protected final int idOf(Object element) {
        if (element != null) {
            if ((element instanceof FormItem) && (((FormItem)element).type == 106 || ((FormItem)element).type == 102))
                return 0x7fffffff;
            for (Enumeration keys = screens.keys(); keys.hasMoreElements();) {
                Integer id = (Integer)keys.nextElement();
                if (screens.get(id) == element)
                    return id.intValue();
            }
        }
        return 0x7fffffff;
    }

    /**
     * Dropping the old table before the collection lets its screens be reclaimed before the new
     * table exists.
     */
    public final void resetScreens() {
        screens = null;
        Util.gc(true);
        screens = new Hashtable();
    }

    /**
     * Returns the lowest unused id counting up from -32611; with -32611 and -32610 taken it
     * returns -32609.
     */
    protected final int nextFreeId() {
        int id;
        for (id = -32611; screens.containsKey(new Integer(id)); id++);
        return id;
    }

    protected final boolean isFree(int id) {
        if (screenById(id) == null)
            return true;
        return false;
    }

    protected final void removeScreen(int id) {
        screens.remove(new Integer(id));
    }

    /**
     * Both ids must be registered; the screen is looked up and handed to addCommandTo with the
     * command.
     */
    public final void attachCommand(int screenId, int commandId) {
        Object screen = screenById(screenId);
        Command command = findCommand(commandId);
        addCommandTo(screen, command);
    }

    /**
     * Native screens get the command unless it is a STOP command, which the canvas uses only as a
     * menu separator. Canvas screens keep a list without duplicates; if the screen is showing, its
     * selection is saved in its id field and showCurrent rebuilds the soft keys and menu,
     * restoring that selection.
     */
    private void addCommandTo(Object screen, Command command) {
        if (screen instanceof Displayable) {
            if (command.getCommandType() != Command.STOP)
                ((Displayable)screen).addCommand(command);
        } else {
            FormItem canvasScreen = (FormItem)screen;
            if (!canvasScreen.commands.contains(command))
                canvasScreen.commands.addElement(command);
            if (screen == topScreen()) {
                canvasScreen.id = selectedIdx;
                showCurrent();
            }
        }
    }

    /**
     * Adds a STOP command of the given priority, drawn by the canvas menu as a separator, reusing
     * one already in the table with that priority before creating one with an empty label. Nothing
     * happens in layoutMode 0.
     */
    public final void addCommandIfAbsent(int screenId, int priority) {
        if (layoutMode > 0) {
            for (Enumeration keys = commands.keys(); keys.hasMoreElements();) {
                Integer id = (Integer)keys.nextElement();
                Command command;
                if ((command = (Command)commands.get(id)).getCommandType() == Command.STOP && command.getPriority() == priority) {
                    attachCommand(screenId, id.intValue());
                    return;
                }
            }

            attachCommand(screenId, createCommand("", Command.STOP, priority));
        }
    }

    /**
     * Mirrors addCommandTo: native screens drop the command, canvas screens drop it from their
     * list and rebuild the soft keys if showing.
     */
    public final void removeCommandFrom(int screenId, int commandId) {
        Object screen = screenById(screenId);
        Command command = findCommand(commandId);
        if (screen instanceof Displayable) {
            ((Displayable)screen).removeCommand(command);
        } else {
            FormItem canvasScreen = (FormItem)screen;
            canvasScreen.commands.removeElement(command);
            if (screen == topScreen()) {
                canvasScreen.id = selectedIdx;
                showCurrent();
            }
        }
    }

    /**
     * Canvas screens only store the listener; handleSoftKey and the menu act only on screens whose
     * listener is set.
     */
    private void setListener(int screenId, CommandListener listener) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Displayable) {
            ((Displayable)screen).setCommandListener(listener);
        } else {
            FormItem canvasScreen = (FormItem)screen;
            canvasScreen.commandListener = listener;
        }
    }

    /**
     * Registers a new command and returns its id, the pre-incremented nextCommandId.
     */
    public final int createCommand(String label, int type, int priority) {
        commands.put(new Integer(++nextCommandId), new Command(label, type, priority));
        return nextCommandId;
    }

    /**
     * Replaces any screen under that id. Canvas screens are type 1 forms with empty item and
     * command lists; both kinds report commands to the host.
     */
    public final void createScreen(int id, String title) {
        removeScreen(id);
        if (formMode) {
            Form form = new Form(title);
            screens.put(new Integer(id), form);
            setListener(id, host);
        } else {
            FormItem canvasScreen = new FormItem();
            canvasScreen.label = title;
            canvasScreen.type = 1;
            canvasScreen.items = new Vector();
            canvasScreen.commands = new Vector();
            screens.put(new Integer(id), canvasScreen);
            setListener(id, host);
        }
    }

    public final boolean isOnStack(int id) {
        return screenStack.contains(screenById(id));
    }

    /**
     * Adds content and returns its index. An Integer is an image key. On the canvas, strings
     * become type 100 rows of lines wrapped at FormItem.wrapWidth with long words cut, images type
     * 101, choice groups type 104, and a FormItem is added as it is; null adds nothing and returns
     * 0.
     */
    public final int appendItem(int screenId, Object item) {
        Object screen = screenById(screenId);
        if (formMode) {
            Form form = (Form)screen;
            if (item instanceof Integer)
                return form.append(findImage(((Integer)item).intValue()));
            if (item instanceof Item)
                return form.append((Item)item);
            else
                return form.append((String)item);
        } else {
            FormItem canvasScreen = (FormItem)screen;
            if (item != null) {
                if (item instanceof Integer)
                    item = findImage(((Integer)item).intValue());
                FormItem row = new FormItem();
                if (item instanceof FormItem) {
                    row = (FormItem)item;
                } else if (item instanceof String) {
                    row.type = 100;
                    Vector lines = wrapText((String)item, FormItem.fontSpecs, FormItem.wrapWidth, true);
                    row.choices = new String[lines.size()];
                    lines.copyInto(row.choices);
                } else if (item instanceof Image) {
                    row.type = 101;
                    row.icon = (Image)item;
                } else if (item instanceof ChoiceGroup) {
                    row.type = 104;
                    row.choiceGroup = (ChoiceGroup)item;
                }
                canvasScreen.items.addElement(row);
                refreshView(screenId);
                return canvasScreen.items.indexOf(row);
            } else {
                return 0;
            }
        }
    }

    /**
     * Deletes every element from the front; on the canvas the view is refreshed afterwards so the
     * scroll range shrinks.
     */
    public final void clearItems(int screenId) {
        Object screen = screenById(screenId);
        if (formMode) {
            if (screen instanceof Form) {
                for (Form form = (Form)screen; form.size() > 0; form.delete(0));
            } else
            if (screen instanceof Choice) {
                for (Choice choice = (Choice)screen; choice.size() > 0; choice.delete(0));
            }
        } else {
            Vector items = ((FormItem)screen).items;
            while (items.size() > 0)
                items.removeElementAt(0);
            refreshView(screenId);
        }
    }

    /**
     * Form mode registers a native Alert that stays until dismissed, replacing any screen under
     * the id. On the canvas the alert is a form screen holding the text with okCommand attached.
     */
    public final void showAlert(int screenId, String title, String text, AlertType type) {
        if (formMode) {
            Alert alert = new Alert(title, text, null, type);
            alert.setTimeout(Alert.FOREVER);
            screens.put(new Integer(screenId), alert);
            setListener(screenId, host);
            return;
        }

        createScreen(screenId, title);
        appendItem(screenId, text);
        setListener(screenId, host);
        addCommandTo(screenById(screenId), okCommand);
    }

    /**
     * Updates screen -32677 in place, through the Alert's text in form mode or by replacing the
     * canvas screen's text row.
     */
    public final void setAlertText(int screenId, String text) {
        Object alert = screenById(-32677);
        if (formMode) {
            ((Alert)alert).setString(text);
        } else {
            clearItems(-32677);
            appendItem(-32677, text);
        }
        refreshView(-32677);
    }

    /**
     * Builds a text row with createFromText and adds the second icon, which drawItems alternates
     * with the first.
     */
    private static FormItem createTextItem(String text, Image icon, Image secondIcon, boolean wrap) {
        FormItem row;
        (row = FormItem.createFromText(text, icon, wrap)).secondIcon = secondIcon;
        return row;
    }

    public final void appendChoice(int screenId, String text, int imageKey) {
        appendLine(screenId, text, imageKey, 127);
    }

    /**
     * Appends a text entry. Native Choices take it trimmed. Canvas objects of type 1 or below, or
     * 102 and above, are treated as choice-group items and get a choice; list screens (types 2 to
     * 101) get a row, wrapped when bit 2 of the screen flags is set.
     */
    private void appendLine(int screenId, String text, int imageKey, int secondImageKey) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            ((Choice)screen).append(text.trim(), findImage(imageKey));
        } else {
            FormItem canvasScreen;
            if ((canvasScreen = (FormItem)screen).type <= 1 || canvasScreen.type >= 102) {
                canvasScreen.choiceGroup.append(text, findImage(imageKey));
            } else {
                Vector items = canvasScreen.items;
                Image icon = findImage(imageKey);
                Image secondIcon = findImage(secondImageKey);
                boolean wrap = (canvasScreen.flags & 2) == 2;
                items.addElement(createTextItem(text, icon, secondIcon, wrap));
            }
        }
        refreshView(currentId);
    }

    public final void appendTextItem(int screenId, int index, String text, int imageKey) {
        insertLine(screenId, index, text, imageKey, imageKey);
    }

    /**
     * Overwrites the row at index if it exists, otherwise appends; an index past the end still
     * appends a single row at the end.
     */
    public final void insertLine(int screenId, int index, String text, int imageKey, int secondImageKey) {
        if (index < itemCount(screenId))
            replaceAt(screenId, index, text, imageKey, secondImageKey);
        else
            appendLine(screenId, text, imageKey, secondImageKey);
    }

    /**
     * Deletes from the end until index entries remain; 5 entries with index 3 delete entries 4 and
     * 3.
     */
    public final void trimItems(int screenId, int index) {
        int count;
        while ((count = itemCount(screenId)) > index) {
            deleteItem(screenId, count - 1);
        }
    }

    /**
     * Same overwrite-or-append rule as insertLine, for two-line rich rows.
     */
    public final void insertRichItem(int screenId, int index, int imageKey, int secondImageKey, String topLeft, String topRight, String bottomLeft, String bottomRight) {
        if (index < itemCount(screenId)) {
            replaceRich(screenId, index, imageKey, secondImageKey, topLeft, topRight, bottomLeft, bottomRight);
            return;
        }

        appendRich(screenId, imageKey, secondImageKey, topLeft, topRight, bottomLeft, bottomRight);
    }

    public final void appendRichItem(int screenId, int imageKey, String topLeft, String topRight, String bottomLeft, String bottomRight) {
        appendRich(screenId, imageKey, 127, topLeft, topRight, bottomLeft, bottomRight);
    }

    /**
     * Only list screens (types 2 to 101) take rich rows; four strings fill the corners of a
     * two-line row built by createFromChoices, with an optional second icon.
     */
    public final void appendRich(int screenId, int imageKey, int secondImageKey, String topLeft, String topRight, String bottomLeft, String bottomRight) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof FormItem) {
            FormItem canvasScreen;
            if ((canvasScreen = (FormItem)screen).type > 1 && canvasScreen.type < 102)
                canvasScreen.items.addElement(FormItem.createFromChoices(findImage(imageKey), findImage(secondImageKey), topLeft, topRight, bottomLeft, bottomRight));
            refreshView(currentId);
        }
    }

    /**
     * Swaps the row at index for a new rich row; unlike appendRich it does not refresh the view.
     */
    public final void replaceRich(int screenId, int index, int imageKey, int secondImageKey, String topLeft, String topRight, String bottomLeft, String bottomRight) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof FormItem) {
            FormItem canvasScreen;
            (canvasScreen = (FormItem)screen).items.removeElementAt(index);
            canvasScreen.items.insertElementAt(FormItem.createFromChoices(findImage(imageKey), findImage(secondImageKey), topLeft, topRight, bottomLeft, bottomRight), index);
        }
    }

    /**
     * After deleting, the selection is pulled back inside the remaining entries: a negative
     * selection goes to 0 and one past the end to the last entry. On native Choices this happens
     * only while entries remain.
     */
    public final void deleteItem(int screenId, int index) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            Choice choice;
            (choice = (Choice)screen).delete(index);
            if (choice.size() > 0) {
                if (choice.getSelectedIndex() < 0)
                    choice.setSelectedIndex(0, true);
                if (choice.getSelectedIndex() > choice.size() - 1)
                    choice.setSelectedIndex(choice.size() - 1, true);
            }
        } else {
            FormItem canvasScreen;
            if ((canvasScreen = (FormItem)screen).type == 104) {
                canvasScreen.choiceGroup.delete(index);
                if (canvasScreen.choiceGroup.getSelectedIndex() < 0)
                    canvasScreen.choiceGroup.setSelectedIndex(0, true);
                if (canvasScreen.choiceGroup.getSelectedIndex() > canvasScreen.choiceGroup.size() - 1)
                    canvasScreen.choiceGroup.setSelectedIndex(canvasScreen.choiceGroup.size() - 1, true);
            } else {
                canvasScreen.items.removeElementAt(index);
                if (selectedIndex(screenId) < 0)
                    selectIndex(screenId, 0, true);
                if (selectedIndex(screenId) >= itemCount(screenId))
                    selectIndex(screenId, itemCount(screenId) - 1, true);
            }
        }
        refreshView(currentId);
    }

    /**
     * Inserts a text row or choice at index; canvas rows are wrapped when bit 2 of the screen
     * flags is set.
     */
    public final void insertItem(int screenId, int index, String text, int imageKey) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            ((Choice)screen).insert(index, text, findImage(imageKey));
        } else {
            FormItem canvasScreen;
            if ((canvasScreen = (FormItem)screen).type == 104)
                canvasScreen.choiceGroup.insert(index, text, findImage(imageKey));
            else
                canvasScreen.items.insertElementAt(FormItem.createFromText(text, findImage(imageKey), (canvasScreen.flags & 2) == 2), index);
        }
        refreshView(currentId);
    }

    /**
     * Counts choices for native Choices and choice-group items, rows of the item list otherwise.
     */
    public final int itemCount(int screenId) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice)
            return ((Choice)screen).size();
        FormItem canvasScreen;
        if ((canvasScreen = (FormItem)screen).type == 104)
            return canvasScreen.choiceGroup.size();
        else
            return canvasScreen.items.size();
    }

    public final void clearAll(int screenId) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            Choice choice = (Choice)screen;
            while (choice.size() > 0)
                choice.delete(0);
        } else {
            FormItem canvasScreen;
            if ((canvasScreen = (FormItem)screen).type == 104)
                canvasScreen.choiceGroup.deleteAll();
            else
                canvasScreen.items.removeAllElements();
        }
        refreshView(currentId);
    }

    /**
     * Exclusive lists (type 2) return the first checked row or -1, multiple lists (type 4) always
     * -1 since getSelectedFlags gives their state, and other canvas screens the live selection
     * when showing or the selection saved in their id field otherwise.
     */
    public final int selectedIndex(int screenId) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice)
            return ((Choice)screen).getSelectedIndex();
        FormItem canvasScreen;
        if ((canvasScreen = (FormItem)screen).type == 104)
            return canvasScreen.choiceGroup.getSelectedIndex();
        if (canvasScreen.type == 4)
            return -1;
        if (canvasScreen.type == 2) {
            Vector items = canvasScreen.items;
            int count = items.size();
            for (int index = 0; index < count; index++) {
                if (((FormItem)items.elementAt(index)).multipleChoice)
                    return index;
            }

            return -1;
        }

        if (screenId == currentId)
            return selectedIdx;
        else
            return canvasScreen.id;
    }

    public final void replaceItem(int screenId, int index, String text, int imageKey) {
        replaceAt(screenId, index, text, imageKey, imageKey);
    }

    /**
     * Replaces one entry; canvas rows are removed and a fresh text row inserted at the same index,
     * without refreshing the view.
     */
    private void replaceAt(int screenId, int index, String text, int imageKey, int secondImageKey) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            ((Choice)screen).set(index, text, findImage(imageKey));
            return;
        }
        FormItem canvasScreen;
        if ((canvasScreen = (FormItem)screen).type == 104) {
            canvasScreen.choiceGroup.set(index, text, findImage(imageKey));
        } else {
            canvasScreen.items.removeElementAt(index);
            canvasScreen.items.insertElementAt(createTextItem(text, findImage(imageKey), findImage(secondImageKey), (canvasScreen.flags & 2) == 2), index);
        }
    }

    /**
     * Copies each row's check state, kept in multipleChoice, into flags, which must be at least as
     * long as the item list.
     */
    public final void getSelectedFlags(int screenId, boolean flags[]) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            ((Choice)screen).getSelectedFlags(flags);
            return;
        }
        FormItem canvasScreen;
        if ((canvasScreen = (FormItem)screen).type == 104) {
            canvasScreen.choiceGroup.getSelectedFlags(flags);
        } else {
            Vector items = canvasScreen.items;
            for (int index = 0; index < items.size(); index++)
                flags[index] = ((FormItem)items.elementAt(index)).multipleChoice;

        }
    }

    /**
     * Writes flags into each row's multipleChoice; flags must be at least as long as the item
     * list.
     */
    public final void setSelectedFlags(int screenId, boolean flags[]) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            ((Choice)screen).setSelectedFlags(flags);
            return;
        }
        FormItem canvasScreen;
        if ((canvasScreen = (FormItem)screen).type == 104) {
            canvasScreen.choiceGroup.setSelectedFlags(flags);
        } else {
            Vector items = canvasScreen.items;
            for (int index = 0; index < items.size(); index++) {
                FormItem row = (FormItem)items.elementAt(index);
                row.multipleChoice = flags[index];
            }

        }
    }

    /**
     * A negative index does nothing. Native Choices and choice groups select the entry; multiple
     * lists check the row without clearing others; exclusive lists check it alone. Other canvas
     * screens store it in their id field when not showing, for showCurrent to restore, or select
     * and scroll to it when showing.
     */
    public final void selectIndex(int screenId, int index, boolean selected) {
        if (index < 0)
            return;
        Object screen;
        if ((screen = screenById(screenId)) instanceof Choice) {
            ((Choice)screen).setSelectedIndex(index, true);
        } else {
            FormItem canvasScreen;
            if ((canvasScreen = (FormItem)screen).type == 104) {
                canvasScreen.choiceGroup.setSelectedIndex(index, true);
            } else if (canvasScreen.type == 4) {
                FormItem row = (FormItem)canvasScreen.items.elementAt(index);
                row.multipleChoice = true;
            } else if (canvasScreen.type == 2) {
                Vector items = canvasScreen.items;
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    FormItem row = (FormItem)items.elementAt(i);
                    row.multipleChoice = false;
                }
                FormItem selectedRow = (FormItem)items.elementAt(index);
                selectedRow.multipleChoice = true;
            } else {
                if (currentId != screenId) {
                    canvasScreen.id = index;
                    return;
                }
                selectedIdx = index;
                scrollTo(index);
            }
        }
        refreshView(currentId);
    }

    /**
     * Brings row index into view. List screens take computeScrollOffset's centred position; form
     * screens go to the top for row 0, otherwise relayout and move one line at a time until the
     * row lies between firstVisible and lastVisible, giving up after 100 steps.
     */
    private void scrollTo(int index) {
        if (index == -1)
            return;
        Object screen;
        if ((screen = screenById(currentId)) instanceof FormItem && ((FormItem)screen).type > 1) {
            selectedIdx = index;
            scrollOffset = computeScrollOffset();
            needsLayout = true;
            layoutItems();
            return;
        }
        if (index == 0) {
            scrollOffset = 0;
            selectedIdx = 0;
            return;
        }
        int steps = 0;
        needsLayout = true;
        layoutItems();
        // layoutItems can clamp selectedIdx into the visible range, so the wanted row is set again
        // after each layout.
        selectedIdx = index;
        // scroll line by line until the row is in the visible range
        while (selectedIdx > lastVisible || selectedIdx < firstVisible) {
            needsLayout = true;
            layoutItems();
            selectedIdx = index;
            if (selectedIdx > lastVisible)
                scrollOffset += lineHeight(fontSpecs);
            else if (selectedIdx < firstVisible)
                scrollOffset -= lineHeight(fontSpecs);
            if (++steps > 100)
                break;
        }
    }

    /**
     * Sets bit 1 of the screen flags, which lets keys 2 to 9 jump to entries by first letter in
     * handleKey.
     */
    public final void enableQuickJump(int screenId) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof FormItem) {
            FormItem canvasScreen = (FormItem)screen;
            canvasScreen.flags |= 1;
        }
    }

    public final void setScreenTitle(int screenId, String title) {
        Object screen;
        if ((screen = screenById(screenId)) instanceof Screen)
            ((Screen)screen).setTitle(title);
        else
            ((FormItem)screen).label = title;
    }

    /**
     * Registers a choice group as an item under id, to be added to a form with appendItem; on the
     * canvas it is wrapped in a type 104 FormItem.
     */
    public final void createChoiceGroup(int id, String label, int choiceType) {
        if (formMode) {
            screens.put(new Integer(id), new ChoiceGroup(label, choiceType));
        } else {
            FormItem canvasItem = new FormItem();
            canvasItem.type = 104;
            canvasItem.choiceGroup = new ChoiceGroup(label, choiceType);
            screens.put(new Integer(id), canvasItem);
        }
    }

    /**
     * On the canvas the field sits in a type 103 item whose choices hold the label's wrapped
     * lines, so it takes one row per label line plus one for the value box.
     */
    public final void createTextField(int id, String label, String text, int maxSize, int constraints) {
        if (formMode) {
            screens.put(new Integer(id), new TextField(label, text, maxSize, constraints));
        } else {
            FormItem canvasItem = new FormItem();
            canvasItem.type = 103;
            canvasItem.textField = new TextField(label, text, maxSize, constraints);
            Vector lines = wrapText(canvasItem.textField.getLabel(), FormItem.fontSpecs, FormItem.wrapWidth, false);
            canvasItem.choices = new String[lines.size()];
            lines.copyInto(canvasItem.choices);
            screens.put(new Integer(id), canvasItem);
        }
    }

    /**
     * A text item for appendItem that belongs to no screen id: a TextField in form mode, else a
     * type 107 text area showing visibleRows of at most maxRows rows.
     */
    public final Object createTextField(String text, int visibleRows, int maxRows) {
        // The native field's maximum size is the text length but at least 1, so empty text still
        // gives a valid size.
        if (formMode)
            return new TextField(null, text, Math.max(text.length(), 1), TextField.ANY);
        FormItem canvasItem = new FormItem();
        canvasItem.type = 107;
        canvasItem.text = text;
        canvasItem.visibleRows = visibleRows;
        canvasItem.maxRows = maxRows;
        // Lines wrap 15 px narrower than the screen, leaving room for the scroll bar and the box
        // insets drawItems uses.
        Vector lines = wrapText(text, fontSpecs, screenWidth - 5 - 10, true);
        canvasItem.choices = new String[lines.size()];
        lines.copyInto(canvasItem.choices);
        return canvasItem;
    }

    public final String getFieldText(int id) {
        Object field = screenById(id);
        if (formMode)
            return ((TextField)field).getString();
        else
            return ((FormItem)field).textField.getString();
    }

    public final void setFieldText(int id, String text) {
        Object field = screenById(id);
        if (formMode) {
            TextField textfield = (TextField)field;
            textfield.getConstraints();
            textfield.setString(text);
        } else {
            ((FormItem)field).textField.setString(text);
        }
    }

    /**
     * The box reports to the host; openTextEditor switches its listener to this canvas.
     */
    public final void createTextBox(int id, String title, String text, int maxSize, int constraints) {
        TextBox textbox = new TextBox(title, text, maxSize, constraints);
        screens.put(new Integer(id), textbox);
        setListener(id, host);
    }

    public final String getBoxText(int id) {
        // The detail editors' text fields are read through here as well.
        if (!(screenById(id) instanceof TextBox))
            return getFieldText(id);
        return ((TextBox)screenById(id)).getString();
    }

    public final void setBoxText(int id, String text) {
        TextBox textbox = (TextBox)screenById(id);
        textbox.getConstraints();
        textbox.setString(text);
    }

    /**
     * On the canvas the list type becomes the screen type: EXCLUSIVE 2, MULTIPLE 4, IMPLICIT 3;
     * other types leave the type unset.
     */
    public final void createList(int id, String title, int listType) {
        if (formMode) {
            List list = new List(title, listType);
            screens.put(new Integer(id), list);
            setListener(id, host);
        } else {
            FormItem canvasScreen = new FormItem();
            canvasScreen.label = title;
            canvasScreen.items = new Vector();
            canvasScreen.commands = new Vector();
            switch (listType) {
            case Choice.EXCLUSIVE:
                canvasScreen.type = 2;
                break;

            case Choice.MULTIPLE:
                canvasScreen.type = 4;
                break;

            case Choice.IMPLICIT:
                canvasScreen.type = 3;
                break;

            default:
                break;
            }
            screens.put(new Integer(id), canvasScreen);
            setListener(id, host);
        }
    }

    /**
     * Native Lists take it as their select command; other screens receive it as an ordinary
     * command.
     */
    public final void setSelectCommand(int screenId, int commandId) {
        Object screen = screenById(screenId);
        Command command = findCommand(commandId);
        if (screen instanceof List)
            ((List)screen).setSelectCommand(command);
        else
            addCommandTo(screen, command);
    }

    /**
     * Before the push, the showing canvas screen saves its selection in its id field. The host can
     * refuse with event 9 for the new id; otherwise the screen is pushed, key bits cleared, the
     * progress bar hidden through progressMax -1, and the screen shown unless paused.
     */
    public final void pushScreen(int screenId) {
        if (!isFree(currentId) && topScreen() instanceof FormItem) {
            FormItem canvasScreen = (FormItem)topScreen();
            canvasScreen.id = selectedIdx;
        }
        Object screen = screenById(screenId);
        if (!sendEvent(9, screenId, screenId))
        {
            screenStack.push(screen);
            currentId = topId();
            pressedKeys = 0L;
            heldKeys = 0L;
            progressMax = -1;
            if (!paused)
                showCurrent();
            resetKeyCycle();
        }
    }

    /**
     * Pops up to count screens but never the last one. Each pop first sends event 8 for the top
     * id; if the host claims it, that screen stays and popping stops. The uncovered screen gets
     * event 9, only the first top saves its selection, and the remaining top is shown even if
     * nothing was popped.
     */
    public final void popScreens(int count) {
        // In layoutMode 0 the leaving screen's commands sit on the native command bar and are
        // removed here; showCurrent adds the new ones.
        if (layoutMode == 0 && menuCommands != null) {
            for (int i = 0; i < menuCommands.length; i++)
                removeCommand(menuCommands[i]);

        }
        boolean kept = false;
        for (int step = 0; !kept && step < count;) {
            if (screenStack.size() > 1) {
                Object screen = topScreen();
                int screenId = topId();
                if (step == 0 && (screen instanceof FormItem)) {
                    FormItem canvasScreen = (FormItem)screen;
                    canvasScreen.id = selectedIdx;
                }
                if (!sendEvent(8, screenId, screenId)) {
                    screenStack.pop();
                    currentId = topId();
                    sendEvent(9, currentId, currentId);
                } else {
                    kept = true;
                }
            }
            step++;
        }

        pressedKeys = 0L;
        heldKeys = 0L;
        if (!paused)
            showCurrent();
        resetKeyCycle();
    }

    public final boolean removeFromStack(int screenId) {
        return screenStack.removeElement(screenById(-32669));
    }

    /**
     * Pops every screen, sending event 8 for each whatever the host answers, then pushes the
     * former top again so it is alone on the stack. Painting is paused meanwhile; if the host
     * refuses the push with event 9 the stack stays empty.
     */
    public final void resetStack() {
        pause();
        int topScreenId = 0;
        for (int screenId = topScreenId = topId(); !screenStack.isEmpty(); screenId = topId()) {
            sendEvent(8, screenId, screenId);
            screenStack.pop();
        }

        pushScreen(topScreenId);
        resume();
    }

    public final int topId() {
        if (screenStack.isEmpty())
            return 0x7fffffff;
        else
            return idOf(screenStack.peek());
    }

    private Object topScreen() {
        if (screenStack.isEmpty())
            return null;
        else
            return screenStack.peek();
    }

    /**
     * Menu sort key: OK, STOP and SCREEN move 5000 earlier, CANCEL and HELP 5000 later, BACK 8000
     * and EXIT 10000 later. Example: an OK of priority 1 sorts at -4999, before an ITEM of
     * priority 0 and a BACK of priority 1 at 8001.
     */
    private static int commandPriority(Command command) {
        int key = command.getPriority();
        if (command.getCommandType() == Command.OK || command.getCommandType() == Command.STOP || command.getCommandType() == Command.SCREEN)
            key -= 5000;
        if (command.getCommandType() == Command.CANCEL || command.getCommandType() == Command.HELP)
            key += 5000;
        if (command.getCommandType() == Command.BACK)
            key += 8000;
        if (command.getCommandType() == Command.EXIT)
            key += 10000;
        return key;
    }

    /**
     * Places the command after every entry with a smaller key; as the list stays sorted, it lands
     * before existing equal keys. Example: keys -4999 and 5000 with a new 0 put it at position 1.
     */
    private void insertSorted(Command command) {
        int key = commandPriority(command);
        int position = 0;
        for (int i = 0; i < pendingCommands.size(); i++) {
            if (commandPriority((Command)pendingCommands.elementAt(i)) < key)
                position = i + 1;
        }

        pendingCommands.insertElementAt(command, position);
    }

    /**
     * Prefers a BACK entry in the menu, then a BACK command on the right soft key; the menu key in
     * run and the back label in drawSoftkeys rely on this.
     */
    private Command findBackCommand() {
        if (menuCommands != null) {
            for (int index = 0; index < menuCommands.length; index++) {
                Command command;
                if ((command = menuCommands[index]) != null && command.getCommandType() == Command.BACK)
                    return command;
            }

        }
        if (rightCommand != null && rightCommand.getCommandType() == Command.BACK)
            return rightCommand;
        else
            return null;
    }

    /**
     * Shows the top of the stack. Native screens go to the display directly; canvas screens
     * restart the key thread, restore their saved selection and sort their commands into the menu
     * and the two soft keys.
     */
    public final void showCurrent() {
        if (screenStack.empty())
            return;
        Object screen = topScreen();
        currentId = topId();
        if (formMode) {
            host.display.setCurrent((Displayable)screen);
            return;
        }
        // A native screen over canvas screens, such as the text editor, stops the key thread.
        if (screen instanceof Displayable) {
            running = false;
            host.display.setCurrent((Displayable)screen);
        } else {
            startThread();
            host.display.setCurrent(this);
            FormItem canvasScreen = (FormItem)screen;
            // Each screen starts scrolled to the top with its own saved selection. pushScreen and
            // popScreens store that selection in its id field.
            scrollOffset = 0;
            menuOpen = false;
            selectedIdx = canvasScreen.id;
            cursorIdx = 0;
            leftCommand = null;
            rightCommand = null;
            Vector listeners = canvasScreen.commands;
            pendingCommands = new Vector();
            // In layoutMode 0 the native command bar holds the commands, so both soft keys stay
            // empty.
            if (layoutMode == 0) {
                if (menuCommands != null) {
                    for (int i = 0; i < menuCommands.length; i++)
                        removeCommand(menuCommands[i]);

                }
                for (int i = 0; i < listeners.size(); i++) {
                    Command command = (Command)listeners.elementAt(i);
                    addCommand(command);
                    insertSorted(command);
                }

                leftCommand = null;
                rightCommand = null;
            } else {
                for (int i = 0; i < listeners.size(); i++)
                    insertSorted((Command)listeners.elementAt(i));

                // Default soft keys: the first OK or SCREEN command goes left. Exactly two
                // commands go one per key in sorted order; with three or more the left one leaves
                // the menu and the right key opens it; a single command that is not OK or SCREEN
                // goes right.
                if (!invertSoftkeys) {
                    for (int i = 0; i < pendingCommands.size(); i++) {
                        Command command;
                        if ((command = (Command)pendingCommands.elementAt(i)).getCommandType() == Command.OK || command.getCommandType() == Command.SCREEN) {
                            leftCommand = command;
                            break;
                        }
                    }

                    if (pendingCommands.size() == 2) {
                        leftCommand = (Command)pendingCommands.elementAt(0);
                        rightCommand = (Command)pendingCommands.elementAt(1);
                    } else
                    if (pendingCommands.size() > 1) {
                        pendingCommands.removeElement(leftCommand);
                        rightCommand = optionsCommand;
                    } else
                    if (pendingCommands.size() == 1 && leftCommand == null)
                        rightCommand = (Command)pendingCommands.elementAt(0);
                    // With hideLeftKey a BACK command is not shown on the right key; drawSoftkeys
                    // shows its own back label in the right third instead.
                    if (hideLeftKey && rightCommand != null && rightCommand.getCommandType() == Command.BACK)
                        rightCommand = null;
                } else {
                    // Inverted soft keys mirror this: the last BACK command goes right, and with
                    // three or more commands the left key opens the menu.
                    for (int i = 0; i < pendingCommands.size(); i++) {
                        Command command;
                        if ((command = (Command)pendingCommands.elementAt(i)).getCommandType() == Command.BACK)
                            rightCommand = command;
                    }

                    if (pendingCommands.size() == 2) {
                        leftCommand = (Command)pendingCommands.elementAt(0);
                        rightCommand = (Command)pendingCommands.elementAt(1);
                    } else
                    if (pendingCommands.size() > 1) {
                        pendingCommands.removeElement(rightCommand);
                        leftCommand = optionsCommand;
                    } else
                    if (pendingCommands.size() == 1 && rightCommand == null)
                        leftCommand = (Command)pendingCommands.elementAt(0);
                }
            }
            // menuCommands is the menu content: all commands minus the one moved onto a soft key
            // when there were more than two.
            menuCommands = new Command[pendingCommands.size()];
            pendingCommands.copyInto(menuCommands);
            pendingCommands = null;
            // swapSoftkeys exchanges the pair; the saved pair is what closing the menu and ending
            // the help hint restore.
            if (swapSoftkeys) {
                savedLeftCommand = rightCommand;
                savedRightCommand = leftCommand;
                rightCommand = savedRightCommand;
                leftCommand = savedLeftCommand;
            } else {
                savedLeftCommand = leftCommand;
                savedRightCommand = rightCommand;
            }
            // Recomputes heights and scroll for the newly shown screen.
            refreshView(currentId);
        }
        repaintIfNeeded();
    }

    /**
     * With deferRepaint off, run repaints every frame, so this does nothing.
     */
    private void repaintIfNeeded() {
        if (deferRepaint) {
            repaint();
            if (forceServiceRepaint)
                serviceRepaints();
        }
    }

    /**
     * Being shown clears idle and restarts the key thread; checkIdleWake also counts this as
     * activity.
     */
    protected final void showNotify() {
        super.showNotify();
        idle = false;
        checkIdleWake();
        startThread();
    }

    /**
     * With idleOnHide, the idle screen shows on return. The repaint runs before the thread stops.
     */
    protected final void hideNotify() {
        super.hideNotify();
        // A hide notified after the canvas was shown again (a setCurrent of the showing canvas)
        // leaves it showing.
        if (host.display.getCurrent() == this)
            return;
        idle = idleOnHide;
        repaint();
        serviceRepaints();
        running = false;
    }

    /**
     * Key thread body, one pass about every 100 ms until running is cleared. Each pass repaints
     * unless deferred, ages the timestamp, handles the help hint, sends the keys pressed since the
     * last pass to the menu or the rows, clears them, and checks the idle timeout.
     */
    public final void run() {
        if (formMode)
            return;
        // Minimum priority keeps drawing and key callbacks ahead of this loop.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        running = true;
        long frameMs = 100L;
        long tickStart = System.currentTimeMillis();
        while (running) {
            try {
                // Nothing happens until a registered screen is current.
                if (!isFree(currentId)) {
                    if (!deferRepaint) {
                        repaint();
                        if (forceServiceRepaint)
                            serviceRepaints();
                    }
                    timestampAge += frameMs;
                    if (timestampAge > 30000L) {
                        timestampAge = 0L;
                        timestamp = currentTimestamp();
                    }
                    // Snapshot of this frame's presses for the help checks, since the key
                    // callbacks can add bits meanwhile.
                    long downMask = pressedKeys;
                    hintElapsed += frameMs;
                    // During the 2 s hint the right soft key toggles the help overlay, with both
                    // soft keys empty while it shows.
                    if (helpHint && (downMask & 0x80L) == 0x80L) {
                        showingHelp = !showingHelp;
                        helpHint = false;
                        if (showingHelp) {
                            leftCommand = null;
                            rightCommand = null;
                        } else {
                            leftCommand = savedLeftCommand;
                            rightCommand = savedRightCommand;
                        }
                    }
                    // The hint ends after 2 s, putting back the soft keys that match the help
                    // state.
                    if (helpHint && hintElapsed > 2000L) {
                        if (!showingHelp) {
                            leftCommand = savedLeftCommand;
                            rightCommand = savedRightCommand;
                        } else {
                            leftCommand = null;
                            rightCommand = null;
                        }
                        helpHint = false;
                    }
                    // Star starts the hint: the right soft key offers the show or hide help
                    // command.
                    if ((downMask & 0x800L) == 0x800L) {
                        helpHint = true;
                        leftCommand = null;
                        rightCommand = showingHelp ? hideHelpCommand : showHelpCommand;
                        hintElapsed = 0L;
                    }
                    // Menu navigation: up and down move the cursor with wrap past separators, fire
                    // acts as the left soft key, and the menu key closes the menu.
                    if (menuOpen) {
                        if ((pressedKeys & 4L) == 4L) {
                            cursorIdx--;
                            moveCursor(-1);
                            repaintIfNeeded();
                        }
                        if ((pressedKeys & 8L) == 8L) {
                            cursorIdx++;
                            moveCursor(1);
                            repaintIfNeeded();
                        }
                        if ((pressedKeys & 0x10L) == 16L) {
                            handleSoftKey(64);
                            repaintIfNeeded();
                        }
                        if ((pressedKeys & 0x100L) == 256L && menuOpen)
                            closeMenu();
                    } else {
                        int topScreenId = topId();
                        FormItem canvasScreen = (FormItem)screenById(topId());
                        // Rows are handled only after paint has set viewHeight.
                        if (!menuOpen && (canvasScreen instanceof FormItem) && viewHeight != 0) {
                            Command back;
                            layoutItems();
                            if ((pressedKeys & 8L) == 8L) {
                                resetKeyCycle();
                                if (canvasScreen.type > 1) {
                                    Vector items = canvasScreen.items;
                                    // With clampCursor set, the selection stops at the last row;
                                    // otherwise it wraps to the first. A following type 102 row
                                    // without text, or type 106 row without choices, is skipped
                                    // once.
                                    if (++selectedIdx > items.size() - 1)
                                        selectedIdx = clampCursor ? items.size() - 1 : 0;
                                    else
                                    if (((FormItem)items.elementAt(selectedIdx)).type == 102 && ((FormItem)items.elementAt(selectedIdx)).text == null || ((FormItem)items.elementAt(selectedIdx)).type == 106 && ((FormItem)items.elementAt(selectedIdx)).choices == null)
                                        selectedIdx++;
                                    // List screens recentre the scroll and report event 7 for the
                                    // screen.
                                    scrollOffset = computeScrollOffset();
                                    sendEvent(7, topScreenId, topScreenId);
                                } else {
                                    // Form screens: unless the host claims event 6, the selection
                                    // moves to the next selectable row while it is above
                                    // lastVisible, with event 4 for the item left and event 3 for
                                    // the item entered; the view scrolls one line either way,
                                    // clamped to the content end.
                                    if (!sendEvent(6, topScreenId, topScreenId) && firstVisible != -1 && lastVisible >= firstVisible && selectedIdx < lastVisible) {
                                        sendEvent(4, idOf(selectedItem()), currentId);
                                        for (selectedIdx++; !isSelectable(selectedIdx); selectedIdx++);
                                        sendEvent(3, idOf(selectedItem()), currentId);
                                    }
                                    if (contentHeight > viewHeight) {
                                        scrollOffset += lineHeight(fontSpecs);
                                        if (scrollOffset > contentHeight - viewHeight)
                                            scrollOffset = contentHeight - viewHeight;
                                    }
                                }
                                needsLayout = true;
                                repaintIfNeeded();
                            }
                            // Up mirrors down, with events 5, 4 and 3, wrapping or clamping at the
                            // top and scrolling back no further than 0.
                            if ((pressedKeys & 4L) == 4L) {
                                resetKeyCycle();
                                if (canvasScreen.type > 1) {
                                    Vector items = canvasScreen.items;
                                    if (--selectedIdx < 0)
                                        selectedIdx = clampCursor ? 0 : items.size() - 1;
                                    else
                                    if (((FormItem)items.elementAt(selectedIdx)).type == 102 && ((FormItem)items.elementAt(selectedIdx)).text == null || ((FormItem)items.elementAt(selectedIdx)).type == 106 && ((FormItem)items.elementAt(selectedIdx)).choices == null)
                                        selectedIdx--;
                                    scrollOffset = computeScrollOffset();
                                    sendEvent(7, topScreenId, topScreenId);
                                } else {
                                    if (!sendEvent(5, topScreenId, topScreenId) && firstVisible != -1 && lastVisible >= firstVisible && selectedIdx > firstVisible) {
                                        sendEvent(4, idOf(selectedItem()), currentId);
                                        for (selectedIdx--; !isSelectable(selectedIdx); selectedIdx--);
                                        sendEvent(3, idOf(selectedItem()), currentId);
                                    }
                                    if (contentHeight > viewHeight) {
                                        scrollOffset -= lineHeight(fontSpecs);
                                        if (scrollOffset < 0)
                                            scrollOffset = 0;
                                    }
                                }
                                needsLayout = true;
                                repaintIfNeeded();
                            }
                            // Fire on the selected row: a choice-group row toggles its choice
                            // unless the host claims event 2, the group label being offset 0 hence
                            // the minus one; text fields and text areas open the native editor;
                            // other rows on list screens send SELECT_COMMAND, and on forms the
                            // left soft key command.
                            if ((pressedKeys & 0x10L) == 16L) {
                                FormItem selected = selectedItem();
                                int itemId = idOf(selected);
                                if (selected != null)
                                    if (selected.type == 104) {
                                        if (!sendEvent(2, itemId, topScreenId)) {
                                            ChoiceGroup choicegroup = selected.choiceGroup;
                                            boolean flags[] = new boolean[choicegroup.size()];
                                            choicegroup.getSelectedFlags(flags);
                                            int choiceIndex = indexInItem(selectedIdx) - 1;
                                            choicegroup.setSelectedIndex(choiceIndex, !flags[choiceIndex]);
                                        }
                                    } else if (selected.type == 103) {
                                        if (!sendEvent(2, itemId, topScreenId)) {
                                            TextField textfield = selected.textField;
                                            openTextEditor(textfield.getLabel(), textfield.getString(), textfield.getMaxSize(), textfield.getConstraints());
                                        }
                                    } else if (selected.type == 107) {
                                        if (!sendEvent(2, itemId, topScreenId))
                                            openTextEditor(selected.label, selected.text, 20000, TextField.ANY);
                                    } else
                                    if (canvasScreen.type != 1) {
                                        activateCommand(List.SELECT_COMMAND);
                                    } else
                                    if (leftCommand != null)
                                        activateCommand(leftCommand);
                            }
                            // The alt key triggers the left soft key command.
                            if ((pressedKeys & 0x200L) == 512L && (canvasScreen instanceof FormItem) && leftCommand != null)
                                activateCommand(leftCommand);
                            // The menu key acts as back when a back command exists, otherwise it
                            // scrolls to the top.
                            back = findBackCommand();
                            if ((pressedKeys & 0x100L) == 256L)
                                if (back != null)
                                    activateCommand(back);
                                else
                                if (selectedIdx > 0)
                                    scrollTo(0);
                            layoutItems();
                        }
                    }
                    // Presses are consumed once per frame; held bits stay until release.
                    pressedKeys = 0L;
                    // After 60 s without a key the loop stops and paints the idle screen; the next
                    // key wakes it through checkIdleWake.
                    if (lastActivity + 60000L < System.currentTimeMillis()) {
                        running = false;
                        idle = true;
                        repaint();
                        serviceRepaints();
                    }
                }
                // Sleeps out the rest of the 100 ms frame; a slow frame does not sleep.
                if ((frameMs = System.currentTimeMillis() - tickStart) < 100L)
                    Util.sleep((int)(100L - frameMs));
                // The next frame advances the clocks by this frame's whole time, sleep included.
                frameMs = System.currentTimeMillis() - tickStart;
                tickStart += frameMs;
            } catch (Exception ignored) { }
        }
    }

    /**
     * Reads screen size, behaviour flags, key codes, fonts, icons, images and commands. It must
     * finish before the canvas draws, since paint and wrapText use fontSpecs, the icons and the
     * FormItem statics set here.
     */
    private void loadConfig()
        throws IOException {
        // Width defaults to 128 and -1 takes the canvas width; the centre follows the chosen
        // width, and height is handled the same way.
        screenWidth = CommSession.getInt(config, 1, 128);
        (new StringBuffer()).append("DISPLAY W = ").append(screenWidth).toString();
        if (screenWidth == -1)
            screenWidth = getWidth();
        centerX = screenWidth >> 1;
        screenHeight = CommSession.getInt(config, 2, 128);
        (new StringBuffer()).append("DISPLAY H = ").append(screenHeight).toString();
        if (screenHeight == -1)
            screenHeight = getHeight();
        centerY = screenHeight >> 1;
        // The logo, resource 11, is loaded only when it will be shown.
        showLogo = CommSession.getBoolean(config, 66, true);
        if (showLogo)
            logoImage = host.session.loadImage(11);
        layoutMode = CommSession.getInt(config, 51, 2);
        letterKeys = CommSession.getBoolean(config, 53, false);
        invertSoftkeys = CommSession.getBoolean(config, 55, true);
        iconOnLeft = CommSession.getBoolean(config, 52, true);
        repeatKeys = CommSession.getBoolean(config, 56, true);
        minHeight = CommSession.getInt(config, 54, 0);
        hideLeftKey = CommSession.getBoolean(config, 57, false);
        swapSoftkeys = CommSession.getBoolean(config, 58, false);
        deferRepaint = CommSession.getBoolean(config, 59, false);
        forceServiceRepaint = CommSession.getBoolean(config, 60, false);
        clampCursor = CommSession.getBoolean(config, 61, false);
        noBorder = CommSession.getBoolean(config, 63, true);
        idleOnHide = CommSession.getBoolean(config, 65, true);
        flatStyle = CommSession.getBoolean(config, 67, false);
        showLogo = CommSession.getBoolean(config, 66, true);
        // Colours the header animation cycles through.
        colors = new int[4];
        colors[0] = 0xffffff;
        colors[1] = 0x04427c;
        colors[2] = 0x346a9c;
        colors[3] = 0x9cbacc;
        keySoftLeft = CommSession.getInt(config, 100, -6);
        keySoftRight = CommSession.getInt(config, 101, -7);
        keyLeft = CommSession.getInt(config, 102, -3);
        keyRight = CommSession.getInt(config, 103, -4);
        keyUp = CommSession.getInt(config, 104, -1);
        keyDown = CommSession.getInt(config, 105, -2);
        keyFire = CommSession.getInt(config, 106, -5);
        keyMenu = CommSession.getInt(config, 107, -11);
        // Alt defaults to 100 here, not to the field's 0.
        keyAlt = CommSession.getInt(config, 108, 100);
        // Main font: config 20 is a packed face, style and size for makeFont, and 21 to 24 are the
        // x nudge, y nudge, wrap widening and extra line height. The small font reads keys 30 to
        // 34 the same way.
        fontSpecs = new Object[2];
        fontSpecs[0] = makeFont(CommSession.getInt(config, 20, 0));
        fontSpecs[1] = new int[4];
        int fontAdjust[];
        (fontAdjust = (int [])(fontSpecs[1]))[0] = CommSession.getInt(config, 21, 0);
        fontAdjust[1] = CommSession.getInt(config, 22, 0);
        fontAdjust[2] = CommSession.getInt(config, 23, 0);
        fontAdjust[3] = CommSession.getInt(config, 24, 0);
        smallFontSpecs = new Object[2];
        smallFontSpecs[0] = makeFont(CommSession.getInt(config, 30, 0));
        smallFontSpecs[1] = new int[4];
        int smallFontAdjust[] = (int[])smallFontSpecs[1];
        smallFontAdjust[0] = CommSession.getInt(config, 31, 0);
        smallFontAdjust[1] = CommSession.getInt(config, 32, 0);
        smallFontAdjust[2] = CommSession.getInt(config, 33, 0);
        smallFontAdjust[3] = CommSession.getInt(config, 34, 0);
        // Icon strips take slots in call order: arrow corners with 4 frames, the border with 9
        // unless flatStyle, then check marks with 4.
        arrowIdx = loadIcon(13, 4);
        if (!flatStyle)
            borderIdx = loadIcon(12, 9);
        checkIdx = loadIcon(17, 4);
        iconImage = Image.createImage("/i.png");
        helpImage = host.session.loadImage(16);
        // FormItem's shared font and wrap width, the screen less 10 px, serve text rows built
        // outside this class.
        FormItem.fontSpecs = fontSpecs;
        FormItem.wrapWidth = screenWidth - 5 - 5;
        loadCommands();
        DataInputStream in;
        // Resource 14 holds records of a byte key, a short length and that many image bytes, read
        // until none are left.
        for (in = new DataInputStream(host.session.openResource(14, true)); in.available() != 0;) {
            int key = in.readByte();
            byte data[] = new byte[in.readShort()];
            in.read(data);
            images.put(new Byte((byte)key), Image.createImage(data, 0, data.length));
        }
        in.close();

        Util.gc(true);
    }

    /**
     * Rebuilds the commands table from resource 18, records of byte id, short string index, byte
     * type and short priority. nextCommandId ends one past the last id read, not the largest: ids
     * 1, 2 and 5 in that order leave it at 6.
     */
    private void loadCommands()
        throws IOException {
        commands = null;
        System.gc();
        Util.gc(true);
        commands = new Hashtable();
        DataInputStream in;
        for (in = new DataInputStream(host.session.openResource(18, true)); in.available() != 0;) {
            byte id = in.readByte();
            int labelIndex = in.readShort();
            byte type = in.readByte();
            int priority = in.readShort();
            commands.put(new Integer(id), new Command(host.session.getString(labelIndex), type, priority));
            (new StringBuffer()).append("loaded command: ").append(host.session.getString(labelIndex)).toString();
            nextCommandId = id;
        }
        in.close();

        nextCommandId++;
        // List.SELECT_COMMAND gets id -53, so activateCommand can pass it to host.navigate.
        commands.put(new Integer(-53), List.SELECT_COMMAND);
    }

    /**
     * Draws the splash before initialization, the idle message when idle, and for canvas screens
     * the header, progress bar, rows, soft keys, menu and help overlay in that order, later parts
     * covering earlier ones. Exceptions end the frame quietly.
     */
    protected final void paint(Graphics graphics) {
        try {
            if (paused)
                return;
            painting = true;
            if (!initialized) {
                if (logoImage != null)
                    graphics.drawImage(logoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0x408c);
                graphics.drawString(host.session.getString(0), centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                if (idle) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0x408c);
                    // Idle message, string 422, wrapped to the screen width and started one line
                    // above the centre.
                    Vector lines = wrapText(host.session.getString(422), fontSpecs, screenWidth, false);
                    int lineY = centerY - lineHeight(fontSpecs);
                    for (int i = 0; i < lines.size(); i++) {
                        String line = (String)lines.elementAt(i);
                        drawText(graphics, fontSpecs, line, centerX, lineY, screenWidth, Graphics.TOP | Graphics.HCENTER);
                        lineY += lineHeight(fontSpecs);
                    }

                    painting = false;
                    return;
                }
                Object screen;
                if ((screen = screenById(currentId)) != null && screen instanceof FormItem) {
                    // Grey background while the menu or help covers the rows.
                    if (!menuOpen && !showingHelp)
                        graphics.setColor(0xffffff);
                    else
                        graphics.setColor(0xe5e5e5);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Header height is the top band, one main line plus 2 but at least minHeight,
                    // plus a title band of one small line plus 2. Example: 16 px main and 12 px
                    // small lines with minHeight 0 give 18 + 14 = 32.
                    int headerHeight = Math.max(lineHeight(fontSpecs) + 2, minHeight) + lineHeight(smallFontSpecs) + 2;
                    graphics.setColor(0x408c);
                    // Title band along the bottom of the header.
                    graphics.fillRect(0, headerHeight - (lineHeight(smallFontSpecs) + 2), screenWidth, lineHeight(smallFontSpecs) + 2);
                    if (iconOnLeft) {
                        // Icon block twice the icon width at the left, with a rounded corner from
                        // the arrow strip.
                        drawBlock(graphics, 1, 0, 0, iconImage.getWidth() << 1, headerHeight);
                        // Busy indicator: a 3 by 3 grid of cells a third of the icon width, red in
                        // the centre, the eight outer cells coloured from colors by a phase that
                        // steps every 225 ms through 4 values, so the colours appear to rotate.
                        if (animating) {
                            int gridX = iconImage.getWidth() >> 1;
                            int gridY = (headerHeight >> 1) - (iconImage.getWidth() >> 1);
                            int cell = iconImage.getWidth() / 3;
                            int phase = (int)((System.currentTimeMillis() % 900L) / 225L);
                            graphics.setColor(0xff0000);
                            graphics.fillRect(gridX + cell, gridY + cell, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX, gridY + cell, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX, gridY + cell * 2, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell, gridY + cell * 2, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell * 2, gridY + cell * 2, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell * 2, gridY + cell, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell * 2, gridY, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell, gridY, cell, cell);
                            graphics.setColor(colors[phase % 4]);
                            graphics.fillRect(gridX, gridY, cell, cell);
                        } else {
                            graphics.drawImage(iconImage, iconImage.getWidth(), headerHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        graphics.setColor(0x408c);
                        // Timestamp in the top band right of the icon block, title in the band
                        // below.
                        drawTimestamp(graphics, (iconImage.getWidth() << 1) + 2, 1, screenWidth - (iconImage.getWidth() << 1) - 2, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0xffffff);
                        String title = ((FormItem)screenById(currentId)).label;
                        drawText(graphics, smallFontSpecs, title, iconImage.getWidth() << 1, headerHeight - (lineHeight(smallFontSpecs) + 1), screenWidth - (iconImage.getWidth() << 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Same header mirrored, with the icon block at the right.
                        drawBlock(graphics, 0, screenWidth - (iconImage.getWidth() << 1), 0, iconImage.getWidth() << 1, headerHeight);
                        if (animating) {
                            int gridX = screenWidth - iconImage.getWidth() - (iconImage.getWidth() >> 1);
                            int gridY = (headerHeight >> 1) - (iconImage.getWidth() >> 1);
                            int cell = iconImage.getWidth() / 3;
                            int phase = (int)((System.currentTimeMillis() % 900L) / 225L);
                            graphics.setColor(0xff0000);
                            graphics.fillRect(gridX + cell, gridY + cell, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX, gridY + cell, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX, gridY + cell * 2, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell, gridY + cell * 2, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell * 2, gridY + cell * 2, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell * 2, gridY + cell, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell * 2, gridY, cell, cell);
                            graphics.setColor(colors[phase++ % 4]);
                            graphics.fillRect(gridX + cell, gridY, cell, cell);
                            graphics.setColor(colors[phase % 4]);
                            graphics.fillRect(gridX, gridY, cell, cell);
                        } else {
                            graphics.drawImage(iconImage, screenWidth - iconImage.getWidth(), headerHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        graphics.setColor(0x408c);
                        drawTimestamp(graphics, screenWidth - (iconImage.getWidth() << 1) - 2, 1, screenWidth - (iconImage.getWidth() << 1) - 2, Graphics.TOP | Graphics.RIGHT);
                        graphics.setColor(0xffffff);
                        String title = ((FormItem)screenById(currentId)).label;
                        drawText(graphics, smallFontSpecs, title, 2, headerHeight - (lineHeight(smallFontSpecs) + 1), screenWidth - (iconImage.getWidth() << 1), Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0xff0000);
                    graphics.drawLine(0, headerHeight, screenWidth, headerHeight);
                    int barTop = headerHeight + 1;
                    int barHeight;
                    // The filled width is the percentage of the screen width. Example: 3 of 12 on
                    // a 240 px screen gives 25 % and 60 px.
                    if (progressMax > progressValue) {
                        barHeight = lineHeight(fontSpecs) + 2;
                        int percent = (progressValue * 100) / progressMax;
                        int filled = (screenWidth * percent) / 100;
                        graphics.setColor(0xbbc6e2);
                        graphics.fillRect(0, barTop, filled, barHeight);
                        graphics.setColor(0x408c);
                        graphics.drawLine(0, barTop + barHeight, screenWidth, barTop + barHeight);
                        drawText(graphics, fontSpecs, (new StringBuffer()).append(percent).append(" %").toString(), centerX, barTop + 2, screenWidth, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        barHeight = 0;
                    }
                    int itemsTop = barTop + barHeight;
                    // Rows take what is left between the bar and the soft keys; storing it in
                    // viewHeight enables layoutItems.
                    int itemsHeight = screenHeight - itemsTop - drawSoftkeys(graphics);
                    viewHeight = itemsHeight;
                    // With borders on and the menu open, the rows are drawn once into a grey
                    // offscreen image and that image is reused on later frames.
                    if (!noBorder && menuOpen) {
                        if (offscreenImage == null) {
                            offscreenImage = Image.createImage(screenWidth, itemsHeight);
                            offscreenGraphics = offscreenImage.getGraphics();
                            offscreenGraphics.setColor(0xe5e5e5);
                            offscreenGraphics.fillRect(0, 0, screenWidth, itemsHeight);
                            drawItems(offscreenGraphics, 0, itemsHeight);
                        }
                        graphics.drawImage(offscreenImage, 0, itemsTop, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawItems(graphics, itemsTop, itemsHeight);
                        offscreenImage = null;
                    }
                    drawMenu(graphics, itemsTop, itemsHeight);
                }
                drawOverlay(graphics);
            }
        }
        catch (Exception ignored) { }
        // Also reached after a caught exception, so pause does not wait on a failed frame.
        painting = false;
    }

    /**
     * Draws the soft-key bar and returns its height, one main line plus 2, or 0 in layoutMode 0
     * where the native bar is used.
     */
    private int drawSoftkeys(Graphics graphics) {
        int barHeight = lineHeight(fontSpecs) + 2;
        if (layoutMode == 0)
            return 0;
        // hideLeftKey splits the bar in thirds: the left command at the left, the right command in
        // the middle, and a back label in the right third when a back command exists or the menu
        // is open.
        if (hideLeftKey) {
            int keyWidth = screenWidth / 3;
            if (findBackCommand() != null || menuOpen) {
                graphics.setColor(0x408c);
                drawBlock(graphics, 0, screenWidth - keyWidth, screenHeight - barHeight, keyWidth, barHeight);
                graphics.setColor(0xffffff);
                drawText(graphics, fontSpecs, host.session.getString(344), screenWidth, screenHeight - barHeight + 1, keyWidth, Graphics.TOP | Graphics.RIGHT);
            }
            // Each command is locked and its field checked again while drawn, because the run
            // thread can replace the field meanwhile.
            if (leftCommand != null)
                synchronized (leftCommand) {
                    graphics.setColor(0x408c);
                    drawBlock(graphics, 1, 0, screenHeight - barHeight, keyWidth, barHeight);
                    graphics.setColor(0xffffff);
                    if (leftCommand != null)
                        drawText(graphics, fontSpecs, leftCommand.getLabel(), 1, screenHeight - barHeight + 1, keyWidth - 1, Graphics.TOP | Graphics.LEFT);
                }
            if (rightCommand != null) {
                synchronized (rightCommand) {
                    graphics.setColor(0x408c);
                    drawBlock(graphics, 0, keyWidth, screenHeight - barHeight, keyWidth - iconWidths[arrowIdx], barHeight);
                    drawBlock(graphics, 1, keyWidth + keyWidth - iconWidths[arrowIdx], screenHeight - barHeight, iconWidths[arrowIdx], barHeight);
                    graphics.setColor(0xffffff);
                    if (rightCommand != null)
                        drawText(graphics, fontSpecs, rightCommand.getLabel(), centerX, screenHeight - barHeight + 1, keyWidth, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            // Default layout: two halves with a rounded corner beside the centre and labels
            // aligned outward.
            if (leftCommand != null)
                synchronized (leftCommand) {
                    graphics.setColor(0x408c);
                    drawBlock(graphics, 1, centerX - iconWidths[arrowIdx] - 2, screenHeight - barHeight, iconWidths[arrowIdx], barHeight);
                    graphics.fillRect(0, screenHeight - barHeight, centerX - iconWidths[arrowIdx] - 2, barHeight);
                    graphics.setColor(0xffffff);
                    if (leftCommand != null)
                        drawText(graphics, fontSpecs, leftCommand.getLabel(), 1, screenHeight - barHeight + 1, centerX - 1, Graphics.TOP | Graphics.LEFT);
                }
            if (rightCommand != null)
                synchronized (rightCommand) {
                    graphics.setColor(0x408c);
                    drawBlock(graphics, 0, (screenWidth >> 1) + 2, screenHeight - barHeight, iconWidths[arrowIdx], barHeight);
                    graphics.fillRect(centerX + iconWidths[arrowIdx] + 2, screenHeight - barHeight, centerX - iconWidths[arrowIdx] - 2, barHeight);
                    graphics.setColor(0xffffff);
                    if (rightCommand != null)
                        drawText(graphics, fontSpecs, rightCommand.getLabel(), screenWidth - 1, screenHeight - barHeight + 1, centerX - 1, Graphics.TOP | Graphics.RIGHT);
                }
        }
        return barHeight;
    }

    private static void drawText(Graphics graphics, Object fontSpec[], String text, int x, int y, int maxWidth, int anchor) {
        Font font = (Font)fontSpec[0];
        int adjust[] = (int[])fontSpec[1];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Anchors are resolved by hand here because drawString below always gets TOP|LEFT (20).
        // RIGHT (8) and HCENTER (1) move x, and BOTTOM (32) and VCENTER (2) move y. The width used
        // for x is capped at the box width maxWidth.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= Math.min(textWidth(fontSpec, text), maxWidth);
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= Math.min(textWidth(fontSpec, text), maxWidth) >> 1;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= lineHeight(fontSpec);
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= lineHeight(fontSpec) >> 1;
        // The clip is intersected with the caller's clip to one line of height maxWidth px wide. The
        // caller's clip is put back at the end.
        graphics.clipRect(x, y, maxWidth, lineHeight(fontSpec));
        graphics.setFont(font);
        // adjust[0] and adjust[1] are per-font x and y nudges taken from the config. adjust[3] is added to the
        // line height in lineHeight, and adjust[2] widens the line in wrapText.
        x += adjust[0];
        y += adjust[1];
        // text wider than the box scrolls horizontally over time
        if (textWidth(fontSpec, text) > maxWidth) {
            int excess;
            // Text wider than its box slides left by up to its excess plus 10 px, taking 200 ms
            // per pixel of travel, then jumps back. Example: 150 px of text in a 100 px box gives
            // excess = 60 and a 12 s cycle, shifted 30 px at 6 s in.
            long cycle = (excess = (textWidth(fontSpec, text) - maxWidth) + 10) * 200;
            x -= (int)(excess * (System.currentTimeMillis() % cycle) / cycle);
            x += 5;
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int textWidth(Object fontSpec[], String text) {
        return ((Font)fontSpec[0]).stringWidth(text);
    }

    private static int lineHeight(Object fontSpec[]) {
        Font font = (Font)fontSpec[0];
        int adjust[] = (int[])fontSpec[1];
        return font.getHeight() + adjust[3];
    }

    /**
     * Unpacks a config int into Font.getFont arguments: bits 0x60 face, 7 style, 0x18 size.
     * Example: 0x48 is a proportional plain small font, 0x11 a system bold large font.
     */
    private static Font makeFont(int spec) {
        return Font.getFont(spec & 0x60, spec & 7, spec & 0x18);
    }

    /**
     * Fills a box in the bar colour with one corner taken from the arrow strip: mode 0 puts frame
     * 0 at the top left, mode 1 frame 1 at the top right, and two rectangles fill the rest. The
     * clip is left as the whole screen.
     */
    private void drawBlock(Graphics graphics, int mode, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x408c);
        switch (mode) {
        case 0:
            drawIcon(graphics, arrowIdx, mode, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.fillRect(x + iconWidths[arrowIdx], y, width - iconWidths[arrowIdx], height);
            graphics.fillRect(x, y + iconHeight(arrowIdx), width, height - iconHeight(arrowIdx));
            break;

        case 1:
            drawIcon(graphics, arrowIdx, mode, x + width, y, Graphics.TOP | Graphics.RIGHT);
            graphics.fillRect(x, y, width - iconWidths[arrowIdx], height);
            graphics.fillRect(x, y + iconHeight(arrowIdx), width, height - iconHeight(arrowIdx));
            break;

        default:
            break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Selection frame. flatStyle fills a band inset 1 px top and bottom; otherwise the 9-frame
     * border strip is laid out with frames 0 to 3 as corners, 4 and 5 top and bottom edges, 6 and
     * 7 sides, tiled under clips, the inside filled and the caller's clip put back.
     */
    private void drawFrame(Graphics graphics, int left, int top, int width, int height) {
        if (flatStyle) {
            graphics.setColor(0xbbc6e2);
            graphics.fillRect(left, top + 1, width, height - 2);
        } else {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // A failed border load leaves slot -1, so another load is tried here.
            if (borderIdx < 0) {
                borderIdx = loadIcon(12, 9);
            }
            int frameSize = iconWidths[borderIdx];
            drawIcon(graphics, borderIdx, 0, left, top, Graphics.TOP | Graphics.LEFT);
            drawIcon(graphics, borderIdx, 1, left + width - frameSize, top, Graphics.TOP | Graphics.LEFT);
            drawIcon(graphics, borderIdx, 2, left, top + height - frameSize, Graphics.TOP | Graphics.LEFT);
            drawIcon(graphics, borderIdx, 3, left + width - frameSize, top + height - frameSize, Graphics.TOP | Graphics.LEFT);
            int topX = left + frameSize;
            int topWidth = width - (frameSize << 1);
            graphics.setClip(topX, top, topWidth, frameSize);
            for (int x = topX; x < topX + topWidth; x += frameSize)
                drawIcon(graphics, borderIdx, 4, x, top, Graphics.TOP | Graphics.LEFT);

            // The bottom edge starts 2 px early and runs 4 px wider than the top edge.
            int bottomX = left + frameSize - 2;
            int bottomY = top + height - frameSize;
            int bottomWidth = width - (frameSize << 1) + 4;
            graphics.setClip(bottomX, bottomY, bottomWidth, frameSize);
            for (int x = bottomX; x < bottomX + bottomWidth; x += frameSize)
                drawIcon(graphics, borderIdx, 5, x, bottomY, Graphics.TOP | Graphics.LEFT);

            int sideY = top + frameSize;
            int sideHeight = height - (frameSize << 1);
            graphics.setClip(left, sideY, frameSize, sideHeight);
            for (int y = sideY; y < sideY + sideHeight; y += frameSize)
                drawIcon(graphics, borderIdx, 6, left, y, Graphics.TOP | Graphics.LEFT);

            int rightX = left + width - frameSize;
            graphics.setClip(rightX, sideY, frameSize, sideHeight);
            for (int y = sideY; y < sideY + sideHeight; y += frameSize)
                drawIcon(graphics, borderIdx, 7, rightX, y, Graphics.TOP | Graphics.LEFT);

            graphics.setColor(0xbbc6e2);
            graphics.setClip(left + frameSize, top + frameSize, width - (frameSize << 1), height - (frameSize << 1));
            graphics.fillRect(left + frameSize, top + frameSize, width - (frameSize << 1), height - (frameSize << 1));
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        graphics.setColor(0x408c);
    }

    /**
     * The thumb is at least 20 px tall and placed at position out of range along the track, kept inside it.
     * Example: a 100 px track with range 10 and position 3 gives a 20 px thumb at top + 31.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int trackColor, int thumbColor, int unused, int position, int range) {
        graphics.setColor(0x408c);
        graphics.fillRect(x, y, 5, height);
        graphics.setColor(thumbColor);
        // A range of 0 or less draws only the track.
        if (range > 0) {
            int thumbHeight = Math.max(height / range, 20);
            graphics.fillRect(x + 1, Math.min(y + (height * position) / range + 1, y + height - thumbHeight - 1), 3, thumbHeight);
        }
    }

    /**
     * Loads a strip into the first slot whose width is 0 and returns that slot, with its frame
     * width as image width over frames; a 36 px strip of 4 frames gives 9. A failed load returns
     * -1 and leaves the slot free. There are 3 slots.
     */
    private int loadIcon(int resourceId, int frames) {
        int slot = 0;
        if (iconImages == null) {
            iconImages = new Image[3];
            iconWidths = new int[3];
        }
        for (; iconWidths[slot] != 0; slot++);
        iconImages[slot] = host.session.loadImage(resourceId);
        if (iconImages[slot] != null) {
            iconWidths[slot] = iconImages[slot].getWidth() / frames;
            return slot;
        } else {
            return -1;
        }
    }

    /**
     * Draws frame frameIdx of strip stripIdx by shifting the image left frameIdx frame widths under a clip one frame
     * wide. Example: with 9 px frames, frame 2 is drawn with the image at x - 18.
     */
    private void drawIcon(Graphics graphics, int stripIdx, int frameIdx, int x, int y, int anchor) {
        // Frames are square, so the frame width also serves as height for anchoring and clipping.
        int frameWidth = iconWidths[stripIdx];
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= frameWidth;
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= frameWidth / 2;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= frameWidth;
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= frameWidth / 2;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int drawX;
        int drawWidth;
        // The draw box is the frame box intersected with the caller's clip; an empty result draws
        // nothing.
        if (x < clipX) {
            drawX = clipX;
            drawWidth = Math.min(clipX + clipWidth, x + frameWidth) - clipX;
        } else {
            drawX = x;
            drawWidth = Math.min(clipX + clipWidth, x + frameWidth) - x;
        }
        int drawY;
        int drawHeight;
        if (y < clipY) {
            drawY = clipY;
            drawHeight = Math.min(clipY + clipHeight, y + frameWidth) - clipY;
        } else {
            drawY = y;
            drawHeight = Math.min(clipY + clipHeight, y + frameWidth) - y;
        }
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        } else {
            // frame frameIdx of the strip image
            graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            graphics.drawImage(iconImages[stripIdx], x - frameIdx * frameWidth, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    private int iconHeight(int stripIdx) {
        return iconImages[stripIdx].getHeight();
    }

    private int iconWidth(int stripIdx) {
        return iconWidths[stripIdx];
    }

    /**
     * Closes the menu, applies SELECT_COMMAND to list check states (toggle on multiple lists, sole
     * check on exclusive ones), then passes the command id and top screen id to host.navigate. The
     * command runs even if the host kept the menu open, and commands outside the table pass
     * 0x7fffffff.
     */
    private void activateCommand(Command command) {
        closeMenu();
        Object screen = screenById(currentId);
        if (command.equals(List.SELECT_COMMAND) && (screen instanceof FormItem) && ((FormItem)screen).type != 1)
            if (((FormItem)screen).type == 4) {
                FormItem row;
                (row = (FormItem)((FormItem)screen).items.elementAt(selectedIdx)).multipleChoice = !row.multipleChoice;
            } else
            if (((FormItem)screen).type == 2) {
                Vector items = ((FormItem)screen).items;
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    FormItem row = (FormItem)items.elementAt(i);
                    row.multipleChoice = false;
                }
                FormItem selectedRow = (FormItem)items.elementAt(selectedIdx);
                selectedRow.multipleChoice = true;
            }
        host.navigate(commandId(command), topId());
        repaintIfNeeded();
    }

    /**
     * Acts on a soft key, 64 for left or 128 for right; nothing happens while help shows.
     */
    private void handleSoftKey(int key) {
        if (showingHelp)
            return;
        Object screen = screenById(currentId);
        // While the menu is open, the key showing menuSelectCommand runs the highlighted menu entry.
        if (key == 64 && leftCommand == menuSelectCommand) {
            if (menuOpen && screen != null && ((FormItem)screen).commandListener != null)
            {
                activateCommand(menuCommands[cursorIdx]);
                return;
            }
        } else
        if (key == 128 && rightCommand == menuSelectCommand) {
            if (menuOpen && screen != null && ((FormItem)screen).commandListener != null)
            {
                activateCommand(menuCommands[cursorIdx]);
                return;
            }
        } else
        if (!helpHint && !menuOpen && (key == 128 && rightCommand == optionsCommand || key == 64 && leftCommand == optionsCommand)) {
            // open the command menu
            if (!sendEvent(0, currentId, currentId)) {
                // The key showing optionsCommand opens the menu unless the help hint runs or the
                // host handles event 0. Keys are cleared so the opening press does nothing inside
                // the menu.
                cursorIdx = 0;
                menuOpen = true;
                leftCommand = menuSelectCommand;
                rightCommand = menuBackCommand;
                if (swapSoftkeys) {
                    leftCommand = menuBackCommand;
                    rightCommand = menuSelectCommand;
                }
                if (hideLeftKey) {
                    leftCommand = null;
                    rightCommand = menuSelectCommand;
                }
                pressedKeys = 0L;
                heldKeys = 0L;
                resetKeyCycle();
                repaintIfNeeded();
            }
            return;
        }
        Object current;
        if ((current = screenById(currentId)) != null && ((FormItem)current).commandListener != null) {
            // Outside the menu, a left key showing menuSelectCommand sends SELECT_COMMAND instead.
            if (key == 64 && leftCommand != null)
                if (leftCommand.equals(menuSelectCommand))
                    activateCommand(List.SELECT_COMMAND);
                else
                    activateCommand(leftCommand);
            if (key == 128 && rightCommand != null)
                activateCommand(rightCommand);
        }
    }

    /**
     * Turns key events into bits and immediate actions. Before initialization keys are dropped,
     * and the first key after idle only wakes the canvas.
     */
    private void handleKey(int key, boolean pressed) {
        if (!initialized)
            return;
        if (checkIdleWake())
            return;
        // Presses: while help shows, only the right soft key and star are recorded.
        if (pressed) {
            if (!showingHelp) {
                FormItem selected = selectedItem();
                int itemId = 0x7fffffff;
                boolean handled;
                if (selected != null) {
                    if (selected.type != 1)
                        itemId = idOf(selected);
                    FormItem screen = (FormItem)topScreen();
                    // && binds tighter than ||, so with letterKeys set, any key code of 65 or more
                    // takes this branch whatever the item is, and is consumed.
                    if (selected != null && (selected.type == 103 || selected.type == 107)
                            && (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) || letterKeys && key >= 65) {
                        // typing into a text item opens the editor
                        if (selected.type == 103) {
                            if (!sendEvent(2, itemId, currentId)) {
                                TextField textfield = selected.textField;
                                openTextEditor(textfield.getLabel(), textfield.getString(), textfield.getMaxSize(), textfield.getConstraints());
                            }
                        } else if (selected.type == 107 && !sendEvent(2, itemId, currentId)) {
                            openTextEditor(selected.label, selected.text, 20000, TextField.ANY);
                        }
                        handled = true;
                    } else {
                        // letter keys jump to the first entry starting with that letter
                        if (screen != null && screen.type != 1 && (screen.flags & 1) == 1) {
                            // Quick jump works only on non-form screens marked by enableQuickJump. Keys
                            // '2' to '9' (codes 50 to 57) cycle through their keypad letters, and
                            // a 20 s gap restarts the cycle. Example: pressing 7 three times jumps
                            // to entries starting p, then q, then r.
                            if (lastKeyTime + 20000L < System.currentTimeMillis())
                                resetKeyCycle();
                            lastKeyTime = System.currentTimeMillis();
                            if (letterKeys && key > 65) {
                                jumpToLetter((char)key);
                            } else if (key >= Canvas.KEY_NUM2 && key <= Canvas.KEY_NUM9) {
                                int group;
                                // Keys '2' to '9' give groups 0 to 7; '7' gives group 5, "pqrs".
                                if ((group = key - Canvas.KEY_NUM2) == lastKeyGroup) {
                                    keyCycle++;
                                    jumpToLetter(keyLetters[group].charAt(keyCycle % keyLetters[group].length()));
                                } else {
                                    lastKeyGroup = group;
                                    keyCycle = 0;
                                    jumpToLetter(keyLetters[group].charAt(keyCycle % keyLetters[group].length()));
                                }
                            }
                        }
                        handled = false;
                    }
                } else {
                    handled = false;
                }
                if (handled)
                    return;
                // Most keys are only recorded for run; the soft keys also act at once through
                // handleSoftKey.
                if (key == keyUp)
                    pressedKeys |= 4L;
                if (key == keyDown)
                    pressedKeys |= 8L;
                if (key == keyLeft)
                    pressedKeys |= 1L;
                if (key == keyRight)
                    pressedKeys |= 2L;
                if (key == keyFire)
                    pressedKeys |= 0x10L;
                if (key == keyAlt)
                    pressedKeys |= 0x200L;
                if (key == keySoftLeft)
                    pressedKeys |= 0x40L;
                if (key == keyMenu)
                    pressedKeys |= 0x100L;
                if (key == keySoftLeft)
                    handleSoftKey(64);
                if (key == keySoftRight)
                    handleSoftKey(128);
                if (key == keyPound)
                    pressedKeys |= 0x400L;
            }
            if (key == keySoftRight)
                pressedKeys |= 0x80L;
            if (key == keyStar)
                pressedKeys |= 0x800L;
            // Held bits gather presses until their keys are released.
            heldKeys |= pressedKeys;
            return;
        }
        // Releases clear only held bits; presses already in pressedKeys still take effect in the
        // next frame.
        if (!showingHelp) {
            if (key == keyUp)
                heldKeys &= ~4L;
            if (key == keyDown)
                heldKeys &= ~8L;
            if (key == keyLeft)
                heldKeys &= ~1L;
            if (key == keyRight)
                heldKeys &= ~2L;
            if (key == keyFire)
                heldKeys &= ~0x10L;
            if (key == keyAlt)
                heldKeys &= ~0x200L;
            if (key == keyMenu)
                heldKeys &= ~0x100L;
            if (key == keySoftLeft)
                heldKeys &= ~0x40L;
            if (key == keyPound)
                heldKeys &= ~0x400L;
        }
        if (key == keySoftRight)
            heldKeys &= ~0x80L;
        if (key == keyStar)
            heldKeys &= ~0x800L;
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * With repeatKeys each repeat is replayed as a press and a release, so run sees one press per
     * repeat.
     */
    protected final void keyRepeated(int keyCode) {
        if (repeatKeys) {
            handleKey(keyCode, true);
            handleKey(keyCode, false);
        }
    }

    /**
     * Draws the options menu above the soft keys. Width fits the longest label, kept between a
     * third and two thirds of the screen; rows are counted without separators and capped by the
     * area height, and a scroll bar appears when not all fit. The menu sits at the right, or at
     * the left with invertSoftkeys.
     */
    private void drawMenu(Graphics graphics, int areaTop, int areaHeight) {
        if (!menuOpen)
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int visible = 0;
        for (int i = 0; i < menuCommands.length; i++) {
            if (menuCommands[i].getCommandType() != Command.STOP)
                visible++;
        }
        int bottom = areaTop + areaHeight;
        int rowHeight = lineHeight(fontSpecs) + 5;
        int rows = Math.min(areaHeight / rowHeight, visible);
        boolean scrolling = rows < visible;
        int labelWidth = 0;
        for (int i = 0; i < menuCommands.length; i++) {
            String label = menuCommands[i].getLabel();
            labelWidth = Math.max(labelWidth, textWidth(fontSpecs, label) + 6);
        }
        int width = Math.max(Math.min(labelWidth + 4, screenWidth - screenWidth / 3), screenWidth / 3) - (scrolling ? 5 : 0);
        int top = Math.max(bottom - rows * rowHeight, areaTop);
        // The window keeps the cursor centred where it can: cursor 7, 4 rows and 10 entries give
        // min(max(5, 0), 6) = 5.
        int first = Math.min(Math.max(cursorIdx - (rows >> 1), 0), Math.max(visible - rows, 0));
        int left = screenWidth - width - (scrolling ? 5 : 0);
        if (invertSoftkeys)
            left = 0;
        graphics.setColor(0xffffff);
        graphics.fillRect(left, top, width, bottom - top);
        graphics.setColor(0x408c);
        graphics.drawRect(left, top, width, bottom - top);
        if (scrolling)
            drawBar(graphics, left + width, top, 5, bottom - top, 0x408c, 0xffffff, 1, cursorIdx, visible);
        graphics.setColor(0x408c);
        int y = top;
        int separators = 0;
        // Separators up to first are counted to turn the visible position into an array index.
        for (int i = 0; i <= first; i++) {
            if (menuCommands[i].getCommandType() == Command.STOP)
                separators++;
        }
        // separators do not take a row, so the end moves on past each one
        int end;
        for (int i = end = first + separators; i < end + rows; i++) {
            if (menuCommands[i].getCommandType() == Command.STOP) {
                graphics.drawLine(left + 2, y, left + width - 4, y);
                end++;
            } else {
                // Rows that would cross the bottom of the area are not drawn.
                if (y + rowHeight - 2 < areaTop + areaHeight) {
                    if (i == cursorIdx)
                        drawFrame(graphics, left + 2, y + 2, width - 4, rowHeight - 3);
                    drawText(graphics, fontSpecs, menuCommands[i].getLabel(), left + 2 + 2, y + 2 + 1, width - 4 - 4, Graphics.TOP | Graphics.LEFT);
                }
                y += rowHeight;
            }
        }
    }

    /**
     * Closes the menu and restores the soft keys unless the host claims event 1; keys are cleared
     * so the closing press does nothing on the screen.
     */
    private void closeMenu() {
        if (!sendEvent(1, currentId, currentId)) {
            menuOpen = false;
            leftCommand = savedLeftCommand;
            rightCommand = savedRightCommand;
            pressedKeys = 0L;
            heldKeys = 0L;
            repaintIfNeeded();
        }
    }

    /**
     * Moves off separators in direction step, wrapping at both ends.
     */
    private void moveCursor(int step) {
        // Example: with 3 entries, stepping up from 0 gives -1, which wraps to 2.
        if (0 > cursorIdx)
            cursorIdx = menuCommands.length - 1;
        if (menuCommands.length - 1 < cursorIdx)
            cursorIdx = 0;
        // skip separators
        while (menuCommands[cursorIdx].getCommandType() == Command.STOP) {
            cursorIdx += step;
            if (0 > cursorIdx)
                cursorIdx = menuCommands.length - 1;
            if (menuCommands.length - 1 < cursorIdx)
                cursorIdx = 0;
        }

    }

    /**
     * Draws the current canvas screen's rows. List screens use one fixed row height and draw
     * firstItemIdx to lastItemIdx; form screens walk every item from the top, drawing each kind
     * and counting rows the way selectedIdx does.
     */
    private void drawItems(Graphics graphics, int areaTop, int areaHeight) {
        if (firstItemIdx < 0)
            return;
        int y = (areaTop + 1) - scrollOffset;
        boolean scrolling = contentHeight > areaHeight;
        int rowIndex = 0;
        int itemWidth = scrolling ? screenWidth - 5 - 1 : screenWidth - 1;
        FormItem canvasScreen = (FormItem)screenById(currentId);
        // The logo is placed by the screen's setPosition and its x and y fields, and drawn only
        // when no menu or help covers it.
        if (showLogo) {
            canvasScreen.setPosition(logoImage.getWidth(), screenWidth, areaHeight);
            if (!menuOpen && !showingHelp)
                graphics.drawImage(logoImage, canvasScreen.x, canvasScreen.y + areaTop, Graphics.VCENTER | Graphics.HCENTER);
        }
        Vector items = canvasScreen.items;
        // The scroll bar thumb runs over contentHeight - viewHeight; without scrolling the offset
        // is reset to 0.
        if (scrolling && !menuOpen)
            drawBar(graphics, screenWidth - 5, areaTop, 5, areaHeight, 0x408c, 0xffffff, 1, scrollOffset, contentHeight - viewHeight);
        else if (!scrolling) {
            scrollOffset = 0;
            y = areaTop + 1;
        }
        graphics.setClip(0, areaTop, itemWidth, areaHeight);
        graphics.setColor(0x408c);
        if (canvasScreen.type != 1) {
            if (items.size() > 0) {
                int rowHeight = itemHeightOf((FormItem)items.elementAt(0));
                // The first item's height applies to every row.
                int rowY = y + firstItemIdx * rowHeight;
                int row = firstItemIdx;
                for (int i = firstItemIdx; i <= lastItemIdx; i++) {
                    int x = 2;
                    graphics.setClip(0, rowY > areaTop ? rowY : areaTop, itemWidth, rowHeight);
                    FormItem item = (FormItem)items.elementAt(i);
                    Image icon = item.icon;
                    int halfHeight = rowHeight / 2;
                    // The selection frame is one pixel taller than the row.
                    if (selectedIdx == row)
                        drawFrame(graphics, 0, rowY, itemWidth, rowHeight + 1);
                    // Check icons: multiple lists use frames 2 and 3, exclusive lists 0 and 1, for
                    // checked and unchecked.
                    if (canvasScreen.type == 4) {
                        drawIcon(graphics, checkIdx, item.multipleChoice ? 2 : 3, 2, rowY + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                        x = 2 + (iconWidth(checkIdx) + 2);
                    } else if (canvasScreen.type == 2) {
                        drawIcon(graphics, checkIdx, item.multipleChoice ? 0 : 1, 2, rowY + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                        x = 2 + (iconWidth(checkIdx) + 2);
                    }
                    if (item.type != 106) {
                        if (icon != null) {
                            Image second;
                            // A second icon replaces the first for the last 500 ms of every 2 s.
                            if ((second = item.secondIcon) != null && System.currentTimeMillis() % 2000L >= 1500L)
                                icon = second;
                            graphics.drawImage(icon, x, rowY + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                            x += icon.getWidth() + 2;
                        }
                        // Only the selected row gets its real width, so its long text scrolls;
                        // other rows get 5000 px and are cut by the clip.
                        if (item.text != null)
                            drawText(graphics, fontSpecs, item.text.trim(), x, rowY + halfHeight, selectedIdx == row ? screenWidth - x - 5 : 5000, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        // Type 106 rows stack two icons and show four texts on two lines.
                        if (icon != null) {
                            Image second;
                            if ((second = item.secondIcon) != null) {
                                int quarter = rowHeight >> 2;
                                graphics.drawImage(icon, x, (rowY + halfHeight) - quarter, Graphics.VCENTER | Graphics.LEFT);
                                graphics.drawImage(second, x, rowY + halfHeight + quarter, Graphics.VCENTER | Graphics.LEFT);
                                x += Math.max(icon.getWidth(), second.getWidth()) + 2;
                            } else {
                                graphics.drawImage(icon, x, rowY + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                                x += icon.getWidth() + 2;
                            }
                        }
                        String topLeft = item.choices[0];
                        String topRight = item.choices[1];
                        String bottomLeft = item.choices[2];
                        String bottomRight = item.choices[3];
                        // Top left gets at least half the width, more when the top right text is
                        // short. Example: 200 px free with a 40 px right text gives 160 px left
                        // and 40 px right.
                        int topLeftWidth = topRight == null ? screenWidth - x - 5 : Math.max((screenWidth - x - 5) / 2, screenWidth - x - 5 - textWidth(fontSpecs, topRight));
                        int topRightWidth = screenWidth - x - 5 - topLeftWidth;
                        if (topLeft != null) {
                            graphics.setClip(x, rowY, topLeftWidth, rowHeight);
                            drawText(graphics, fontSpecs, topLeft, x, rowY, selectedIdx == row ? topLeftWidth : 5000, Graphics.TOP | Graphics.LEFT);
                        }
                        if (topRight != null) {
                            graphics.setClip((screenWidth - 5 - topRightWidth) - 2, rowY, topRightWidth, rowHeight);
                            drawText(graphics, fontSpecs, topRight, screenWidth - 5 - 2, rowY, selectedIdx == row ? topRightWidth : 5000, Graphics.TOP | Graphics.RIGHT);
                        }
                        int bottomLeftWidth = bottomRight == null ? screenWidth - x - 5 : Math.max((screenWidth - x - 5) / 2, (screenWidth - x - 5) - textWidth(fontSpecs, bottomRight));
                        int bottomRightWidth = bottomLeft == null ? screenWidth - x - 5 : Math.max((screenWidth - x - 5) / 2, (screenWidth - x - 5) - bottomLeftWidth);
                        if (bottomLeft != null) {
                            graphics.setClip(x, rowY, bottomLeftWidth, rowHeight);
                            drawText(graphics, fontSpecs, bottomLeft, x, rowY + lineHeight(fontSpecs) + 2, selectedIdx == row ? bottomLeftWidth : 5000, Graphics.TOP | Graphics.LEFT);
                        }
                        if (bottomRight != null) {
                            graphics.setClip((screenWidth - 5 - bottomRightWidth) - 2, rowY, bottomRightWidth, rowHeight);
                            drawText(graphics, fontSpecs, bottomRight, screenWidth - 5 - 2, rowY + lineHeight(fontSpecs) + 2, selectedIdx == row ? bottomRightWidth : 5000, Graphics.TOP | Graphics.RIGHT);
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0x408c);
                        // Divider line under each rich row.
                        graphics.drawLine(2, rowY + rowHeight, (screenWidth - 5) - 2, rowY + rowHeight);
                    }
                    rowY += rowHeight;
                    row++;
                }

            }
            return;
        }
        for (Enumeration enumeration = items.elements(); enumeration.hasMoreElements();) {
            FormItem item = (FormItem)enumeration.nextElement();
            if (item.type == 107) {
                y++;
                String label = item.label;
                int shownLines;
                // Text areas: a label line, then a box of min(maxRows - 1, max(visibleRows, line
                // count)) lines plus a "..." line when text remains. Example: 3 visible, 5 max and
                // 7 lines show 4 lines and "...".
                boolean more = item.choices.length > (shownLines = Math.min(item.maxRows - 1, Math.max(item.visibleRows, item.choices.length)));
                graphics.setColor(0x408c);
                if (y > 0 && y < screenHeight)
                    drawText(graphics, fontSpecs, (new StringBuffer()).append(label.trim()).append(":").toString(), 1, y, itemWidth, Graphics.TOP | Graphics.LEFT);
                y += lineHeight(fontSpecs) + 2;
                // rowIndex counts rows the way selectedIdx does, so the comparison hits the box row,
                // which is the second row of this item.
                rowIndex++;
                if (selectedIdx == rowIndex) {
                    graphics.setColor(0xbbc6e2);
                    graphics.fillRect(2, y, itemWidth - 4, ((more ? 1 : 0) + shownLines) * (lineHeight(fontSpecs) + 2));
                    graphics.setColor(0x408c);
                }
                rowIndex++;
                graphics.drawRect(2, y, itemWidth - 4, ((more ? 1 : 0) + shownLines) * (lineHeight(fontSpecs) + 2));
                for (int line = 0; line < shownLines; line++) {
                    if (line < item.choices.length)
                        drawText(graphics, fontSpecs, item.choices[line], 4, y + 1, itemWidth - 8, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight(fontSpecs) + 2;
                }

                if (more) {
                    drawText(graphics, fontSpecs, "...", 4, y + 1, itemWidth - 8, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight(fontSpecs) + 2;
                }
            } else if (item.type == 100) {
                // Text rows: one row per wrapped line, drawn only when inside the screen.
                for (int line = 0; line < item.choices.length; line++) {
                    if (y > 0 && y < screenHeight) {
                        String text = item.choices[line];
                        drawText(graphics, fontSpecs, text, 2, y, itemWidth - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineHeight(fontSpecs);
                    rowIndex++;
                }
            } else if (item.type == 108) {
                // Chunks show their loaded lines, or visibleRows placeholder rows with string 278
                // blinking on the first and last, 500 ms on and 500 ms off.
                if (item.multipleChoice) {
                    for (int line = 0; line < item.choices.length; line++) {
                        if (y > 0 && y < screenHeight) {
                            String text = item.choices[line];
                            drawText(graphics, fontSpecs, text, 2, y, itemWidth - 2, Graphics.TOP | Graphics.LEFT);
                        }
                        y += lineHeight(fontSpecs);
                        rowIndex++;
                    }
                } else {
                    // chunk not loaded yet: blinking placeholder
                    boolean blinkOn;
                    blinkOn = System.currentTimeMillis() % 1000L >= 500L;
                    for (int row = 0; row < item.visibleRows; row++) {
                        if (blinkOn && (row == 0 || row == item.visibleRows - 1))
                            drawText(graphics, fontSpecs, host.session.getString(278), 2, y, itemWidth - 2, Graphics.TOP | Graphics.LEFT);
                        y += lineHeight(fontSpecs);
                        rowIndex++;
                    }
                }
            } else if (item.type == 104) {
                ChoiceGroup choicegroup = item.choiceGroup;
                drawText(graphics, fontSpecs, choicegroup.getLabel(), 2, y, itemWidth - 2, Graphics.TOP | Graphics.LEFT);
                y += lineHeight(fontSpecs);
                rowIndex++;
                // getSelectedIndex is -1 for MULTIPLE choice groups, which selects the check-box
                // frames.
                boolean multiple = choicegroup.getSelectedIndex() == -1;
                boolean checked[];
                choicegroup.getSelectedFlags(checked = new boolean[choicegroup.size()]);
                for (int choice = 0; choice < choicegroup.size(); choice++) {
                    Image image = choicegroup.getImage(choice);
                    // Each choice row is as tall as the tallest of its text, image and check icon,
                    // plus 2.
                    int choiceHeight;
                    if (image != null)
                        choiceHeight = Math.max(Math.max(image.getHeight(), lineHeight(fontSpecs)), iconHeight(checkIdx)) + 2;
                    else
                        choiceHeight = Math.max(lineHeight(fontSpecs), iconHeight(checkIdx)) + 2;
                    int halfHeight = choiceHeight / 2;
                    if (selectedIdx == rowIndex)
                        drawFrame(graphics, 0, y, itemWidth, choiceHeight);
                    rowIndex++;
                    graphics.setColor(0x408c);
                    String text = choicegroup.getString(choice);
                    if (multiple)
                        drawIcon(graphics, checkIdx, checked[choice] ? 2 : 3, 2, y + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                    else
                        drawIcon(graphics, checkIdx, checked[choice] ? 0 : 1, 2, y + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                    int textX = 2 + (iconWidth(checkIdx) + 2);
                    if (image != null) {
                        textX += 2;
                        graphics.drawImage(image, textX, y + halfHeight, Graphics.VCENTER | Graphics.LEFT);
                        textX += image.getWidth() + 2;
                    }
                    drawText(graphics, fontSpecs, text, textX, y + halfHeight, itemWidth, Graphics.VCENTER | Graphics.LEFT);
                    y += choiceHeight;
                }
            } else if (item.type == 103) {
                // Text fields: the label's lines, the last with a colon, then a value box
                // highlighted when selected; PASSWORD fields are masked by Util.mask.
                TextField textfield = item.textField;
                String labelLines[] = item.choices;
                boolean password;
                password = (textfield.getConstraints() & TextField.PASSWORD) == TextField.PASSWORD;
                graphics.setColor(0x408c);
                for (int line = 0; line < labelLines.length; line++) {
                    if (y > 0 && y < screenHeight) {
                        if (line == labelLines.length - 1)
                            drawText(graphics, fontSpecs, (new StringBuffer()).append(labelLines[line].trim()).append(":").toString(), 1, y, itemWidth, Graphics.TOP | Graphics.LEFT);
                        else
                            drawText(graphics, fontSpecs, labelLines[line].trim(), 1, y, itemWidth, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineHeight(fontSpecs) + 2;
                }

                rowIndex++;
                if (selectedIdx == rowIndex) {
                    graphics.setColor(0xbbc6e2);
                    if (y > 0 && y < screenHeight)
                        graphics.fillRect(2, y, itemWidth - 4, lineHeight(fontSpecs) + 2);
                    graphics.setColor(0x408c);
                }
                rowIndex++;
                if (y > 0 && y < screenHeight)
                    graphics.drawRect(2, y, itemWidth - 4, lineHeight(fontSpecs) + 2);
                String value = textfield.getString();
                if (password)
                    value = Util.mask(value);
                if (y > 0 && y < screenHeight)
                    drawText(graphics, fontSpecs, value, 4, y + 1 + lineHeight(fontSpecs) / 2, itemWidth - 8, Graphics.VCENTER | Graphics.LEFT);
                y += lineHeight(fontSpecs) + 2;
            } else if (item.type == 101) {
                // Image rows are centred with 2 px above and below.
                Image image = item.icon;
                y += 2;
                if (y > 0 && y < screenHeight)
                    graphics.drawImage(image, centerX, y, Graphics.TOP | Graphics.HCENTER);
                y += 2 + image.getHeight();
                rowIndex++;
            }
            // Drawing stops once past the bottom of the screen. Rows above the top are skipped by
            // the y > 0 tests.
            if (y > screenHeight)
                break;
        }
    }

    /**
     * Recomputes contentHeight for the current canvas screen as the sum of item heights plus 10
     * px, rescrolls to keep the selection in view, and lays out once the view height is known.
     * Other ids are ignored.
     */
    private void refreshView(int screenId) {
        if (isFree(screenId))
            return;
        if (screenId != currentId)
            return;
        if (!(screenById(currentId) instanceof FormItem))
            return;
        int height = 0;
        Vector items = ((FormItem)screenById(currentId)).items;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem)items.elementAt(i);
            height += itemHeightOf(item);
        }

        height += 10;
        contentHeight = height;
        scrollTo(selectedIdx);
        needsLayout = true;
        if (viewHeight != 0)
            layoutItems();
    }

    /**
     * Recomputes visible row ranges when needsLayout is set, clamps the selection into them and,
     * when a chunk is selected, manages chunk loading.
     */
    private void layoutItems() {
        if (viewHeight == 0)
            return;
        if (needsLayout) {
            firstVisible = -1;
            lastVisible = -1;
            int firstRow = 0;
            int itemTop = -scrollOffset;
            Object screen;
            if (!((screen = screenById(currentId)) instanceof FormItem))
                return;
            FormItem canvasScreen;
            Vector items = (canvasScreen = (FormItem)screen).items;
            if (canvasScreen.type != 1) {
                // List screens: rows of the first item's height. Example: offset 45, 20 px rows, a
                // 100 px view and 12 items give firstVisible 2 and lastVisible 6; a partly visible
                // row counts.
                if (items.size() > 0) {
                    int rowHeight = itemHeightOf((FormItem)items.elementAt(0));
                    firstVisible = firstItemIdx = scrollOffset / rowHeight;
                    if (firstVisible < 0) {
                        firstItemIdx = 0;
                        firstVisible = 0;
                    }
                    lastVisible = lastItemIdx = viewHeight / rowHeight;
                    if (lastVisible > items.size())
                        lastVisible = lastItemIdx = items.size();
                    lastVisible += firstItemIdx - 1;
                    lastItemIdx += firstItemIdx - 1;
                } else {
                    firstItemIdx = -1;
                    firstVisible = -1;
                    lastItemIdx = -1;
                    lastVisible = -1;
                }
            } else
            if (canvasScreen.type == 1) {
                // Form screens walk their rows item by item. Here itemTop is the top of the item
                // relative to the view and firstRow is its first row index.
                for (int index = 0; index < items.size(); index++) {
                    FormItem item = (FormItem)items.elementAt(index);
                    int rows = itemRows(item);
                    int height = itemHeightOf(item);
                    // Only items reaching into the view are examined; a row counts as visible when
                    // one main line at its position fits fully inside. lastItemIdx takes every
                    // such row, firstVisible and lastVisible only the selectable ones.
                    if (itemTop + height > 0) {
                        for (int row = 0; row < rows; row++) {
                            if (firstItemIdx == -1)
                                firstItemIdx = firstRow + row;
                            if (itemTop + row * lineHeight(fontSpecs) >= 0 && itemTop + (row + 1) * lineHeight(fontSpecs) <= viewHeight) {
                                if (isSelectable(firstRow + row)) {
                                    if (firstVisible == -1)
                                        firstVisible = firstRow + row;
                                    lastVisible = firstRow + row;
                                }
                                lastItemIdx = firstRow + row;
                            }
                        }

                    }
                    itemTop += height;
                    firstRow += rows;
                }

            }
            // With no selectable row visible the selection becomes -1; otherwise it is pulled into
            // firstVisible..lastVisible.
            if (firstVisible == -1)
                selectedIdx = firstVisible;
            else
            if (firstVisible > selectedIdx)
                selectedIdx = firstVisible;
            if (selectedIdx > lastVisible)
                selectedIdx = lastVisible;
            // request chunks near the selected one, drop the others
            FormItem selected;
            // When a chunk is selected, chunks whose index is within 2 of its id are requested if
            // not loaded and no request is pending, and loaded chunks farther away drop their
            // lines. Item 0 is never touched.
            if ((selected = selectedItem()) != null && selected.type == 108) {
                for (int i = 1; i < items.size(); i++) {
                    FormItem chunk = (FormItem)items.elementAt(i);
                    if (i >= selected.id - 2 && i <= selected.id + 2) {
                        if (!chunk.multipleChoice && !waiting)
                            host.session.requestEntryPart(chunk.id);
                    } else
                    if (chunk.multipleChoice) {
                        chunk.multipleChoice = false;
                        chunk.choices = null;
                    }
                }

            }
            needsLayout = false;
            repaintIfNeeded();
        }
    }

    /**
     * Offset that puts the selection mid-view, capped at the content end. Example: 20 px rows in a
     * 100 px view give 5 rows, and selection 7 gives 100; with 12 items the content is 250, so the
     * cap of 150 keeps 100.
     */
    private int computeScrollOffset() {
        Vector items;
        if ((items = ((FormItem)topScreen()).items).size() > 0) {
            int rowHeight = itemHeightOf((FormItem)items.elementAt(0));
            int rows = viewHeight / rowHeight;
            int offset = 0;
            if (selectedIdx >= rows / 2)
                offset = rowHeight * (selectedIdx - rows / 2);
            if (offset >= contentHeight - rowHeight * rows)
                offset = contentHeight - rowHeight * rows;
            return offset;
        } else {
            return 0;
        }
    }

    /**
     * On list screens every row is selectable. On forms only choice rows of a choice group, the
     * value box of a text field or text area, and chunk rows after the first are; label rows,
     * text, images and type 102 rows are not.
     */
    private boolean isSelectable(int rowIndex) {
        FormItem canvasScreen;
        if ((canvasScreen = (FormItem)screenById(currentId)).type != 1)
            return true;
        if (canvasScreen.type == 105)
            return false;
        Vector items = canvasScreen.items;
        int firstRow = 0;
        for (int index = 0; index < items.size(); index++) {
            FormItem item = (FormItem)items.elementAt(index);
            if (rowIndex >= firstRow && rowIndex < firstRow + itemRows(item)) {
                if (item.type == 104 && indexInItem(rowIndex) > 0)
                    return true;
                if (item.type == 103 && indexInItem(rowIndex) > item.choices.length - 1)
                    return true;
                if (item.type == 107 && indexInItem(rowIndex) > 0)
                    return true;
                if (item.type == 108 && indexInItem(rowIndex) > 0)
                    return true;
            }
            firstRow += itemRows(item);
        }

        return false;
    }

    /**
     * Returns the offset of row rowIndex inside its item, or -1 past the end. Example: items of 3 and 4
     * rows put row 5 at 4 - (7 - 5) = 2.
     */
    private int indexInItem(int rowIndex) {
        int end = 0;
        Vector items = ((FormItem)screenById(currentId)).items;
        for (int index = 0; index < items.size(); index++) {
            FormItem item = (FormItem)items.elementAt(index);
            end += itemRows(item);
            if (rowIndex < end)
                return itemRows(item) - (end - rowIndex);
        }

        return -1;
    }

    /**
     * Returns the item holding the top screen's selected row, or null when nothing is selected or
     * the index runs past the items.
     */
    private FormItem selectedItem() {
        int end = 0;
        if (!isFree(topId())) {
            FormItem canvasScreen;
            Vector items = (canvasScreen = (FormItem)screenById(topId())).items;
            if (selectedIdx != -1)
            {
                if (canvasScreen.type != 1 && selectedIdx < items.size())
                    return (FormItem)items.elementAt(selectedIdx);
                for (int index = 0; index < items.size(); index++) {
                    FormItem item = (FormItem)items.elementAt(index);
                    end += itemRows(item);
                    if (selectedIdx < end)
                        return item;
                }

            }
        }
        return null;
    }

    /**
     * Rows each item takes in form row numbering; types not listed, such as 106, take none.
     */
    private static int itemRows(FormItem item) {
        if (item.type == 100)
            return item.choices.length;
        if (item.type == 101)
            return 1;
        if (item.type == 103)
            return 1 + item.choices.length;
        if (item.type == 104)
            return 1 + item.choiceGroup.size();
        if (item.type == 102)
            return 1;
        if (item.type == 107)
            return 2;
        if (item.type == 108)
            return item.visibleRows;
        return 0;
    }

    /**
     * Pixel height of an item as laid out. Text areas take a label line plus min(maxRows,
     * max(visibleRows, lines)) box lines, each one main line plus 2.
     */
    private int itemHeightOf(FormItem item) {
        if (item.type == 107)
            return (lineHeight(fontSpecs) + 2) * (1 + Math.min(item.maxRows, Math.max(item.visibleRows, item.choices.length)));
        if (item.type == 106) {
            Image icon = item.icon;
            int height = (lineHeight(fontSpecs) << 1) + 3;
            if (icon != null)
                return Math.max(height, icon.getHeight() + 2);
            else
                return height;
        }
        if (item.type == 102) {
            Image icon = item.icon;
            int height = lineHeight(fontSpecs) + 2;
            if (icon != null)
                return Math.max(height, icon.getHeight() + 2);
            else
                return height;
        }
        if (item.type == 100)
            return item.choices.length * lineHeight(fontSpecs);
        if (item.type == 101)
            return item.icon.getHeight();
        if (item.type == 103)
            return (lineHeight(fontSpecs) + 2) * (1 + item.choices.length);
        if (item.type == 104) {
            int height = lineHeight(fontSpecs);
            for (int choice = 0; choice < item.choiceGroup.size(); choice++) {
                Image image;
                if ((image = item.choiceGroup.getImage(choice)) != null)
                    height += Math.max(image.getHeight(), lineHeight(fontSpecs)) + 2;
                else
                    height += lineHeight(fontSpecs) + 2;
            }

            return height;
        }
        if (item.type == 108)
            return item.visibleRows * lineHeight(fontSpecs);
        return 0;
    }

    /**
     * Opens a native TextBox under a fresh id with OK and Cancel reporting to this canvas, pushes
     * it, and stops the key thread while it shows.
     */
    private void openTextEditor(String title, String text, int maxSize, int constraints) {
        textScreenId = nextFreeId();
        createTextBox(textScreenId, title, text, maxSize, constraints);
        textBox = (TextBox)screenById(textScreenId);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        pushScreen(textScreenId);
        running = false;
    }

    /**
     * Receives native commands: the editor's OK and Cancel, and in layoutMode 0 every canvas
     * command. The editor is popped if on top; on OK its text goes into the selected text field or
     * text area, whose selection the editor left unchanged. The canvas is then shown again with
     * the thread restarted.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // In layoutMode 0 the help command only raises the overlay; other commands go through
        // activateCommand as soft keys do.
        if (layoutMode == 0) {
            if (command == showHelpCommand)
                showingHelp = true;
            else
                activateCommand(command);
        }
        if (topId() == textScreenId)
            popScreens(1);
        FormItem selected;
        if (command == okCommand && (selected = selectedItem()) != null)
            if (selected.type == 103) {
                selected.textField.setString(textBox.getString());
            } else
            if (selected.type == 107)
                setItemText(idOf(selected), textBox.getString());
        startThread();
        host.display.setCurrent(this);
    }

    /**
     * Greedy wrap by spaces into lines no wider than width plus the font's adjust[2]. Each word costs the
     * width of a space plus the word. Words wider than a whole line go on their own line, cut by
     * character when splitLong is set.
     */
    public static Vector wrapText(String text, Object fontSpec[], int width, boolean splitLong) {
        int lineWidth = width;
        int adjust[];
        int extra;
        if ((extra = (adjust = (int [])fontSpec[1])[2]) != 0)
            lineWidth += extra;
        String words[] = Util.split(text, ' ');
        Vector lines = new Vector();
        int remaining = lineWidth;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            // A newline ends the line: the text before it closes the current line, or if too wide
            // flushes it and goes on lines of its own; the rest of the word is then handled again
            // by stepping i back.
            if (words[i].indexOf('\n') != -1) {
                String head = words[i].substring(0, words[i].indexOf('\n'));
                String rest = words[i].substring(words[i].indexOf('\n') + 1);
                if (textWidth(fontSpec, (new StringBuffer()).append(" ").append(head).toString()) > remaining) {
                    if (line.toString().trim().length() != 0) {
                        lines.addElement(line.toString().trim());
                        line = new StringBuffer();
                    }
                    if (splitLong) {
                        String pieces[] = splitWord(head.trim(), fontSpec, lineWidth);
                        for (int piece = 0; piece < pieces.length; piece++)
                            lines.addElement(pieces[piece]);

                    } else {
                        lines.addElement(head.trim());
                    }
                } else {
                    // With an empty head the line is closed as it stands; when it holds nothing
                    // the result is an empty line, as after two newlines in a row.
                    if (head.length() == 0)
                        line.append(" ");
                    else
                        line.append(head);
                    lines.addElement(line.toString().trim());
                    line = new StringBuffer();
                }
                remaining = lineWidth;
                words[i] = rest;
                i--;
            } else
            if (textWidth(fontSpec, (new StringBuffer()).append(" ").append(words[i]).toString()) > lineWidth) {
                if (line.toString().trim().length() != 0) {
                    lines.addElement(line.toString().trim());
                    line = new StringBuffer();
                    remaining = lineWidth;
                }
                if (splitLong) {
                    String pieces[] = splitWord(words[i].trim(), fontSpec, lineWidth);
                    for (int piece = 0; piece < pieces.length; piece++)
                        lines.addElement(pieces[piece]);

                } else {
                    lines.addElement(words[i].trim());
                }
            } else
            if (textWidth(fontSpec, (new StringBuffer()).append(" ").append(words[i]).toString()) > remaining) {
                lines.addElement(line.toString().trim());
                line = new StringBuffer();
                remaining = lineWidth;
                i--;
            } else {
                // Each word is stored with a trailing space but costs the width of a leading
                // space, so the budget includes one separator per word.
                line.append((new StringBuffer()).append(words[i]).append(" ").toString());
                remaining -= textWidth(fontSpec, (new StringBuffer()).append(" ").append(words[i]).toString());
            }
        }

        if (line.toString().trim().length() != 0)
            lines.addElement(line.toString().trim());
        return lines;
    }

    /**
     * Cuts word greedily into pieces no wider than width. Example: if four characters fit, "abcdefghij"
     * gives "abcd", "efgh", "ij".
     */
    private static String[] splitWord(String word, Object fontSpec[], int width) {
        Vector list = new Vector();
        String piece = "";
        for (int i = 0; i < word.length(); i++)
            if (textWidth(fontSpec, (new StringBuffer()).append(piece).append(word.charAt(i)).toString()) > width) {
                list.addElement(piece);
                piece = (new StringBuffer()).append("").append(word.charAt(i)).toString();
            } else {
                piece = (new StringBuffer()).append(piece).append(word.charAt(i)).toString();
            }

        if (piece.length() > 0)
            list.addElement(piece);
        String pieces[] = new String[list.size()];
        list.copyInto(pieces);
        return pieces;
    }

    /**
     * A new thread starts only when none is marked running; run marks itself running as well.
     */
    private void startThread() {
        if (!running) {
            running = true;
            (new Thread(this)).start();
        }
    }

    private void resetKeyCycle() {
        lastKeyGroup = -1;
        keyCycle = 0;
    }

    /**
     * Selects the first row whose lowercased text starts with the letter; when none does, the
     * selection stays. Rows need text.
     */
    private void jumpToLetter(char letter) {
        Vector items = ((FormItem)screenById(currentId)).items;
        int found = -1;
        for (int i = 0; i < items.size() && found == -1; i++) {
            FormItem item = (FormItem)items.elementAt(i);
            if (item.text.toLowerCase().startsWith((new StringBuffer()).append("").append(letter).toString()))
                found = i;
        }

        if (found != -1)
            selectIndex(currentId, found, true);
    }

    /**
     * Starts a progress run: the bar shows until countProgress has been called max times.
     */
    public final void setProgressMax(int max) {
        progressMax = max;
        progressValue = 0;
    }

    /**
     * Adds amount to the expected total, extending the current run.
     */
    public final void advanceProgress(int amount) {
        progressMax += amount;
    }

    /**
     * Counts one step done.
     */
    public final void countProgress(int unused) {
        progressValue++;
    }

    public final void showHelp() {
        showingHelp = true;
    }

    /**
     * Help box two thirds of the screen wide from one sixth in, centred vertically, with the help
     * image above string 488.
     */
    private void drawOverlay(Graphics graphics) {
        if (!showingHelp)
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = screenWidth - screenWidth / 3;
        Vector lines = wrapText(host.session.getString(488), fontSpecs, width - 5, false);
        int height = 3 + helpImage.getHeight() + lines.size() * lineHeight(fontSpecs);
        int left = screenWidth / 6;
        int y = (screenHeight - height) / 2;
        graphics.setColor(0xffffff);
        graphics.fillRect(left, y, width, height);
        graphics.setColor(0x408c);
        graphics.drawRect(left, y, width, height);
        y++;
        graphics.drawImage(helpImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += 1 + helpImage.getHeight();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            drawText(graphics, fontSpecs, line, centerX, y, width, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight(fontSpecs);
        }

    }

    private static int calendarField(int field) {
        return Calendar.getInstance().get(field);
    }

    /**
     * Day and month padded to two digits, the last two digits of the year, then padded hours and
     * minutes, joined by dots, a dash and a colon.
     */
    private String currentTimestamp() {
        int hour = calendarField(Calendar.HOUR_OF_DAY);
        int minute = calendarField(Calendar.MINUTE);
        int month = calendarField(Calendar.MONTH) + 1;
        int day = calendarField(Calendar.DAY_OF_MONTH);
        int year = calendarField(Calendar.YEAR);
        return (new StringBuffer()).append(day < 10 ? "0" : "").append(day).append(".").append(month < 10 ? "0" : "").append(month).append(".").append((new String((new StringBuffer()).append("").append(year).toString())).substring(2)).append(" - ").append(hour < 10 ? "0" : "").append(hour).append(":").append(minute < 10 ? "0" : "").append(minute).toString();
    }

    private void drawTimestamp(Graphics graphics, int x, int y, int width, int anchor) {
        drawText(graphics, fontSpecs, timestamp, x, 1, width, anchor);
    }

    /**
     * Records a key or show as activity; if idle, clears it, restarts the thread and returns true
     * so the waking key is dropped.
     */
    private boolean checkIdleWake() {
        lastActivity = System.currentTimeMillis();
        if (idle) {
            idle = false;
            startThread();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remembers the top screen and waits in 100 ms steps for a running paint to end; pausing while
     * paused does nothing.
     */
    public final void pause() {
        if (paused)
        {
            return;
        } else
        {
            savedScreen = screenById(topId());
            paused = true;
        }
        for (; paused && painting; Util.sleep(100L));
    }

    /**
     * Shows the top again only if it changed or none was remembered.
     */
    public final void resume() {
        paused = false;
        if (savedScreen == null || savedScreen != screenById(topId()))
            showCurrent();
    }

    public final boolean isFormMode() {
        return formMode;
    }

    /**
     * The host returns true to claim an event, which callers treat as cancelling their own default
     * step.
     */
    private boolean sendEvent(int event, int itemId, int screenId) {
        return host.onScreenEvent(event, itemId, screenId);
    }

    /**
     * Registers a text area item under id and wraps its text; it joins a screen through
     * appendItem.
     */
    public final Object createTextArea(int id, String label, String text, int visibleRows, int maxRows) {
        FormItem canvasItem;
        (canvasItem = new FormItem()).type = 107;
        canvasItem.label = label;
        canvasItem.visibleRows = visibleRows;
        canvasItem.maxRows = maxRows;
        screens.put(new Integer(id), canvasItem);
        setItemText(id, text);
        return canvasItem;
    }

    public final String getItemText(int id) {
        return ((FormItem)screenById(id)).text;
    }

    /**
     * Stores the text and wraps it 15 px narrower than the screen with long words cut, then
     * refreshes the current view.
     */
    public final void setItemText(int id, String text) {
        FormItem canvasItem;
        (canvasItem = (FormItem)screenById(id)).text = text;
        Vector lines = wrapText(text, fontSpecs, screenWidth - 5 - 10, true);
        canvasItem.choices = new String[lines.size()];
        lines.copyInto(canvasItem.choices);
        refreshView(currentId);
    }

    /**
     * Vibrates only when session flag 34 is set, for 1500 ms with vibrateMode 0 and 500 ms
     * otherwise.
     */
    public final void vibrate() {
        if (host.session.hasFlag(34))
            host.display.vibrate(host.session.vibrateMode == 0 ? 1500 : 500);
    }

    /**
     * Pops screens until screenId is on top, with painting paused; an unregistered id does
     * nothing.
     */
    public final void focusScreen(int screenId) {
        if (isFree(screenId))
            return;
        pause();
        while (screenStack.size() >= 1 && topId() != screenId)
        {
            // popScreens keeps the last screen and any the host keeps, so the loop ends there.
            int size = screenStack.size();
            popScreens(1);
            if (screenStack.size() == size)
                break;
        }
        resume();
    }

    /**
     * Builds a type 108 chunk row, where multipleChoice marks the text as loaded. With text it
     * holds the wrapped lines and one row per line; without, it shows 10 placeholder rows until
     * deliverChunk fills it.
     */
    public static Object makeTextEntry(int chunkId, String text) {
        byte placeholderRows = 10;
        FormItem chunk = new FormItem();
        chunk.type = 108;
        chunk.id = chunkId;
        if (text != null) {
            Vector lines = wrapText(text, FormItem.fontSpecs, FormItem.wrapWidth, true);
            chunk.choices = new String[lines.size()];
            lines.copyInto(chunk.choices);
            chunk.multipleChoice = true;
            chunk.visibleRows = chunk.choices.length;
        } else {
            chunk.multipleChoice = false;
            chunk.visibleRows = placeholderRows;
        }
        return chunk;
    }

    /**
     * Fills every row of the top screen whose id matches with the wrapped text, marks it loaded
     * and resizes it to its line count, then refreshes. Clearing waiting lets layoutItems request
     * further chunks.
     */
    public final void deliverChunk(int id, String text) {
        waiting = false;
        (new StringBuffer()).append("UIAdapter::deliverChunk() ").append(id).toString();
        if (topScreen() instanceof FormItem) {
            Vector items = ((FormItem)topScreen()).items;
            for (int i = 0; i < items.size(); i++) {
                FormItem chunk = (FormItem)items.elementAt(i);
                if (chunk.id == id) {
                    Vector lines = wrapText(text, fontSpecs, FormItem.wrapWidth, true);
                    chunk.choices = new String[lines.size()];
                    lines.copyInto(chunk.choices);
                    chunk.multipleChoice = true;
                    chunk.visibleRows = chunk.choices.length;
                    refreshView(topId());
                    (new StringBuffer()).append("UIAdapter::deliverChunk() found chunk new height: ").append(chunk.visibleRows).toString();
                }
            }

        }
    }
}
