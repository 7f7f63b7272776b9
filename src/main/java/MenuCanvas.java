/*
 * Draws a menu and form interface on a MIDP Canvas over a stack of screens, each either a native
 * Displayable handed to the display or a UiElement painted here. Callers build screens and entries
 * through the public methods and then push or pop them. Item and navigation events go to
 * app.handleItemAction, whose true answer can veto several of the canvas's own actions, and
 * commands go to each UiElement's listener. A low-priority frame thread repaints and turns the key
 * bits that handleKey collects into navigation, menu and pause actions. refreshScreen assigns soft
 * keys and the pop-up menu whenever the top screen changes, and layoutItems keeps the scroll and
 * selection ranges in step with the content.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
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

/**
 * Implements CommandListener for the editor TextBox and for native commands in commandMode 0, and
 * Runnable for the frame loop that startThread launches.
 */
public final class MenuCanvas extends Canvas implements CommandListener, Runnable {
    private MainMidlet app;
    /**
     * The top of this stack is the showing screen. refreshScreen reads it again after every push
     * or pop, so currentScreen is always rebuilt from here.
     */
    private Stack screenStack;
    /**
     * Mirror of the stack top. The many equals(currentScreen) tests decide whether a change
     * touches live state (selectedIndex, scrolling) or only the screen's stored savedSelection.
     */
    private Object currentScreen;
    /**
     * Four colors, filled in by loadConfig, that the header spinner cycles through its eight outer
     * cells.
     */
    private int[] palette;
    private Hashtable config;
    /**
     * Default key codes that loadConfig replaces from config keys 100 to 108; keyHash and keyStar
     * keep the standard pound and star codes. handleKey compares an incoming code with every one
     * of these, so two settings with the same code set both bits at once.
     */
    private int keyLeftSoft = -6,
     keyRightSoft = -7,
     keyLeft = -3,
     keyRight = -4,
     keyUp = -1,
     keyDown = -2,
     keyFire = -5,
     keyClear = -11,
     keyBack = 0,
     keyHash = Canvas.KEY_POUND,
     keyStar = Canvas.KEY_STAR;
    /**
     * These initializers only run with the defaults; loadConfig overwrites the sizes and
     * recomputes centerX and centerY right after each one.
     */
    private int screenWidth = 240;
    private int centerX = screenWidth >> 1;
    private int screenHeight = 320;
    private int centerY = screenHeight >> 1;
    /**
     * 0 hands the showing screen's commands to the native command bar (see refreshScreen and
     * commandAction). Any other value makes the canvas draw its own soft keys and the pop-up menu.
     */
    private int commandMode = 2;
    /**
     * Lower bound for the height of the top band in paintHeader, which otherwise is one body line
     * plus 2 px.
     */
    private int headerMinHeight = 0;
    /**
     * All of these are read from the config table in loadConfig. Each one's effect is described
     * where the code tests it.
     */
    private boolean typeAhead,
     iconLeft,
     swapSoftKeys,
     repeatKeys,
     threeButtonLayout,
     swapCommands,
     repaintOnChange,
     forceRepaint,
     wrapNavigation,
     directPaint,
     idleScreenEnabled,
     flatStyle,
     hasBackdrop;
    /**
     * Font records of the form {Font, int[4]}. Margin 0 is added to x and margin 1 to y when
     * drawing, margin 2 widens the wrap width in wrapText, and margin 3 is added to every line
     * height.
     */
    private Object[] bodyFont;
    private Object[] headerFont;
    private Image iconImage;
    private Image pauseImage;
    private Image backdrop;
    /**
     * leftCommand and rightCommand are what the soft keys show and run right now. savedLeftCommand
     * and savedRightCommand keep the screen's own pair, so closeMenu and the pause logic can
     * restore it after openMenu or a pause prompt replaced the soft keys.
     */
    private Command leftCommand, rightCommand, savedLeftCommand, savedRightCommand, okCommand, cancelCommand, backCommand, saveCommand, closeCommand, pauseCommand, resumeCommand;
    /**
     * Commands of the showing screen that did not get a soft key, in priority order. The pop-up
     * menu draws and runs entries by index into this array, and menuCursor indexes it too.
     */
    private Command[] cmds;
    /**
     * Scratch list that exists only while refreshScreen sorts the commands; it is set back to null
     * afterwards.
     */
    private Vector sortedCommands;
    /**
     * Slot indexes returned by loadSprite into spriteSheets and spriteWidths, or -1 when the sheet
     * image could not be loaded.
     */
    private int arrowSprite, frameSprite, checkSprite;
    /**
     * Time summed from the updateFrame deltas; once it passes 30000 the header timestamp text is
     * rebuilt.
     */
    private long timestampAge = 0;
    /**
     * Lowered by stopThread and raised by startThread. The loop in run checks it once per frame.
     */
    private boolean threadRunning = false;
    // The thread whose loop runs; a loop that is no longer it ends.
    private volatile Thread loopThread;
    private boolean initialized = false;
    /**
     * The item list drawn once into an image while the menu is open and directPaint is off. paint
     * sets it to null whenever it draws the list directly, so the next menu opening builds it
     * again.
     */
    public Image offscreen;
    public Graphics offscreenGraphics;
    /**
     * Frame width per sprite slot, computed as the sheet width divided by its frame count. A value
     * of 0 marks a free slot for loadSprite.
     */
    private int[] spriteWidths;
    private Image[] spriteSheets;
    // bit flags of the keys that are held down and of the keys pressed since the last frame
    private long heldKeys = 0;
    /**
     * updateFrame clears this after every frame, so an action tied to one of its bits runs once
     * per press. The key event thread sets the bits.
     */
    private long pressedKeys = 0;
    /**
     * While true, updateFrame routes keys to handleMenuInput instead of handleNavigation, and
     * menuCursor indexes cmds.
     */
    private boolean menuOpen = false;
    private int menuCursor = 0;
    /**
     * Sum of all item heights plus 10 px, from computeContentHeight. It is compared with
     * viewHeight to decide whether the list scrolls and shows a scrollbar.
     */
    private int contentHeight = 0;
    /**
     * Pixels of content scrolled above the top of the item area.
     */
    private int scrollOffset = 0;
    /**
     * On list screens this is the index into items. On type 1 screens it counts rows across all
     * items, as getRowCount numbers them. It is -1 when layoutItems found nothing selectable.
     */
    private int selectedIndex = 0;
    /**
     * Height of the item area, set only in paint. While it is 0, layoutItems does nothing, so no
     * layout happens before the first paint of a screen.
     */
    private int viewHeight = 0;
    /**
     * Row ranges written by layoutItems for the current scroll position. Visible rows fit inside
     * the view, and selectable rows are the visible ones isSelectable accepts. A value of -1 means
     * none.
     */
    public int firstSelectable = -1,
     lastSelectable = -1,
     firstVisible = -1,
     lastVisible = -1;
    /**
     * layoutItems recomputes only while this is true and clears it when done, so callers set it
     * before they call.
     */
    public boolean needsLayout = true;
    /**
     * The TextBox from openEditor. commandAction compares the event's source with it to tell that
     * an edit has ended.
     */
    public TextBox editBox;
    /**
     * Letters of keypad keys 2 to 9, indexed by the key code minus '2', for multi-tap search.
     */
    private final String[] keyLetters = {
        "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
    };
    /**
     * Multi-tap state: the digit group last pressed, the position in its letters, and when it was
     * pressed. resetKeyState clears the first two.
     */
    private int lastDigitKey = -1;
    private int letterIndex = 0;
    private long lastKeyTime = 0;
    /**
     * A bar shows under the header only while progressTotal is greater than progressDone.
     * pushScreen sets the total to -1, which hides the bar.
     */
    public int progressTotal = 0, progressDone = 0;
    /**
     * While true, handleKey records only the right soft key and star, and paintPauseOverlay draws
     * the pause box over everything.
     */
    private boolean paused = false;
    /**
     * Set by a star press. Until pauseHoldTime passes 2000, the right soft key offers pause or
     * resume.
     */
    private boolean pausePending = false;
    private long pauseHoldTime = 0;
    /**
     * Header text from formatTimestamp, rebuilt from updateFrame about every 30000 ms of frame
     * time.
     */
    public String timeStamp = formatTimestamp();
    /**
     * When true, paint draws only the idle message. resumeFromIdle clears it on the next key
     * event.
     */
    public boolean idleScreen = false;
    public long lastActivityTime = System.currentTimeMillis();
    /**
     * paintSuspended makes paint return without drawing. spinnerEnabled replaces the header icon
     * with the animated square grid.
     */
    public boolean paintSuspended, spinnerEnabled;

    /**
     * The order of steps matters. Commands need app.model strings, the canvas is shown and painted
     * while initialized is still false so that paint draws the splash during loadConfig, and the
     * frame thread starts before any screen exists, so it loops without work until pushScreen sets
     * currentScreen. An IOException from loadConfig is ignored, which leaves the settings after
     * the failing step at their defaults.
     */
    public MenuCanvas(MainMidlet app, Hashtable config) {
        super();
        this.config = config;
        this.app = app;
        screenStack = new Stack();
        initCommands();
        super.setCommandListener(this);
        // Full-screen mode is set when the config boolean under key 50 holds; it defaults to true.
        if (AppState.getBoolean(config, 50, true)) {
            super.setFullScreenMode(true);
        }
        this.app.display.setCurrent(this);
        super.repaint();
        // Forces the splash paint to finish now, before the slower loadConfig runs.
        super.serviceRepaints();
        if (!initialized) {
            try {
                loadConfig();
            } catch (IOException ex) {
            }
        }
        startThread();
        initialized = true;
    }

    /**
     * Builds the canvas's own commands with labels from app.model strings. handleSoftKey and
     * refreshScreen compare the soft keys with these exact objects. cancelCommand is the soft key
     * that opens the menu, okCommand and backCommand are the menu's soft keys, save and close go
     * on the editor, and pause and resume label the pause prompt.
     */
    public final void initCommands() {
        okCommand = createCommand(app.model.getString(224), Command.OK, -10000);
        cancelCommand = createCommand(app.model.getString(217), Command.CANCEL, 0);
        backCommand = createCommand(app.model.getString(94), Command.BACK, 0);
        saveCommand = createCommand(app.model.getString(293), Command.OK, 0);
        closeCommand = createCommand(app.model.getString(226), Command.BACK, 0);
        pauseCommand = createCommand(app.model.getString(120), Command.OK, 0);
        resumeCommand = createCommand(app.model.getString(42), Command.OK, 0);
    }

    /**
     * On a native Displayable, STOP commands are dropped, because separators only mean something
     * in the canvas menu. On a UiElement, a command already in its list is not added a second
     * time.
     */
    public final void addItemCommand(Object item, Command cmd) {
        if (item instanceof Displayable) {
            if (cmd.getCommandType() == Command.STOP) {
                return;
            }
            ((Displayable) item).addCommand(cmd);
        } else {
            UiElement element = (UiElement) item;
            if (element.commands.contains(cmd)) {}
            else {
                element.commands.addElement(cmd);
            }
            // refreshScreen restores selectedIndex from savedSelection, so the live value is saved
            // first to keep the selection when commands change.
            if (item.equals(currentScreen)) {
                element.savedSelection = selectedIndex;
                refreshScreen();
            }
        }
    }

    /**
     * A separator is a STOP command with an empty label; paintMenu draws it as a line and
     * moveMenuCursor steps over it. Its prio decides where it sorts among the commands. In
     * commandMode 0 nothing is added, because the native bar shows the commands.
     */
    public final void addSeparator(Object item, int prio) {
        if (commandMode > 0) {
            Command cmd = createCommand("", Command.STOP, prio);
            addItemCommand(item, cmd);
        }
    }

    /**
     * For the showing UiElement, the live selection is stored and the soft keys and menu are
     * rebuilt without the command, just as addItemCommand does.
     */
    public final void removeItemCommand(Object item, Command cmd) {
        if (item instanceof Displayable) {
            ((Displayable) item).removeCommand(cmd);
        } else {
            UiElement element = (UiElement) item;
            element.commands.removeElement(cmd);
            if (item.equals(currentScreen)) {
                element.savedSelection = selectedIndex;
                refreshScreen();
            }
        }
    }

    /**
     * Native screens get the listener through the platform. A UiElement keeps it in its listener
     * field, which handleCommand calls.
     */
    private void bindCommandListener(Object item, CommandListener listener) {
        if (item instanceof Displayable) {
            ((Displayable) item).setCommandListener(listener);
            return;
        }
        ((UiElement) item).listener = listener;
    }

    public final Command createCommand(String label, int commandType, int prio) {
        return new Command(label, commandType, prio);
    }

    /**
     * New canvas screens send their commands to app.
     */
    public final Object createScreen(String title) {
        UiElement result = UiElement.createScreen(title);
        bindCommandListener(result, app);
        return result;
    }

    public final boolean isOnStack(Object item) {
        return screenStack.contains(item);
    }

    /**
     * Wraps the item in a UiElement entry, appends it and refreshes the screen if it is showing.
     * It returns the new entry's index as found by indexOf. A null item adds nothing and returns
     * 0.
     */
    public final int appendItem(Object list, Object item) {
        UiElement screen = (UiElement) list;
        if (null != item) {
            UiElement entry = UiElement.wrap(item);
            screen.items.addElement(entry);
            updateScreen(screen);
            return screen.items.indexOf(entry);
        }
        return 0;
    }

    /**
     * Removes entries one at a time from the front until the vector is empty, then refreshes the
     * screen if it is showing.
     */
    public final void clearItems(Object item) {
        UiElement screen = (UiElement) item;
        for (Vector entries = screen.items; entries.size() > 0; entries.removeElementAt(0))
            ;
        updateScreen(screen);
    }

    /**
     * An alert here is an ordinary canvas screen: the title becomes the header, the text its
     * single entry, and saveCommand its one command, which refreshScreen then puts on a soft key.
     */
    public final Object createAlert(String title, String text, AlertType alertType) {
        Object result = createScreen(title);
        appendItem(result, text);
        bindCommandListener(result, app);
        addItemCommand(result, saveCommand);
        return result;
    }

    /**
     * Replaces all content with a single text entry.
     */
    public final void setItemText(Object item, String text) {
        clearItems(item);
        appendItem(item, text);
        updateScreen(item);
    }

    private UiElement makeEntry(String text, Image img, boolean wrap) {
        return UiElement.createImageText(text, img, wrap);
    }

    /**
     * A native Choice gets the text trimmed; UiElement entries keep it as given, and paintItems
     * trims when it draws. updateScreen is given currentScreen, so the showing screen is refreshed
     * whichever element got the entry.
     */
    public final void appendEntry(Object el, String text, Image img) {
        if (el instanceof Choice) {
            ((Choice) el).append(text.trim(), img);
        } else {
            UiElement element;
            // Types 2 to 101 keep entries in items, other types in their choiceGroup. Bit 2 of
            // flags is passed on as the wrap flag.
            if ((element = (UiElement) el).type > 1 && element.type < 102) {
                element.items.addElement(makeEntry(text, img, (element.flags & 2) == 2));
            } else {
                element.choiceGroup.append(text, img);
            }
        }
        updateScreen(currentScreen);
    }

