/*
 * Draws a complete menu user interface on one canvas, keeping a history stack of screens where
 * each entry is either a platform Displayable, shown directly, or a UiItem that this class lays
 * out and draws with a title bar, scrolling content, soft key labels, a command popup and a help
 * overlay. Builder calls such as newItem, addChild, appendItem and addCommandTo change UiItem
 * trees and then call refreshIfCurrent, so layout follows whatever screen is on top. Key callbacks
 * only record bit masks; a low-priority loop thread started by startThread calls tick about every
 * 100 ms, which reads those bits, moves the selection or invokes commands through the current
 * screen's listener, and clears them. The constructor reads the settings table once through
 * loadSettings, and until that succeeds paint shows only a loading message. Text field rows open a
 * TextBox, and commandAction copies its text back and restarts the loop.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MenuScreen extends Canvas implements CommandListener, Runnable {
    private boolean textMode;
    private boolean iconOnLeft;
    private boolean reverseCommands;
    private boolean repeatKeys;
    private boolean threeSoftKeys;
    private boolean swapSoftKeys;
    private int headerMinHeight = 0;
    /**
     * 0 hands commands to the platform menu through addCommand and draws no soft key bar; any
     * other value sorts commands into drawn soft keys and the popup.
     */
    private int softKeyMode = 2;
    /**
     * Default key codes; loadSettings replaces each of them from the settings table, with the same
     * defaults except keyBack.
     */
    private int keyLeftSoft = -6;
    private int keyRightSoft = -7;
    private int keyLeft = -3;
    private int keyRight = -4;
    private int keyUp = -1;
    private int keyDown = -2;
    private int keyFire = -5;
    private int keyClear = -11;
    private int keyBack = 0;
    private int keyPound = Canvas.KEY_POUND;
    private int keyStar = Canvas.KEY_STAR;
    /**
     * When true, repaints are requested only on changes through repaintIfNeeded; when false, the
     * loop thread repaints on every tick.
     */
    private boolean repaintOnChange;
    /**
     * Adds serviceRepaints after each repaint, so the paint finishes before the caller continues.
     */
    private boolean forceRepaint;
    /**
     * Starting size only; loadSettings sets width and height from settings, or from the canvas
     * size when a setting is -1, and recomputes both centers.
     */
    private int width = 240;
    private int centerX = width >> 1;
    private int height = 320;
    private int centerY = height >> 1;
    private MainMidlet host;
    private boolean wrapCursor;
    /**
     * When false and the popup is open, the content area is drawn once into buffer and that image
     * is reused on each paint instead of drawing the content again.
     */
    private boolean directPaint;
    /**
     * Two-element array: a Font and an int[4] of offsets, where [0] and [1] shift text in x and y,
     * [2] widens the wrap width and [3] is added to the font height to give lineHeight.
     */
    private Object[] fontInfo;
    private Object[] subFontInfo;
    private Image iconImage;
    private Image alertIcon;
    private Command backCommand;
    private Command moreCommand;
    private Command cancelCommand;
    private Command helpCommand;
    private Command closeHelpCommand;
    private Command okCommand;
    private Command cancelTextCommand;
    private Command leftCommand;
    private Command rightCommand;
    /**
     * The soft key commands chosen by refreshScreen, after any swap; closePopup and the help logic
     * restore leftCommand and rightCommand from these.
     */
    private Command savedLeftCommand;
    private Command savedRightCommand;
    /**
     * The current screen's commands sorted by commandRank, separators included; the popup lists
     * them and soft key mode 0 removes them from the canvas when the screen changes.
     */
    private Command[] visibleCommands;
    /**
     * Slots returned by loadImageSlot into images and imageWidths, or -1 when the image could not
     * be loaded.
     */
    private int softKeyImageIndex;
    private int frameImageIndex;
    private int checkImageIndex;
    private boolean running = false;
    // The thread whose loop runs; a loop that is no longer it ends.
    private volatile Thread loopThread;
    /**
     * The screen on top of history, either a Displayable or a UiItem.
     */
    private Object current;
    public TextBox editBox;
    private boolean initialized = false;
    /**
     * Used only while refreshScreen sorts commands; it is null at other times.
     */
    private Vector pendingCommands;
    private boolean colonVisible = false;
    /**
     * Set only by ensureBuffer and dropped by paint whenever content is drawn directly.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    private Stack history;
    /**
     * Three image slots; imageWidths holds the width of one frame of each strip, and a width of 0
     * marks a slot as free.
     */
    private Image[] images;
    private int[] imageWidths;
    /**
     * Bits of keys pressed since the last tick; tick clears them after each pass.
     */
    private long pressedKeys = 0L;
    private long heldKeys = 0L;
    private boolean popupOpen = false;
    private int popupCursor = 0;
    /**
     * Total content height in pixels, from totalItemHeight, compared with visibleHeight to decide
     * scrolling.
     */
    private int contentHeight = 0;
    /**
     * Pixels scrolled from the top of the content.
     */
    private int scrollOffset = 0;
    /**
     * On list screens the index of the selected entry; on forms (kind 1) a row index counted
     * across all items, where one item can span several rows; -1 means no selection.
     */
    private int selectedIndex = 0;
    /**
     * Height of the content area; it stays 0 until the first full paint, and layoutItems and
     * handleKeyEvents do nothing while it is 0.
     */
    private int visibleHeight = 0;
    /**
     * Letter group of the last digit key and how many times it was pressed in a row, for multi-tap
     * letter jumps.
     */
    private int lastDigit = -1;
    private int multiTapIndex = 0;
    private Hashtable settings;
    /**
     * Selectable and drawn row ranges, rebuilt by layoutItems when layoutDirty is set.
     */
    public int firstSelectable = -1;
    public int lastSelectable = -1;
    public int firstVisible = -1;
    public int lastVisible = -1;
    public boolean layoutDirty = true;
    /**
     * Index 0 belongs to key 2, so a digit key maps to keyLetters[key - KEY_NUM2].
     */
    private final String[] keyLetters = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    /**
     * The canvas is shown and painted once before the settings load, so the loading text from
     * paint appears while fonts and images are read. If loadSettings throws IOException,
     * initialized stays false and paint keeps showing only that text.
     */
    public MenuScreen(MainMidlet host, Hashtable settingsHashtable) {
        this.settings = settingsHashtable;
        this.host = host;
        this.history = new Stack();
        initCommands();
        setCommandListener(this);
        // Setting 50, which defaults to true, puts the canvas into full screen mode.
        if (AppState.getBoolean(settingsHashtable, 50, true)) {
            setFullScreenMode(true);
        }
        this.host.display.setCurrent(this);
        repaint();
        serviceRepaints();
        if (!initialized) {
            try {
                loadSettings();
                initialized = true;
            } catch (IOException e) {
            }
        }
        startThread();
    }

    /**
     * Labels come from the host model's string table. backCommand labels the soft key that runs
     * the highlighted popup entry, moreCommand opens the popup, cancelCommand closes it, okCommand
     * and cancelTextCommand sit on the text editor, and helpCommand and closeHelpCommand appear
     * while the help key is pending.
     */
    public final void initCommands() {
        this.backCommand = newCommand(host.model.getString(177), Command.OK, -10000);
        this.moreCommand = newCommand(host.model.getString(5), Command.CANCEL, 0);
        this.cancelCommand = newCommand(host.model.getString(170), Command.BACK, 0);
        this.okCommand = newCommand(host.model.getString(121), Command.OK, 0);
        this.cancelTextCommand = newCommand(host.model.getString(283), Command.BACK, 0);
        this.helpCommand = newCommand(host.model.getString(181), Command.OK, 0);
        this.closeHelpCommand = newCommand(host.model.getString(152), Command.OK, 0);
    }

    /**
     * A Displayable receives the command on the platform, except STOP commands, which serve as
     * separators and are dropped there. A UiItem stores the command once, and if it is on screen
     * its soft keys are rebuilt at once.
     */
    public final void addCommandTo(Object source, Command command) {
        if (source instanceof Displayable) {
            if (command.getCommandType() != Command.STOP) {
                ((Displayable) source).addCommand(command);
                return;
            }
        } else {
            UiItem item = (UiItem) source;
            if (!item.commands.contains(command)) {
                item.commands.addElement(command);
            }
            if (source.equals(this.current)) {
                // refreshScreen resets selectedIndex from savedSelection, so the selection is saved first.
                item.savedSelection = this.selectedIndex;
                refreshScreen();
                return;
            }
        }
    }

    /**
     * Adds an empty STOP command, which the popup draws as a divider line; soft key mode 0 skips
     * it.
     */
    public final void addSeparator(Object source, int priority) {
        if (this.softKeyMode > 0) {
            addCommandTo(source, newCommand("", Command.STOP, priority));
        }
    }

    /**
     * For a UiItem on screen, the selection is saved before refreshScreen resets it from
     * savedSelection.
     */
    public final void removeCommandFrom(Object source, Command command) {
        if (source instanceof Displayable) {
            ((Displayable) source).removeCommand(command);
            return;
        }
        UiItem item = (UiItem) source;
        item.commands.removeElement(command);
        if (source.equals(this.current)) {
            item.savedSelection = this.selectedIndex;
            refreshScreen();
        }
    }

    private void setListenerOn(Object source, CommandListener listener) {
        if (source instanceof Displayable) {
            ((Displayable) source).setCommandListener(listener);
            return;
        }
        UiItem item = (UiItem) source;
        item.commandListener = listener;
    }

    public final Command newCommand(String label, int type, int priority) {
        return new Command(label, type, priority);
    }

    /**
     * Creates a top-level UiItem screen whose commands go to the host.
     */
    public final Object newItem(String label) {
        UiItem item = UiItem.newScreen(label);
        setListenerOn(item, host);
        return item;
    }

    /**
     * Returns the new child's position, or 0 without adding anything when child is null.
     */
    public final int addChild(Object parent, Object child) {
        UiItem item = (UiItem) parent;
        if (child != null) {
            UiItem childItem = UiItem.wrap(child);
            item.subItems.addElement(childItem);
            refreshIfCurrent(item);
            return item.subItems.indexOf(childItem);
        }
        return 0;
    }

    public final void clearChildren(Object screen) {
        UiItem item;
        Vector subItems = (item = (UiItem) screen).subItems;
        while (subItems.size() > 0) {
            subItems.removeElementAt(0);
        }
        refreshIfCurrent(item);
    }

    /**
     * Builds the alert as an ordinary screen: the message becomes its only child and the OK
     * command its only command.
     */
    public final Object newAlert(String label, String message, AlertType alertType) {
        Object item = newItem(label);
        addChild(item, message);
        setListenerOn(item, host);
        addCommandTo(item, this.okCommand);
        return item;
    }

    private UiItem newItemWithImage(String label, Image image, boolean wrap) {
        return UiItem.newImage(label, image, wrap);
    }

    /**
     * Kinds 2 to 101 keep entries as subItems, and flags bit 2 is passed on as wrap.
     * Other kinds append to their choice group.
     */
    public final void appendItem(Object screen, String label, Image image) {
        // Choice labels are trimmed before appending; UiItem entries keep the label as given.
        if (screen instanceof Choice) {
            ((Choice) screen).append(label.trim(), image);
        } else {
            UiItem item;
            if ((item = (UiItem) screen).kind > 1 && item.kind < 102) {
                item.subItems.addElement(newItemWithImage(label, image, (item.flags & 2) == 2));
            } else {
                item.choiceGroup.append(label, image);
            }
        }
        // Refreshes the shown screen rather than the screen passed in, so layout is recomputed
        // whenever any UiItem is on display.
        refreshIfCurrent(this.current);
    }

    /**
     * Only kind 104 deletes from its choice group; every other UiItem kind removes from subItems.
     */
    public final void deleteItem(Object screen, int index) {
        if (screen instanceof Choice) {
            ((Choice) screen).delete(index);
        } else {
            UiItem item;
            if ((item = (UiItem) screen).kind == 104) {
                item.choiceGroup.delete(index);
            } else {
                item.subItems.removeElementAt(index);
            }
        }
        refreshIfCurrent(this.current);
    }

    public final void insertItem(Object screen, int index, String label, Image image) {
        if (screen instanceof Choice) {
            ((Choice) screen).insert(index, label, image);
        } else {
            UiItem item;
            if ((item = (UiItem) screen).kind == 104) {
                item.choiceGroup.insert(index, label, image);
            } else {
                // List entries inherit the wrap flag from bit 2 of the screen's flags, as in
                // appendItem.
                item.subItems.insertElementAt(newItemWithImage(label, image, (item.flags & 2) == 2), index);
            }
        }
        refreshIfCurrent(this.current);
    }

    /**
     * Counts Choice entries, choice group entries for kind 104, or subItems for any other UiItem.
     */
    public final int itemCount(Object screen) {
        if (screen instanceof Choice) {
            return ((Choice) screen).size();
        }
        UiItem item;
        if ((item = (UiItem) screen).kind == 104) {
            return item.choiceGroup.size();
        }
        return item.subItems.size();
    }

    /**
     * A Choice is emptied by repeatedly deleting its first entry.
     */
    public final void clearItems(Object screen) {
        if (screen instanceof Choice) {
            Choice choice = (Choice) screen;
            while (choice.size() > 0) {
                choice.delete(0);
            }
        } else {
            UiItem item;
            if ((item = (UiItem) screen).kind == 104) {
                item.choiceGroup.deleteAll();
            } else {
                item.subItems.removeAllElements();
            }
        }
        refreshIfCurrent(this.current);
    }

    /**
     * Kind 4 screens select several entries and so report -1. Otherwise the live selectedIndex is
     * used for the shown screen, and the stored savedSelection for a screen in the background.
     */
    public final int getSelectedEntryIndex(Object screen) {
        if (screen instanceof Choice) {
            return ((Choice) screen).getSelectedIndex();
        }
        UiItem item;
        if ((item = (UiItem) screen).kind == 104) {
            return item.choiceGroup.getSelectedIndex();
        }
        if (item.kind == 4) {
            return -1;
        }
        if (screen.equals(this.current)) {
            return this.selectedIndex;
        }
        return item.savedSelection;
    }

    /**
     * A list entry is replaced by removing and reinserting it, with no layout refresh afterwards.
     */
    public final void setItem(Object screen, int index, String label, Image image) {
        if (screen instanceof Choice) {
            ((Choice) screen).set(index, label, image);
            return;
        }
        UiItem item;
        if ((item = (UiItem) screen).kind == 104) {
            item.choiceGroup.set(index, label, image);
            return;
        }
        item.subItems.removeElementAt(index);
        item.subItems.insertElementAt(newItemWithImage(label, image, (item.flags & 2) == 2), index);
    }

    /**
     * The flags array must be at least as long as subItems; each entry's wrapped field serves as
     * its check state.
     */
    public final void getSelectedEntryFlags(Object screen, boolean[] flags) {
        if (screen instanceof Choice) {
            ((Choice) screen).getSelectedFlags(flags);
            return;
        }
        UiItem item;
        if ((item = (UiItem) screen).kind == 104) {
            item.choiceGroup.getSelectedFlags(flags);
            return;
        }
        Vector subItems = item.subItems;
        for (int i = 0; i < subItems.size(); i++) {
            flags[i] = ((UiItem) subItems.elementAt(i)).wrapped;
        }
    }

    /**
     * Writes check states back from flags, one per entry, with the same length rule as
     * getSelectedEntryFlags.
     */
    public final void setSelectedEntryFlags(Object screen, boolean[] flags) {
        if (screen instanceof Choice) {
            ((Choice) screen).setSelectedFlags(flags);
            return;
        }
        UiItem item;
        if ((item = (UiItem) screen).kind == 104) {
            item.choiceGroup.setSelectedFlags(flags);
            return;
        }
        Vector subItems = item.subItems;
        for (int i = 0; i < subItems.size(); i++) {
            ((UiItem) subItems.elementAt(i)).wrapped = flags[i];
        }
    }

    /**
     * Negative indexes are ignored. A screen that is not on display only stores the index, and
     * refreshScreen applies it when the screen is shown.
     */
    public final void setSelectedEntryIndex(Object screen, int index, boolean selected) {
        if (index < 0) {
            return;
        }
        if (screen instanceof Choice) {
            ((Choice) screen).setSelectedIndex(index, selected);
        } else {
            UiItem item;
            if ((item = (UiItem) screen).kind == 104) {
                item.choiceGroup.setSelectedIndex(index, selected);
            } else {
                if (!this.current.equals(screen)) {
                    item.savedSelection = index;
                    return;
                }
                // On kind 4 screens, selecting an entry also sets its check state to selected.
                if (item.kind == 4) {
                    ((UiItem) item.subItems.elementAt(index)).wrapped = selected;
                }
                this.selectedIndex = index;
                selectIndex(index);
            }
        }
        refreshIfCurrent(this.current);
    }

    /**
     * List screens (kind above 1) center the selection with computeScrollOffset. Forms move
     * scrollOffset one text line at a time until the index falls inside
     * firstSelectable..lastSelectable. Example: with a 14 px line and a row three lines below
     * lastSelectable, about three passes add 42 px.
     */
    private void selectIndex(int index) {
        if (index == -1) {
            return;
        }
        if (this.current instanceof UiItem && ((UiItem) this.current).kind > 1) {
            this.selectedIndex = index;
            this.scrollOffset = computeScrollOffset();
            this.layoutDirty = true;
            layoutItems();
            return;
        }
        // Index 0 on a form simply scrolls to the top.
        if (index == 0) {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            return;
        }
        int steps = 0;
        this.layoutDirty = true;
        layoutItems();
        this.selectedIndex = index;
        // layoutItems may move selectedIndex up to firstSelectable, so each pass sets it back to
        // the requested index before comparing.
        while (this.selectedIndex > this.lastSelectable || this.selectedIndex < this.firstSelectable) {
            this.layoutDirty = true;
            layoutItems();
            this.selectedIndex = index;
            if (this.selectedIndex > this.lastSelectable) {
                this.scrollOffset += lineHeight(this.fontInfo);
            } else if (this.selectedIndex < this.firstSelectable) {
                this.scrollOffset -= lineHeight(this.fontInfo);
            }
            // Ends after 100 steps, so a row that no scroll position can bring into the selectable
            // range cannot hold the loop forever.
            if (++steps > 100) {
                break;
            }
        }
    }

    /**
     * Bit 1 of flags makes handleTextKey treat digit and letter keys as jumps to entries by first
     * letter.
     */
    public final void setItemInteractive(Object item) {
        if (item instanceof UiItem) {
            UiItem screen = (UiItem) item;
            screen.flags |= 1;
        }
    }

    /**
     * Platform screens get a real title; UiItems store it as the label drawn in the title bar.
     */
    public final void setItemTitle(Object item, String title) {
        if (item instanceof Screen) {
            ((Screen) item).setTitle(title);
            return;
        }
        UiItem screen = (UiItem) item;
        screen.label = title;
    }

    public final Object newItemOfKind(String label, int kind) {
        return UiItem.newChoice(label, kind);
    }

    public final Object newTextItem(String label, String defaultText, int maxLength, int constraints) {
        return UiItem.newTextField(label, defaultText, maxLength, constraints);
    }

    public final String readText(Object item) {
        return ((UiItem) item).textField.getString();
    }

    public final TextBox newTextBox(String title, String defaultText, int maxSize, int constraints) {
        TextBox editBox = new TextBox(title, defaultText, maxSize, constraints);
        setListenerOn(editBox, host);
        return editBox;
    }

    public final String getTextBoxValue(Object source) {
        return ((TextBox) source).getString();
    }

    public final Object newItemTitled(String label, int kind) {
        UiItem item = UiItem.newList(label, kind);
        setListenerOn(item, host);
        return item;
    }

    /**
     * A platform List gets a select command; on a UiItem this is just another command on its soft
     * keys or in its popup.
     */
    public final void setSelectCommandOn(Object target, Command command) {
        if (target instanceof List) {
            ((List) target).setSelectCommand(command);
            return;
        }
        addCommandTo(target, command);
    }

    /**
     * The selection of the screen being left is saved so that popScreens can restore it. Key bits
     * are cleared so that a press which caused the push does not act on the new screen.
     */
    public final void pushScreen(Object screen) {
        new StringBuffer().append("pushToDisplay: ").append(screen).toString();
        if (this.current != null && this.current instanceof UiItem) {
            ((UiItem) this.current).savedSelection = this.selectedIndex;
        }
        this.current = this.history.push(screen);
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
        refreshScreen();
    }

    /**
     * In soft key mode 0 the platform commands of the screen being left are removed first. At most
     * count screens are popped, and the bottom screen is never popped.
     */
    public final void popScreens(int count) {
        if (this.softKeyMode == 0) {
            for (int i = 0; i < this.visibleCommands.length; i++) {
                removeCommand(this.visibleCommands[i]);
            }
        }
        for (int i = 0; i < count; i++) {
            if (this.history.size() > 1) {
                Object screen;
                // Only the screen popped first was on display, so only it has a live selection to
                // save.
                if (i == 0 && (screen = this.history.peek()) instanceof UiItem) {
                    ((UiItem) screen).savedSelection = this.selectedIndex;
                }
                // current is set to the popped screen here, but refreshScreen sets it again from
                // the new top.
                this.current = this.history.pop();
            }
        }
        refreshScreen();
    }

    /**
     * Keeps only the top screen, so later pops cannot go back further.
     */
    public final void trimHistory() {
        Object screen = peekScreen();
        while (!this.history.isEmpty()) {
            this.history.pop();
        }
        this.history.push(screen);
        this.history.trimToSize();
    }

    public final Object peekScreen() {
        return this.history.peek();
    }

    /**
     * Lower ranks come first in the popup and soft key choice. Priority is the base, and CANCEL or
     * HELP add 5000, BACK 8000 and EXIT 10000. Example: an OK command with priority 1 ranks 1,
     * while a BACK command with priority 0 ranks 8000 and is listed after it.
     */
    private int commandRank(Command command) {
        int rank = command.getPriority();
        if (command.getCommandType() == Command.OK && command.getCommandType() == Command.STOP) {
            rank -= 5000;
        }
        if (command.getCommandType() == Command.CANCEL || command.getCommandType() == Command.HELP) {
            rank += 5000;
        }
        if (command.getCommandType() == Command.BACK) {
            rank += 8000;
        }
        if (command.getCommandType() == Command.EXIT) {
            rank += 10000;
        }
        return rank;
    }

    /**
     * Inserts after the last command whose rank is smaller, which keeps pendingCommands sorted by
     * rank. Example: ranks [0, 5, 5] with a new rank 5 insert at index 1, so among equal ranks a
     * later-added command comes first.
     */
    private void addSortedCommand(Command command) {
        int newRank = commandRank(command);
        int insertIdx = 0;
        for (int i = 0; i < this.pendingCommands.size(); i++) {
            if (commandRank((Command) this.pendingCommands.elementAt(i)) < newRank) {
                insertIdx = i + 1;
            }
        }
        this.pendingCommands.insertElementAt(command, insertIdx);
    }

    /**
     * Looks first among the sorted commands, then at the right soft key, which can hold a BACK
     * command after a swap.
     */
    private Command findBackCommand() {
        if (this.visibleCommands != null) {
            for (int i = 0; i < this.visibleCommands.length; i++) {
                Command cmd;
                if ((cmd = this.visibleCommands[i]) != null && cmd.getCommandType() == Command.BACK) {
                    return cmd;
                }
            }
        }
        if (this.rightCommand != null && this.rightCommand.getCommandType() == Command.BACK) {
            return this.rightCommand;
        }
        return null;
    }

    /**
     * Called after every change to the history stack. A Displayable on top stops the loop and is
     * handed to the platform. A UiItem restarts the loop, resets scrolling and the popup, restores
     * its saved selection, and chooses which commands the two soft keys show.
     */
    private void refreshScreen() {
        if (this.history.empty()) {
            return;
        }
        this.current = this.history.peek();
        if (this.current instanceof Displayable) {
            stopThread();
            host.display.setCurrent((Displayable) this.current);
        } else {
            startThread();
            host.display.setCurrent(this);
            UiItem screen = (UiItem) this.current;
            this.scrollOffset = 0;
            this.popupOpen = false;
            this.selectedIndex = screen.savedSelection;
            this.popupCursor = 0;
            this.leftCommand = null;
            this.rightCommand = null;
            Vector commands = screen.commands;
            this.pendingCommands = new Vector();
            if (this.softKeyMode != 0) {
                for (int i = 0; i < commands.size(); i++) {
                    addSortedCommand((Command) commands.elementAt(i));
                }
                // Default layout: the left key takes the first OK command; exactly two commands
                // fill both keys in rank order; three or more put More on the right; a single
                // non-OK command goes on the right.
                if (!this.reverseCommands) {
                    for (int i = 0; i < this.pendingCommands.size(); i++) {
                        Command cmd;
                        if ((cmd = (Command) this.pendingCommands.elementAt(i)).getCommandType() == Command.OK) {
                            this.leftCommand = cmd;
                            break;
                        }
                    }
                    if (this.pendingCommands.size() == 2) {
                        this.leftCommand = (Command) this.pendingCommands.elementAt(0);
                        this.rightCommand = (Command) this.pendingCommands.elementAt(1);
                    } else if (this.pendingCommands.size() > 1) {
                        this.rightCommand = this.moreCommand;
                    } else if (this.pendingCommands.size() == 1 && this.leftCommand == null) {
                        this.rightCommand = (Command) this.pendingCommands.elementAt(0);
                    }
                    // In the three-key layout a BACK command is left off the middle key, because
                    // drawSoftKeys draws the back label in its own slot whenever findBackCommand
                    // finds one.
                    if (this.threeSoftKeys && this.rightCommand != null && this.rightCommand.getCommandType() == Command.BACK) {
                        this.rightCommand = null;
                    }
                } else {
                    for (int i = 0; i < this.pendingCommands.size(); i++) {
                        Command cmd;
                        if ((cmd = (Command) this.pendingCommands.elementAt(i)).getCommandType() == Command.BACK) {
                            this.rightCommand = cmd;
                        }
                    }
                    if (this.pendingCommands.size() == 2) {
                        this.leftCommand = (Command) this.pendingCommands.elementAt(0);
                        this.rightCommand = (Command) this.pendingCommands.elementAt(1);
                    } else if (this.pendingCommands.size() > 1) {
                        this.leftCommand = this.moreCommand;
                    } else if (this.pendingCommands.size() == 1 && this.rightCommand == null) {
                        this.leftCommand = (Command) this.pendingCommands.elementAt(0);
                    }
                }
            } else {
                // Soft key mode 0: the previous screen's platform commands are replaced by this
                // screen's, and no soft keys are drawn.
                if (this.visibleCommands != null) {
                    for (int i = 0; i < this.visibleCommands.length; i++) {
                        removeCommand(this.visibleCommands[i]);
                    }
                }
                for (int i = 0; i < commands.size(); i++) {
                    Command cmd = (Command) commands.elementAt(i);
                    addCommand(cmd);
                    addSortedCommand(cmd);
                }
                this.leftCommand = null;
                this.rightCommand = null;
            }
            this.visibleCommands = new Command[this.pendingCommands.size()];
            this.pendingCommands.copyInto(this.visibleCommands);
            this.pendingCommands = null;
            // With swapSoftKeys the chosen commands trade places, and the saved pair records the
            // swapped layout, so closePopup and the help logic restore it.
            if (this.swapSoftKeys) {
                this.savedLeftCommand = this.rightCommand;
                this.savedRightCommand = this.leftCommand;
                this.rightCommand = this.savedRightCommand;
                this.leftCommand = this.savedLeftCommand;
            } else {
                this.savedLeftCommand = this.leftCommand;
                this.savedRightCommand = this.rightCommand;
            }
            refreshIfCurrent(this.current);
        }
        repaintIfNeeded();
    }

    /**
     * Repaint path for state changes; it does nothing when repaintOnChange is off, because the
     * loop thread repaints every tick then.
     */
    private void repaintIfNeeded() {
        if (this.repaintOnChange) {
            repaint();
            if (this.forceRepaint) {
                serviceRepaints();
            }
        }
    }

    public final void showNotify() {
        super.showNotify();
        repaintIfNeeded();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Loop of the drawing thread: it repaints if needed, advances tick and sleeps so each pass
     * takes about 100 ms. The first tick is passed 100; later ones get the measured duration of
     * the previous pass's work.
     */
    public final void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // startThread set the flag; an old loop that a quick stop and start left running sees
        // that it is no longer the loop thread and ends.
        this.loopThread = Thread.currentThread();
        long tickInterval = 100;
        long lastTime = System.currentTimeMillis();
        while (true) {
            if (!this.running || this.loopThread != Thread.currentThread()) {
                return;
            }
            try {
                if (this.current != null) {
                    if (!this.repaintOnChange) {
                        repaint();
                        if (this.forceRepaint) {
                            serviceRepaints();
                        }
                    }
                    tick(tickInterval);
                }
                long time = System.currentTimeMillis();
                tickInterval = time - lastTime;
                // tickInterval leaves out the previous pause, so each tick gets the pause it needs.
                if (tickInterval < 100) {
                    AppState.sleep(100 - tickInterval);
                }
                lastTime = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads display size, layout switches, key codes, fonts and image strips from the settings
     * table, falling back to the defaults given in each call.
     */
    private void loadSettings() throws IOException {
        this.width = AppState.getInt(this.settings, 1, 128);
        // -1 in the settings means the canvas's own size is used.
        if (this.width == -1) {
            this.width = getWidth();
        }
        this.centerX = this.width >> 1;
        this.height = AppState.getInt(this.settings, 2, 128);
        if (this.height == -1) {
            this.height = getHeight();
        }
        this.centerY = this.height >> 1;
        this.softKeyMode = AppState.getInt(this.settings, 51, 2);
        this.textMode = AppState.getBoolean(this.settings, 53, false);
        this.reverseCommands = AppState.getBoolean(this.settings, 55, true);
        this.iconOnLeft = AppState.getBoolean(this.settings, 52, true);
        this.repeatKeys = AppState.getBoolean(this.settings, 56, true);
        this.headerMinHeight = AppState.getInt(this.settings, 54, 0);
        this.threeSoftKeys = AppState.getBoolean(this.settings, 57, false);
        this.swapSoftKeys = AppState.getBoolean(this.settings, 58, false);
        this.repaintOnChange = AppState.getBoolean(this.settings, 59, false);
        this.forceRepaint = AppState.getBoolean(this.settings, 60, false);
        this.wrapCursor = AppState.getBoolean(this.settings, 61, true);
        this.directPaint = AppState.getBoolean(this.settings, 63, true);
        this.keyLeftSoft = AppState.getInt(this.settings, 100, -6);
        this.keyRightSoft = AppState.getInt(this.settings, 101, -7);
        this.keyLeft = AppState.getInt(this.settings, 102, -3);
        this.keyRight = AppState.getInt(this.settings, 103, -4);
        this.keyUp = AppState.getInt(this.settings, 104, -1);
        this.keyDown = AppState.getInt(this.settings, 105, -2);
        this.keyFire = AppState.getInt(this.settings, 106, -5);
        this.keyClear = AppState.getInt(this.settings, 107, -11);
        this.keyBack = AppState.getInt(this.settings, 108, 100);
        // Setting 20 is a font code and settings 21 to 24 are its four offsets; settings 30 to 34
        // do the same for the title font.
        this.fontInfo = new Object[2];
        this.fontInfo[0] = loadFont(AppState.getInt(this.settings, 20, 0));
        this.fontInfo[1] = new int[4];
        int[] offsets;
        (offsets = (int[]) this.fontInfo[1])[0] = AppState.getInt(this.settings, 21, 0);
        offsets[1] = AppState.getInt(this.settings, 22, 0);
        offsets[2] = AppState.getInt(this.settings, 23, 0);
        offsets[3] = AppState.getInt(this.settings, 24, 0);
        this.subFontInfo = new Object[2];
        this.subFontInfo[0] = loadFont(AppState.getInt(this.settings, 30, 0));
        this.subFontInfo[1] = new int[4];
        (offsets = (int[]) this.subFontInfo[1])[0] = AppState.getInt(this.settings, 31, 0);
        offsets[1] = AppState.getInt(this.settings, 32, 0);
        offsets[2] = AppState.getInt(this.settings, 33, 0);
        offsets[3] = AppState.getInt(this.settings, 34, 0);
        // The slots fill in this order: a soft key strip with 4 frames, a frame strip with 9
        // parts, and a check mark strip with 4 frames.
        this.softKeyImageIndex = loadImageSlot(37, 4);
        this.frameImageIndex = loadImageSlot(34, 9);
        this.checkImageIndex = loadImageSlot(42, 4);
        this.iconImage = Image.createImage("/i.png");
        this.alertIcon = host.model.getImage(46);
        // UiItem keeps the main font and screen width in static fields for wrapping its text.
        UiItem.wrapFont = this.fontInfo;
        UiItem.wrapWidth = this.width;
    }

    private long blinkClock = 0L;

    /**
     * One pass of the loop. Help handling runs first so it sees the key bits before they are
     * consumed; then either the popup or the screen handles keys; then all pressed bits are
     * cleared.
     */
    private void tick(long elapsedMillis) {
        this.blinkClock += elapsedMillis;
        if (this.blinkClock > 1000L) {
            this.blinkClock = 0L;
        }
        // The colon is visible during the second second of every two-second period, which makes it
        // blink once per cycle.
        this.colonVisible = System.currentTimeMillis() % 2000L > 1000L;
        updateHelpState(elapsedMillis, this.pressedKeys);
        if (this.popupOpen) {
            handlePopupKeys();
        } else {
            handleKeyEvents();
        }
        this.pressedKeys = 0L;
    }

    /**
     * Creates the popup background once: the content is drawn at y 0 into an image of the content
     * area's size. The image stays until paint draws the content directly again.
     */
    public final void ensureBuffer(int width, int height) {
        if (this.buffer == null) {
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setColor(15066597);
            this.bufferGraphics.fillRect(0, 0, width, height);
            drawContent(this.bufferGraphics, 0, height);
        }
    }

    /**
     * Draws the loading text until settings have loaded. After that a UiItem screen gets a
     * background, title bar, soft keys, content and popup, with the help box drawn on top.
     */
    public final void paint(Graphics g) {
        if (!this.initialized) {
            g.setColor(16524);
            g.drawString(host.model.getString(116), this.centerX, this.centerY, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (this.current != null && this.current instanceof UiItem) {
            // A shaded background marks the screen as inactive while the popup or help is shown.
            if (!this.popupOpen && !this.helpVisible) {
                g.setColor(16777215);
            } else {
                g.setColor(15066597);
            }
            g.fillRect(0, 0, this.width, this.height);
            int topOffset = drawTitleBar(g);
            // The content area is whatever remains between the title bar and the soft key bar; its
            // height becomes visibleHeight for layout.
            int contentH = this.height - topOffset - drawSoftKeys(g);
            this.visibleHeight = contentH;
            if (!this.directPaint && this.popupOpen) {
                ensureBuffer(this.width, contentH);
                g.drawImage(this.buffer, 0, topOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                drawContent(g, topOffset, contentH);
                this.buffer = null;
            }
            drawPopup(g, topOffset, contentH);
        }
        drawHelp(g);
    }

    /**
     * Example: font lines of 14 and 12 with headerMinHeight 0 give a bar of 16 + 14 = 30 px. The
     * bottom 14 px carry the title and the line is drawn below.
     */
    private int drawTitleBar(Graphics g) {
        int totalHeight = Math.max(lineHeight(this.fontInfo) + 2, this.headerMinHeight) + lineHeight(this.subFontInfo) + 2;
        g.setColor(16524);
        // The lower strip, one title-font line plus 2 px, is filled as the title background; the
        // clock sits above it near the icon.
        g.fillRect(0, totalHeight - (lineHeight(this.subFontInfo) + 2), this.width, lineHeight(this.subFontInfo) + 2);
        if (this.iconOnLeft) {
            // The icon box is twice the icon's width, and the icon is centered in it vertically.
            drawSoftKeyBackground(g, 1, 0, 0, iconImage.getWidth() * 2, totalHeight);
            g.drawImage(iconImage, iconImage.getWidth(), totalHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            drawClock(g, iconImage.getWidth() * 2 + 2, 1, width - iconImage.getWidth() * 2 - 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            String label = ((UiItem) current).label;
            drawText(g, subFontInfo, label, iconImage.getWidth() * 2, totalHeight - (lineHeight(subFontInfo) + 1), width - iconImage.getWidth() * 2, Graphics.TOP | Graphics.LEFT);
        } else {
            drawSoftKeyBackground(g, 0, width - iconImage.getWidth() * 2, 0, iconImage.getWidth() * 2, totalHeight);
            g.drawImage(iconImage, width - iconImage.getWidth(), totalHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            drawClock(g, width - iconImage.getWidth() * 2 - 2, 1, width - iconImage.getWidth() * 2 - 2, Graphics.TOP | Graphics.RIGHT);
            g.setColor(16777215);
            String label = ((UiItem) current).label;
            drawText(g, subFontInfo, label, 2, totalHeight - (lineHeight(subFontInfo) + 1), width - iconImage.getWidth() * 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(16711680);
        g.drawLine(0, totalHeight, width, totalHeight);
        return totalHeight;
    }

    /**
     * Returns the height of the bar so paint can shrink the content area, or 0 in soft key mode 0.
     * The bar height is one main-font line plus 2 px even when no command is shown.
     */
    private int drawSoftKeys(Graphics g) {
        int barHeight = lineHeight(fontInfo) + 2;
        if (softKeyMode == 0) {
            return 0;
        }
        // Three-key layout: the left third shows leftCommand, the middle third shows rightCommand
        // centered, and the right third shows a back label when a BACK command exists or the popup
        // is open.
        if (threeSoftKeys) {
            int softKeyWidth = width / 3;
            if (findBackCommand() != null || popupOpen) {
                g.setColor(16524);
                drawSoftKeyBackground(g, 0, width - softKeyWidth, height - barHeight, softKeyWidth, barHeight);
                g.setColor(16777215);
                drawText(g, fontInfo, host.model.getString(170), width, height - barHeight + 1, softKeyWidth, Graphics.TOP | Graphics.RIGHT);
            }
            if (leftCommand != null) {
                // The loop thread can set these fields to null, so each one is checked again
                // inside before its label is drawn.
                synchronized (leftCommand) {
                    g.setColor(16524);
                    drawSoftKeyBackground(g, 1, 0, height - barHeight, softKeyWidth, barHeight);
                    g.setColor(16777215);
                    if (leftCommand != null) {
                        drawText(g, fontInfo, leftCommand.getLabel(), 1, height - barHeight + 1, softKeyWidth - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (rightCommand != null) {
                synchronized (rightCommand) {
                    g.setColor(16524);
                    drawSoftKeyBackground(g, 0, softKeyWidth, height - barHeight, softKeyWidth - imageWidth(softKeyImageIndex), barHeight);
                    drawSoftKeyBackground(g, 1, softKeyWidth + softKeyWidth - imageWidth(softKeyImageIndex), height - barHeight, imageWidth(softKeyImageIndex), barHeight);
                    g.setColor(16777215);
                    if (rightCommand != null) {
                        drawText(g, fontInfo, rightCommand.getLabel(), centerX, height - barHeight + 1, softKeyWidth, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        } else {
            // Two-key layout: each half is filled up to 2 px short of the center, and a rounded
            // tile from the soft key strip sits at the inner edge.
            if (leftCommand != null) {
                synchronized (leftCommand) {
                    g.setColor(16524);
                    drawSoftKeyBackground(g, 1, centerX - imageWidth(softKeyImageIndex) - 2, height - barHeight, imageWidth(softKeyImageIndex), barHeight);
                    g.fillRect(0, height - barHeight, centerX - imageWidth(softKeyImageIndex) - 2, barHeight);
                    g.setColor(16777215);
                    if (leftCommand != null) {
                        drawText(g, fontInfo, leftCommand.getLabel(), 1, height - barHeight + 1, centerX - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (rightCommand != null) {
                synchronized (rightCommand) {
                    g.setColor(16524);
                    drawSoftKeyBackground(g, 0, (width >> 1) + 2, height - barHeight, imageWidth(softKeyImageIndex), barHeight);
                    g.fillRect(centerX + imageWidth(softKeyImageIndex) + 2, height - barHeight, centerX - imageWidth(softKeyImageIndex) - 2, barHeight);
                    g.setColor(16777215);
                    if (rightCommand != null) {
                        drawText(g, fontInfo, rightCommand.getLabel(), width - 1, height - barHeight + 1, centerX - 1, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
        return barHeight;
    }

    /**
     * Draws one line of text clipped to width, applying the font's x and y offsets. The anchor is
     * handled here, not by drawString: RIGHT and HCENTER shift by the clipped text width, and
     * BOTTOM and VCENTER shift by the line height. The previous clip is restored at the end.
     */
    private void drawText(Graphics g, Object[] fontInfo, String label, int startX, int baseY, int width, int anchor) {
        Font f = (Font) fontInfo[0];
        int[] offsets = (int[]) fontInfo[1];
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        int left = startX;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            left -= Math.min(textWidth(fontInfo, label), width);
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            left -= Math.min(textWidth(fontInfo, label), width) >> 1;
        }
        int top = baseY;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            top -= lineHeight(fontInfo);
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            top -= lineHeight(fontInfo) >> 1;
        }
        // clipRect intersects with the caller's clip, so text never spills outside an area the
        // caller has already limited.
        g.clipRect(left, top, width, lineHeight(fontInfo));
        g.setFont(f);
        int drawX = left + offsets[0];
        int drawY = top + offsets[1];
        // Text wider than the area scrolls horizontally over time
        if (textWidth(fontInfo, label) > width) {
            // Example: text 130 px wide in a 100 px area gives an overflow of 40 and a cycle of
            // 8000 ms, so the start moves from 5 px right of left to 35 px left of it over 8 s,
            // then jumps back.
            int overflow = textWidth(fontInfo, label) - width + 10;
            long cycle = overflow * 200;
            long phase = System.currentTimeMillis() % cycle;
            drawX -= (int) (overflow * phase / cycle);
            drawX += 5;
        }
        g.drawString(label, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int textWidth(Object[] fontInfo, String text) {
        return ((Font) fontInfo[0]).stringWidth(text);
    }

    /**
     * Line height is the font height plus offsets[3], which lets a setting add spacing between
     * lines.
     */
    private static int lineHeight(Object[] fontInfo) {
        Font f = (Font) fontInfo[0];
        int[] offsets = (int[]) fontInfo[1];
        return f.getHeight() + offsets[3];
    }

    /**
     * The masks split one settings code into the MIDP face, style and size bits that Font.getFont
     * expects.
     */
    private final Font loadFont(int code) {
        return Font.getFont(code & 0x60, code & 7, code & 0x18);
    }

    /**
     * Style 0 puts soft key frame 0 at the top-left corner and style 1 puts frame 1 at the
     * top-right, then fills the rest of the rectangle in solid color around that tile. Afterwards
     * the clip is set to the whole canvas rather than to what the caller had.
     */
    private void drawSoftKeyBackground(Graphics g, int style, int startX, int startY, int width, int height) {
        g.setClip(startX, startY, width, height);
        g.setColor(16524);
        switch (style) {
            case 0:
                drawTile(g, softKeyImageIndex, style, startX, startY, Graphics.TOP | Graphics.LEFT);
                g.fillRect(startX + imageWidth(softKeyImageIndex), startY, width - imageWidth(softKeyImageIndex), height);
                g.fillRect(startX, startY + imageHeight(softKeyImageIndex), width, height - imageHeight(softKeyImageIndex));
                break;
            case 1:
                drawTile(g, softKeyImageIndex, style, startX + width, startY, Graphics.TOP | Graphics.RIGHT);
                g.fillRect(startX, startY, width - imageWidth(softKeyImageIndex), height);
                g.fillRect(startX, startY + imageHeight(softKeyImageIndex), width, height - imageHeight(softKeyImageIndex));
                break;
            default:
                break;
        }
        g.setClip(0, 0, this.width, this.height);
    }

    // Draws a frame tiled from the nine parts of the frame image strip
    private void drawBorder(Graphics g, int baseX, int baseY, int width, int height) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // Loading the frame strip is tried again if it failed in loadSettings.
        if (frameImageIndex < 0) {
            frameImageIndex = loadImageSlot(34, 9);
        }
        // Parts are square and one frame wide: 0 to 3 are the corners, 4 to 7 the top, bottom,
        // left and right edges, and 8 the fill, each repeated under a clip so the last copy is cut
        // at the edge.
        int cornerWidth = imageWidth(frameImageIndex);
        drawTile(g, frameImageIndex, 0, baseX, baseY, Graphics.TOP | Graphics.LEFT);
        drawTile(g, frameImageIndex, 1, baseX + width - cornerWidth, baseY, Graphics.TOP | Graphics.LEFT);
        drawTile(g, frameImageIndex, 2, baseX, baseY + height - cornerWidth, Graphics.TOP | Graphics.LEFT);
        drawTile(g, frameImageIndex, 3, baseX + width - cornerWidth, baseY + height - cornerWidth, Graphics.TOP | Graphics.LEFT);
        int innerX = baseX + cornerWidth;
        int innerY = baseY + cornerWidth;
        int innerWidth = width - (cornerWidth << 1);
        int innerHeight = height - (cornerWidth << 1);
        int bottomY = baseY + height - cornerWidth;
        int rightX = baseX + width - cornerWidth;
        g.setClip(innerX, baseY, innerWidth, cornerWidth);
        for (int x = innerX; x < innerX + innerWidth; x += cornerWidth) {
            drawTile(g, frameImageIndex, 4, x, baseY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(innerX, bottomY, innerWidth, cornerWidth);
        for (int x = innerX; x < innerX + innerWidth; x += cornerWidth) {
            drawTile(g, frameImageIndex, 5, x, bottomY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(baseX, innerY, cornerWidth, innerHeight);
        for (int y = innerY; y < innerY + innerHeight; y += cornerWidth) {
            drawTile(g, frameImageIndex, 6, baseX, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(rightX, innerY, cornerWidth, innerHeight);
        for (int y = innerY; y < innerY + innerHeight; y += cornerWidth) {
            drawTile(g, frameImageIndex, 7, rightX, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(innerX, innerY, innerWidth, innerHeight);
        for (int y = innerY; y < innerY + innerHeight; y += cornerWidth) {
            for (int x = innerX; x < innerX + innerWidth; x += cornerWidth) {
                drawTile(g, frameImageIndex, 8, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Mode 0 draws a horizontal thumb and any other mode a vertical one, inside a filled track.
     * The thumb is at least 20 px and is kept 1 px inside the track's far end. Example: height
     * 200, total 400 and position 100 give a 20 px thumb at startY + 51.
     */
    private void drawProgressBar(Graphics g, int startX, int startY, int width, int height, int borderColor, int fillColor, int mode, int position, int total) {
        g.setColor(borderColor);
        g.fillRect(startX, startY, width, height);
        g.setColor(fillColor);
        if (total > 0) {
            if (mode == 0) {
                int barWidth = Math.max(width / total, 20);
                int barX = startX + ((width * position) / total) + 1;
                g.fillRect(Math.min(barX, startX + width - barWidth - 1), startY + 1, barWidth, height - 2);
                return;
            }
            int barHeight = Math.max(height / total, 20);
            int barY = startY + ((height * position) / total) + 1;
            g.fillRect(startX + 1, Math.min(barY, startY + height - barHeight - 1), width - 2, barHeight);
        }
    }

    /**
     * Takes the first slot whose width is still 0 and stores the width of one frame. Example: a 36
     * px strip with 9 frames gives 4 px frames. If the image is null the slot keeps width 0, so a
     * later call can reuse it, and -1 is returned.
     */
    private int loadImageSlot(int imageId, int numFrames) {
        int slot = 0;
        if (this.images == null) {
            this.images = new Image[3];
            this.imageWidths = new int[3];
        }
        while (this.imageWidths[slot] != 0) {
            slot++;
        }
        this.images[slot] = host.model.getImage(imageId);
        if (this.images[slot] != null) {
            this.imageWidths[slot] = this.images[slot].getWidth() / numFrames;
            return slot;
        }
        return -1;
    }

    /**
     * Draws one frame of a strip by clipping to a square of frame width and drawing the whole
     * strip shifted left by frame × tileSize. The clip is intersected with the caller's clip and
     * restored afterwards; nothing is drawn when the intersection is empty.
     */
    private void drawTile(Graphics g, int slot, int frame, int baseX, int baseY, int anchor) {
        int tileSize = this.imageWidths[slot];
        int startX = baseX;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            startX -= tileSize;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            startX -= tileSize / 2;
        }
        int startY = baseY;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            startY -= tileSize;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            startY -= tileSize / 2;
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        int clipX;
        int clipWidth;
        if (startX < savedClipX) {
            clipX = savedClipX;
            clipWidth = Math.min(savedClipX + savedClipWidth, startX + tileSize) - clipX;
        } else {
            clipX = startX;
            clipWidth = Math.min(savedClipX + savedClipWidth, startX + tileSize) - clipX;
        }
        int clipY;
        int clipHeight;
        if (startY < savedClipY) {
            clipY = savedClipY;
            clipHeight = Math.min(savedClipY + savedClipHeight, startY + tileSize) - clipY;
        } else {
            clipY = startY;
            clipHeight = Math.min(savedClipY + savedClipHeight, startY + tileSize) - startY;
        }
        if (clipWidth > 0 && clipHeight > 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(this.images[slot], startX - (frame * tileSize), startY, Graphics.TOP | Graphics.LEFT);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private int imageHeight(int slot) {
        return this.images[slot].getHeight();
    }

    private int imageWidth(int slot) {
        return this.imageWidths[slot];
    }

    /**
     * The popup closes before the listener runs, so any screen change the listener makes starts
     * from the normal soft keys. The listener receives this canvas as the Displayable.
     */
    private void invokeCommand(Command command) {
        closePopup();
        UiItem item;
        // On kind 4 screens the select command toggles the highlighted entry's check state before
        // the listener sees it.
        if (command.equals(List.SELECT_COMMAND) && this.current instanceof UiItem && ((UiItem) this.current).kind != 1 && (item = (UiItem) this.current).kind == 4) {
            UiItem entry = (UiItem) item.subItems.elementAt(this.selectedIndex);
            entry.wrapped = !entry.wrapped;
        }
        ((UiItem) this.current).commandListener.commandAction(command, this);
        repaintIfNeeded();
    }

    /**
     * keyCode is 64 for the left soft key or 128 for the right one. When the popup is open and
     * that key shows backCommand, the highlighted popup command runs. When it shows More, the
     * popup is closed and no help prompt is pending, the popup opens. Returns true only when the
     * key was handled here.
     */
    private boolean handleSoftKeyCode(int keyCode) {
        if (keyCode == 64 && this.leftCommand == this.backCommand) {
            if (this.popupOpen && this.current != null && ((UiItem) this.current).commandListener != null) {
                invokeCommand(this.visibleCommands[this.popupCursor]);
                return true;
            }
        } else if (keyCode == 128 && this.rightCommand == this.backCommand) {
            if (this.popupOpen && this.current != null && ((UiItem) this.current).commandListener != null) {
                invokeCommand(this.visibleCommands[this.popupCursor]);
                return true;
            }
        } else if (!this.helpPending && !this.popupOpen && ((keyCode == 128 && this.rightCommand == this.moreCommand) || (keyCode == 64 && this.leftCommand == this.moreCommand))) {
            openPopup();
            return true;
        }
        return false;
    }

    /**
     * A digit, # or * on a text field row opens the editor for that field. Screens marked by
     * setItemInteractive use keys for jumping to entries by letter.
     */
    private boolean handleTextKey(int keyCode) {
        UiItem item = currentItem();
        UiItem screen = (UiItem) this.current;
        // In textMode, key codes 65 and above also open the editor, so letter keys start typing at
        // once.
        if (item != null && item.kind == 103 && (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || this.textMode && keyCode >= 65)) {
            TextField field;
            openEditor((field = item.textField).getLabel(), field.getString(), field.getMaxSize(), field.getConstraints());
            return true;
        }
        // Letter jumps return false, so the same key still sets its direction bits in handleKey.
        if (screen.kind != 1 && (screen.flags & 1) == 1) {
            handleMultiTap(keyCode);
        }
        return false;
    }

    /**
     * Called at key press time on the event thread, not from tick. While help is visible soft keys
     * do nothing here; updateHelpState reacts to the right soft bit instead.
     */
    private void dispatchSoftKey(int keyCode) {
        if (this.helpVisible) {
            return;
        }
        if (handleSoftKeyCode(keyCode)) {
            return;
        }
        if (this.current != null && ((UiItem) this.current).commandListener != null) {
            if (keyCode == 64 && this.leftCommand != null) {
                // backCommand on the left key outside the popup acts as the select command for the
                // highlighted entry.
                if (this.leftCommand.equals(this.backCommand)) {
                    invokeCommand(List.SELECT_COMMAND);
                } else {
                    invokeCommand(this.leftCommand);
                }
            }
            // With the popup open the right key usually holds cancelCommand, and invokeCommand
            // closes the popup before passing it to the listener.
            if (keyCode == 128 && this.rightCommand != null) {
                invokeCommand(this.rightCommand);
            }
        }
    }

    /**
     * Key state is kept as bit masks: 1 left, 2 right, 4 up, 8 down, 16 fire, 64 left soft, 128
     * right soft, 256 clear, 512 back, 1024 pound, 2048 star. pressedKeys collects presses since the
     * last tick, and tick clears it after use, so each press acts once. heldKeys mirrors which
     * keys are still down.
     */
    private void handleKey(int keyCode, boolean pressed) {
        if (pressed) {
            if (!this.helpVisible) {
                // A key taken as text input or a letter jump sets no bits, except when it is also
                // mapped to a navigation key and handleTextKey returns false.
                if (handleTextKey(keyCode)) {
                    return;
                }
                if (keyCode == this.keyUp) {
                    this.pressedKeys |= 4L;
                }
                if (keyCode == this.keyDown) {
                    this.pressedKeys |= 8L;
                }
                if (keyCode == this.keyLeft) {
                    this.pressedKeys |= 1L;
                }
                if (keyCode == this.keyRight) {
                    this.pressedKeys |= 2L;
                }
                if (keyCode == this.keyFire) {
                    this.pressedKeys |= 16L;
                }
                if (keyCode == this.keyBack) {
                    this.pressedKeys |= 512L;
                }
                if (keyCode == this.keyLeftSoft) {
                    this.pressedKeys |= 64L;
                }
                if (keyCode == this.keyClear) {
                    this.pressedKeys |= 256L;
                }
                // Soft keys act immediately through dispatchSoftKey, while direction, fire, back
                // and clear wait for the next tick.
                if (keyCode == this.keyLeftSoft) {
                    dispatchSoftKey(64);
                }
                if (keyCode == this.keyRightSoft) {
                    dispatchSoftKey(128);
                }
                if (keyCode == this.keyPound) {
                    this.pressedKeys |= 1024L;
                }
            }
            // The right soft key and star bits are recorded even while help is shown. updateHelpState
            // needs them to toggle the help overlay off again; every other key is ignored while
            // help is visible.
            if (keyCode == this.keyRightSoft) {
                this.pressedKeys |= 128L;
            }
            if (keyCode == this.keyStar) {
                this.pressedKeys |= 2048L;
            }
            // All pending press bits are added to the held mask as well.
            this.heldKeys |= this.pressedKeys;
            return;
        }
        // Release clears held bits; while help is visible only the right soft and star bits are
        // cleared, matching the bits a press can set then.
        if (!this.helpVisible) {
            if (keyCode == this.keyUp) {
                this.heldKeys &= ~4L;
            }
            if (keyCode == this.keyDown) {
                this.heldKeys &= ~8L;
            }
            if (keyCode == this.keyLeft) {
                this.heldKeys &= ~1L;
            }
            if (keyCode == this.keyRight) {
                this.heldKeys &= ~2L;
            }
            if (keyCode == this.keyFire) {
                this.heldKeys &= ~16L;
            }
            if (keyCode == this.keyBack) {
                this.heldKeys &= ~512L;
            }
            if (keyCode == this.keyClear) {
                this.heldKeys &= ~256L;
            }
            if (keyCode == this.keyLeftSoft) {
                this.heldKeys &= ~64L;
            }
            if (keyCode == this.keyPound) {
                this.heldKeys &= ~1024L;
            }
        }
        if (keyCode == this.keyRightSoft) {
            this.heldKeys &= ~128L;
        }
        if (keyCode == this.keyStar) {
            this.heldKeys &= ~2048L;
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * A repeat counts as a fresh press followed by a release, so holding a key keeps acting only
     * when repeatKeys is set.
     */
    public final void keyRepeated(int keyCode) {
        if (this.repeatKeys) {
            handleKey(keyCode, true);
            handleKey(keyCode, false);
        }
    }

    /**
     * The popup is as wide as its widest label plus 10 px, kept between one third and two thirds
     * of the screen width. Example: width 240 and a 50 px label give 60 px, which is raised to 80.
     */
    private int maxCommandWidth() {
        int maxWidth = 0;
        for (int i = 0; i < this.visibleCommands.length; i++) {
            String label = this.visibleCommands[i].getLabel();
            maxWidth = Math.max(maxWidth, textWidth(this.fontInfo, label) + 6);
        }
        int cappedWidth = Math.min(maxWidth + 4, width - width / 3);
        return Math.max(cappedWidth, width / 3);
    }

    /**
     * Separators (STOP commands) take no row, so only the other commands are counted.
     */
    private int countVisibleCommands(Command[] commands, int max) {
        int count = 0;
        for (int i = 0; i < Math.min(max, commands.length); i++) {
            if (commands[i].getCommandType() != Command.STOP) {
                count++;
            }
        }
        return count;
    }

    /**
     * The popup is anchored to the bottom of the content area, on the right, or on the left with
     * reverseCommands, and has as many rows as fit. firstLine keeps the cursor near the middle of
     * the window. Example: 10 commands, 4 rows and cursor 7 give firstLine min(7 - 2, 10 - 4) = 5.
     */
    private void drawPopup(Graphics g, int y, int height) {
        if (this.popupOpen) {
            g.setClip(0, 0, this.width, this.height);
            int commandCount = countVisibleCommands(this.visibleCommands, this.visibleCommands.length);
            int bottom = y + height;
            int rowHeight = lineHeight(this.fontInfo) + 5;
            int menuWidth = maxCommandWidth();
            int visible = Math.min(height / rowHeight, commandCount);
            int rowY = Math.max(bottom - (visible * rowHeight), y);
            boolean hasScrollbar = visible < commandCount;
            int firstLine = Math.min(Math.max(this.popupCursor - (visible >> 1), 0), Math.max(commandCount - visible, 0));
            // A 5 px scrollbar is added beside the menu only when some commands do not fit.
            int menuX = this.width - menuWidth - (hasScrollbar ? 5 : 0);
            if (this.reverseCommands) {
                menuX = 0;
            }
            g.setColor(16777215);
            g.fillRect(menuX, rowY, 5 + menuWidth, bottom - rowY);
            g.setColor(16524);
            g.drawRect(menuX, rowY, 5 + menuWidth, bottom - rowY);
            if (hasScrollbar) {
                drawProgressBar(g, menuX + menuWidth, rowY, 5, bottom - rowY, 16524, 16777215, 1, this.popupCursor, commandCount);
            }
            g.setColor(16524);
            int skip = 0;
            // Separators up to firstLine are counted so that the drawing start skips past them in
            // visibleCommands.
            for (int i = 0; i <= firstLine; i++) {
                if (this.visibleCommands[i].getCommandType() == Command.STOP) {
                    skip++;
                }
            }
            int start = firstLine + skip;
            for (int index = start; index < start + visible; index++) {
                // STOP-type commands are separators. They draw a line, use no height, and extend
                // the loop so visible real entries are still shown.
                if (this.visibleCommands[index].getCommandType() == Command.STOP) {
                    g.drawLine(menuX + 2, rowY, (menuX + menuWidth) - 4, rowY);
                    start++;
                } else {
                    // A row is drawn only if it ends inside the content area; the row position
                    // still advances.
                    if ((rowY + rowHeight) - 2 < y + height) {
                        if (index == this.popupCursor) {
                            drawBorder(g, menuX + 2, rowY + 2, menuWidth - 4, rowHeight - 3);
                        }
                        drawText(g, this.fontInfo, this.visibleCommands[index].getLabel(), menuX + 2 + 2, rowY + 2 + 1, (menuWidth - 4) - 4, Graphics.TOP | Graphics.LEFT);
                    }
                    rowY += rowHeight;
                }
            }
        }
    }

    /**
     * While the popup is open, the soft keys run the highlighted command (backCommand) and close
     * the popup (cancelCommand), swapped when swapSoftKeys is set. The three-key layout puts only
     * the run key, on the right.
     */
    private void openPopup() {
        this.popupCursor = 0;
        this.popupOpen = true;
        this.leftCommand = this.backCommand;
        this.rightCommand = this.cancelCommand;
        if (this.swapSoftKeys) {
            this.leftCommand = this.cancelCommand;
            this.rightCommand = this.backCommand;
        }
        if (this.threeSoftKeys) {
            this.leftCommand = null;
            this.rightCommand = this.backCommand;
        }
        repaintIfNeeded();
    }

    /**
     * Restores the soft keys chosen by refreshScreen.
     */
    private void closePopup() {
        this.popupOpen = false;
        this.leftCommand = this.savedLeftCommand;
        this.rightCommand = this.savedRightCommand;
        repaintIfNeeded();
    }

    /**
     * Wraps the cursor around both ends, then keeps stepping in the given direction past
     * separators. Example: moving down from the last entry goes to index 0, and if that is a
     * separator, on to index 1.
     */
    private void moveCursor(int direction) {
        if (0 > this.popupCursor) {
            this.popupCursor = this.visibleCommands.length - 1;
        }
        if (this.visibleCommands.length - 1 < this.popupCursor) {
            this.popupCursor = 0;
        }
        while (this.visibleCommands[this.popupCursor].getCommandType() == Command.STOP) {
            this.popupCursor += direction;
            if (0 > this.popupCursor) {
                this.popupCursor = this.visibleCommands.length - 1;
            }
            if (this.visibleCommands.length - 1 < this.popupCursor) {
                this.popupCursor = 0;
            }
        }
    }

    /**
     * Up and down move the cursor, fire acts like the left soft key, and clear closes the popup.
     */
    private void handlePopupKeys() {
        if ((this.pressedKeys & 4) == 4) {
            this.popupCursor--;
            moveCursor(-1);
            repaintIfNeeded();
        }
        if ((this.pressedKeys & 8) == 8) {
            this.popupCursor++;
            moveCursor(1);
            repaintIfNeeded();
        }
        if ((this.pressedKeys & 16) == 16) {
            dispatchSoftKey(64);
            repaintIfNeeded();
        }
        if ((this.pressedKeys & 256) == 256 && this.popupOpen) {
            closePopup();
        }
    }

    /**
     * Draws the rows from firstVisible to lastVisible that layoutItems computed, so nothing is
     * drawn until a layout has run. The y origin is shifted up by scrollOffset, and a 5 px
     * scrollbar takes the right edge when the content is taller than the area.
     */
    private void drawContent(Graphics g, int y, int height) {
        if (this.firstVisible < 0) {
            return;
        }
        int graphicsY = y + 1 - this.scrollOffset;
        boolean hasScroll = this.contentHeight > height;
        int formRow = 0;
        int rightLimit = hasScroll ? (this.width - 5) - 1 : this.width - 1;
        UiItem screen;
        Vector subItems = (screen = (UiItem) this.current).subItems;
        if (hasScroll && !this.popupOpen) {
            drawProgressBar(g, this.width - 5, y + 1, 5, height - 1, 16524, 16777215, 1, this.scrollOffset, this.contentHeight - this.visibleHeight);
        } else if (!hasScroll) {
            // When everything fits, any leftover scroll offset is dropped.
            this.scrollOffset = 0;
            graphicsY = y + 1;
        }
        g.setClip(0, y + 1, rightLimit, height - 1);
        g.setColor(16524);
        if (screen.kind != 1) {
            if (subItems.size() > 0) {
                // List screens use one row height taken from the first entry; rowY starts at the
                // first visible row because graphicsY already includes the scroll offset.
                int rowHeight = itemHeight((UiItem) subItems.elementAt(0), true);
                int rowY = graphicsY + this.firstVisible * rowHeight;
                int rowIndex = this.firstVisible;
                for (int idx = this.firstVisible; idx <= this.lastVisible; idx++) {
                    int textX = 2;
                    UiItem entry;
                    Image img = (entry = (UiItem) subItems.elementAt(idx)).image;
                    int middle = rowHeight / 2;
                    if (this.selectedIndex == rowIndex) {
                        drawBorder(g, 0, rowY, rightLimit, rowHeight);
                    }
                    // getSelectedEntryIndex returns -1 for kind 4 screens, so each entry there gets a
                    // check tile from its wrapped state.
                    if (getSelectedEntryIndex(this.current) == -1) {
                        drawTile(g, this.checkImageIndex, entry.wrapped ? 2 : 3, 2, rowY + middle, Graphics.VCENTER | Graphics.LEFT);
                        textX = 2 + (imageWidth(this.checkImageIndex) + 2);
                    }
                    if (img != null) {
                        g.drawImage(img, textX, rowY + middle, Graphics.VCENTER | Graphics.LEFT);
                        textX += img.getWidth() + 2;
                    }
                    drawText(g, this.fontInfo, entry.text.trim(), textX, rowY + middle, 5000, Graphics.VCENTER | Graphics.LEFT);
                    rowY += rowHeight;
                    rowIndex++;
                }
            }
            return;
        }
        // In forms, formRow counts rows in the same order as itemRowCount, so selectedIndex can be
        // matched to the row being drawn.
        for (int i = 0; i < subItems.size(); i++) {
            UiItem entry;
            // Kind 100 is wrapped text, one row per line.
            if ((entry = (UiItem) subItems.elementAt(i)).kind == 100) {
                for (int line = 0; line < entry.lines.length; line++) {
                    String text = entry.lines[line];
                    drawText(g, this.fontInfo, text, 2, graphicsY, rightLimit - 2, Graphics.TOP | Graphics.LEFT);
                    graphicsY += lineHeight(this.fontInfo);
                    formRow++;
                }
            } else if (entry.kind == 104) {
                ChoiceGroup choice = entry.choiceGroup;
                drawText(g, this.fontInfo, choice.getLabel(), 2, graphicsY, rightLimit - 2, Graphics.TOP | Graphics.LEFT);
                graphicsY += lineHeight(this.fontInfo);
                formRow++;
                // Per MIDP, getSelectedIndex returns -1 for a multiple-choice group, so those rows
                // get check frames 2 and 3 while single-choice rows get frames 0 and 1.
                boolean multiple = choice.getSelectedIndex() == -1;
                boolean[] flags = new boolean[choice.size()];
                choice.getSelectedFlags(flags);
                for (int j = 0; j < choice.size(); j++) {
                    Image image = choice.getImage(j);
                    int rowHeight;
                    if (image != null) {
                        // Row height must match itemHeight for kind 104, or the drawn rows and the
                        // scroll range would drift apart.
                        rowHeight = Math.max(Math.max(image.getHeight(), lineHeight(this.fontInfo)), imageHeight(checkImageIndex)) + 2;
                    } else {
                        rowHeight = Math.max(lineHeight(this.fontInfo), imageHeight(checkImageIndex)) + 2;
                    }
                    int middle = rowHeight / 2;
                    if (this.selectedIndex == formRow) {
                        drawBorder(g, 0, graphicsY, rightLimit, rowHeight);
                    }
                    formRow++;
                    g.setColor(16524);
                    String text = choice.getString(j);
                    if (multiple) {
                        drawTile(g, checkImageIndex, flags[j] ? 2 : 3, 2, graphicsY + middle, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        drawTile(g, checkImageIndex, flags[j] ? 0 : 1, 2, graphicsY + middle, Graphics.VCENTER | Graphics.LEFT);
                    }
                    int textX = 2 + (imageWidth(checkImageIndex) + 2);
                    if (image != null) {
                        textX += 2;
                        g.drawImage(image, textX, graphicsY + middle, Graphics.VCENTER | Graphics.LEFT);
                        textX += image.getWidth() + 2;
                    }
                    drawText(g, this.fontInfo, text, textX, graphicsY + middle, rightLimit, Graphics.VCENTER | Graphics.LEFT);
                    graphicsY += rowHeight;
                }
            } else if (entry.kind == 103) {
                TextField textField = entry.textField;
                String[] lines = entry.lines;
                g.setColor(16524);
                for (int line = 0; line < lines.length; line++) {
                    if (line == lines.length - 1) {
                        drawText(g, this.fontInfo, new StringBuffer().append(lines[line].trim()).append(":").toString(), 1, graphicsY, rightLimit, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawText(g, this.fontInfo, lines[line].trim(), 1, graphicsY, rightLimit, Graphics.TOP | Graphics.LEFT);
                    }
                    graphicsY += lineHeight(this.fontInfo) + 2;
                }
                // The text field's input row comes after its label lines, so formRow is advanced past
                // them before being compared with the selection.
                formRow += lines.length;
                if (this.selectedIndex == formRow) {
                    g.setColor(12306146);
                    g.fillRect(2, graphicsY, rightLimit - 4, lineHeight(this.fontInfo) + 2);
                    g.setColor(16524);
                }
                formRow++;
                g.drawRect(2, graphicsY, rightLimit - 4, lineHeight(this.fontInfo) + 2);
                drawText(g, this.fontInfo, textField.getString(), 4, graphicsY + 1 + lineHeight(this.fontInfo) / 2, rightLimit - 8, Graphics.VCENTER | Graphics.LEFT);
                graphicsY += lineHeight(this.fontInfo) + 2;
            } else if (entry.kind == 101) {
                Image image = entry.image;
                graphicsY += 2;
                g.drawImage(image, this.centerX, graphicsY, Graphics.TOP | Graphics.HCENTER);
                graphicsY += 2 + image.getHeight();
                formRow++;
            }
        }
    }

    /**
     * Works only when object is the UiItem on display: contentHeight is recomputed and the
     * selection reapplied, and the layout is rebuilt once a paint has set visibleHeight.
     */
    private void refreshIfCurrent(Object object) {
        if (object != null && object.equals(this.current) && (this.current instanceof UiItem)) {
            this.contentHeight = totalItemHeight();
            selectIndex(this.selectedIndex);
            this.layoutDirty = true;
            if (this.visibleHeight != 0) {
                layoutItems();
            }
        }
    }

    /**
     * Recomputes the selectable range firstSelectable..lastSelectable and the drawn row range
     * firstVisible..lastVisible for the current scroll offset. It does nothing until a paint
     * has set visibleHeight.
     */
    private void layoutItems() {
        if (this.visibleHeight == 0) {
            return;
        }
        if (this.layoutDirty) {
            this.firstSelectable = -1;
            this.lastSelectable = -1;
            int rowIndex = 0;
            int yOffset = -this.scrollOffset;
            if (!(this.current instanceof UiItem)) {
                return;
            }
            UiItem screen;
            Vector subItems = (screen = (UiItem) this.current).subItems;
            if (screen.kind != 1) {
                if (subItems.size() > 0) {
                    // List rows are uniform. Example: 16 px rows, scrollOffset 40, visibleHeight
                    // 100 and 20 entries give firstVisible 2, six rows, and lastVisible 2 + 6 - 1
                    // = 7.
                    int rowHeight = itemHeight((UiItem) subItems.elementAt(0), false);
                    this.firstSelectable = this.firstVisible = this.scrollOffset / rowHeight;
                    if (this.firstSelectable < 0) {
                        this.firstVisible = 0;
                        this.firstSelectable = 0;
                    }
                    this.lastSelectable = this.lastVisible = this.visibleHeight / rowHeight;
                    if (this.lastSelectable > subItems.size()) {
                        this.lastSelectable = this.lastVisible = subItems.size();
                    }
                    this.lastSelectable += this.firstVisible - 1;
                    this.lastVisible += this.firstVisible - 1;
                } else {
                    this.firstVisible = -1;
                    this.firstSelectable = -1;
                    this.lastVisible = -1;
                    this.lastSelectable = -1;
                }
            } else {
                // Forms count rows across items; a row is visible and selectable only if the whole
                // line lies within the area, checked in steps of one text line from the top of its
                // item.
                for (int i = 0; i < subItems.size(); i++) {
                    UiItem item = (UiItem) subItems.elementAt(i);
                    int rowCount = itemRowCount(item);
                    int entryHeight = itemHeight(item, false);
                    if (yOffset + entryHeight > 0) {
                        for (int row = 0; row < rowCount; row++) {
                            if (this.firstVisible == -1) {
                                this.firstVisible = rowIndex + row;
                            }
                            if (yOffset + row * lineHeight(this.fontInfo) >= 0 && yOffset + (row + 1) * lineHeight(this.fontInfo) <= this.visibleHeight) {
                                if (isSelectable(rowIndex + row)) {
                                    if (this.firstSelectable == -1) {
                                        this.firstSelectable = rowIndex + row;
                                    }
                                    this.lastSelectable = rowIndex + row;
                                }
                                this.lastVisible = rowIndex + row;
                            }
                        }
                    }
                    yOffset += entryHeight;
                    rowIndex += rowCount;
                }
            }
            // With no selectable row in view the selection becomes -1, which currentItem reports
            // as null; a selection above the range is moved down to its first row.
            if (this.firstSelectable == -1) {
                this.selectedIndex = this.firstSelectable;
            } else if (this.firstSelectable > this.selectedIndex) {
                this.selectedIndex = this.firstSelectable;
            }
            this.layoutDirty = false;
            repaintIfNeeded();
        }
    }

    /**
     * Centers the selected row in the window and clamps it so the last row stays at the bottom.
     * Example: 20 px rows and visibleHeight 100 give 5 rows; selection 7 gives offset 100;
     * contentHeight 200 caps it at 100. Content shorter than the window gives a negative value,
     * which drawContent resets to 0.
     */
    private int computeScrollOffset() {
        Vector subItems;
        if ((subItems = ((UiItem) peekScreen()).subItems).size() > 0) {
            int rowHeight = itemHeight((UiItem) subItems.elementAt(0), true);
            int visibleRows = this.visibleHeight / rowHeight;
            int offset = 0;
            if (this.selectedIndex >= visibleRows / 2) {
                offset = rowHeight * (this.selectedIndex - (visibleRows / 2));
            }
            if (offset >= this.contentHeight - (rowHeight * visibleRows)) {
                offset = this.contentHeight - (rowHeight * visibleRows);
            }
            return offset;
        }
        return 0;
    }

    /**
     * Runs in tick when the popup is closed. The layout is refreshed before keys are read so the
     * selectable range matches the current scroll, and again at the end after selection or scroll
     * changed.
     */
    private void handleKeyEvents() {
        if (!this.popupOpen && (this.current instanceof UiItem)) {
            if (this.visibleHeight == 0) {
                return;
            }
            layoutItems();
            UiItem screen = (UiItem) peekScreen();
            if ((this.pressedKeys & 8) == 8) {
                if (screen.kind > 1) {
                    Vector subItems = screen.subItems;
                    this.selectedIndex++;
                    // Past the last entry: with wrapCursor set the cursor stays on the last entry;
                    // otherwise it goes back to the first.
                    if (this.selectedIndex > subItems.size() - 1) {
                        this.selectedIndex = this.wrapCursor ? subItems.size() - 1 : 0;
                    }
                    this.scrollOffset = computeScrollOffset();
                } else {
                    // On forms the cursor moves only within the visible selectable rows, skipping
                    // label rows, while the view scrolls one text line when the content is taller
                    // than the area, capped at the end.
                    if (this.firstSelectable != -1 && this.lastSelectable >= this.firstSelectable && this.selectedIndex < this.lastSelectable) {
                        this.selectedIndex++;
                        while (!isSelectable(this.selectedIndex)) {
                            this.selectedIndex++;
                        }
                    }
                    if (this.contentHeight > this.visibleHeight) {
                        this.scrollOffset += lineHeight(this.fontInfo);
                        if (this.scrollOffset > this.contentHeight - this.visibleHeight) {
                            this.scrollOffset = this.contentHeight - this.visibleHeight;
                        }
                    }
                }
                this.layoutDirty = true;
                repaintIfNeeded();
            }
            if ((this.pressedKeys & 4) == 4) {
                if (screen.kind > 1) {
                    Vector subItems = screen.subItems;
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        // Before the first entry: with wrapCursor set the cursor stays at 0;
                        // otherwise it goes to the last entry.
                        this.selectedIndex = this.wrapCursor ? 0 : subItems.size() - 1;
                    }
                    this.scrollOffset = computeScrollOffset();
                } else {
                    if (this.firstSelectable != -1 && this.lastSelectable >= this.firstSelectable && this.selectedIndex > this.firstSelectable) {
                        this.selectedIndex--;
                        while (!isSelectable(this.selectedIndex)) {
                            this.selectedIndex--;
                        }
                    }
                    if (this.contentHeight > this.visibleHeight) {
                        this.scrollOffset -= lineHeight(this.fontInfo);
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                    }
                }
                this.layoutDirty = true;
                repaintIfNeeded();
            }
            if ((this.pressedKeys & 16) == 16) {
                UiItem item;
                if ((item = currentItem()).kind == 104) {
                    ChoiceGroup choice;
                    boolean[] flags = new boolean[(choice = item.choiceGroup).size()];
                    choice.getSelectedFlags(flags);
                    // Row 0 of a choice group is its label, so the option index is one less than
                    // the row's position in the item.
                    int index = itemIndexAt(this.selectedIndex) - 1;
                    choice.setSelectedIndex(index, !flags[index]);
                } else if (item.kind == 103) {
                    TextField field;
                    openEditor((field = item.textField).getLabel(), field.getString(), field.getMaxSize(), field.getConstraints());
                } else if (screen.kind != 1) {
                    invokeCommand(List.SELECT_COMMAND);
                } else if (this.leftCommand != null) {
                    invokeCommand(this.leftCommand);
                }
            }
            // The back key sends the left soft command, and clear sends the screen's BACK command
            // if it has one.
            if ((this.pressedKeys & 512) == 512 && (screen instanceof UiItem) && this.leftCommand != null) {
                invokeCommand(this.leftCommand);
            }
            Command back = findBackCommand();
            if ((this.pressedKeys & 256) == 256 && back != null) {
                invokeCommand(back);
            }
            layoutItems();
        }
    }

    /**
     * Every entry of a list screen is selectable. In a form only choice group options, not the
     * label row, and a text field's input row after its label lines are selectable.
     */
    private boolean isSelectable(int index) {
        UiItem screen;
        if ((screen = (UiItem) this.current).kind != 1) {
            return true;
        }
        Vector subItems = screen.subItems;
        int rowStart = 0;
        for (int i = 0; i < subItems.size(); i++) {
            UiItem item = (UiItem) subItems.elementAt(i);
            if (index >= rowStart && index < rowStart + itemRowCount(item)) {
                if (item.kind == 104 && itemIndexAt(index) > 0) {
                    return true;
                }
                if (item.kind == 103 && itemIndexAt(index) > item.lines.length - 1) {
                    return true;
                }
            }
            rowStart += itemRowCount(item);
        }
        return false;
    }

    /**
     * Returns a row's position inside the item that contains it, or -1 past the end. Example:
     * items of 3 and 4 rows and row 5 give rowEnd 7 and position 4 - (7 - 5) = 2.
     */
    private int itemIndexAt(int index) {
        int rowEnd = 0;
        Vector subItems = ((UiItem) this.current).subItems;
        for (int i = 0; i < subItems.size(); i++) {
            UiItem item = (UiItem) subItems.elementAt(i);
            rowEnd += itemRowCount(item);
            if (index < rowEnd) {
                return itemRowCount(item) - (rowEnd - index);
            }
        }
        return -1;
    }

    /**
     * Maps the selection to the item that owns it: directly on list screens, and on forms by
     * adding up item row counts until the selected row is covered.
     */
    private UiItem currentItem() {
        int rowEnd = 0;
        UiItem screen;
        Vector subItems = (screen = (UiItem) this.current).subItems;
        // An empty list has no selection.
        if (this.selectedIndex == -1) {
            return null;
        }
        if (screen.kind != 1) {
            return (UiItem) subItems.elementAt(this.selectedIndex);
        }
        for (int idx = 0; idx < subItems.size(); idx++) {
            UiItem item = (UiItem) subItems.elementAt(idx);
            rowEnd += itemRowCount(item);
            if (this.selectedIndex < rowEnd) {
                return item;
            }
        }
        return null;
    }

    private int totalItemHeight() {
        int h = 0;
        Vector subItems = ((UiItem) this.current).subItems;
        int i = 0;
        while (i < subItems.size()) {
            h += itemHeight((UiItem) subItems.elementAt(i), false);
            i++;
        }
        return h;
    }

    /**
     * Rows per kind: 100 has one per text line, 101 and 102 have one, 103 has its label lines plus
     * the input row, 104 has a label row plus one per option, and any other kind has none.
     */
    private int itemRowCount(UiItem item) {
        return item.kind == 100 ? item.lines.length : (item.kind == 101 ? 1 : (item.kind == 103 ? (1 + item.lines.length) : (item.kind == 104 ? (1 + item.choiceGroup.size()) : (item.kind != 102 ? 0 : 1))));
    }

    /**
     * Heights mirror drawContent so scrolling matches the drawing; the boolean argument does not
     * change the result.
     */
    private int itemHeight(UiItem item, boolean flag) {
        // Kind 102 is a list entry: one line plus 2 px, or taller when its image is taller.
        if (item.kind == 102) {
            Image image = item.image;
            int h = lineHeight(this.fontInfo) + 2;
            if (image != null) {
                return Math.max(h, image.getHeight() + 2);
            }
            return h;
        }
        if (item.kind == 100) {
            return item.lines.length * lineHeight(this.fontInfo);
        }
        if (item.kind == 101) {
            // Drawn with 2 px above and below.
            return item.image.getHeight() + 4;
        }
        if (item.kind == 103) {
            // Each label line and the input row take one line plus 2 px.
            return (lineHeight(this.fontInfo) + 2) * (1 + item.lines.length);
        }
        if (item.kind == 104) {
            int h = lineHeight(this.fontInfo);
            for (int i = 0; i < item.choiceGroup.size(); i++) {
                Image image;
                // Rows are at least as tall as the check mark, as drawn.
                if ((image = item.choiceGroup.getImage(i)) != null) {
                    h += Math.max(Math.max(image.getHeight(), lineHeight(this.fontInfo)), imageHeight(this.checkImageIndex)) + 2;
                } else {
                    h += Math.max(lineHeight(this.fontInfo), imageHeight(this.checkImageIndex)) + 2;
                }
            }
            return h;
        }
        return 0;
    }

    /**
     * The loop thread stops while the platform editor is shown; commandAction restarts it when the
     * editor closes.
     */
    private void openEditor(String title, String text, int maxLength, int constraints) {
        this.editBox = new TextBox(title, text, maxLength, constraints);
        this.editBox.addCommand(this.okCommand);
        this.editBox.addCommand(this.cancelTextCommand);
        this.editBox.setCommandListener(this);
        this.host.display.setCurrent(this.editBox);
        stopThread();
    }

    /**
     * Receives commands from the platform menu in soft key mode 0 and from the edit box. OK copies
     * the edited text into the field under the selection. Every edit box command returns to the
     * canvas and restarts its loop; a command from the canvas leaves the screen its listener
     * showed.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // In soft key mode 0 commands come from the platform menu, and the help command shows the
        // help box directly instead of going through the star key timing.
        if (this.softKeyMode == 0) {
            if (command == this.helpCommand) {
                this.helpVisible = true;
            } else {
                invokeCommand(command);
            }
        }
        if (command == this.okCommand && displayable == this.editBox) {
            currentItem().textField.setString(this.editBox.getString());
        }
        if (displayable != this.editBox) {
            return;
        }
        startThread();
        this.host.display.setCurrent(this);
    }

    /**
     * Greedy word wrap on spaces into lines no wider than width plus the font's offsets[2]; each
     * word is measured with a leading space. Example: limit 60 with " one" 20, " two" 20 and "
     * three" 30 gives "one two" and "three". A newline inside a word ends the line there, and the
     * rest of the word is processed again at the same index.
     */
    public static final Vector wrapText(String text, Object[] fontInfo, int width) {
        int lineWidth = width + ((int[]) fontInfo[1])[2];
        String[] words = Util.split(text, ' ');
        Vector result = new Vector();
        int currentWidth = lineWidth;
        StringBuffer line = new StringBuffer();
        int idx = 0;
        while (idx < words.length) {
            if (words[idx].indexOf(10) != -1) {
                String nextLine = words[idx].substring(0, words[idx].indexOf(10));
                String remainder = words[idx].substring(words[idx].indexOf(10) + 1);
                if (textWidth(fontInfo, new StringBuffer().append(" ").append(nextLine).toString()) > currentWidth) {
                    if (line.length() != 0) {
                        result.addElement(line.toString().trim());
                        line = new StringBuffer();
                    }
                    result.addElement(nextLine.trim());
                } else {
                    if (nextLine.length() == 0) {
                        line.append(" ");
                    } else {
                        line.append(nextLine);
                    }
                    result.addElement(line.toString().trim());
                    line = new StringBuffer();
                }
                currentWidth = lineWidth;
                words[idx] = remainder;
                idx--;
            } else if (textWidth(fontInfo, new StringBuffer().append(" ").append(words[idx]).toString()) > lineWidth) {
                result.addElement(line.toString().trim());
                line = new StringBuffer();
                currentWidth = lineWidth;
                result.addElement(words[idx].trim());
            } else if (textWidth(fontInfo, new StringBuffer().append(" ").append(words[idx]).toString()) > currentWidth) {
                result.addElement(line.toString().trim());
                line = new StringBuffer();
                currentWidth = lineWidth;
                idx--;
            } else {
                line.append(new StringBuffer().append(words[idx]).append(" ").toString());
                currentWidth -= textWidth(fontInfo, new StringBuffer().append(" ").append(words[idx]).toString());
            }
            idx++;
        }
        // The last line is added even when empty, so the result has at least one element.
        result.addElement(line.toString().trim());
        return result;
    }

    /**
     * Starts a new loop thread only when none is flagged as running; stopThread just clears the
     * flag, and the loop ends at its next check.
     */
    private void startThread() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    private void stopThread() {
        this.running = false;
    }

    /**
     * Selects the first entry whose text, lowercased, starts with the letter, and leaves the
     * selection unchanged if none does.
     */
    private void jumpToLetter(char letter) {
        UiItem screen;
        Vector subItems = (screen = (UiItem) this.current).subItems;
        int bestIndex = -1;
        for (int i = 0; i < subItems.size() && bestIndex == -1; i++) {
            if (((UiItem) subItems.elementAt(i)).text.toLowerCase().startsWith(new StringBuffer().append("").append(letter).toString())) {
                bestIndex = i;
            }
        }
        if (bestIndex != -1) {
            setSelectedEntryIndex(screen, bestIndex, true);
        }
    }

    /**
     * In textMode a letter key code jumps straight to that letter. Digits 2 to 9 cycle through
     * their letter group on repeated presses. Example: key 7 pressed three times jumps to p, then
     * q, then r. Pressing another digit starts that digit's group from its first letter.
     */
    private void handleMultiTap(int keyCode) {
        if (this.textMode && keyCode > 65) {
            jumpToLetter((char) keyCode);
        } else if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9) {
            int letterGroupIndex = keyCode - Canvas.KEY_NUM2;
            if (letterGroupIndex == this.lastDigit) {
                this.multiTapIndex++;
                jumpToLetter(this.keyLetters[letterGroupIndex].charAt(this.multiTapIndex % this.keyLetters[letterGroupIndex].length()));
            } else {
                this.lastDigit = letterGroupIndex;
                this.multiTapIndex = 0;
                jumpToLetter(this.keyLetters[letterGroupIndex].charAt(this.multiTapIndex % this.keyLetters[letterGroupIndex].length()));
            }
        }
    }

    /**
     * Help uses two steps: star makes help pending for about 2000 ms of accumulated tick time, and
     * the right soft key during that time toggles the help box.
     */
    private long helpPendingTime = 0;
    private boolean helpVisible = false;
    private boolean helpPending = false;

    /**
     * The right soft check runs before the star check, so a star pressed in the same tick only
     * starts a new pending period. When the period runs out, the soft keys go back to the saved
     * pair if help is hidden and stay empty if it is shown.
     */
    private void updateHelpState(long elapsedMillis, long pressedKeys) {
        helpPendingTime += elapsedMillis;
        if (helpPending && (pressedKeys & 128) == 128) {
            helpVisible = !helpVisible;
            helpPending = false;
            if (helpVisible) {
                leftCommand = null;
                rightCommand = null;
            } else {
                leftCommand = savedLeftCommand;
                rightCommand = savedRightCommand;
            }
        }
        if (helpPending && helpPendingTime > 2000) {
            if (!helpVisible) {
                leftCommand = savedLeftCommand;
                rightCommand = savedRightCommand;
            } else {
                leftCommand = null;
                rightCommand = null;
            }
            helpPending = false;
        }
        if ((pressedKeys & 2048) == 2048) {
            helpPending = true;
            leftCommand = null;
            // While pending, the right key shows whether pressing it will open or close help.
            rightCommand = helpVisible ? closeHelpCommand : helpCommand;
            helpPendingTime = 0;
        }
    }

    /**
     * A box two thirds of the screen wide, centered on both axes, with the alert icon above the
     * help text, which is wrapped 5 px narrower than the box.
     */
    private void drawHelp(Graphics g) {
        if (helpVisible) {
            int boxWidth = width - width / 3;
            Vector lines = wrapText(host.model.getString(153), fontInfo, boxWidth - 5);
            int boxHeight = 3 + alertIcon.getHeight() + lines.size() * lineHeight(fontInfo);
            int boxX = width / 6;
            int boxY = (height - boxHeight) / 2;
            g.setColor(16777215);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(16524);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            boxY++;
            g.drawImage(alertIcon, centerX, boxY, Graphics.TOP | Graphics.HCENTER);
            int lineY = boxY + (1 + alertIcon.getHeight());
            for (int i = 0; i < lines.size(); i++) {
                String text = (String) lines.elementAt(i);
                drawText(g, fontInfo, text, centerX, lineY, boxWidth, Graphics.TOP | Graphics.HCENTER);
                lineY += lineHeight(fontInfo);
            }
        }
    }

    public final int calendarField(int field) {
        return Calendar.getInstance().get(field);
    }

    /**
     * Draws "dd.mm.yy - hh:mm" from the current calendar, using the last two digits of the year.
     * The colon's width is always reserved, so the minutes do not shift while it blinks. With a
     * TOP | RIGHT anchor the start is moved left by the width of the whole string.
     */
    private void drawClock(Graphics g, int x, int y, int width, int anchor) {
        int hh = calendarField(Calendar.HOUR_OF_DAY);
        int mm = calendarField(Calendar.MINUTE);
        int mo = calendarField(Calendar.MONTH) + 1;
        int dd = calendarField(Calendar.DAY_OF_MONTH);
        int yy = calendarField(Calendar.YEAR);
        String datePart = new StringBuffer().append(dd < 10 ? "0" : "").append(dd).append(".").append(mo < 10 ? "0" : "").append(mo).append(".").append(new String(new StringBuffer().append("").append(yy).toString()).substring(2)).append(" - ").toString();
        if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            x -= textWidth(fontInfo, new StringBuffer().append(datePart).append(hh < 10 ? "0" : "").append(hh).append(":").append(mm < 10 ? "0" : "").append(mm).toString());
        }
        drawText(g, fontInfo, datePart, x, y, width, Graphics.TOP | Graphics.LEFT);
        x += textWidth(fontInfo, datePart);
        String hourText = new StringBuffer().append(hh < 10 ? "0" : "").append(hh).toString();
        drawText(g, fontInfo, hourText, x, y, width, Graphics.TOP | Graphics.LEFT);
        x += textWidth(fontInfo, hourText);
        if (colonVisible) {
            drawText(g, fontInfo, ":", x, y, width, Graphics.TOP | Graphics.LEFT);
        }
        x += textWidth(fontInfo, ":");
        String minuteText = new StringBuffer().append(mm < 10 ? "0" : "").append(mm).toString();
        drawText(g, fontInfo, minuteText, x, y, width, Graphics.TOP | Graphics.LEFT);
    }
}