    /**
     * Only UiElement tables of types 2 to 101 accept rows; anything else is left as it is. No
     * relayout happens here.
     */
    public final void appendRow(Object table, Image img, String c1t, String c1b, String c2t, String c2b) {
        UiElement element;
        if (table instanceof UiElement && (element = (UiElement) table).type > 1 && element.type < 102) {
            UiElement el = UiElement.createImageWithLabels(img, c1t, c1b, c2t, c2b);
            element.items.addElement(el);
        }
    }

    /**
     * Replaces the row in place. An index outside items makes the Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void setRow(Object table, int rowIndex, Image img, String c1t, String c1b, String c2t, String c2b) {
        if (table instanceof UiElement) {
            UiElement element;
            (element = (UiElement) table).items.removeElementAt(rowIndex);
            element.items.insertElementAt(UiElement.createImageWithLabels(img, c1t, c1b, c2t, c2b), rowIndex);
        }
    }

    /**
     * After the removal, the selection is pulled back into range. Example: five entries with entry
     * 4 selected; after one deletion the size is 4, so the selection moves to 3. A native Choice
     * is only adjusted when entries remain.
     */
    public final void deleteEntry(Object el, int entryIndex) {
        UiElement element;
        if (el instanceof Choice) {
            Choice choice = (Choice) el;
            choice.delete(entryIndex);
            if (choice.size() > 0) {
                if (choice.getSelectedIndex() < 0) {
                    choice.setSelectedIndex(0, true);
                }
                if (choice.getSelectedIndex() > choice.size() - 1) {
                    choice.setSelectedIndex(choice.size() - 1, true);
                }
            }
        } else if ((element = (UiElement) el).type == 104) {
            element.choiceGroup.delete(entryIndex);
            if (element.choiceGroup.getSelectedIndex() < 0) {
                element.choiceGroup.setSelectedIndex(0, true);
            }
            if (element.choiceGroup.getSelectedIndex() > element.choiceGroup.size() - 1) {
                element.choiceGroup.setSelectedIndex(element.choiceGroup.size() - 1, true);
            }
        } else {
            element.items.removeElementAt(entryIndex);
            // The showing multi-choice list (type 4) reads -1 and setting its index checks an
            // entry, so only its cursor is pulled back.
            if (element.type == 4 && element.equals(currentScreen)) {
                if (selectedIndex >= countEntries(element)) {
                    scrollToIndex(countEntries(element) - 1);
                }
            } else {
                if (getSelectedEntryIndex(element) < 0) {
                    setSelectedEntryIndex(element, 0, true);
                }
                if (getSelectedEntryIndex(element) >= countEntries(element)) {
                    setSelectedEntryIndex(element, countEntries(element) - 1, true);
                }
            }
        }
        updateScreen(currentScreen);
    }

    /**
     * The entry is built with makeEntry, like appendEntry does, so bit 2 of flags again decides
     * wrapping.
     */
    public final void insertEntry(Object el, int entryIndex, String text, Image img) {
        UiElement element;
        if (el instanceof Choice) {
            ((Choice) el).insert(entryIndex, text, img);
        } else if ((element = (UiElement) el).type == 104) {
            element.choiceGroup.insert(entryIndex, text, img);
        } else {
            element.items.insertElementAt(makeEntry(text, img, (element.flags & 2) == 2), entryIndex);
        }
        updateScreen(currentScreen);
    }

    /**
     * Type 104 counts its ChoiceGroup entries; every other UiElement counts items.
     */
    public final int countEntries(Object el) {
        if (el instanceof Choice) {
            return ((Choice) el).size();
        }
        UiElement element;
        if ((element = (UiElement) el).type == 104) {
            return element.choiceGroup.size();
        }
        return element.items.size();
    }

    /**
     * A native Choice is emptied one deletion at a time from index 0.
     */
    public final void clearEntries(Object el) {
        UiElement element;
        if (el instanceof Choice) {
            Choice choice = (Choice) el;
            while (choice.size() > 0) {
                choice.delete(0);
            }
        } else if ((element = (UiElement) el).type == 104) {
            element.choiceGroup.deleteAll();
        } else {
            element.items.removeAllElements();
        }
        updateScreen(currentScreen);
    }

    /**
     * The showing screen answers from the live selectedIndex, and other UiElement screens from the
     * savedSelection stored when they were left. Type 4 answers -1, like a multiple-choice native
     * Choice, and paintItems uses that -1 to draw check marks.
     */
    public final int getSelectedEntryIndex(Object el) {
        if (el instanceof Choice) {
            return ((Choice) el).getSelectedIndex();
        } else {
            UiElement element;
            if ((element = (UiElement) el).type == 104) {
                return element.choiceGroup.getSelectedIndex();
            }
            if (element.type == 4) {
                return -1;
            }
            if (el.equals(currentScreen)) {
                return selectedIndex;
            }
            return element.savedSelection;
        }
    }

    /**
     * Replaces the entry in place without a relayout. Type 104 goes through its ChoiceGroup.
     */
    public final void setEntry(Object el, int entryIndex, String text, Image img) {
        UiElement element;
        if (el instanceof Choice) {
            ((Choice) el).set(entryIndex, text, img);
        } else if ((element = (UiElement) el).type == 104) {
            element.choiceGroup.set(entryIndex, text, img);
        } else {
            element.items.removeElementAt(entryIndex);
            element.items.insertElementAt(makeEntry(text, img, (element.flags & 2) == 2), entryIndex);
        }
    }

    /**
     * On UiElement lists, each entry's wrapped field serves as its checked flag: handleCommand
     * toggles it on select and paintItems draws the check sprite from it. flags needs at least as
     * many slots as there are entries.
     */
    public final void getSelectedEntryFlags(Object el, boolean[] flags) {
        UiElement element;
        if (el instanceof Choice) {
            ((Choice) el).getSelectedFlags(flags);
        } else if ((element = (UiElement) el).type == 104) {
            element.choiceGroup.getSelectedFlags(flags);
        } else {
            Vector entries = element.items;
            for (int i = 0; i < entries.size(); ++i) {
                flags[i] = ((UiElement) entries.elementAt(i)).wrapped;
            }
        }
    }

    /**
     * Writes the checked flags back into each entry's wrapped field. flags needs at least one slot
     * per entry, and no repaint is requested here.
     */
    public final void setSelectedEntryFlags(Object el, boolean[] flags) {
        UiElement element;
        if (el instanceof Choice) {
            ((Choice) el).setSelectedFlags(flags);
        } else if ((element = (UiElement) el).type == 104) {
            element.choiceGroup.setSelectedFlags(flags);
        } else {
            Vector entries = element.items;
            for (int i = 0; i < entries.size(); ++i) {
                UiElement entry = (UiElement) entries.elementAt(i);
                entry.wrapped = flags[i];
            }
        }
    }

    /**
     * Negative indexes are ignored. A screen not showing only stores the index in savedSelection for
     * refreshScreen. On the showing screen, a multi-choice list (type 4) also sets that entry's
     * flag.
     */
    public final void setSelectedEntryIndex(Object el, int index, boolean selected) {
        if (index < 0) {
            return;
        }
        if (el instanceof Choice) {
            ((Choice) el).setSelectedIndex(index, selected);
        } else {
            UiElement element;
            if ((element = (UiElement) el).type == 104) {
                element.choiceGroup.setSelectedIndex(index, selected);
            } else if (!currentScreen.equals(el)) {
                element.savedSelection = index;
                return;
            } else {
                if (element.type == 4) {
                    ((UiElement) element.items.elementAt(index)).wrapped = selected;
                }
                selectedIndex = index;
                scrollToIndex(index);
            }
        }
        updateScreen(currentScreen);
    }

    /**
     * On list screens (type above 1), the offset comes straight from computeScrollOffset. On type
     * 1 screens, index 0 jumps to the top. Any other index scrolls one body line at a time,
     * relaying out after each step, until the row lies between firstSelectable and lastSelectable;
     * the search stops after 100 steps. -1 is ignored.
     */
    private void scrollToIndex(int index) {
        if (index == -1) {
            return;
        }
        UiElement screen;
        if (currentScreen instanceof UiElement && (screen = (UiElement) currentScreen).type > 1) {
            selectedIndex = index;
            scrollOffset = computeScrollOffset();
            needsLayout = true;
            layoutItems();
        } else if (index == 0) {
            scrollOffset = 0;
            selectedIndex = 0;
        } else {
            int steps = 0;
            needsLayout = true;
            layoutItems();
            selectedIndex = index;
            while (selectedIndex > lastSelectable || selectedIndex < firstSelectable) {
                needsLayout = true;
                layoutItems();
                // The index is written again on every pass because layoutItems may have moved
                // selectedIndex to firstSelectable.
                if ((selectedIndex = index) > lastSelectable) {
                    scrollOffset += lineHeight(bodyFont);
                } else if (selectedIndex < firstSelectable) {
                    scrollOffset -= lineHeight(bodyFont);
                }
                if (++steps > 100) {
                    break;
                }
            }
        }
    }

    /**
     * Sets bit 1 of flags, which handleEditKey tests before it feeds keypad presses into multi-tap
     * search on that screen.
     */
    public final void setItemInteractive(Object item) {
        if (item instanceof UiElement) {
            UiElement element = (UiElement) item;
            element.flags |= 1;
        }
    }

    public final void setItemWrapped(Object item) {
        if (item instanceof UiElement) {
            UiElement element = (UiElement) item;
            element.flags |= 4;
        }
    }

    /**
     * paintHeader reads the UiElement title on every paint, so the change shows on the next frame.
     */
    public final void setScreenTitle(Object item, String title) {
        if (item instanceof Screen) {
            ((Screen) item).setTitle(title);
            return;
        }
        ((UiElement) item).title = title;
    }

    public final Object createGroup(String groupTitle, int choiceType) {
        return UiElement.createChoice(groupTitle, choiceType);
    }

    /**
     * The returned element holds a TextField. paintItems draws it as a label plus a box, and fire
     * or a digit key opens it in openEditor.
     */
    public final Object createTextField(String label, String text, int maxSize, int constraints) {
        return UiElement.createTextField(label, text, maxSize, constraints);
    }

    /**
     * Reads the value held in the element's TextField, which the editor's save updates.
     */
    public final String getFieldText(Object textField) {
        return ((UiElement) textField).textField.getString();
    }

    public final void setFieldText(Object textField, String text) {
        ((UiElement) textField).textField.setString(text);
    }

    private String formatText(String text, int style) {
        return text;
    }

    /**
     * formatText returns the text unchanged. The box's commands go to app, not to this canvas.
     */
    public final TextBox createTextBox(String title, String text, int size, int constraints) {
        TextBox result = new TextBox(title, formatText(text, constraints), size, constraints);
        bindCommandListener(result, app);
        return result;
    }

    public final String getTextBoxText(Object textBox) {
        return ((TextBox) textBox).getString();
    }

    public final void setTextBoxText(Object textBox, String text) {
        TextBox box;
        (box = (TextBox) textBox).setString(formatText(text, box.getConstraints()));
    }

    /**
     * Canvas lists send their commands to app, like other canvas screens.
     */
    public final Object createSubMenu(String title, int menuFlags) {
        UiElement result = UiElement.createList(title, menuFlags);
        bindCommandListener(result, app);
        return result;
    }

    /**
     * A native List gets it as its select command. A canvas list gets it as an ordinary command,
     * so it takes part in the soft-key and menu assignment in refreshScreen.
     */
    public final void setListSelectCommand(Object list, Command selectCommand) {
        if (list instanceof List) {
            ((List) list).setSelectCommand(selectCommand);
        } else {
            addItemCommand(list, selectCommand);
        }
    }

    /**
     * The leaving screen's selection is stored in its savedSelection, which refreshScreen reads back
     * when it shows again. A true answer from listener event 9 cancels the push.
     */
    public final void pushScreen(Object screen) {
        if (currentScreen != null && currentScreen instanceof UiElement) {
            ((UiElement) currentScreen).savedSelection = selectedIndex;
        }
        if (notifyListener(9, screen, screen)) {
            return;
        }
        currentScreen = screenStack.push(screen);
        // Keys held or pressed on the old screen must not act on the new one.
        pressedKeys = 0;
        heldKeys = 0;
        // -1 hides the progress bar until a caller sets a new total.
        progressTotal = -1;
        refreshScreen();
        resetKeyState();
    }

    /**
     * Removes up to screenCount screens but never the bottom one, and only the first, topmost
     * screen's selection is saved. A true answer from event 8 stops the loop and leaves that
     * screen and everything below it in place. Example: with stack A, B, C and screenCount 5, C
     * and B are popped and A stays.
     */
    public final void popScreens(int screenCount) {
        // In commandMode 0, the leaving screen's native commands are removed first; refreshScreen
        // adds the new screen's commands.
        if (commandMode == 0) {
            for (int i = 0; i < cmds.length; ++i) {
                removeCommand(cmds[i]);
            }
        }
        boolean cancelled = false;
        for (int i = 0; !cancelled && i < screenCount; ++i) {
            if (screenStack.size() > 1) {
                Object screen = screenStack.peek();
                if (i == 0 && screen instanceof UiElement) {
                    ((UiElement) screen).savedSelection = selectedIndex;
                }
                if (notifyListener(8, screen, screen)) {
                    cancelled = true;
                    continue;
                }
                currentScreen = screenStack.pop();
            }
        }
        pressedKeys = 0;
        heldKeys = 0;
        refreshScreen();
        resetKeyState();
    }

    /**
     * Pops every screen, firing event 8 for each without using its answer, then pushes back the
     * screen that was on top, so afterwards the stack holds only that screen. Painting is
     * suspended meanwhile so no half-built state is drawn. On an empty stack, peek throws
     * EmptyStackException.
     */
    public final void popToRoot() {
        suspendPainting();
        Object popped = peekScreen();
        while (!screenStack.isEmpty()) {
            Object screen = screenStack.pop();
            notifyListener(8, screen, screen);
        }
        pushScreen(popped);
        resumePainting();
    }

    public final Object peekScreen() {
        return screenStack.peek();
    }

    /**
     * Shifts a command's own priority by its type, and lower values sort first: OK, STOP and
     * SCREEN by -5000, CANCEL and HELP by +5000, BACK by +8000, EXIT by +10000, and others
     * unchanged. Example: an OK at 0 becomes -5000, an ITEM at 3 stays 3 and a BACK at 0 becomes
     * 8000, giving the order OK, ITEM, BACK. A separator with priority 10 becomes -4990 and lands
     * between OKs of priority 0 and 20.
     */
    private int commandPriority(Command cmd) {
        int prio = cmd.getPriority();
        if (cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.STOP || cmd.getCommandType() == Command.SCREEN) {
            prio -= 5000;
        }
        if (cmd.getCommandType() == Command.CANCEL || cmd.getCommandType() == Command.HELP) {
            prio += 5000;
        }
        if (cmd.getCommandType() == Command.BACK) {
            prio += 8000;
        }
        if (cmd.getCommandType() == Command.EXIT) {
            prio += 10000;
        }
        return prio;
    }

    /**
     * Inserts after the last entry whose priority is strictly lower, which puts it before entries
     * of equal priority. Example: with [A -5000, B 0], a new C at 0 goes to index 1, giving [A, C,
     * B]. Commands of equal priority therefore end up in reverse order of insertion.
     */
    private void insertCommandSorted(Command cmd) {
        int prio = commandPriority(cmd);
        int insertAtIndex = 0;
        for (int i = 0; i < sortedCommands.size(); ++i) {
            int entryPriority = commandPriority((Command) sortedCommands.elementAt(i));
            if (entryPriority < prio) {
                insertAtIndex = i + 1;
            }
        }
        sortedCommands.insertElementAt(cmd, insertAtIndex);
    }

    /**
     * Looks first among the menu commands and then at the right soft key. paintSoftKeys uses the
     * result to decide whether the three-button layout shows a back tab, and handleNavigation runs
     * it on the clear key.
     */
    private Command findBackCommand() {
        if (cmds != null) {
            for (int i = 0; i < cmds.length; ++i) {
                Command cmd;
                if ((cmd = cmds[i]) != null && cmd.getCommandType() == Command.BACK) {
                    return cmd;
                }
            }
        }
        if (rightCommand != null && rightCommand.getCommandType() == Command.BACK) {
            return rightCommand;
        }
        return null;
    }

    /**
     * Shows the stack top and rebuilds everything that depends on it. For a canvas screen, the
     * selection comes back from savedSelection, the commands are sorted, a left and right soft-key
     * command are picked, and the rest go into cmds for the pop-up menu. Example with soft keys
     * not swapped: Open (OK), Info (ITEM) and Back (BACK) sort as Open, Info, Back. Open goes to
     * the left, and since three remain, the right soft key gets cancelCommand, which opens a menu
     * of Info and Back.
     */
    private void refreshScreen() {
        if (screenStack.empty()) {
            return;
        }
        currentScreen = screenStack.peek();
        if (currentScreen instanceof Displayable) {
            // A native screen takes over the display, so the frame loop stops; it starts again
            // when the canvas is shown.
            stopThread();
            app.display.setCurrent((Displayable) currentScreen);
        } else {
            startThread();
            app.display.setCurrent(this);
            UiElement el = (UiElement) currentScreen;
            scrollOffset = 0;
            menuOpen = false;
            selectedIndex = el.savedSelection;
            menuCursor = 0;
            leftCommand = rightCommand = null;
            Vector commands = el.commands;
            sortedCommands = new Vector();
            int commandIndex;
            // In commandMode 0 all commands go on the native bar, and the soft-key fields stay
            // null so paintSoftKeys draws nothing.
            if (commandMode == 0) {
                if (cmds != null) {
                    for (int i = 0; i < cmds.length; ++i) {
                        removeCommand(cmds[i]);
                    }
                }
                for (commandIndex = 0; commandIndex < commands.size(); ++commandIndex) {
                    Command cmd = (Command) commands.elementAt(commandIndex);
                    addCommand(cmd);
                    insertCommandSorted(cmd);
                }
                leftCommand = rightCommand = null;
            } else {
                for (commandIndex = 0; commandIndex < commands.size(); ++commandIndex) {
                    insertCommandSorted((Command) commands.elementAt(commandIndex));
                }
                // The left soft key gets the first OK or SCREEN command in sorted order. With
                // exactly two commands they simply split left and right. With more, the left one
                // leaves the list and the right key becomes the menu opener. A lone command that
                // is not OK or SCREEN goes to the right.
                if (!swapSoftKeys) {
                    for (commandIndex = 0; commandIndex < sortedCommands.size(); ++commandIndex) {
                        Command cmd;
                        if ((cmd = (Command) sortedCommands.elementAt(commandIndex)).getCommandType() == Command.OK || cmd.getCommandType() == Command.SCREEN) {
                            leftCommand = cmd;
                            break;
                        }
                    }
                    if (sortedCommands.size() == 2) {
                        leftCommand = (Command) sortedCommands.elementAt(0);
                        rightCommand = (Command) sortedCommands.elementAt(1);
                    } else if (sortedCommands.size() > 1) {
                        sortedCommands.removeElement(leftCommand);
                        rightCommand = cancelCommand;
                    } else if (sortedCommands.size() == 1 && leftCommand == null) {
                        rightCommand = (Command) sortedCommands.elementAt(0);
                    }
                    // The three-button layout has its own back tab, fed by findBackCommand, so a
                    // BACK command is not also shown in the right slot.
                    if (threeButtonLayout && rightCommand != null && rightCommand.getCommandType() == Command.BACK) {
                        rightCommand = null;
                    }
                } else {
                    // Mirror of the branch above with the sides exchanged: the right key gets the
                    // last BACK command found, and the left key becomes the menu opener when more
                    // than two commands remain.
                    for (commandIndex = 0; commandIndex < sortedCommands.size(); ++commandIndex) {
                        Command cmd;
                        if ((cmd = (Command) sortedCommands.elementAt(commandIndex)).getCommandType() == Command.BACK) {
                            rightCommand = cmd;
                        }
                    }
                    if (sortedCommands.size() == 2) {
                        leftCommand = (Command) sortedCommands.elementAt(0);
                        rightCommand = (Command) sortedCommands.elementAt(1);
                    } else if (sortedCommands.size() > 1) {
                        sortedCommands.removeElement(rightCommand);
                        leftCommand = cancelCommand;
                    } else if (sortedCommands.size() == 1 && rightCommand == null) {
                        leftCommand = (Command) sortedCommands.elementAt(0);
                    }
                }
            }
            // Whatever is left in the sorted list becomes the menu.
            sortedCommands.copyInto(cmds = new Command[sortedCommands.size()]);
            sortedCommands = null;
            // swapCommands exchanges the two soft keys, and the saved pair records the swapped
            // result so closeMenu restores the same sides.
            if (swapCommands) {
                savedLeftCommand = rightCommand;
                savedRightCommand = leftCommand;
                rightCommand = savedRightCommand;
                leftCommand = savedLeftCommand;
            } else {
                savedLeftCommand = leftCommand;
                savedRightCommand = rightCommand;
            }
            updateScreen(currentScreen);
        }
        repaintIfNeeded();
    }

    /**
     * With repaintOnChange, the canvas repaints only when its state changes, and run skips its
     * per-frame repaint; forceRepaint also flushes the paint before returning. With
     * repaintOnChange off, this does nothing, because the frame loop repaints every frame.
     */
    private void repaintIfNeeded() {
        if (repaintOnChange) {
            super.repaint();
            if (forceRepaint) {
                super.serviceRepaints();
            }
        }
    }

    /**
     * Coming back to the canvas ends the idle screen, counts as activity and restarts the frame
     * loop.
     */
    public final void showNotify() {
        super.showNotify();
        idleScreen = false;
        resumeFromIdle();
        startThread();
    }

    public final void hideNotify() {
        // A hide notified after the canvas was shown again (a setCurrent of the showing canvas)
        // leaves it showing.
        if (app.display.getCurrent() == this) return;
        super.hideNotify();
        // idleScreen follows idleScreenEnabled, and the forced repaint draws the idle message
        // while the canvas is hidden; showNotify clears it again on return.
        idleScreen = idleScreenEnabled;
        super.repaint();
        super.serviceRepaints();
        stopThread();
    }

    /**
     * Frame loop at low priority aiming at one frame per 100 ms. frameTime carries the measured length of
     * the previous iteration into updateFrame, and the first frame assumes 100 ms. Exceptions are
     * swallowed so one bad frame does not end the loop.
     */
    public final void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // startThread set the flag; an old loop that a quick stop and start left running sees
        // that it is no longer the loop thread and ends.
        loopThread = Thread.currentThread();
        long frameTime = 100L;
        long frameStart = System.currentTimeMillis();
        while (threadRunning && loopThread == Thread.currentThread()) {
            try {
                if (currentScreen != null) {
                    // Without repaintOnChange, every frame requests a repaint, which keeps
                    // scrolling text and the spinner moving.
                    if (!repaintOnChange) {
                        super.repaint();
                        if (forceRepaint) {
                            super.serviceRepaints();
                        }
                    }
                    updateFrame(frameTime);
                }
                // frameStart is taken after the previous sleep, so this measures only the work of
                // the current iteration, and the sleep tops the iteration up to 100 ms. Example:
                // 30 ms of work leads to a 70 ms sleep, and the next updateFrame receives 30.
                frameTime = ((frameTime = System.currentTimeMillis()) - frameStart);
                if (frameTime < 100L) {
                    AppState.sleep(100L - frameTime);
                }
                frameStart = System.currentTimeMillis();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads layout, behavior flags, key codes, fonts and images from config through AppState. A
     * width or height of -1 means the canvas's own size, and the matching center is derived right
     * after. The body font and the width minus 5 are handed to UiElement's static wrap settings,
     * and AppState.releaseMemory runs last.
     */
    private void loadConfig() throws IOException {
        if ((screenWidth = AppState.getInt(config, 1, 128)) == -1) {
            screenWidth = getWidth();
        }
        centerX = (screenWidth >> 1);
        if ((screenHeight = AppState.getInt(config, 2, 128)) == -1) {
            screenHeight = getHeight();
        }
        centerY = (screenHeight >> 1);
        hasBackdrop = AppState.getBoolean(config, 66, true);
        if (hasBackdrop) {
            backdrop = app.model.getImage(33);
        }
        commandMode = AppState.getInt(config, 51, 2);
        typeAhead = AppState.getBoolean(config, 53, false);
        swapSoftKeys = AppState.getBoolean(config, 55, true);
        iconLeft = AppState.getBoolean(config, 52, true);
        repeatKeys = AppState.getBoolean(config, 56, true);
        headerMinHeight = AppState.getInt(config, 54, 0);
        threeButtonLayout = AppState.getBoolean(config, 57, false);
        swapCommands = AppState.getBoolean(config, 58, false);
        repaintOnChange = AppState.getBoolean(config, 59, false);
        forceRepaint = AppState.getBoolean(config, 60, false);
        wrapNavigation = AppState.getBoolean(config, 61, false);
        directPaint = AppState.getBoolean(config, 63, true);
        idleScreenEnabled = AppState.getBoolean(config, 65, true);
        flatStyle = AppState.getBoolean(config, 67, false);
        hasBackdrop = AppState.getBoolean(config, 66, true);
        palette = new int[4];
        palette[0] = 0xffffff;
        palette[1] = 0x04427c;
        palette[2] = 0x346a9c;
        palette[3] = 0x9cbacc;
        keyLeftSoft = AppState.getInt(config, 100, -6);
        keyRightSoft = AppState.getInt(config, 101, -7);
        keyLeft = AppState.getInt(config, 102, -3);
        keyRight = AppState.getInt(config, 103, -4);
        keyUp = AppState.getInt(config, 104, -1);
        keyDown = AppState.getInt(config, 105, -2);
        keyFire = AppState.getInt(config, 106, -5);
        keyClear = AppState.getInt(config, 107, -11);
        keyBack = AppState.getInt(config, 108, 100);
        // Each font record pairs the Font made by createFont with four margins read from the
        // config keys that follow its font key.
        bodyFont = new Object[2];
        bodyFont[0] = createFont(AppState.getInt(config, 20, Font.STYLE_PLAIN));
        bodyFont[1] = new int[4];
        ((int[]) bodyFont[1])[0] = AppState.getInt(config, 21, 0);
        ((int[]) bodyFont[1])[1] = AppState.getInt(config, 22, 0);
        ((int[]) bodyFont[1])[2] = AppState.getInt(config, 23, 0);
        ((int[]) bodyFont[1])[3] = AppState.getInt(config, 24, 0);
        headerFont = new Object[2];
        headerFont[0] = createFont(AppState.getInt(config, 30, Font.STYLE_PLAIN));
        headerFont[1] = new int[4];
        ((int[]) headerFont[1])[0] = AppState.getInt(config, 31, 0);
        ((int[]) headerFont[1])[1] = AppState.getInt(config, 32, 0);
        ((int[]) headerFont[1])[2] = AppState.getInt(config, 33, 0);
        ((int[]) headerFont[1])[3] = AppState.getInt(config, 34, 0);
        // Sheets are loaded in the order arrow, frame (skipped in flatStyle), check, which is the
        // order their slots fill. paintTab uses arrow frames 0 and 1, paintFrame uses frames 0 to
        // 7 of the frame sheet, and paintItems uses check frames 0 to 3.
        arrowSprite = loadSprite(43, 4);
        if (!flatStyle) {
            frameSprite = loadSprite(39, 9);
        }
        checkSprite = loadSprite(49, 4);
        iconImage = Image.createImage("/i.png");
        pauseImage = app.model.getImage(55);
        UiElement.wrapFont = bodyFont;
        UiElement.wrapWidth = screenWidth - 5;
        AppState.releaseMemory(true);
    }

    /**
     * One frame of work on the loop thread: refresh the timestamp, run the pause logic, then
     * handle the menu or navigation with the keys pressed since the last frame. pressedKeys is
     * cleared only afterwards, so every handler in the frame sees the same bits, and then the idle
     * timer is checked.
     */
    private void updateFrame(long timeDelta) {
        timestampAge += timeDelta;
        if (timestampAge > 30000) {
            timestampAge = 0;
            timeStamp = formatTimestamp();
        }
        System.currentTimeMillis();
        updatePauseState(timeDelta, pressedKeys);
        if (menuOpen) {
            handleMenuInput();
        } else {
            handleNavigation();
        }
        pressedKeys = 0;
        repaintAfterIdle();
    }

    /**
     * Builds the cached list image once, with the list drawn from y 0. It stays until paint sets
     * offscreen to null.
     */
    public final void initOffscreen(int width, int height) {
        if (offscreen == null) {
            offscreen = Image.createImage(width, height);
            offscreenGraphics = offscreen.getGraphics();
            offscreenGraphics.setColor(0xE5E5E5);
            offscreenGraphics.fillRect(0, 0, width, height);
            paintItems(offscreenGraphics, 0, height);
        }
    }

    /**
     * Drawing order: background, header, progress bar, soft keys, item list, menu, pause overlay.
     * Each earlier part returns the height it used, and what remains becomes viewHeight. Any
     * exception ends the frame's drawing silently.
     */
    public final void paint(Graphics g) {
        try {
            if (paintSuspended) {
                return;
            }
            // Splash drawn before loadConfig has finished: the backdrop if one is loaded, and a
            // loading string at the bottom.
            if (!initialized) {
                if (backdrop != null) {
                    g.drawImage(backdrop, centerX, centerX, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0x408c);
                g.drawString(app.model.getString(95), centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            if (idleScreen) {
                paintIdleScreen(g);
                return;
            }
            // Native screens and an empty stack leave the canvas undrawn except for the pause
            // overlay.
            if (currentScreen == null || !(currentScreen instanceof UiElement)) {}
            else {
                // A grey background marks the list as inactive while the menu or the pause box is
                // on top.
                if (menuOpen || paused) {
                    g.setColor(0xE5E5E5);
                } else {
                    g.setColor(0xFFFFFF);
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                int y = paintHeader(g);
                y += paintProgress(g, y);
                int softKeysHeight = paintSoftKeys(g);
                viewHeight = screenHeight - y - softKeysHeight;
                // With directPaint off and the menu open, the item list is drawn once into an
                // offscreen image and reused while the menu stays open. Drawing the list directly
                // drops that image, so it is rebuilt next time.
                if (directPaint || !menuOpen) {
                    paintItems(g, y, viewHeight);
                    offscreen = null;
                } else {
                    initOffscreen(screenWidth, viewHeight);
                    g.drawImage(offscreen, 0, y, Graphics.TOP | Graphics.LEFT);
                }
                paintMenu(g, y, viewHeight);
            }
            paintPauseOverlay(g);
        } catch (Exception ez) {
        }
    }

    private int paintHeader(Graphics g) {
        int topBandHeight = Math.max(lineHeight(bodyFont) + 2, headerMinHeight);
        int y = ((topBandHeight + lineHeight(headerFont)) + 2);
        g.setColor(0x408c);
        g.fillRect(0, y - (lineHeight(headerFont) + 2), screenWidth, lineHeight(headerFont) + 2);
        if (iconLeft) {
            paintTab(g, 1, 0, 0, iconImage.getWidth() * 2, y);
            // Spinner: a 3 by 3 grid of squares one third of the icon width each, with a red
            // center. The eight outer cells take consecutive palette colors going left-middle,
            // bottom row, right column and top row, starting from a phase that advances every 225
            // ms.
            if (spinnerEnabled) {
                final int startX = iconImage.getWidth() >> 1, startY = (y >> 1) - (iconImage.getWidth() >> 1);
                final int squareWidth = iconImage.getWidth() / 3;
                final int initialColor = (int) ((System.currentTimeMillis() % 900) / 225);
                int colorIndex = initialColor;
                g.setColor(0xff0000);
                g.fillRect(startX + squareWidth, startY + squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX, startY + squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX, startY + 2 * squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + squareWidth, startY + 2 * squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + 2 * squareWidth, startY + 2 * squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + 2 * squareWidth, startY + squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + 2 * squareWidth, startY, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + squareWidth, startY, squareWidth, squareWidth);
                g.setColor(palette[(colorIndex % 4)]);
                g.fillRect(startX, startY, squareWidth, squareWidth);
            } else {
                // The icon is centered in a tab twice its width, spanning the full header height.
                g.drawImage(iconImage, iconImage.getWidth(), y >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0x408c);
            drawTimestamp(g, iconImage.getWidth() * 2 + 2, 1, screenWidth - iconImage.getWidth() * 2 - 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            String title = ((UiElement) currentScreen).title;
            drawText(g, headerFont, title, iconImage.getWidth() * 2, y - (lineHeight(headerFont) + 1), screenWidth - iconImage.getWidth() * 2, Graphics.TOP | Graphics.LEFT);
        } else {
            // Mirror layout with the icon tab on the right. The timestamp is right-aligned against
            // the tab and the title starts at x 2.
            paintTab(g, 0, screenWidth - iconImage.getWidth() * 2, 0, iconImage.getWidth() * 2, y);
            if (spinnerEnabled) {
                final int startX = screenWidth - (iconImage.getWidth() >> 1), startY = (y >> 1) - (iconImage.getWidth() >> 1);
                final int squareWidth = iconImage.getWidth() / 3;
                final int initialColor = (int) ((System.currentTimeMillis() % 900) / 225);
                int colorIndex = initialColor;
                g.setColor(0xff0000);
                g.fillRect(startX + squareWidth, startY + squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX, startY + squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX, startY + 2 * squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + squareWidth, startY + 2 * squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + 2 * squareWidth, startY + 2 * squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + 2 * squareWidth, startY + squareWidth, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + 2 * squareWidth, startY, squareWidth, squareWidth);
                g.setColor(palette[((colorIndex++) % 4)]);
                g.fillRect(startX + squareWidth, startY, squareWidth, squareWidth);
                g.setColor(palette[(colorIndex % 4)]);
                g.fillRect(startX, startY, squareWidth, squareWidth);
            } else {
                g.drawImage(iconImage, screenWidth - iconImage.getWidth(), y >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawTimestamp(g, screenWidth - iconImage.getWidth() * 2 - 2, 1, screenWidth - iconImage.getWidth() * 2 - 2, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xffffff);
            String title = ((UiElement) currentScreen).title;
            drawText(g, headerFont, title, 2, y - (lineHeight(headerFont) + 1), screenWidth - iconImage.getWidth() * 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xff0000);
        g.drawLine(0, y, screenWidth, y);
        return y + 1;
    }

    /**
     * Returns the height of the soft-key band, which paint subtracts from the item area;
     * commandMode 0 reserves none because the native bar shows the commands. The three-button
     * layout splits the width into thirds: the left command, the right command centered in the
     * middle, and a back tab on the right whenever a back command exists or the menu is open. The
     * two-button layout gives each command half the width, with a rounded tab next to the center.
     */
    private int paintSoftKeys(Graphics g) {
        int softKeysHeight = lineHeight(bodyFont) + 2;
        if (commandMode == 0) {
            return 0;
        } else if (threeButtonLayout) {
            int softKeyWidth = screenWidth / 3;
            if (findBackCommand() != null || menuOpen) {
                g.setColor(0x408c);
                paintTab(g, 0, screenWidth - softKeyWidth, screenHeight - softKeysHeight, softKeyWidth, softKeysHeight);
                g.setColor(0xffffff);
                drawText(g, bodyFont, app.model.getString(94), screenWidth, screenHeight - softKeysHeight + 1, softKeyWidth, Graphics.TOP | Graphics.RIGHT);
            }
            if (leftCommand != null) {
                // The field is read again inside, because the frame thread can set it to null
                // (pause prompt) while painting runs.
                synchronized (leftCommand) {
                    g.setColor(0x408c);
                    paintTab(g, 1, 0, screenHeight - softKeysHeight, softKeyWidth, softKeysHeight);
                    g.setColor(0xffffff);
                    if (leftCommand != null) {
                        drawText(g, bodyFont, leftCommand.getLabel(), 1, screenHeight - softKeysHeight + 1, softKeyWidth - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (rightCommand != null) {
                synchronized (rightCommand) {
                    g.setColor(0x408c);
                    paintTab(g, 0, softKeyWidth, screenHeight - softKeysHeight, softKeyWidth - spriteWidth(arrowSprite), softKeysHeight);
                    paintTab(g, 1, softKeyWidth + softKeyWidth - spriteWidth(arrowSprite), screenHeight - softKeysHeight, spriteWidth(arrowSprite), softKeysHeight);
                    g.setColor(0xffffff);
                    if (rightCommand != null) {
                        drawText(g, bodyFont, rightCommand.getLabel(), centerX, screenHeight - softKeysHeight + 1, softKeyWidth, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        } else {
            if (leftCommand != null) {
                synchronized (leftCommand) {
                    g.setColor(0x408c);
                    paintTab(g, 1, centerX - spriteWidth(arrowSprite) - 2, screenHeight - softKeysHeight, spriteWidth(arrowSprite), softKeysHeight);
                    g.fillRect(0, screenHeight - softKeysHeight, centerX - spriteWidth(arrowSprite) - 2, softKeysHeight);
                    g.setColor(0xffffff);
                    if (leftCommand != null) {
                        drawText(g, bodyFont, leftCommand.getLabel(), 1, screenHeight - softKeysHeight + 1, centerX - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (rightCommand != null) {
                synchronized (rightCommand) {
                    g.setColor(0x408c);
                    paintTab(g, 0, (screenWidth >> 1) + 2, screenHeight - softKeysHeight, spriteWidth(arrowSprite), softKeysHeight);
                    g.fillRect((centerX + spriteWidth(arrowSprite) + 2), screenHeight - softKeysHeight, centerX - spriteWidth(arrowSprite) - 2, softKeysHeight);
                    g.setColor(0xffffff);
                    if (rightCommand != null) {
                        drawText(g, bodyFont, rightCommand.getLabel(), screenWidth - 1, screenHeight - softKeysHeight + 1, centerX - 1, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
        return softKeysHeight;
    }

    // text wider than availableWidth scrolls horizontally over time
    private void drawText(Graphics g, Object[] fontData, String text, int x, int y, int availableWidth, int anchor) {
        Font font;
        int[] margin;
        int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
        font = (Font) fontData[0];
        margin = ((int[]) fontData[1]);
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= Math.min(textWidth(fontData, text), availableWidth);
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (Math.min(textWidth(fontData, text), availableWidth) >> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y = y - lineHeight(fontData);
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y = y - (lineHeight(fontData) >> 1);
        }
        g.clipRect(x, y, availableWidth, lineHeight(fontData));
        g.setFont(font);
        int drawingOffset = 0;
        x += margin[0];
        y += margin[1];
        // Scroll example: text 150 px wide in 100 px gives an overflow of 60 px and a cycle of
        // 12000 ms. The text moves left linearly from 5 px inside the start to end 5 px before the
        // right edge, then jumps back.
        if (textWidth(fontData, text) > availableWidth) {
            drawingOffset = (textWidth(fontData, text) - availableWidth + 10);
            long duration = drawingOffset * 200;
            drawingOffset = (int) (drawingOffset * ((System.currentTimeMillis()) % duration) / duration);
            x -= drawingOffset;
            x += 5;
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int textWidth(Object[] fontData, String text) {
        Font font;
        return (font = (Font) fontData[0]).stringWidth(text);
    }

    /**
     * Rows are the font height plus margin 3, and every layout computation in this canvas uses
     * this value.
     */
    private static int lineHeight(Object[] fontData) {
        Font font;
        int[] margin;
        return (font = (Font) fontData[0]).getHeight() + (margin = (int[]) fontData[1])[3];
    }

    /**
     * Unpacks one int into face (bits 32 and 64), style (bits 1, 2 and 4) and size (bits 8 and
     * 16), matching the MIDP Font constants. Example: 32 | 1 | 16 gives FACE_MONOSPACE, STYLE_BOLD
     * and SIZE_LARGE, and the default 0 gives the system, plain, medium font.
     */
    private final Font createFont(int fontCode) {
        return Font.getFont(fontCode & 96, fontCode & 7, fontCode & 24);
    }

    // frame 0 has the rounded corner on the left, frame 1 on the right
    private void paintTab(Graphics g, int frame, int x, int y, int w, int h) {
        // Draws the corner sprite, then fills the rest of the sprite's rows beside it and
        // everything below the sprite's height with the tab color. The method ends with the clip
        // reset to the whole screen, not to the caller's clip.
        g.setClip(x, y, w, h);
        g.setColor(0x408c);
        switch (frame) {
        case 0:
            {
                drawSprite(g, arrowSprite, frame, x, y, Graphics.TOP | Graphics.LEFT);
                g.fillRect(x + spriteWidth(arrowSprite), y, w - spriteWidth(arrowSprite), h);
                g.fillRect(x, y + spriteHeight(arrowSprite), w, h - spriteHeight(arrowSprite));
                break;
            }
        case 1:
            {
                drawSprite(g, arrowSprite, frame, x + w, y, Graphics.TOP | Graphics.RIGHT);
                g.fillRect(x, y, w - spriteWidth(arrowSprite), h);
                g.fillRect(x, y + spriteHeight(arrowSprite), w, h - spriteHeight(arrowSprite));
                break;
            }
        default:
            break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the selection box. flatStyle uses a plain fill one pixel short at top and bottom.
     * Otherwise, frames 0 to 3 give the corners, the edges are tiled one cornerWidth apart under a
     * clip that cuts the last tile, and the center is filled. cornerWidth serves as both width and
     * height of a frame. The color is left at 0x408c for the text drawn next.
     */
    private void paintFrame(Graphics g, int x, int y, int w, int h) {
        if (flatStyle) {
            g.setColor(0xBBC6E2);
            g.fillRect(x, y + 1, w, h - 2);
        } else {
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();
            // The frame sheet is loaded on first use when loadConfig skipped it.
            if (frameSprite < 0) {
                frameSprite = loadSprite(39, 9);
            }
            int cornerWidth = spriteWidth(frameSprite);
            // frames 0-3 are the corners, 4-7 the top, bottom, left and right edges
            drawSprite(g, frameSprite, 0, x, y, Graphics.TOP | Graphics.LEFT);
            drawSprite(g, frameSprite, 1, x + w - cornerWidth, y, Graphics.TOP | Graphics.LEFT);
            drawSprite(g, frameSprite, 2, x, y + h - cornerWidth, Graphics.TOP | Graphics.LEFT);
            drawSprite(g, frameSprite, 3, x + w - cornerWidth, y + h - cornerWidth, Graphics.TOP | Graphics.LEFT);
            int edgeX = (x + cornerWidth),
             edgeY = y,
             edgeWidth = (w - (cornerWidth << 1)),
             edgeHeight = cornerWidth,
             edgeEndX = edgeX + edgeWidth,
             edgeEndY;
            g.setClip(edgeX, edgeY, edgeWidth, edgeHeight);
            for (int tileX = edgeX; tileX < edgeEndX; tileX += cornerWidth) {
                drawSprite(g, frameSprite, 4, tileX, edgeY, Graphics.TOP | Graphics.LEFT);
            }
            edgeX = (x + cornerWidth);
            edgeY = (y + h - cornerWidth);
            edgeWidth = (w - (cornerWidth << 1));
            edgeHeight = cornerWidth;
            edgeEndX = edgeX + edgeWidth;
            g.setClip(edgeX, edgeY, edgeWidth, edgeHeight);
            for (int tileX = edgeX; tileX < edgeEndX; tileX += cornerWidth) {
                drawSprite(g, frameSprite, 5, tileX, edgeY, Graphics.TOP | Graphics.LEFT);
            }
            edgeX = x;
            edgeY = (y + cornerWidth);
            edgeWidth = cornerWidth;
            edgeHeight = (h - (cornerWidth << 1));
            edgeEndY = edgeY + edgeHeight;
            g.setClip(edgeX, edgeY, edgeWidth, edgeHeight);
            for (int tileY = edgeY; tileY < edgeEndY; tileY += cornerWidth) {
                drawSprite(g, frameSprite, 6, edgeX, tileY, Graphics.TOP | Graphics.LEFT);
            }
            edgeX = (x + w - cornerWidth);
            edgeY = (y + cornerWidth);
            edgeWidth = cornerWidth;
            edgeHeight = (h - (cornerWidth << 1));
            edgeEndY = edgeY + edgeHeight;
            g.setClip(edgeX, edgeY, edgeWidth, edgeHeight);
            for (int tileY = edgeY; tileY < edgeEndY; tileY += cornerWidth) {
                drawSprite(g, frameSprite, 7, edgeX, tileY, Graphics.TOP | Graphics.LEFT);
            }
            edgeX = (x + cornerWidth);
            edgeY = (y + cornerWidth);
            edgeWidth = (w - (cornerWidth << 1));
            edgeHeight = (h - (cornerWidth << 1));
            g.setColor(0xBBC6E2);
            g.setClip(edgeX, edgeY, edgeWidth, edgeHeight);
            g.fillRect(edgeX, edgeY, edgeWidth, edgeHeight);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        g.setColor(0x408c);
    }

    /**
     * Draws a track in color1 and a thumb in color2 at position/maxPosition along the width
     * (orientation 0) or the height (any other value). The thumb is the track length divided by
     * maxPosition but at least 20 px, and its start is clamped so it ends 1 px inside the track.
     * Example: vertical, h 100, maxPosition 200, position 50 gives a 20 px thumb at y + 26. When
     * maxPosition is 0 or less, only the track is drawn.
     */
    private void paintProgressBar(Graphics g, int x, int y, int w, int h, int color1, int color2, int orientation, int position, int maxPosition) {
        g.setColor(color1);
        g.fillRect(x, y, w, h);
        g.setColor(color2);
        if (maxPosition > 0) {
            if (orientation == 0) {
                int barWidth = (Math.max(w / maxPosition, 20));
                g.fillRect(Math.min((x + (w * position / maxPosition) + 1), (x + w - barWidth - 1)), (y + 1), barWidth, (h - 2));
            } else {
                int barHeight = (Math.max(h / maxPosition, 20));
                g.fillRect((x + 1), Math.min((y + (h * position / maxPosition) + 1), (y + h - barHeight - 1)), (w - 2), barHeight);
            }
        }
    }

    /**
     * Takes the first slot whose width is still 0 in a three-slot table created on first use. A
     * missing image returns -1 and leaves the slot free for the next load.
     */
    private int loadSprite(int imageId, int frames) {
        int slot = 0;
        if (spriteSheets == null) {
            spriteSheets = new Image[3];
            spriteWidths = new int[3];
        }
        while (spriteWidths[slot] != 0) {
            ++slot;
        }
        spriteSheets[slot] = app.model.getImage(imageId);
        if (spriteSheets[slot] != null) {
            spriteWidths[slot] = spriteSheets[slot].getWidth() / frames;
            return slot;
        }
        return -1;
    }

    /**
     * Frames sit side by side in the sheet, and frame n is shown by drawing the whole sheet
     * shifted left by n frame widths under a clip one frame wide. The clip is intersected with the
     * caller's clip, and nothing is drawn when that is empty. The frame width also serves as the
     * frame height. Example: width 10, frame 2 at x 50 draws the sheet at x 30, clipped to 50 to
     * 60.
     */
    private void drawSprite(Graphics g, int slot, int frame, int x, int y, int anchor) {
        int frameWidth = spriteWidths[slot];
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (frameWidth / 2);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y = y - frameWidth;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y = y - (frameWidth / 2);
        }
        int savedClipX, savedClipY, savedClipWidth, savedClipHeight, clipX, clipWidth, clipY, clipHeight;
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        clipX = x < savedClipX ? savedClipX : x;
        clipY = y < savedClipY ? savedClipY : y;
        clipWidth = Math.min(savedClipX + savedClipWidth, x + frameWidth) - clipX;
        clipHeight = Math.min(savedClipY + savedClipHeight, y + frameWidth) - clipY;
        if (clipWidth > 0 && clipHeight > 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(spriteSheets[slot], x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * The sheet holds a single row of frames, so its full height is the frame height.
     */
    private int spriteHeight(int slot) {
        return spriteSheets[slot].getHeight();
    }

    private int spriteWidth(int slot) {
        return spriteWidths[slot];
    }

    /**
     * Every command first asks to close the menu; listener event 1 can keep it open. On a type 4
     * list, SELECT toggles the checked flag of the entry under selectedIndex before the screen's
     * listener sees the command. The listener gets this canvas as the source.
     */
    private void handleCommand(Command cmd) {
        tryCloseMenu();
        if (cmd.equals(List.SELECT_COMMAND) && currentScreen instanceof UiElement && ((UiElement) currentScreen).type != 1) {
            UiElement el;
            if ((el = (UiElement) currentScreen).type == 4) {
                UiElement entry = (UiElement) el.items.elementAt(selectedIndex);
                entry.wrapped = !entry.wrapped;
            }
        }
        ((UiElement) currentScreen).listener.commandAction(cmd, this);
        repaintIfNeeded();
    }

    // keyCode 64 is the left soft key, 128 the right one
    private boolean handleSoftKey(int keyCode) {
        // With the menu open, the soft key showing okCommand runs the menu entry under menuCursor.
        // With the menu closed and no pause prompt pending, the soft key showing cancelCommand
        // (placed by refreshScreen when commands overflow) opens the menu. Returns true when it
        // used the key.
        if (keyCode == 64 && leftCommand == okCommand) {
            if (!menuOpen || currentScreen == null || ((UiElement) currentScreen).listener == null) {}
            else {
                handleCommand(cmds[menuCursor]);
                return true;
            }
        } else if (keyCode == 128 && rightCommand == okCommand) {
            if (!menuOpen || currentScreen == null || ((UiElement) currentScreen).listener == null) {}
            else {
                handleCommand(cmds[menuCursor]);
                return true;
            }
        } else if (pausePending || menuOpen) {}
        else {
            if ((keyCode == 128 && rightCommand == cancelCommand) || (keyCode == 64 && leftCommand == cancelCommand)) {
                tryOpenMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Does anything only while a row is selected. It returns true when the key opened an editor or
     * a listener took event 2, and handleKey then skips all other handling of that key.
     */
    private boolean handleEditKey(int keyCode) {
        UiElement item;
        if ((item = getSelectedItem()) != null) {
            UiElement screen = (UiElement) currentScreen;
            // Digits, '#' and '*' on a selected text field (103) or input item (107) open the
            // editor. Other keys feed multi-tap search on screens marked by setItemInteractive.
            // With typeAhead, letters on such a field open the editor too, and on other rows they
            // select by letter.
            if (item == null || !(item.type == 103 || item.type == 107) || !((keyCode >= '0' && keyCode <= '9') || (keyCode == '#') || (keyCode == '*'))) {
                if (typeAhead && keyCode >= 'A' && (item.type == 103 || item.type == 107)) {} else {
                    if (screen != null && screen.type != 1 && (screen.flags & 1) == 1) {
                        handleMultiTap(keyCode);
                    }
                    return false;
                }
            }
            if (item.type == 103) {
                if (notifyListener(2, item, currentScreen)) {
                    return true;
                }
                TextField field;
                openEditor((field = item.textField).getLabel(), field.getString(), field.getMaxSize(), field.getConstraints());
            } else if (item.type == 107) {
                if (notifyListener(2, item, currentScreen)) {
                    return true;
                }
                // Input items open with a 20000 character limit and no input constraints.
                openEditor(item.title, item.text, 20000, TextField.ANY);
            }
            return true;
        }
        return false;
    }

    /**
     * Soft keys run their command at once on the key event, not in the frame loop. A left key
     * showing okCommand outside the menu sends List.SELECT_COMMAND, the same command a fire press
     * sends on list screens.
     */
    private void dispatchSoftKey(int keyCode) {
        if (paused) {
            return;
        }
        if (handleSoftKey(keyCode)) {
            return;
        }
        if (currentScreen == null || ((UiElement) currentScreen).listener == null) {
            return;
        }
        if (keyCode == 64 && leftCommand != null) {
            if (leftCommand.equals(okCommand)) {
                handleCommand(List.SELECT_COMMAND);
            } else {
                handleCommand(leftCommand);
            }
        }
        if (keyCode == 128 && rightCommand != null) {
            handleCommand(rightCommand);
        }
    }

    /**
     * Translates key codes into bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x40 left soft,
     * 0x80 right soft, 0x100 clear, 0x200 keyBack, 0x400 hash, 0x800 star. A press sets the bit in
     * pressedKeys, which the frame loop reads, and in heldKeys; a release clears it from heldKeys
     * only. A key on the idle screen only wakes it up.
     */
    private void handleKey(int keyCode, boolean pressed) {
        if (!initialized) {
            return;
        }
        if (resumeFromIdle()) {
            return;
        }
        if (pressed) {
            if (!paused) {
                // A key that opened an editor sets no navigation bits.
                if (handleEditKey(keyCode)) {
                    return;
                }
                if (keyCode == keyUp) {
                    pressedKeys |= 4L;
                }
                if (keyCode == keyDown) {
                    pressedKeys |= 8L;
                }
                if (keyCode == keyLeft) {
                    pressedKeys |= 1L;
                }
                if (keyCode == keyRight) {
                    pressedKeys |= 2L;
                }
                if (keyCode == keyFire) {
                    pressedKeys |= 0x10L;
                }
                if (keyCode == keyBack) {
                    pressedKeys |= 0x200L;
                }
                if (keyCode == keyLeftSoft) {
                    pressedKeys |= 0x40L;
                }
                if (keyCode == keyClear) {
                    pressedKeys |= 0x100L;
                }
                // Soft keys are also dispatched right away, besides setting their bits.
                if (keyCode == keyLeftSoft) {
                    dispatchSoftKey(64);
                }
                if (keyCode == keyRightSoft) {
                    dispatchSoftKey(128);
                }
                if (keyCode == keyHash) {
                    pressedKeys |= 0x400L;
                }
            }
            // Right soft and star are recorded even while paused, because they are all
            // updatePauseState needs to resume.
            if (keyCode == keyRightSoft) {
                pressedKeys |= 0x80L;
            }
            if (keyCode == keyStar) {
                pressedKeys |= 0x800L;
            }
            heldKeys |= pressedKeys;
        } else {
            if (!paused) {
                if (keyCode == keyUp) {
                    heldKeys &= ~4L;
                }
                if (keyCode == keyDown) {
                    heldKeys &= ~8L;
                }
                if (keyCode == keyLeft) {
                    heldKeys &= ~1L;
                }
                if (keyCode == keyRight) {
                    heldKeys &= ~2L;
                }
                if (keyCode == keyFire) {
                    heldKeys &= ~0x10L;
                }
                if (keyCode == keyBack) {
                    heldKeys &= ~0x200L;
                }
                if (keyCode == keyClear) {
                    heldKeys &= ~0x100L;
                }
                if (keyCode == keyLeftSoft) {
                    heldKeys &= ~0x40L;
                }
                if (keyCode == keyHash) {
                    heldKeys &= ~0x400L;
                }
            }
            if (keyCode == keyRightSoft) {
                heldKeys &= ~0x80L;
            }
            if (keyCode == keyStar) {
                heldKeys &= ~0x800L;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * With repeatKeys, each repeat becomes a full press and release, so holding a navigation key
     * keeps moving the selection. Without it, repeats are ignored.
     */
    public final void keyRepeated(int keyCode) {
        if (!repeatKeys) {
            return;
        }
        handleKey(keyCode, true);
        handleKey(keyCode, false);
    }

    /**
     * The widest label plus 10 px, kept between one third and two thirds of the screen width.
     * Example at width 240: a widest label of 100 px gives 110, one of 200 px gives 160, and one
     * of 30 px gives 80.
     */
    private int computeMenuWidth() {
        String label;
        int maxWidth = 0;
        for (int i = 0; i < cmds.length; ++i) {
            label = cmds[i].getLabel();
            maxWidth = Math.max(maxWidth, textWidth(bodyFont, label) + 6);
        }
        return Math.max(Math.min(maxWidth + 4, (screenWidth - (screenWidth / 3))), (screenWidth / 3));
    }

    /**
     * Separators (STOP) are left out, since they take no row of their own in the count of visible
     * rows.
     */
    private int countVisibleCommands(Command[] commands, int length) {
        int result = 0;
        for (int i = 0; i < Math.min(length, commands.length); ++i) {
            if (commands[i].getCommandType() != Command.STOP) {
                ++result;
            }
        }
        return result;
    }

    // STOP commands are drawn as separator lines in the menu
    private void paintMenu(Graphics g, int y, int itemsLength) {
        if (menuOpen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int commandCount = countVisibleCommands(cmds, cmds.length);
            int bottom = y + itemsLength;
            int rowHeight = lineHeight(bodyFont) + 5;
            int visible = Math.min(itemsLength / rowHeight, commandCount),
             scrollbarWidth = (visible < commandCount) ? 5 : 0;
            int menuWidth = computeMenuWidth() - scrollbarWidth;
            int topLine = Math.max(bottom - (visible * rowHeight), y);
            int firstLine = Math.min(Math.max(menuCursor - (visible >> 1), 0), Math.max(commandCount - visible, 0));
            int menuX = screenWidth - menuWidth - scrollbarWidth;
            if (swapSoftKeys) {
                menuX = 0;
            }
            g.setColor(0xffffff);
            g.fillRect(menuX, topLine, menuWidth, (bottom - topLine));
            g.setColor(0x408c);
            g.drawRect(menuX, topLine, menuWidth, (bottom - topLine));
            if (scrollbarWidth > 0) {
                paintProgressBar(g, menuX + menuWidth, topLine, 5, (bottom - topLine), 0x408c, 0xffffff, 1, menuCursor, commandCount);
            }
            g.setColor(0x408c);
            int rowY = topLine;
            // Separators up to firstLine move the start further down, and each separator drawn
            // extends the loop by one, so separators never use up the visible row count.
            int skip = 0;
            for (int ii = 0; ii <= firstLine; ii++) {
                if (cmds[ii].getCommandType() == Command.STOP) {
                    skip++;
                }
            }
            int last = firstLine + skip + visible;
            for (int ii = firstLine + skip; ii < last; ii++) {
                if (cmds[ii].getCommandType() == Command.STOP) {
                    g.drawLine(menuX + 2, rowY, menuX + menuWidth - 4, rowY);
                    ++last;
                    continue;
                }
                if (rowY + rowHeight - 2 < y + itemsLength) {
                    if (ii == menuCursor) {
                        paintFrame(g, menuX + 2, rowY + 2, menuWidth - 4, rowHeight - 3);
                    }
                    drawText(g, bodyFont, cmds[ii].getLabel(), menuX + 2 + 2, rowY + 2 + 1, menuWidth - 4 - 4, Graphics.TOP | Graphics.LEFT);
                }
                rowY += rowHeight;
            }
        }
    }

    /**
     * Replaces the soft keys with ok (run the entry) and back. swapCommands mirrors them, and the
     * three-button layout keeps only ok, in the middle slot. The cursor starts at entry 0 and
     * stale keys are dropped.
     */
    public final void openMenu() {
        menuCursor = 0;
        menuOpen = true;
        leftCommand = okCommand;
        rightCommand = backCommand;
        if (swapCommands) {
            leftCommand = backCommand;
            rightCommand = okCommand;
        }
        if (threeButtonLayout) {
            leftCommand = null;
            rightCommand = okCommand;
        }
        pressedKeys = 0;
        heldKeys = 0;
        resetKeyState();
        repaintIfNeeded();
    }

    /**
     * Listener event 0 can keep the menu from opening.
     */
    private void tryOpenMenu() {
        if (notifyListener(0, currentScreen, currentScreen)) {
            return;
        }
        openMenu();
    }

    /**
     * Puts back the soft keys that refreshScreen chose for the screen.
     */
    public final void closeMenu() {
        menuOpen = false;
        leftCommand = savedLeftCommand;
        rightCommand = savedRightCommand;
        pressedKeys = 0;
        heldKeys = 0;
        repaintIfNeeded();
    }

    /**
     * Listener event 1 can keep the menu open.
     */
    private void tryCloseMenu() {
        if (notifyListener(1, currentScreen, currentScreen)) {
            return;
        }
        closeMenu();
    }

    // wraps the cursor and skips separators in the given direction
    private void moveMenuCursor(int direction) {
        // The caller has already moved the cursor by one; this wraps it and skips separators.
        // Example: with cmds [A, separator, B] and the cursor on A, down lands on the separator
        // and steps on to B, while up from A wraps to B.
        if (0 > menuCursor) {
            menuCursor = cmds.length - 1;
        }
        if (cmds.length - 1 < menuCursor) {
            menuCursor = 0;
        }
        while (cmds[menuCursor].getCommandType() == Command.STOP) {
            menuCursor += direction;
            if (0 > menuCursor) {
                menuCursor = cmds.length - 1;
            }
            if (cmds.length - 1 < menuCursor) {
                menuCursor = 0;
            }
        }
    }

    /**
     * Up and down move the cursor with wrap-around. Fire is handled as a left soft-key press,
     * which runs the entry when that key shows okCommand. Clear asks to close the menu.
     */
    private void handleMenuInput() {
        if ((pressedKeys & 4L) == 4L) {
            --menuCursor;
            moveMenuCursor(-1);
            repaintIfNeeded();
        }
        if ((pressedKeys & 8L) == 8L) {
            ++menuCursor;
            moveMenuCursor(1);
            repaintIfNeeded();
        }
        if ((pressedKeys & 0x10L) == 0x10L) {
            dispatchSoftKey(64);
            repaintIfNeeded();
        }
        if ((pressedKeys & 0x100L) == 0x100L && menuOpen) {
            tryCloseMenu();
        }
    }

    /**
     * Uses one of two layouts. List screens (type other than 1) draw rows firstVisible to
     * lastVisible at a fixed height taken from the first entry. Type 1 screens draw every item in
     * order and count form rows so the highlight lands on selectedIndex. When the content scrolls,
     * the right 5 px are kept for the scrollbar.
     */
    private void paintItems(Graphics g, int y, int itemsLength) {
        // No layout has happened yet, so there is nothing to draw.
        if (firstVisible < 0) {
            return;
        }
        int originalStart = y + 1 - scrollOffset;
        boolean hasScroll = contentHeight > itemsLength;
        int formRow = 0;
        // rightLimit leaves out the 5 px scrollbar column when content is taller than the view.
        int rightLimit = hasScroll ? (screenWidth - 5 - 1) : (screenWidth - 1);
        Image img;
        int rowHeight, middle;
        String text;
        UiElement screen = (UiElement) currentScreen;
        // The backdrop position comes from the screen's backdropX and backdropY after
        // layoutBackdrop. It is hidden while the menu or pause box covers the list.
        if (hasBackdrop) {
            screen.layoutBackdrop(backdrop.getWidth(), screenWidth, itemsLength);
            if (!menuOpen && !paused) {
                g.drawImage(backdrop, screen.backdropX, screen.backdropY + y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        Vector items = screen.items;
        // The scrollbar is hidden while the menu is open. Content that fits resets the scroll to
        // the top.
        if (hasScroll && !menuOpen) {
            paintProgressBar(g, screenWidth - 5, y, 5, itemsLength, 0x408c, 0xffffff, 1, scrollOffset, (contentHeight - viewHeight));
        } else if (hasScroll) {} else {
            scrollOffset = 0;
            originalStart = y + 1;
        }
        g.setClip(0, y, rightLimit, itemsLength);
        g.setColor(0x408c);
        if (screen.type != 1) {
            if (items.size() > 0) {
                rowHeight = getItemHeight((UiElement) items.elementAt(0), true);
                int rowY = originalStart + firstVisible * rowHeight;
                int rowIndex = firstVisible;
                for (int ii = firstVisible; ii <= lastVisible; ii++) {
                    int xOffset = 2;
                    g.setClip(0, rowY > y ? rowY : y, rightLimit, rowHeight);
                    UiElement el = (UiElement) items.elementAt(ii);
                    img = el.image;
                    middle = rowHeight / 2;
                    if (selectedIndex == rowIndex) {
                        paintFrame(g, 0, rowY, rightLimit, rowHeight + 1);
                    }
                    // The check sprite is drawn when getSelectedEntryIndex reports -1, as it does
                    // for type 4, and the text then moves right past it.
                    if (getSelectedEntryIndex(currentScreen) == -1) {
                        drawSprite(g, checkSprite, el.wrapped ? 2 : 3, 2, rowY + middle, Graphics.VCENTER | Graphics.LEFT);
                        xOffset = 2 + (spriteWidth(checkSprite) + 2);
                    }
                    if (img != null) {
                        g.drawImage(img, xOffset, rowY + middle, Graphics.VCENTER | Graphics.LEFT);
                        xOffset += (img.getWidth() + 2);
                    }
                    // Two-line row with a left and right column on each line. The left column
                    // takes the rest of the width after the right text, but never less than half.
                    // Example with 233 px: right text 60 px gives 173 and 60, while right text 150
                    // px gives 116 and 117.
                    if (el.type == 106) {
                        String topLeft = el.lines[0];
                        String topRight = el.lines[1];
                        String bottomLeft = el.lines[2];
                        String bottomRight = el.lines[3];
                        int topLeftWidth = (topRight == null ? (screenWidth - xOffset - 5) : Math.max((screenWidth - xOffset - 5) / 2, (screenWidth - xOffset - 5) - textWidth(bodyFont, topRight))),
                         topRightWidth = ((screenWidth - xOffset - 5) - topLeftWidth);
                        if (topLeft != null) {
                            g.setClip(xOffset, rowY, topLeftWidth, rowHeight);
                            // Rows that are not selected pass 5000 as the width, so their text
                            // never counts as overflowing and does not scroll; the clip set just
                            // before cuts it off. Only the selected row scrolls long text.
                            drawText(g, bodyFont, topLeft, xOffset, rowY, (selectedIndex == rowIndex ? topLeftWidth : 5000), Graphics.TOP | Graphics.LEFT);
                        }
                        if (topRight != null) {
                            g.setClip(screenWidth - 5 - topRightWidth - 2, rowY, topRightWidth, rowHeight);
                            drawText(g, bodyFont, topRight, screenWidth - 5 - 2, rowY, (selectedIndex == rowIndex ? topRightWidth : 5000), Graphics.TOP | Graphics.RIGHT);
                        }
                        int bottomLeftWidth = (bottomRight == null ? (screenWidth - xOffset - 5) : Math.max((screenWidth - xOffset - 5) / 2, (screenWidth - xOffset - 5) - textWidth(bodyFont, bottomRight))),
                         bottomRightWidth = ((screenWidth - xOffset - 5) - bottomLeftWidth);
                        if (bottomLeft != null) {
                            g.setClip(xOffset, rowY, bottomLeftWidth, rowHeight);
                            drawText(g, bodyFont, bottomLeft, xOffset, rowY + lineHeight(bodyFont) + 2, (selectedIndex == rowIndex ? bottomLeftWidth : 5000), Graphics.TOP | Graphics.LEFT);
                        }
                        if (bottomRight != null) {
                            g.setClip(screenWidth - 5 - bottomRightWidth - 2, rowY, bottomRightWidth, rowHeight);
                            drawText(g, bodyFont, bottomRight, screenWidth - 5 - 2, rowY + lineHeight(bodyFont) + 2, (selectedIndex == rowIndex ? bottomRightWidth : 5000), Graphics.TOP | Graphics.RIGHT);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0x408c);
                        g.drawLine(2, rowY + rowHeight, screenWidth - 5 - 2, rowY + rowHeight);
                    } else if (el.text == null) {} else {
                        drawText(g, bodyFont, el.text.trim(), xOffset, rowY + middle, (selectedIndex == rowIndex ? (screenWidth - xOffset) : 5000), Graphics.VCENTER | Graphics.LEFT);
                    }
                    rowY += rowHeight;
                    ++rowIndex;
                }
            }
            return;
        }
        // Form layout: items stack vertically, and formRow counts rows the same way the selection
        // does.
        int graphicsY = originalStart;
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            UiElement el;
            if ((el = (UiElement) enumeration.nextElement()).type == 107) {
                graphicsY = graphicsY + 1;
                String label = el.title;
                // The box shows up to one row fewer than maxLines and at least minLines. Text
                // beyond that is cut, and an extra row shows "...".
                int shownLines = Math.min(el.maxLines - 1, Math.max(el.minLines, el.lines.length));
                boolean isClipped = el.lines.length > shownLines;
                g.setColor(0x408c);
                drawText(g, bodyFont, label.trim() + ":", 1, graphicsY, rightLimit, Graphics.TOP | Graphics.LEFT);
                graphicsY = graphicsY + lineHeight(bodyFont) + 2;
                // Two increments, one for the label row and one for the box row, keep formRow
                // in step with getRowCount.
                formRow++;
                if (selectedIndex == formRow) {
                    g.setColor(0xBBC6E2);
                    g.fillRect(2, graphicsY, rightLimit - 4, ((isClipped ? 1 : 0) + shownLines) * (lineHeight(bodyFont) + 2));
                    g.setColor(0x408c);
                }
                formRow++;
                g.drawRect(2, graphicsY, rightLimit - 4, ((isClipped ? 1 : 0) + shownLines) * (lineHeight(bodyFont) + 2));
                for (int ii = 0; ii < shownLines; ii++) {
                    if (ii < el.lines.length) {
                        drawText(g, bodyFont, el.lines[ii], 4, graphicsY + 1, rightLimit - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    graphicsY = graphicsY + lineHeight(bodyFont) + 2;
                }
                if (isClipped) {
                    drawText(g, bodyFont, "...", 4, graphicsY + 1, rightLimit - 8, Graphics.TOP | Graphics.LEFT);
                    graphicsY = graphicsY + lineHeight(bodyFont) + 2;
                }
            } else if (el.type == 100) {
                // Plain text takes one row per wrapped line, and these rows are never selected.
                for (int ii = 0; ii < el.lines.length; ii++) {
                    text = el.lines[ii];
                    drawText(g, bodyFont, text, 2, graphicsY, rightLimit - 2, Graphics.TOP | Graphics.LEFT);
                    graphicsY = graphicsY + lineHeight(bodyFont);
                    formRow++;
                }
            } else if (el.type == 104) {
                ChoiceGroup choice = el.choiceGroup;
                drawText(g, bodyFont, choice.getLabel(), 2, graphicsY, rightLimit - 2, Graphics.TOP | Graphics.LEFT);
                graphicsY = graphicsY + lineHeight(bodyFont);
                formRow++;
                boolean multiple = choice.getSelectedIndex() == -1;
                boolean[] flags = new boolean[choice.size()];
                choice.getSelectedFlags(flags);
                for (int ii = 0; ii < choice.size(); ii++) {
                    if ((img = choice.getImage(ii)) != null) {
                        rowHeight = Math.max(Math.max(img.getHeight(), lineHeight(bodyFont)), spriteHeight(checkSprite)) + 2;
                    } else {
                        rowHeight = Math.max(lineHeight(bodyFont), spriteHeight(checkSprite)) + 2;
                    }
                    middle = rowHeight / 2;
                    if (selectedIndex == formRow) {
                        paintFrame(g, 0, graphicsY, rightLimit, rowHeight);
                    }
                    formRow++;
                    g.setColor(0x408c);
                    text = choice.getString(ii);
                    if (multiple) {
                        drawSprite(g, checkSprite, flags[ii] ? 2 : 3, 2, graphicsY + middle, Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        drawSprite(g, checkSprite, flags[ii] ? 0 : 1, 2, graphicsY + middle, Graphics.VCENTER | Graphics.LEFT);
                    }
                    int xOffset = 2 + (spriteWidth(checkSprite) + 2);
                    if (img != null) {
                        xOffset += 2;
                        g.drawImage(img, xOffset, graphicsY + middle, Graphics.VCENTER | Graphics.LEFT);
                        xOffset += (img.getWidth() + 2);
                    }
                    drawText(g, bodyFont, text, xOffset, graphicsY + middle, rightLimit, Graphics.VCENTER | Graphics.LEFT);
                    graphicsY = graphicsY + rowHeight;
                }
            } else if (el.type == 103) {
                TextField field = el.textField;
                String[] labelLines = el.lines;
                g.setColor(0x408c);
                for (int ii = 0; ii < labelLines.length; ii++) {
                    if (ii == labelLines.length - 1) {
                        drawText(g, bodyFont, labelLines[ii].trim() + ":", 1, graphicsY, rightLimit, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawText(g, bodyFont, labelLines[ii].trim(), 1, graphicsY, rightLimit, Graphics.TOP | Graphics.LEFT);
                    }
                    graphicsY = graphicsY + lineHeight(bodyFont) + 2;
                }
                formRow++;
                if (selectedIndex == formRow) {
                    g.setColor(0xBBC6E2);
                    g.fillRect(2, graphicsY, rightLimit - 4, lineHeight(bodyFont) + 2);
                    g.setColor(0x408c);
                }
                formRow++;
                g.drawRect(2, graphicsY, rightLimit - 4, lineHeight(bodyFont) + 2);
                text = field.getString();
                drawText(g, bodyFont, text, 4, graphicsY + 1 + lineHeight(bodyFont) / 2, rightLimit - 8, Graphics.VCENTER | Graphics.LEFT);
                graphicsY = graphicsY + lineHeight(bodyFont) + 2;
            } else if (el.type == 101) {
                img = el.image;
                graphicsY = graphicsY + 2;
                g.drawImage(img, centerX, graphicsY, Graphics.TOP | Graphics.HCENTER);
                graphicsY = graphicsY + 2 + img.getHeight();
                formRow++;
            }
        }
    }

    /**
     * Recomputes content height and scroll for the showing UiElement only; other screens catch up
     * when refreshScreen shows them. The layout step waits until paint has set viewHeight.
     */
    private void updateScreen(Object screen) {
        if (screen == null) {
            return;
        } else if (!screen.equals(currentScreen)) {
            return;
        } else if (!(currentScreen instanceof UiElement)) {
            return;
        }
        contentHeight = computeContentHeight();
        scrollToIndex(selectedIndex);
        needsLayout = true;
        if (viewHeight == 0) {} else {
            layoutItems();
        }
    }

    // computes the visible and selectable row ranges for the current scroll position
    private void layoutItems() {
        if (viewHeight == 0) {
            return;
        }
        if (needsLayout == true) {
            firstSelectable = -1;
            lastSelectable = -1;
            int rowIndex = 0;
            int yOffset = -scrollOffset;
            if (!(currentScreen instanceof UiElement)) {
                return;
            }
            UiElement screen = (UiElement) currentScreen;
            Vector items = screen.items;
            // List rows share the first entry's height. Example: rowHeight 20, scrollOffset 45,
            // viewHeight 100 and 10 entries give first row 2 and 5 rows fitting, so rows 2 to 6
            // are visible and selectable. With 3 entries the count is capped at 3, giving rows 2
            // to 4.
            if (screen.type != 1) {
                if (items.size() > 0) {
                    int rowHeight = getItemHeight(((UiElement) items.elementAt(0)), false);
                    firstSelectable = firstVisible = scrollOffset / rowHeight;
                    if (firstSelectable < 0) {
                        firstVisible = 0;
                        firstSelectable = 0;
                    }
                    lastSelectable = lastVisible = viewHeight / rowHeight;
                    if (lastSelectable > items.size()) {
                        lastSelectable = lastVisible = items.size();
                    }
                    lastSelectable = lastSelectable + firstVisible - 1;
                    lastVisible = lastVisible + firstVisible - 1;
                } else {
                    firstVisible = -1;
                    firstSelectable = -1;
                    lastVisible = -1;
                    lastSelectable = -1;
                }
            } else {
                // Each form row is taken as one body line high when testing whether it lies fully
                // inside the view. Only rows fully inside count as visible or selectable.
                for (int ii = 0; ii < items.size(); ii++) {
                    UiElement el = (UiElement) items.elementAt(ii);
                    int rows = getRowCount(el);
                    int height = getItemHeight(el, false);
                    if (yOffset + height > 0) {
                        for (int row = 0; row < rows; row++) {
                            if (firstVisible == -1) {
                                firstVisible = rowIndex + row;
                            }
                            if (yOffset + row * lineHeight(bodyFont) >= 0 && yOffset + (row + 1) * lineHeight(bodyFont) <= viewHeight) {
                                if (isSelectable(rowIndex + row)) {
                                    if (firstSelectable == -1) {
                                        firstSelectable = rowIndex + row;
                                    }
                                    lastSelectable = rowIndex + row;
                                }
                                lastVisible = rowIndex + row;
                            }
                        }
                    }
                    yOffset += height;
                    rowIndex += rows;
                }
            }
            // With nothing selectable the selection becomes -1, and a selection above the visible
            // area is moved down to the first selectable row.
            if (firstSelectable == -1) {
                selectedIndex = firstSelectable;
            } else if (firstSelectable > selectedIndex) {
                selectedIndex = firstSelectable;
            }
            needsLayout = false;
            repaintIfNeeded();
        }
    }

    /**
     * Keeps the selected row near the middle of the view without scrolling past the end. Example:
     * rowHeight 20, viewHeight 100 (5 rows) and 10 entries give contentHeight 210. Selection 7
     * gives 20 * (7 - 2) = 100, selection 9 gives 140 clamped to 210 - 100 = 110, and selection 1
     * stays at 0.
     */
    private int computeScrollOffset() {
        Vector items;
        int result = 0;
        if ((items = ((UiElement) peekScreen()).items).size() > 0) {
            int rowHeight = getItemHeight(((UiElement) items.elementAt(0)), true);
            int visibleRows = viewHeight / rowHeight;
            int offset = 0;
            if (selectedIndex >= visibleRows / 2) {
                offset = rowHeight * (selectedIndex - visibleRows / 2);
            }
            if (offset >= contentHeight - rowHeight * visibleRows) {
                offset = contentHeight - rowHeight * visibleRows;
            }
            result = offset;
        }
        return result;
    }

    /**
     * Moves to the next selectable row, up to lastSelectable, firing event 4 for the item being
     * left and event 3 for the item reached. Nothing happens when layout found no selectable row.
     */
    public final void selectNext() {
        if (firstSelectable == -1) {
            return;
        }
        if (lastSelectable < firstSelectable) {
            return;
        }
        if (selectedIndex < lastSelectable) {
            notifyListener(4, getSelectedItem(), currentScreen);
            ++selectedIndex;
            while (!isSelectable(selectedIndex)) {
                ++selectedIndex;
            }
            notifyListener(3, getSelectedItem(), currentScreen);
        }
    }

    /**
     * Mirror of selectNext going up, with the same event 4 and 3 pair.
     */
    public final void selectPrevious() {
        if (firstSelectable == -1) {
            return;
        }
        if (lastSelectable < firstSelectable) {
            return;
        }
        if (selectedIndex > firstSelectable) {
            notifyListener(4, getSelectedItem(), currentScreen);
            --selectedIndex;
            while (!isSelectable(selectedIndex)) {
                --selectedIndex;
            }
            notifyListener(3, getSelectedItem(), currentScreen);
        }
    }

    /**
     * Runs once per frame when the menu is closed. It handles up and down by list index or form
     * row, fire on the selected item, the keyBack key and the clear key, then relays out. Nothing
     * happens before the first paint has set viewHeight.
     */
    private void handleNavigation() {
        UiElement current = (UiElement) peekScreen();
        if (menuOpen || !(current instanceof UiElement)) {} else {
            if (viewHeight == 0) {
                return;
            }
            layoutItems();
            if ((pressedKeys & 8L) == 8L) {
                Vector items;
                resetKeyState();
                if (current.type > 1) {
                    items = current.items;
                    ++selectedIndex;
                    if (selectedIndex > items.size() - 1) {
                        // Going past the last entry stays on the last entry when wrapNavigation is
                        // true, and jumps to the first entry when it is false.
                        selectedIndex = wrapNavigation ? items.size() - 1 : 0;
                    } else {
                        UiElement el;
                        // One blank entry (a type 102 with no text or a type 106 with no lines) is
                        // stepped over.
                        if ((((el = (UiElement) items.elementAt(selectedIndex)).type == 102 && el.text == null) || (el.type == 106 && el.lines == null))) {
                            ++selectedIndex;
                        }
                    }
                    scrollOffset = computeScrollOffset();
                    notifyListener(7, current, current);
                } else {
                    // On forms, listener event 6 (given a null screen) can take over the selection
                    // step. The view still scrolls by one body line whenever the content is taller
                    // than the view.
                    if (!notifyListener(6, current, null)) {
                        selectNext();
                    }
                    if (contentHeight > viewHeight) {
                        scrollOffset += lineHeight(bodyFont);
                        if (scrollOffset > contentHeight - viewHeight) {
                            scrollOffset = contentHeight - viewHeight;
                        }
                    }
                }
                needsLayout = true;
                repaintIfNeeded();
            }
            if ((pressedKeys & 4L) == 4L) {
                Vector items;
                resetKeyState();
                if (current.type > 1) {
                    items = current.items;
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = wrapNavigation ? 0 : items.size() - 1;
                    } else {
                        UiElement el;
                        if ((((el = (UiElement) items.elementAt(selectedIndex)).type == 102 && el.text == null) || (el.type == 106 && el.lines == null))) {
                            --selectedIndex;
                        }
                    }
                    scrollOffset = computeScrollOffset();
                    notifyListener(7, current, current);
                } else {
                    // Listener event 5 can take over the step up; the view still scrolls up one
                    // line, stopping at the top.
                    if (!notifyListener(5, current, current)) {
                        selectPrevious();
                    }
                    if (contentHeight > viewHeight) {
                        scrollOffset -= lineHeight(bodyFont);
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                needsLayout = true;
                repaintIfNeeded();
            }
            UiElement el;
            // Fire acts on the selected item unless listener event 2 takes it. A choice group
            // toggles the choice under the cursor, a text field or input item opens the editor, a
            // list sends SELECT, and other form rows run the left soft-key command.
            if ((pressedKeys & 0x10L) == 0x10L && (el = getSelectedItem()) != null) {
                if (el.type == 104) {
                    if (!notifyListener(2, el, current)) {
                        ChoiceGroup choice = el.choiceGroup;
                        boolean[] flags = new boolean[choice.size()];
                        choice.getSelectedFlags(flags);
                        // Sub-index 0 is the group's label row, hence the -1. Example: the first
                        // row after the label has sub-index 1, which is choice 0.
                        int index = getSubIndex(selectedIndex) - 1;
                        choice.setSelectedIndex(index, !flags[index]);
                    }
                } else if (el.type == 103) {
                    if (!notifyListener(2, el, current)) {
                        TextField field;
                        openEditor((field = el.textField).getLabel(), field.getString(), field.getMaxSize(), field.getConstraints());
                    }
                } else if (el.type == 107) {
                    if (!notifyListener(2, el, current)) {
                        openEditor(el.title, el.text, 20000, TextField.ANY);
                    }
                } else if (current.type != 1) {
                    handleCommand(List.SELECT_COMMAND);
                } else if (leftCommand != null) {
                    handleCommand(leftCommand);
                }
            }
            // The keyBack key runs the left soft-key command.
            if ((pressedKeys & 0x200L) == 0x200L && (current instanceof UiElement) && leftCommand != null) {
                handleCommand(leftCommand);
            }
            Command back = findBackCommand();
            // Clear runs the back command if there is one, and otherwise jumps to the top.
            if ((pressedKeys & 0x100L) == 0x100L) {
                if (back != null) {
                    handleCommand(back);
                } else if (selectedIndex > 0) {
                    scrollToIndex(0);
                }
            }
            layoutItems();
        }
    }

    /**
     * On list screens every row is selectable. On type 1 screens a row is selectable only in a
     * choice group (any row but the label), a text field (rows after its label lines) or an input
     * item (its box row). Plain text and image rows are not, and an index past all rows gives
     * false.
     */
    private boolean isSelectable(int index) {
        UiElement screen;
        if ((screen = (UiElement) currentScreen).type != 1) {
            return true;
        }
        if (screen.type == 105) {
            return false;
        }
        Vector items = screen.items;
        int rowStart = 0;
        for (int ii = 0; ii < items.size(); ++ii) {
            UiElement el = (UiElement) items.elementAt(ii);
            if (index >= rowStart && index < rowStart + getRowCount(el)) {
                if (el.type == 104) {
                    if (getSubIndex(index) > 0) {
                        return true;
                    }
                } else if (el.type == 103) {
                    if (getSubIndex(index) > el.lines.length - 1) {
                        return true;
                    }
                } else if (el.type == 107) {
                    if (getSubIndex(index) > 0) {
                        return true;
                    }
                }
            }
            rowStart += getRowCount(el);
        }
        return false;
    }

    // row of the given form row index inside its item, -1 past the end
    private int getSubIndex(int index) {
        // Example: items with 3 and 2 rows give sub-index 2 for row 2 and sub-index 1 for row 4,
        // and -1 for row 5.
        Vector items = ((UiElement) currentScreen).items;
        int rowEnd = 0;
        for (int ii = 0; ii < items.size(); ++ii) {
            UiElement el = (UiElement) items.elementAt(ii);
            rowEnd += getRowCount(el);
            if (index < rowEnd) {
                return getRowCount(el) - (rowEnd - index);
            }
        }
        return -1;
    }

    /**
     * List screens map selectedIndex straight to an entry. Forms walk the row counts to find the
     * item that owns the row, and -1 or a row past the end gives null.
     */
    private UiElement getSelectedItem() {
        UiElement screen = (UiElement) currentScreen;
        Vector items = screen.items;
        if (selectedIndex == -1) {
            return null;
        }
        if (screen.type != 1 && selectedIndex < items.size()) {
            return (UiElement) items.elementAt(selectedIndex);
        }
        int rowEnd = 0;
        for (int ii = 0; ii < items.size(); ++ii) {
            UiElement el = (UiElement) items.elementAt(ii);
            rowEnd += getRowCount(el);
            if (selectedIndex < rowEnd) {
                return el;
            }
        }
        return null;
    }

    /**
     * The extra 10 px leave room below the last item when scrolled to the end.
     */
    private int computeContentHeight() {
        int total = 0;
        UiElement screen = (UiElement) currentScreen;
        Vector items = screen.items;
        for (int ii = 0; ii < items.size(); ++ii) {
            total += getItemHeight(((UiElement) items.elementAt(ii)), false);
        }
        total += 10;
        return total;
    }

    /**
     * Row counts for form navigation: one per text line, one for an image or list entry, label
     * lines plus one box for a text field, a label plus the choices for a choice group, and a
     * label plus a box for an input item. Other types count 0 rows, so they can never hold the
     * selection.
     */
    private int getRowCount(UiElement el) {
        if (el.type == 100) {
            return el.lines.length;
        }
        if (el.type == 101) {
            return 1;
        }
        if (el.type == 103) {
            return 1 + el.lines.length;
        }
        if (el.type == 104) {
            return 1 + el.choiceGroup.size();
        }
        if (el.type == 102) {
            return 1;
        }
        if (el.type == 107) {
            return 1 + 1;
        }
        return 0;
    }

    private int getItemHeight(UiElement el, boolean selected) {
        int height = 0;
        Image img;
        if (el.type == 107) {
            height = (lineHeight(bodyFont) + 2) * (1 + Math.min(el.maxLines, Math.max(el.minLines, el.lines.length)));
        } else if (el.type == 106) {
            img = el.image;
            height = lineHeight(bodyFont) * 2 + 3;
            if (img != null) {
                height = Math.max(height, img.getHeight() + 2);
            }
        } else if (el.type == 102) {
            img = el.image;
            height = lineHeight(bodyFont) + 2;
            if (img != null) {
                height = Math.max(height, img.getHeight() + 2);
            }
        } else if (el.type == 100) {
            height = el.lines.length * lineHeight(bodyFont);
        } else if (el.type == 101) {
            // Drawn with 2 px above and below.
            height = el.image.getHeight() + 4;
        } else if (el.type == 103) {
            height = (lineHeight(bodyFont) + 2) * (1 + el.lines.length);
        } else if (el.type == 104) {
            height = lineHeight(bodyFont);
            ChoiceGroup choice = el.choiceGroup;
            for (int ii = 0; ii < choice.size(); ++ii) {
                // Rows are at least as tall as the check mark, as drawn.
                if ((img = choice.getImage(ii)) != null) {
                    height += (Math.max(Math.max(img.getHeight(), lineHeight(bodyFont)), spriteHeight(checkSprite)) + 2);
                } else {
                    height += (Math.max(lineHeight(bodyFont), spriteHeight(checkSprite)) + 2);
                }
            }
        }
        return height;
    }

    /**
     * Opens a native TextBox whose save and close commands come to this canvas's commandAction,
     * and stops the frame loop while it shows. commandAction then shows the canvas again and
     * restarts the loop.
     */
    private void openEditor(String title, String text, int size, int flags) {
        editBox = new TextBox(title, text, size, flags);
        editBox.addCommand(saveCommand);
        editBox.addCommand(closeCommand);
        editBox.setCommandListener(this);
        app.display.setCurrent(editBox);
        stopThread();
    }

    /**
     * In commandMode 0 native commands arrive here, and pauseCommand only sets paused. Save from
     * the editor writes its text back to the selected text field or input item. Every editor command
     * ends by showing the canvas and restarting the frame thread, which also closes the editor; a
     * command from the canvas leaves the screen its listener showed.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (commandMode == 0) {
            if (cmd == pauseCommand) {
                paused = true;
            } else {
                handleCommand(cmd);
            }
        }
        // Save writes the edited text into the item selected when the editor opened. An input item
        // is rewrapped through setDescription.
        if (cmd == saveCommand) {
            UiElement el;
            if ((el = getSelectedItem()) != null) {
                if (el.type == 103) {
                    el.textField.setString(editBox.getString());
                } else if (el.type == 107) {
                    setDescription(el, editBox.getString());
                }
            }
        }
        // Only events from the editor return to the canvas. Commands from the canvas leave
        // whatever screen their listener chose.
        if (displayable != editBox) {
            return;
        }
        startThread();
        app.display.setCurrent(this);
    }

    /**
     * Greedy word wrap: text is split on spaces with Util.split, and each word costs the width of
     * a space plus the word. Example: lineWidth 100 and four words of 30 px each; three fit,
     * leaving 10, and the fourth goes to a new line, giving two lines. A word wider than a whole
     * line gets a line of its own, broken by characters when breakWords is set.
     */
    public static final Vector wrapText(String text, Object[] font, int lineWidth, boolean breakWords) {
        lineWidth = lineWidth + (((int[]) font[1])[2]);
        String[] words = Util.split(text, ' ');
        Vector result = new Vector();
        int currentWidth = lineWidth;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < words.length; ++i) {
            // A newline inside a word ends the current line after the part before it, and the rest
            // is processed again as a new word. Example: "a\n\nb" gives "a", then an empty line,
            // then "b", so blank lines survive.
            if (words[i].indexOf('\n') != -1) {
                String nextLine = words[i].substring(0, words[i].indexOf('\n')),
                 remainder = words[i].substring(words[i].indexOf('\n') + 1);
                if (textWidth(font, " " + nextLine) > currentWidth) {
                    if (line.toString().trim().length() == 0) {} else {
                        result.addElement(line.toString().trim());
                        line = new StringBuffer();
                    }
                    if (breakWords) {
                        String[] split = wrapChars(nextLine.trim(), font, lineWidth);
                        for (int j = 0; j < split.length; ++j) {
                            result.addElement(split[j]);
                        }
                    } else {
                        result.addElement(nextLine.trim());
                    }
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
                words[i] = remainder;
                i--;
                continue;
            }
            if (textWidth(font, " " + words[i]) > lineWidth) {
                if (line.toString().trim().length() == 0) {} else {
                    result.addElement(line.toString().trim());
                    line = new StringBuffer();
                    currentWidth = lineWidth;
                }
                if (breakWords) {
                    String[] split = wrapChars(words[i].trim(), font, lineWidth);
                    for (int j = 0; j < split.length; ++j) {
                        result.addElement(split[j]);
                    }
                } else {
                    result.addElement(words[i].trim());
                }
                continue;
            }
            // The word does not fit on this line, so the line is emitted and the same word is
            // tried again on a fresh line.
            if (textWidth(font, " " + words[i]) > currentWidth) {
                result.addElement(line.toString().trim());
                line = new StringBuffer();
                currentWidth = lineWidth;
                i--;
            } else {
                line.append(words[i] + " ");
                currentWidth -= textWidth(font, " " + words[i]);
            }
        }
        if (line.toString().trim().length() == 0) {} else {
            result.addElement(line.toString().trim());
        }
        return result;
    }

    /**
     * Greedy character wrap. Example: characters 8 px wide in 20 px turn "abcdef" into "ab", "cd"
     * and "ef".
     */
    public static final String[] wrapChars(String text, Object[] font, int charsWidth) {
        String[] result = null;
        Vector lines = new Vector();
        String line = "";
        for (int i = 0; i < text.length(); ++i) {
            if (textWidth(font, line + text.charAt(i)) > charsWidth) {
                lines.addElement(line);
                line = "" + text.charAt(i);
            } else {
                line = line + text.charAt(i);
            }
        }
        if (line.length() == 0) {} else {
            lines.addElement(line);
        }
        result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A new loop starts only while the flag is down. stopThread only lowers the flag, and the
     * running loop ends at its next check.
     */
    private void startThread() {
        if (!threadRunning) {
            threadRunning = true;
            new Thread(this).start();
        }
    }

    private void stopThread() {
        threadRunning = false;
    }

    /**
     * Ends the current multi-tap letter cycle, so the next digit starts at its first letter.
     */
    private void resetKeyState() {
        lastDigitKey = -1;
        letterIndex = 0;
    }

    /**
     * The selection goes through setSelectedEntryIndex, so on a type 4 list the entry found is
     * also checked.
     */
    private void selectByLetter(char letter) {
        UiElement screen;
        Vector items = (screen = (UiElement) currentScreen).items;
        int bestIndex = -1;
        for (int ii = 0; ii < items.size() && bestIndex == -1; ++ii) {
            UiElement el;
            // Picks the first entry whose text starts with the letter, ignoring case and the blank
            // the lists put before their rows; entries need non-null text.
            if ((el = (UiElement) items.elementAt(ii)).text.trim().toLowerCase().startsWith("" + letter)) {
                bestIndex = ii;
            }
        }
        if (bestIndex != -1) {
            setSelectedEntryIndex(screen, bestIndex, true);
        }
    }

    /**
     * A pause of more than 20000 ms restarts the letter cycle. With typeAhead, key codes above 65
     * are taken as letters and searched directly. Keys '2' to '9' cycle through their letters:
     * pressing '7' twice searches for 'p', then 'q', and a different digit starts its own cycle.
     */
    private void handleMultiTap(int keyCode) {
        if (lastKeyTime + 20000 < System.currentTimeMillis()) {
            resetKeyState();
        }
        lastKeyTime = System.currentTimeMillis();
        if (typeAhead && keyCode > 65) {
            selectByLetter((char) keyCode);
        } else if (keyCode >= '2' && keyCode <= '9') {
            int letterGroupIndex = keyCode - '2';
            if (letterGroupIndex == lastDigitKey) {
                ++letterIndex;
                selectByLetter(keyLetters[letterGroupIndex].charAt(letterIndex % keyLetters[letterGroupIndex].length()));
            } else {
                lastDigitKey = letterGroupIndex;
                letterIndex = 0;
                selectByLetter(keyLetters[letterGroupIndex].charAt(letterIndex % keyLetters[letterGroupIndex].length()));
            }
        }
    }

    /**
     * Starts a new count. addProgressTotal and addProgressDone then adjust the two numbers while
     * work goes on.
     */
    public final void setProgressTotal(int value) {
        progressTotal = value;
        progressDone = 0;
    }

    public final void addProgressTotal(int value) {
        progressTotal = progressTotal + value;
    }

    public final void addProgressDone(int value) {
        progressDone = progressDone + value;
    }

    /**
     * Draws a bar filled to the done fraction with the percent centered, and returns its height,
     * or 0 when no bar shows. Example: 30 of 120 done gives 25 %, and at width 240 the fill is 60
     * px wide.
     */
    private int paintProgress(Graphics g, int offset) {
        if (progressTotal > progressDone) {
            int barHeight = lineHeight(bodyFont) + 2;
            int percent = progressDone * 100 / progressTotal;
            int progressWidth = screenWidth * percent / 100;
            g.setColor(0xBBC6E2);
            g.fillRect(0, offset, progressWidth, barHeight);
            g.setColor(0x408c);
            g.drawLine(0, offset + barHeight, screenWidth, offset + barHeight);
            drawText(g, bodyFont, percent + " %", centerX, offset + 2, screenWidth, Graphics.TOP | Graphics.HCENTER);
            return barHeight;
        }
        return 0;
    }

    /**
     * Sets paused directly, without the soft-key changes that updatePauseState makes.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * A star press shows pause or resume on the right soft key, and a right soft press while that
     * prompt is pending toggles paused. When paused, both soft keys clear; otherwise the screen's
     * pair comes back. Without the press, the prompt lapses after 2000 ms of summed frame time and
     * the keys are restored. The star check comes last, so a star press in the same frame starts a
     * fresh prompt.
     */
    private void updatePauseState(long elapsedMillis, long pressedKeys) {
        pauseHoldTime += elapsedMillis;
        if (pausePending && (pressedKeys & 0x80L) == 0x80L) {
            paused = !paused;
            pausePending = false;
            if (paused) {
                leftCommand = rightCommand = null;
            } else {
                leftCommand = savedLeftCommand;
                rightCommand = savedRightCommand;
            }
        }
        if (pausePending) {
            if (pauseHoldTime > 2000) {
                if (paused) {
                    leftCommand = rightCommand = null;
                } else {
                    leftCommand = savedLeftCommand;
                    rightCommand = savedRightCommand;
                }
                pausePending = false;
            }
        }
        if ((pressedKeys & 0x800L) == 0x800L) {
            pausePending = true;
            leftCommand = null;
            rightCommand = paused ? resumeCommand : pauseCommand;
            pauseHoldTime = 0;
        }
    }

    /**
     * A box two thirds of the screen wide, starting at one sixth of the width and vertically
     * centered, holds the pause image and the message wrapped to fit.
     */
    private void paintPauseOverlay(Graphics g) {
        if (!paused) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        String message = app.model.getString(343);
        int boxX = 0,
         y = 0;
        int boxWidth = screenWidth - (screenWidth / 3);
        Vector lines = wrapText(message, bodyFont, boxWidth - 5, false);
        int wbox = boxWidth,
         hbox = 3 + pauseImage.getHeight() + lines.size() * lineHeight(bodyFont);
        boxX = screenWidth / 6;
        y = (screenHeight - hbox) / 2;
        String line;
        g.setColor(0xffffff);
        g.fillRect(boxX, y, wbox, hbox);
        g.setColor(0x408c);
        g.drawRect(boxX, y, wbox, hbox);
        y += 1;
        g.drawImage(pauseImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
        y += (1 + pauseImage.getHeight());
        for (int i = 0; i < lines.size(); ++i) {
            line = (String) lines.elementAt(i);
            drawText(g, bodyFont, line, centerX, y, boxWidth, Graphics.TOP | Graphics.HCENTER);
            y = y + lineHeight(bodyFont);
        }
    }

    /**
     * Reads the field from a fresh Calendar for the current time in the default time zone.
     */
    public final int getCalendarField(int field) {
        Calendar c = Calendar.getInstance();
        return c.get(field);
    }

    // dd.mm.yy - hh:mm
    private String formatTimestamp() {
        // Each part is zero-padded to two digits, and the year keeps its characters after the
        // first two, which for a four-digit year are its last two digits.
        int hour, minute, month, day, year;
        hour = getCalendarField(Calendar.HOUR_OF_DAY);
        minute = getCalendarField(Calendar.MINUTE);
        month = getCalendarField(Calendar.MONTH) + 1;
        day = getCalendarField(Calendar.DAY_OF_MONTH);
        year = getCalendarField(Calendar.YEAR);
        return ((day < 10 ? "0" : "") + day + "." + ((month < 10 ? "0" : "") + month + "." + (new String("" + year).substring(2))) + " - " + (hour < 10 ? "0" : "") + hour + ":" + ((minute < 10 ? "0" : "") + minute));
    }

    private void drawTimestamp(Graphics g, int x, int y, int w, int anchor) {
        drawText(g, bodyFont, timeStamp, x, y, w, anchor);
    }

    /**
     * Every key event and showNotify count as activity here. It returns true when the canvas was
     * idle, and handleKey then drops that key after waking up.
     */
    private boolean resumeFromIdle() {
        lastActivityTime = System.currentTimeMillis();
        if (!idleScreen) {
            return false;
        }
        idleScreen = false;
        startThread();
        return true;
    }

    /**
     * After 120000 ms without activity the loop stops and the idle screen is painted once. The
     * next key or showNotify restarts the loop.
     */
    private void repaintAfterIdle() {
        if (!(lastActivityTime + 120000 < System.currentTimeMillis())) {
            return;
        }
        stopThread();
        idleScreen = true;
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * The message starts one line above the vertical center, and each wrapped line is centered.
     */
    private void paintIdleScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x408c);
        String message = app.model.getString(2);
        Vector lines = wrapText(message, bodyFont, screenWidth, false);
        int y = centerY - (lineHeight(bodyFont));
        String line;
        for (int i = 0; i < lines.size(); ++i) {
            line = (String) lines.elementAt(i);
            drawText(g, bodyFont, line, centerX, y, screenWidth, Graphics.TOP | Graphics.HCENTER);
            y = y + lineHeight(bodyFont);
        }
    }

    public final void suspendPainting() {
        paintSuspended = true;
    }

    public final void resumePainting() {
        paintSuspended = false;
    }

    /**
     * Forwards each item and navigation event with a type code, the item and the screen. Most
     * callers here treat true as handled and skip their own action.
     */
    private boolean notifyListener(int type, Object item, Object screen) {
        return app.handleItemAction(type, item, screen);
    }

    /**
     * Builds an input item (type 107) directly. setDescription stores the value and wraps it into
     * the lines the box shows.
     */
    public final Object createInputItem(String label, String value, int minLines, int maxLines) {
        UiElement el = new UiElement();
        el.type = 107;
        el.title = label;
        // For this item type, minLines holds the minimum and maxLines the maximum number of box
        // rows.
        el.minLines = minLines;
        el.maxLines = maxLines;
        setDescription(el, value);
        return el;
    }

    public final String getDescription(Object item) {
        return ((UiElement) item).text;
    }

    /**
     * Wraps at screenWidth - 15, breaking words longer than a line by character, and stores the
     * lines that paintItems and getItemHeight read. It needs bodyFont, which loadConfig sets.
     */
    public final void setDescription(Object item, String text) {
        UiElement element;
        element = (UiElement) item;
        element.text = text;
        Vector wrappedLines;
        wrappedLines = wrapText(text, bodyFont, screenWidth - 5 - 10, true);
        element.lines = new String[wrappedLines.size()];
        wrappedLines.copyInto(element.lines);
        updateScreen(currentScreen);
    }

    /**
     * Vibrates for 1500 ms when the model's flag 34 is set.
     */
    public final void vibrate() {
        if (app.model.hasFlag(34)) {
            app.display.vibrate(1500);
        }
    }

    /**
     * Empties the screen stack without listener events and rebuilds this canvas's own commands with
     * the current strings. The next pushScreen starts a new stack.
     */
    public final void reset() {
        screenStack.removeAllElements();
        menuOpen = false;
        initCommands();
    }
}
