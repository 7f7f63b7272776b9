/*
 * Runs as the MIDlet that drives the messenger's user interface. startApp creates the Display and
 * a CommSession once and starts the session's start sequence; the session then calls back into
 * showStartState, reportError and the refresh methods as its state changes. Screens live on a
 * UiCanvas stack under negative short ids: InfoScreenBuilder fills them, showPage and goBack push
 * and pop them and then offer first-time help and pending notices, and saveState hands persistence
 * to the session. Commands from canvas screens, and from the few plain LCDUI forms shown before
 * the canvas exists, all arrive at commandAction and go through navigate to a CommandDispatcher.
 * Shared fields hold the work in progress: the contact and field being edited, the message being
 * composed with its To, Cc and Bcc tables, and the open folder with its 20-item pages. Most
 * builders pause the canvas before rebuilding a screen and resume it afterwards.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MessengerMidlet extends MIDlet implements CommandListener {
    /**
     * Set once in startApp. Used directly only for the LCDUI forms, list and alert that are shown
     * while no canvas exists.
     */
    Display display;
    /**
     * Null until createScreens runs, and several start-up paths create it on demand. commandAction
     * uses its presence to choose between canvas command ids and the plain LCDUI commands.
     */
    UiCanvas screen;
    /**
     * Created once in startApp and kept for the life of the MIDlet. destroyApp and reportError
     * read its connection and login state.
     */
    CommSession session;
    /**
     * Fills screens on the canvas. It is created in createScreens together with the canvas and
     * reused afterwards.
     */
    InfoScreenBuilder composer;
    /**
     * Held as Object and compared by identity in commandAction to tell which native displayable
     * raised a command. A command from this list reports source listCode.
     */
    private Object languageList;
    /**
     * Compared by identity in commandAction; a command from this form reports source formCode.
     */
    private Object disclaimerForm;
    /**
     * Shared by reportError's error form and showExitForm's exit form, so commands from either one
     * report the source id -32684.
     */
    private Object errorForm;
    /**
     * Native commands, recreated by the builders that show them. commandAction maps cancel, exit,
     * select and accept by identity to -101, -100, -125 and -127; only the latest instance of each
     * is recognised.
     */
    private Command cancelCommand;
    private Command exitCommand;
    private Command selectCommand;
    private Command acceptCommand;
    int selectedIndex;
    int commandCode;
    int retryCount;
    /**
     * Source id passed to navigate for commands from the disclaimer form; listCode plays the same
     * part for the language list.
     */
    int formCode = Integer.MAX_VALUE;
    int listCode = 2147483646;
    /**
     * Position in ContactEntry.getContacts() of the contact in use, or -1 for none.
     * composeMessage, refreshContact and the add and merge modes of showSearchResults read it, and
     * findContacts skips it when recipientOptions has bit 8.
     */
    int contactIndex = -1;
    /**
     * Which phone, email or type-31 field of the current contact was picked, or -1. composeMessage
     * tests them in the order email, phone, type 31, and sendContact resets phoneIndex after
     * sending that number.
     */
    int phoneIndex = -1;
    int emailIndex = -1;
    int twitterIndex = -1;
    /**
     * Row picked on folder screen -32720. currentItem sets it and resets it to -1 when no record
     * matches that row; markRead shows an alert while it is negative.
     */
    int messageIndex = -1;
    /**
     * Index into session.paymentObj and paymentInfo, -1 until a payment method is chosen.
     * processPayment requests the methods while it is negative.
     */
    int paymentType = -1;
    /**
     * Option within the chosen payment type, -1 until chosen. processPayment picks 0 itself when
     * the type has exactly one option.
     */
    int paymentOption = -1;
    /**
     * Number of fixed rows that showFolders puts above the folder rows; showFolders sets it to 2.
     */
    int folderItemCount = -1;
    int folderIndex = -1;
    int pendingIndex = -1;
    int pendingType = -1;
    /**
     * Canvas item ids of the payment form fields, read in order by submitPayment. While it is
     * empty, processPayment first builds the form for options that carry fields.
     */
    Vector paymentFields;
    /**
     * Set when a login or connection error ends in an exit-only message, or on a type-1282 error
     * with code 1.
     */
    boolean connectionFailed = false;
    /**
     * Set when a request is cancelled through reset with id 256, and cleared again by
     * registerNumber and sendContact. reportError consumes it so that the next type-257 error is
     * dropped once instead of being shown.
     */
    boolean cancelled = false;
    /**
     * Read only by onScreenEvent's close-event branch.
     */
    boolean rebuilding = false;
    boolean dialogShown = false;
    /**
     * Draft message built by CommSession.createRecord. Element 1 is the Vector of recipient rows;
     * elements 8 and 9 are the strings onScreenEvent checks for emptiness, and element 8 is the
     * subject that composeMessage prefixes.
     */
    Object[] currentMessage;
    /**
     * Message opened from a folder. Element 5 is its part count for showMessagePart, and element 9
     * is copied into the editor when composeMode is 2.
     */
    Object[] selectedMessage;
    /**
     * Limits startApp's setup to the first call; the platform calls startApp again after every
     * pauseApp.
     */
    private boolean started = false;
    /**
     * Lets finishStartup offer welcome dialog 10 at most once per run.
     */
    private boolean welcomeShown = false;
    /**
     * Created on the first navigate call and rewired on every call, since screen and composer can
     * be created after it.
     */
    private CommandDispatcher dispatcher;
    /**
     * Action a wait or exit screen stands for. showExitForm sets 1283, a login restart in
     * reportError sets 1521, and a closed -32684 screen resets it to 0; canNavigate allows a few
     * values while the wait screen is on top.
     */
    int pendingAction = -1;
    /**
     * Ids of the canvas screens created by showAlert, in creation order.
     */
    Vector alertScreens;
    /**
     * Indexed by help topic; only topics 0 to 6 fit, and showPage and goBack check that range
     * before using it.
     */
    public boolean[] helpShown = new boolean[7];
    /**
     * True while the own number is being registered. buildRecord then drops only one screen after
     * adding a field, and the add-field merge in showSearchResults clears it when no save
     * confirmation follows.
     */
    boolean registering = false;
    boolean loaded = false;
    /**
     * Scratch contact that showSearchResults builds from the picked addresses before passing it to
     * sendContact.
     */
    public ContactEntry tempContact;
    public ContactEntry selectedContact;
    public boolean publishing = false;
    /**
     * Copied from sendContact's publish argument. When it is true, the add-field merge in
     * showSearchResults shows dialog 13 instead of clearing registering.
     */
    public boolean confirmSave = false;
    public boolean syncPending = false;
    public byte rowIcon = 0;
    /**
     * Id of the last contact passed to sendContact that had at least one category-4 field.
     */
    public int sentContactId = -1;
    public static short maxItems = 7;
    public Vector summary;
    /**
     * Field being edited: element 1 holds its type bytes and element 2 its value bytes. Null means
     * buildRecord creates a new field and stores it here.
     */
    public byte[][] currentEntry;
    /**
     * Element 0 is the display label, element 1 the tab-separated choice rows whose first row
     * buildRecord skips, and element 3 a Short of flag bits.
     */
    public Object[] currentFieldType;
    /**
     * Count that countItems adds to the number of shown top entries, giving the offset addToSet
     * uses to turn a contact index into a row of -32756.
     */
    int headerCount = 0;
    boolean pending = false;
    boolean busy = false;
    /**
     * Prefixes that loadRecipients puts on the keys of addresses matching no contact, one prefix
     * for each address kind 0, 1 and 2. stripPrefix removes them again.
     */
    public static final String NUM = "_NUM_";
    public static final String MAIL = "_MAIL_";
    public static final String TWITT = "_TWITT_";
    /**
     * Type passed to the most recent showDialog call.
     */
    protected int dialogType = 0;
    /**
     * Setting whose detail screen -32696 is open; helpTopicFor picks the help topic from it.
     */
    protected int settingKey = 0;
    protected Vector settingValues;
    /**
     * Screen id that showSearchResults brings back to the top before it sends a message or invite.
     */
    protected int composeScreen;
    /**
     * Step given to composeMessage. Modes 0, 3 and 5 start a fresh draft; modes 1 and 4 prefix the
     * subject with string 403 and mode 2 with string 136; mode 3 also opens a recipient picker.
     * markOriginal flags the source message for modes 1 and 2.
     */
    protected int composeMode;
    protected boolean toGroup = false;
    protected boolean refreshing = false;
    protected boolean loadingNews = false;
    protected boolean updating = false;
    boolean searching = false;
    /**
     * Row of session.folders for the open folder. Element 0 is its type (-1, 1, 2 or another),
     * element 1 its name, element 2 the total count and element 3 the unread count.
     */
    String[] currentFolder;
    /**
     * Zero-based page of 20 messages shown on -32720. For folder types 1 and 2, pages 0 and 1 come
     * from the 40-item caches.
     */
    public int pageIndex = 0;
    /**
     * True while a message request's wait screen is up. The next openFolder call pops that screen
     * and shows the list instead of asking again.
     */
    public boolean loadingPage;
    boolean paging;
    /**
     * Part of selectedMessage shown on -32722, set by showMessagePart.
     */
    int partIndex;
    /**
     * Row positions on main screen -32758, recorded by refreshCommands; a section that is absent
     * keeps -1. A first index above its last index marks an empty section.
     */
    int idxNew = -1;
    int idxTopFirst = -1;
    int idxTopLast = -1;
    int idxInboxFirst = -1;
    int idxInboxLast = -1;
    int idxInbox = -1;
    int idxNews = -1;
    int idxNewsFirst = -1;
    int idxNewsLast = -1;
    int idxSettings = -1;
    int idxExit = -1;
    /**
     * Contacts chosen in merge mode 10 of showSearchResults, kept for after the conflict or
     * confirmation prompt.
     */
    Vector mergeSource;
    /**
     * Purpose of the recipient picker. showSearchResults switches on it: 1 and 2 build a temporary
     * contact for sendContact, 3 and 4 submit a message or invite, 5 adds fields, 6 to 8 set To,
     * Cc or Bcc, 9 adds the edited field and 10 merges. helpTopicFor also reads it.
     */
    byte recipientMode;
    /**
     * Bits 4, 8 and 0x10 stand for category-4, category-5 and type-31 fields. They add the header
     * rows in showRecipients and decide which fields selectableFields returns.
     */
    public int recipientFilter;
    /**
     * Bit 0x80 hides the picker's header rows, bit 0x100 shows contact-kind icons instead of check
     * icons, and bit 8 makes findContacts skip contactIndex.
     */
    public int recipientOptions;
    /**
     * Number of header rows showRecipients put above the addresses, so a row index minus this
     * count is a position among the addresses and contacts.
     */
    public int recipientHeaderCount;
    /**
     * Contacts listed by the picker after the free addresses. findContacts searches this list
     * instead of all contacts while the picker is on the stack.
     */
    public Vector recipientContacts;
    /**
     * Free addresses in the order showRecipients listed them.
     */
    public Vector recipientAddresses;
    /**
     * Points at one of toRecipients, ccRecipients or bccRecipients. A key is either an Integer
     * contact id mapped to a Vector of that contact's chosen fields, or a prefixed address String
     * mapped to the bare address.
     */
    public Hashtable recipients;
    public Hashtable toRecipients;
    public Hashtable ccRecipients;
    public Hashtable bccRecipients;
    String[] settingFields;
    /**
     * Row positions in add-account menu -32669. buildAddAccountMenu lowers them for each row it
     * leaves out, so an absent row ends with a negative or shared position.
     */
    public int accountItem = 0;
    public int smsItem = 1;
    public int mailItem = 2;
    public int accountCount;
    /**
     * Command ids that accept the notice screens -32761, -32760 and -32759; 127 means none.
     */
    int noticeCommand = -127;
    int updateCommand = -127;
    int inviteCommand = -127;
    /**
     * Row of the account field edited on -32666, counted from settingFields[3].
     */
    int editFieldIndex = 0;
    int previousScreen;
    int statusOverride = -1;
    boolean usingFiltered = false;
    boolean pendingFlag = false;
    boolean editingGroup = false;
    boolean sendingBatch = false;
    boolean quickExit = false;
    boolean folderLocked = false;
    boolean categoriesLoaded = false;
    boolean itemsLoaded = false;
    boolean pendingDelete = false;
    boolean listDirty = false;
    boolean listStale = false;
    boolean resetRequested = false;
    Vector matchIndexes;
    Vector savedAccounts;

    /**
     * Called by the platform at launch and after every resume. Only the first call builds the
     * display and the session and runs the start sequence.
     */
    protected void startApp() {
        if (!started) {
            display = Display.getDisplay(this);
            session = new CommSession(this);
            started = true;
            // Passes true here; every other caller in this class passes false.
            session.runStartSequence(true);
        }
        new StringBuffer().append("user: \"").append(session.accountId).append("\"\npass: \"").append(session.secretKey).append("\"").toString();
    }

    protected void pauseApp() {
    }

    /**
     * A conditional destroy request is refused by throwing, so the MIDlet keeps running. An
     * unconditional one calls keepAlive on the open connection, if there is one.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (!unconditional) {
            throw new MIDletStateChangeException();
        }
        if (session != null && session.connection != null) {
            session.connection.keepAlive();
        }
    }

    /**
     * Ends the MIDlet from inside: destroyApp(true) cleans up and notifyDestroyed tells the
     * platform. The unconditional path throws no MIDletStateChangeException, so the empty catch
     * only satisfies the checked-exception declaration.
     */
    public final void exitApp() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException mse) {
        }
    }

    /**
     * Brings up the main screen. It rebuilds the screen, makes it the base of the stack and
     * resumes painting; once a day it also resets the counters and syncs balance and settings.
     */
    public final void onResume() {
        composer.buildMainScreen();
        // keepTop true makes showPage call resetStack after pushing the main screen.
        showPage(-32758, true);
        screen.resume();
        // An empty contact list gets an info entry, so the list has at least that entry.
        if (ContactEntry.getContacts().size() == 0) {
            session.addInfoEntry();
        }
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours. With a stored timestamp t, a resume at t + 86400001 ms resets
        // dailyCount, moves the timestamp to now and syncs; a resume at exactly t + 86400000 does
        // not.
        if (now - session.timestamp > 86400000L) {
            session.dailyCount = 0;
            session.timestamp = now;
            session.setNotifyFlag(false);
            session.syncBalance();
            session.syncSettings();
        }
        session.updatePrefs();
        session.startSession();
        // The flag makes history polling start only once. saveState persists the flag.
        if (!session.hasFlag(67108864)) {
            session.setFlag(67108864, true);
            session.setupHistoryPolling();
            saveState(1);
        }
    }

    /**
     * Handles the cancel action carried by a wait or exit screen. The id picks the reaction, and
     * any unknown id just goes back one screen.
     */
    public final void reset(int commandId) {
        new StringBuffer().append("Cancel action: 0x").append(Integer.toHexString(commandId)).toString();
        switch (commandId) {
            // The flag makes reportError drop the next type-257 error.
            case 256:
                cancelled = true;
                session.abortRequest();
                return;
            case 1283:
                exitApp();
                return;
            case 1520:
                session.loginState = 16;
                session.runStartSequence(false);
                return;
            // Pops the wait screen and clears the session's loading flag without aborting a
            // request.
            case 28674:
                screen.popScreens(1);
                session.clearLoadingFlag();
                return;
            default:
                goBack(1);
                return;
        }
    }

    /**
     * Shows a network or protocol error. It returns early for a reconnect, a pending defaults
     * load, a pre-canvas error form and a cancelled request. Otherwise it turns wait screen -32684
     * into the error screen, adds the text and picks the commands. Because the method is
     * synchronized, two calls cannot rebuild that screen at the same time.
     */
    public final synchronized void reportError(short type, short code) {
        new StringBuffer().append("An error was reported: ").append(code).toString();
        int restart = 0;
        // While the session is reconnecting, this code goes back to reconnect instead of showing
        // anything.
        if ((code == -21846) && session.reconnecting) {
            session.reconnect(false);
            return;
        }
        // While defaults are pending, a type-1285 error calls initDefaults instead of showing a
        // message.
        if ((type == 1285) && session.defaultsPending) {
            session.initDefaults();
            return;
        }
        // Every message ends with the code in brackets; code 7, for example, appends " (7)".
        String suffix = " (" + code + ")";
        if ((type == 1280) || (type == 0)) {
            // Applies only before the canvas exists: a nonzero error then goes to a plain LCDUI
            // form whose only command is exit.
            if ((code != 0) && (screen == null)) {
                if (errorForm == null) {
                    errorForm = new Form(session.getString(476));
                }
                Form form = (Form) errorForm;
                form.setCommandListener(this);
                // Empties the reused form, deleting from the last item back to index 0.
                int count = form.size();
                while (count-- > 0) {
                    form.delete(count);
                }
                form.append(new StringBuffer().append(session.getString(518)).append(suffix).toString());
                // Before any exit form there is no cancel command to take off.
                if (cancelCommand != null)
                    form.removeCommand(cancelCommand);
                if (exitCommand == null) {
                    exitCommand = new Command(session.getString(294), Command.EXIT, 100);
                }
                form.addCommand(exitCommand);
                display.setCurrent(form);
                return;
            }
        }
        // The error of a cancelled request is dropped once, and the flag is cleared.
        if (type == 257 && cancelled) {
            cancelled = false;
            return;
        }
        // Creates the wait screen if its id is unused. It is pushed only when not already on top,
        // so repeated errors reuse one screen; its items and the -101 command are then removed.
        if (screen.isFree(-32684)) {
            composer.buildWaitScreen("", 0);
        }
        if (screen.topId() != -32684) {
            screen.pushScreen(-32684);
        }
        screen.clearItems(-32684);
        screen.removeCommandFrom(-32684, -101);
        boolean located = false;
        // The three type-specific cases use their own text and commands. The code switches below
        // still compute messageId, but it is not shown for these cases.
        if ((type == 1281) && (code == 1)) {
            screen.appendItem(-32684, new StringBuffer().append(session.getString(453)).append(suffix).toString());
            screen.attachCommand(-32684, -124);
            located = true;
        } else if ((type == 1282) && (code == 1)) {
            screen.appendItem(-32684, new StringBuffer().append(session.getString(207)).append(suffix).toString());
            screen.attachCommand(-32684, -100);
            located = true;
            connectionFailed = true;
        } else if ((type == 1285) && (code != 0)) {
            screen.appendItem(-32684, new StringBuffer().append(session.getString(165)).append(suffix).toString());
            // Bit 0x01 or 0x80 of loginState adds -124 in front of -118 and -100.
            if ((session.loginState & 0x81) != 0) {
                screen.attachCommand(-32684, -124);
            }
            screen.attachCommand(-32684, -118);
            screen.attachCommand(-32684, -100);
            located = true;
        }
        int messageId = -1;
        boolean exitOnly = false;
        // Most codes map directly to a text id. The two -2184x codes also decide between returning
        // to the main screen, restarting the login (restart = 1) and an exit-only screen.
        switch (code) {
            case -21846:
                // Logged in (bit 0x200) and online: the main screen is built and stacked if
                // needed, text 26 is shown and the session is reset.
                if ((session.loginState & 0x200) != 0 && !session.offline) {
                    if (screen.isFree(-32758) || !screen.isOnStack(-32758)) {
                        onResume();
                    }
                    messageId = 26;
                    session.reset();
                    break;
                }
                // Logged in but offline: action 1521 is queued, the login restarts, and -127 is
                // offered later instead of -124.
                if ((session.loginState & 0x200) != 0) {
                    pendingAction = 1521;
                    restart = 1;
                    messageId = 423;
                    session.restartLogin();
                    break;
                }
                // Not logged in: only an exit command is offered, and connectionFailed is set.
                messageId = 504;
                exitOnly = true;
                connectionFailed = true;
                break;
            case -21844:
                if ((session.loginState & 0x200) != 0 && !session.offline) {
                    if (screen.isFree(-32758) || !screen.isOnStack(-32758)) {
                        onResume();
                    }
                    messageId = 468;
                    session.reset();
                    break;
                }
                if ((session.loginState & 0x200) != 0) {
                    pendingAction = 1521;
                    restart = 1;
                    messageId = 423;
                    session.restartLogin();
                    break;
                }
                messageId = 339;
                exitOnly = true;
                connectionFailed = true;
                break;
            case -3:
                messageId = 234;
                break;
            case -2:
                messageId = 498;
                break;
            case 5:
                messageId = 401;
                break;
            case 7:
                messageId = 337;
                break;
            case 13:
                messageId = 53;
                break;
            case 14:
                messageId = 261;
                break;
            case 1282:
                messageId = 76;
                break;
            default:
                break;
        }
        // Later switches override earlier ones. Code 13 first gets 53 and then 355, so 355 is
        // shown; code 1 gets 320.
        switch (code) {
            case 1:
                messageId = 320;
                break;
            case 13:
                messageId = 355;
                break;
            default:
                break;
        }
        switch (code) {
            case -21845:
                messageId = 43;
                break;
            default:
                break;
        }
        // A code no switch covers, such as 99, falls back to text 456.
        if (messageId < 0) {
            messageId = 456;
        }
        // When restart is set, -124 is removed first and -127 is attached instead, so the screen
        // offers only one of the two. When exitOnly is set, only -100 is attached.
        if (!located) {
            screen.appendItem(-32684, new StringBuffer().append(session.getString(messageId)).append(suffix).toString());
            if (exitOnly) {
                screen.attachCommand(-32684, -100);
            } else {
                if (restart != 0) {
                    screen.removeCommandFrom(-32684, -124);
                }
                screen.attachCommand(-32684, restart != 0 ? -127 : -124);
            }
        }
        // A request that left the canvas paused ends here on failure: painting goes on.
        screen.resume();
    }

    /**
     * Shows registration screen -32767, creating the canvas first if needed.
     */
    private void showSplash() {
        if (screen == null) {
            createScreens();
        }
        composer.buildRegistration();
        screen.pushScreen(-32767);
    }

    private void showLogin() {
        if (screen == null) {
            createScreens();
        }
        // The first argument is true when flag 2048 is clear, the second when flag 128 is set.
        composer.buildCodeSent(!session.hasFlag(2048), session.hasFlag(128));
        screen.pushScreen(-32765);
    }

    /**
     * Shown as a plain LCDUI form before any canvas exists. Its accept and exit commands reach
     * navigate with source formCode.
     */
    private void showDisclaimer() {
        Form form = new Form(session.getString(237));
        form.append(session.getString(354));
        acceptCommand = new Command(session.getString(519), Command.OK, 0);
        exitCommand = new Command(session.getString(294), Command.EXIT, 100);
        form.addCommand(acceptCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        disclaimerForm = form;
        display.setCurrent((Displayable) disclaimerForm);
    }

    /**
     * Wait screen for the login in progress; its action id 1520 is one of the ids reset handles.
     * The method also raises the session flag named by pendingFlag.
     */
    private void showLoginProgress() {
        if (screen == null) {
            createScreens();
        }
        composer.buildWaitScreen(session.getString(278), 1520);
        screen.pushScreen(-32684);
        session.setFlag(session.pendingFlag, true);
    }

    /**
     * Plain LCDUI list of the session's languages; its commands reach navigate with source
     * listCode.
     */
    private void showLanguageList() {
        languageList = buildLanguageList();
        display.setCurrent((Displayable) languageList);
    }

    /**
     * Shows a form with only a cancel command while the session restarts. pendingAction 1283 is
     * reset's exit id, and storing the form in errorForm makes its commands report source -32684.
     */
    private void showExitForm() {
        pendingAction = 1283;
        Form form = new Form(session.getString(476));
        form.append(session.getString(351));
        cancelCommand = new Command(session.getString(356), Command.CANCEL, 10);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        errorForm = form;
        display.setCurrent(form);
        session.restartSession(0, false, true);
    }

    /**
     * Replaces the top screen with notice -32766, which holds title string 264, fixed text 366 and
     * then session.updateMessage, with commands -120 and -119. The canvas stays paused during the
     * swap.
     */
    private void showUpdateNotice() {
        if (screen == null) {
            createScreens();
        }
        screen.pause();
        screen.popScreens(1);
        String message = session.updateMessage;
        InfoScreenBuilder builder = composer;
        builder.canvas.createScreen(-32766, builder.session.getString(264));
        builder.canvas.appendItem(-32766, builder.session.getString(366));
        builder.canvas.appendItem(-32766, message);
        builder.canvas.attachCommand(-32766, -120);
        builder.canvas.attachCommand(-32766, -119);
        screen.pushScreen(-32766);
        screen.resume();
    }

    private void showNotice() {
        if (screen == null) {
            createScreens();
        }
        // The notice needs both note and noticeText to be non-empty. Otherwise the login is sent
        // straight away behind a wait screen with action 1288.
        if (session.note.length() != 0 && session.noticeText.length() != 0) {
            screen.popScreens(1);
            InfoScreenBuilder builder = composer;
            String title = session.note;
            String text = session.noticeText;
            builder.canvas.createScreen(-32768, title);
            builder.canvas.appendItem(-32768, text);
            builder.canvas.attachCommand(-32768, -120);
            builder.canvas.attachCommand(-32768, -100);
            screen.pushScreen(-32768);
            return;
        }
        composer.buildWaitScreen(session.getString(278), 1288);
        screen.pushScreen(-32684);
        session.sendLogin();
    }

    /**
     * Runs when start-up is complete. settingsData is loaded only for these checks and dropped
     * again at the end. Without flag 67108864 this is a first run: the account is reset, request
     * 1047 is sent and a backup restore is offered. Otherwise either welcome dialog 10 or the main
     * screen appears.
     */
    private void finishStartup() {
        createScreens();
        session.settingsData = session.loadSettings();
        screen.pause();
        composer.buildWaitScreen(session.getString(0), -1);
        showPage(-32684, false);
        // onResume sets this flag the first time the main screen appears, so the first-run branch
        // runs only until then.
        if (!session.hasFlag(67108864)) {
            composer.buildWaitScreen(session.getString(278), 0);
            screen.removeCommandFrom(-32684, -101);
            showPage(-32684, false);
            session.resetAccount();
            session.request(1047);
            session.updatePrefs();
            session.setRegistered(false);
            saveState(1);
            requestRestoreOffer();
        } else if (!welcomeShown && !session.hasFlag(129) && !session.hasFlag(2049)
                && CommSession.getBoolean(session.settingsData, 62, true)) {
            showMessage(10, null);
        } else {
            onResume();
        }
        session.settingsData = null;
        welcomeShown = true;
        screen.resume();
    }

    /**
     * Entry point for the session's start sequence. Each state is a single bit (1, 2, 4 up to
     * 8192) naming the step to show, and unknown values do nothing.
     */
    public final void showStartState(int state) {
        new StringBuffer().append("handle showStartState in Midlet. (state: 0x").append(Integer.toHexString(state)).append(")").toString();
        switch (state) {
            case 1:
                showSplash();
                return;
            case 2:
                showLogin();
                return;
            case 4:
                showDisclaimer();
                return;
            case 16:
                showLoginProgress();
                return;
            case 32:
                showLanguageList();
                return;
            case 64:
                showExitForm();
                return;
            case 128:
                showUpdateNotice();
                return;
            case 256:
                showNotice();
                return;
            case 512:
                finishStartup();
                break;
            case 1024:
                // Marks the session as closing before shutting it down.
                session.closing = true;
                session.shutdown();
                return;
            case 2048:
                // States 2048, 4096 and 8192 create the canvas, if needed, before the session
                // continues.
                if (screen == null) {
                    createScreens();
                }
                session.importPhoneBook();
                return;
            case 4096:
                if (screen == null) {
                    createScreens();
                }
                session.fetchUpdates(true);
                return;
            case 8192:
                if (screen == null) {
                    createScreens();
                }
                session.sendStatus(0L, (byte) -128, (byte) 2);
                return;
            default:
                break;
        }
    }

    /**
     * Forwards a command id and source screen id to the CommandDispatcher, after handing it the
     * current session, canvas and builder.
     */
    public final void navigate(int action, int sourceId) {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher(this);
        }
        dispatcher.model = session;
        dispatcher.input = screen;
        dispatcher.view = composer;
        dispatcher.handleEvent(action, sourceId);
    }

    /**
     * Reacts to a changed setting. Setting 4096 adds command -58 to the main screen when enabled
     * and an update is available, and removes it when disabled; 131073 rebuilds the contact list;
     * four others also switch on a paired flag. Known settings are saved with saveState(1), and
     * any other id does nothing.
     */
    protected final void applySetting(int setting) {
        boolean enabled = session.hasFlag(setting);
        int changed = 1;
        switch (setting) {
            case 4096:
                if (enabled) {
                    if (session.updateAvailable) {
                        screen.attachCommand(-32758, -58);
                    }
                    break;
                }
                // Disabled: the command is removed whatever updateAvailable says.
                screen.removeCommandFrom(-32758, -58);
                break;
            case 131073:
                rebuildList(false);
                break;
            // Each of these sets its paired flag, e.g. 8388609 sets 16777217. The paired flag is
            // set whether this setting was turned on or off.
            case 8388609:
                session.setFlag(16777217, true);
                break;
            case 33554433:
                session.setFlag(67108865, true);
                break;
            case 134217729:
                session.setFlag(268435457, true);
                break;
            case 536870913:
                session.setFlag(1073741825, true);
                break;
            default:
                changed = 0;
                break;
        }
        if (changed != 0) {
            saveState(1);
        }
    }

    /**
     * Drops two screens, rebuilds settings screen -32702, pushes it and then selects the row for
     * setting.
     */
    protected final void showSettings(int setting) {
        screen.pause();
        screen.popScreens(2);
        composer.buildSettings();
        screen.pushScreen(-32702);
        screen.resume();
        selectSetting(setting);
    }

    /**
     * Scans rows upward from 0 until settingAtRow yields the wanted setting or 0, and selects a
     * row only when one matched.
     */
    protected final void selectSetting(int setting) {
        // Example: settingAtRow(0) is 4096, so selectSetting(4096) stops at index 0. For a setting
        // that no row yields, the scan stops at the first row past the end, which returns 0, and
        // nothing is selected.
        int index = -1;
        int id;
        do {
            index++;
        } while ((id = settingAtRow(index)) != 0 && id != setting);
        if (id != 0) {
            screen.selectIndex(-32702, index, true);
        }
    }

    /**
     * Shows a wait screen without command -101, then asks the session for backups with argument 1.
     * requestBackups uses 0 and action 1539 instead.
     */
    public final void requestRestoreOffer() {
        composer.buildWaitScreen(session.getString(278), 0);
        screen.removeCommandFrom(-32684, -101);
        screen.pushScreen(-32684);
        session.requestBackups(1);
    }

    /**
     * With no contacts, prompt 12 appears; otherwise the account check decides between prompt 25
     * and the main screen.
     */
    public final void openContacts() {
        screen.pause();
        if (ContactEntry.getContacts().size() == 0) {
            showMessage(12, null);
        } else {
            checkAccounts();
        }
        screen.resume();
    }

    /**
     * Needs a kind-2 or kind-4 account, otherwise prompt 25 is shown.
     */
    public final void checkAccounts() {
        if (!session.hasAccount(2, false) && !session.hasAccount(4, false)) {
            showMessage(25, null);
            return;
        }
        onResume();
    }

    protected final void showScreen(int screenId) {
        showPage(screenId, false);
    }

    /**
     * Pushes a screen and, when keepTop is set, makes it the stack's base with resetStack. If help
     * is enabled by flag 33554432, the screen's help appears once per topic, but only for topics 0
     * to 6, and the seen topics are saved. Pending notices are offered last.
     */
    protected final void showPage(int screenId, boolean keepTop) {
        screen.pushScreen(screenId);
        if (keepTop) {
            screen.resetStack();
        }
        int topic = helpTopicFor(screenId);
        // Example: main screen -32758 gives topic 0 and contact list -32756 gives topic 1, each
        // shown once. Contact screen -32754 gives 100, which is out of range, so no help appears
        // for it here.
        if (session.hasFlag(33554432) && topic >= 0 && topic < 7 && !helpShown[topic]) {
            helpShown[topic] = true;
            showHelp(topic);
            saveState(1);
        }
        showPendingNotices(false);
    }

    /**
     * With a canvas, the alert becomes a canvas screen under a fresh id, which is recorded and
     * pushed. Before the canvas exists, an LCDUI Alert with no timeout is shown instead.
     */
    protected final void showAlert(String title, String text, AlertType type) {
        if (screen != null) {
            int id = screen.nextFreeId();
            screen.showAlert(id, title, text, type);
            if (alertScreens == null) {
                alertScreens = new Vector();
            }
            alertScreens.addElement(new Integer(id));
            screen.pushScreen(id);
            return;
        }
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * Pops count screens and lets the session trim its caches. It then runs the same first-time
     * help and notice checks as showPage, for the screen now on top.
     */
    protected final void goBack(int count) {
        screen.popScreens(count);
        session.trimCaches();
        int topic;
        if (session.hasFlag(33554432) && (topic = helpTopicFor(screen.topId())) >= 0
                && topic < 7 && !helpShown[topic]) {
            helpShown[topic] = true;
            showHelp(topic);
            saveState(1);
        }
        showPendingNotices(false);
    }

    /**
     * Runs only when the main screen exists and is on top, unless forced. Each raised flag pushes
     * its notice: 1024 suggestion screen -32760, 512 rating screen -32761, 65537 invitation
     * -32759. The nested showPage calls then see a notice on top, so they do not enter this block
     * again.
     */
    protected final void showPendingNotices(boolean forced) {
        if (!screen.isFree(-32758) && screen.topId() == -32758 || forced) {
            if (session.hasFlag(1024)) {
                InfoScreenBuilder builder = composer;
                builder.canvas.createScreen(-32760, builder.session.getString(36));
                builder.canvas.appendItem(-32760, new StringBuffer().append(builder.session.suggestText).append("\n").append("\n").toString());
                // Suggestion mode 2 adds an editable field prefilled with suggestNumber.
                if (builder.session.suggestMode == 2) {
                    builder.items.inviteField = builder.canvas.createTextField(builder.session.suggestNumber, 4, 1);
                    builder.canvas.appendItem(-32760, builder.items.inviteField);
                }
                builder.canvas.attachCommand(-32760, updateCommand);
                builder.canvas.attachCommand(-32760, -124);
                showPage(-32760, false);
            }
            if (session.hasFlag(512)) {
                InfoScreenBuilder builder = composer;
                int textId = -1;
                // Rate types 1, 2 and 3 add a lead text; any other type shows only the link field.
                switch (builder.session.rateType) {
                    case 1:
                        textId = 194;
                        break;
                    case 2:
                        textId = 7;
                        break;
                    case 3:
                        textId = 123;
                        break;
                    default:
                        break;
                }
                builder.canvas.createScreen(-32761, builder.session.getString(279));
                if (textId >= 0) {
                    builder.canvas.appendItem(-32761, new StringBuffer().append(builder.session.getString(textId)).append("\n").append("\n").toString());
                }
                builder.items.rateField = builder.canvas.createTextField(builder.session.rateLink, 4, 1);
                builder.canvas.appendItem(-32761, builder.items.rateField);
                builder.canvas.attachCommand(-32761, noticeCommand);
                builder.canvas.attachCommand(-32761, -124);
                showPage(-32761, false);
            }
            if (session.hasFlag(65537)) {
                composer.buildInvitation();
                showPage(-32759, false);
            }
        }
    }

    // Maps a screen id to the help topic shown the first time it opens, or -1.
    protected final int helpTopicFor(int screenId) {
        // A screen id that is not built has no help topic.
        if (screen.isFree(screenId)) {
            return -1;
        }
        // For the recipient picker, the topic follows recipientMode and, in mode 3, the message
        // type: types 1 and 4 give 136, type 5 gives 137 and others give 109. A mode not listed
        // falls through to the checks below and ends at -1.
        if (screenId == -32733) {
            if (recipientMode == 5) {
                return 123;
            }
            if (recipientMode == 1) {
                return 122;
            }
            if (recipientMode == 3) {
                if (session.messageType != 1 && session.messageType != 4) {
                    if (session.messageType == 5) {
                        return 137;
                    }
                    return 109;
                }
                return 136;
            }
            if (recipientMode == 6 || recipientMode == 7 || recipientMode == 8) {
                return 109;
            }
            if (recipientMode == 4) {
                return 130;
            }
            if (recipientMode == 2) {
                return 131;
            }
            if (recipientMode == 9) {
                return 164;
            }
            if (recipientMode == 10) {
                return 165;
            }
        }
        if (screenId == -32731) {
            if (recipientMode == 1) {
                return 126;
            }
            if (recipientMode == 3) {
                return 110;
            }
            if (recipientMode == 4) {
                return 127;
            }
            if (recipientMode == 2) {
                return 128;
            }
        }
        if (screenId == -32728) {
            return 125;
        }
        if (screenId == -32732) {
            return 124;
        }
        if (screenId == -32756) {
            return 1;
        }
        if (screenId == -32754) {
            return 100;
        }
        if (screenId == -32749) {
            return 103;
        }
        if (screenId == -32751) {
            return 105;
        }
        if (screenId == -32755) {
            return 106;
        }
        if (screenId == -32725 || screenId == -32724) {
            return 108;
        }
        if (screenId == -32723) {
            return 2;
        }
        if (screenId == -32722) {
            return 113;
        }
        if (screenId == -32710) {
            return 4;
        }
        if (screenId == -32709) {
            return 116;
        }
        if (screenId == -32708) {
            return 117;
        }
        if (screenId == -32707) {
            return 118;
        }
        if (screenId == -32706) {
            return 119;
        }
        if (screenId == -32702) {
            return 5;
        }
        if (screenId == -32700) {
            return 178;
        }
        if (screenId == -32699) {
            return 183;
        }
        if (screenId == -32698) {
            return 121;
        }
        if (screenId == -32697) {
            return 170;
        }
        if (screenId == -32680) {
            return 133;
        }
        if (screenId == -32723) {
            return 138;
        }
        if (screenId == -32758) {
            return 0;
        }
        if (screenId == -32726) {
            return 148;
        }
        if (screenId == -32721) {
            return 145;
        }
        if (screenId == -32717) {
            return 135;
        }
        if (screenId == -32716) {
            return 146;
        }
        if (screenId == -32714) {
            return 147;
        }
        if (screenId == -32691) {
            return 182;
        }
        if (screenId == -32689) {
            return 179;
        }
        if (screenId == -32690) {
            return 180;
        }
        // Folder screen: the topic follows the folder type; type -1 gives -1, and types other than
        // 1, 2 and 3 give 143.
        if (screenId == -32720) {
            switch (Util.intField(currentFolder, 0)) {
                case -1:
                    return -1;
                case 1:
                    return 140;
                case 2:
                    return 141;
                case 3:
                    return 142;
                default:
                    return 143;
            }
        }
        if (screenId == -32718) {
            return 139;
        }
        if (screenId == -32722) {
            return 111;
        }
        if (screenId == -32715) {
            return 144;
        }
        // Setting detail screen: the topic follows settingKey, and an unlisted key falls through
        // and ends at -1.
        if (screenId == -32696) {
            switch (settingKey) {
                case 18:
                    return 169;
                case 4096:
                    return 167;
                case 8192:
                    return 176;
                case 131073:
                    return 168;
                case 524289:
                    return 151;
                case 33554432:
                    return 166;
                case 536870913:
                    return 181;
                default:
                    break;
            }
        }
        if (screenId == -32712) {
            return 150;
        }
        if (screenId == -32694) {
            return 173;
        }
        if (screenId == -32693) {
            return 174;
        }
        if (screenId == -32692) {
            return 175;
        }
        if (screenId == -32695) {
            return 177;
        }
        if (screenId == -32746) {
            return 152;
        }
        if (screenId == -32687) {
            return 162;
        }
        if (screenId == -32686) {
            return 172;
        }
        if (screenId == -32738) {
            return 153;
        }
        if (screenId == -32742) {
            return 154;
        }
        if (screenId == -32745) {
            return 155;
        }
        if (screenId == -32741) {
            return 156;
        }
        if (screenId == -32744) {
            return 157;
        }
        if (screenId == -32736) {
            return 158;
        }
        if (screenId == -32734) {
            return 159;
        }
        if (screenId == -32735) {
            return 160;
        }
        if (screenId == -32737) {
            return 161;
        }
        if (screenId == -32743) {
            return 171;
        }
        if (screenId == -32740) {
            return 163;
        }
        if (screenId == -32672) {
            return 3;
        }
        if (screenId == -32670) {
            return 6;
        }
        // Screens not listed have no help topic.
        return -1;
    }

    /**
     * Looks up the string for a topic and, if there is one, shows it on help screen -32664 with
     * command -124. Returns whether a page was pushed; negative topics and topics without an
     * entry, such as 127 or 172, return false.
     */
    protected final boolean showHelp(int topic) {
        boolean shown = false;
        if (topic >= 0) {
            int textId = -1;
            switch (topic) {
                case 0:
                    textId = 32;
                    break;
                case 1:
                    textId = 124;
                    break;
                case 2:
                    textId = 275;
                    break;
                case 3:
                    textId = 50;
                    break;
                case 4:
                    textId = 297;
                    break;
                case 5:
                    textId = 404;
                    break;
                case 6:
                    textId = 52;
                    break;
                case 100:
                    textId = 131;
                    break;
                case 101:
                    textId = 15;
                    break;
                case 102:
                    textId = 242;
                    break;
                case 103:
                    textId = 289;
                    break;
                case 104:
                    textId = 303;
                    break;
                case 105:
                    textId = 290;
                    break;
                case 106:
                    textId = 383;
                    break;
                case 107:
                    textId = 182;
                    break;
                case 108:
                    textId = 66;
                    break;
                case 109:
                    textId = 537;
                    break;
                case 110:
                    textId = 210;
                    break;
                case 111:
                    textId = 295;
                    break;
                case 112:
                    textId = 398;
                    break;
                case 113:
                    textId = 324;
                    break;
                case 114:
                    textId = 173;
                    break;
                case 115:
                    textId = 41;
                    break;
                case 116:
                    textId = 11;
                    break;
                case 117:
                    textId = 473;
                    break;
                case 118:
                    textId = 87;
                    break;
                case 119:
                    textId = 496;
                    break;
                case 120:
                    textId = 216;
                    break;
                case 121:
                    textId = 330;
                    break;
                case 122:
                    textId = 60;
                    break;
                case 123:
                    textId = 538;
                    break;
                case 124:
                    textId = 362;
                    break;
                case 125:
                    textId = 233;
                    break;
                case 126:
                    textId = 18;
                    break;
                case 133:
                    textId = 409;
                    break;
                case 134:
                    textId = 107;
                    break;
                case 135:
                    textId = 84;
                    break;
                case 136:
                    textId = 292;
                    break;
                case 137:
                    textId = 260;
                    break;
                case 138:
                    textId = 236;
                    break;
                case 139:
                    textId = 483;
                    break;
                case 140:
                    textId = 506;
                    break;
                case 141:
                    textId = 224;
                    break;
                case 142:
                    textId = 132;
                    break;
                case 143:
                    textId = 143;
                    break;
                case 144:
                    textId = 6;
                    break;
                case 145:
                    textId = 228;
                    break;
                case 146:
                    textId = 387;
                    break;
                case 147:
                    textId = 502;
                    break;
                case 148:
                    textId = 8;
                    break;
                case 150:
                    textId = 67;
                    break;
                case 151:
                    textId = 550;
                    break;
                case 155:
                    textId = 14;
                    break;
                case 156:
                    textId = 280;
                    break;
                case 157:
                    textId = 515;
                    break;
                case 158:
                    textId = 153;
                    break;
                case 159:
                    textId = 231;
                    break;
                case 160:
                    textId = 335;
                    break;
                case 161:
                    textId = 188;
                    break;
                case 163:
                    textId = 414;
                    break;
                case 164:
                    textId = 376;
                    break;
                case 165:
                    textId = 58;
                    break;
                case 166:
                    textId = 59;
                    break;
                case 167:
                    textId = 388;
                    break;
                case 168:
                    textId = 283;
                    break;
                case 169:
                    textId = 328;
                    break;
                case 170:
                    textId = 492;
                    break;
                case 171:
                    textId = 469;
                    break;
                case 173:
                    textId = 48;
                    break;
                case 174:
                    textId = 137;
                    break;
                case 175:
                    textId = 25;
                    break;
                case 176:
                    textId = 287;
                    break;
                case 177:
                    textId = 334;
                    break;
                case 178:
                    textId = 441;
                    break;
                case 179:
                    textId = 308;
                    break;
                case 180:
                    textId = 467;
                    break;
                case 181:
                    textId = 244;
                    break;
                case 182:
                    textId = 103;
                    break;
                case 183:
                    textId = 219;
                    break;
                default:
                    break;
            }
            // Assignment inside the condition: shown becomes true exactly when a text id was
            // found.
            if (shown = textId >= 0) {
                screen.createScreen(-32664, session.getString(373));
                screen.appendItem(-32664, session.getString(textId));
                screen.attachCommand(-32664, -124);
                screen.pushScreen(-32664);
            }
        }
        return shown;
    }

    /**
     * Creates the canvas, the session's frame dispatcher and the screen builder, each only if
     * missing, and points the dispatcher at the canvas. Once the canvas exists, the method does
     * nothing.
     */
    protected final void createScreens() {
        if (screen == null) {
            if (screen == null) {
                // The canvas is built with the stored settings from loadSettings.
                screen = new UiCanvas(this, session.loadSettings());
            }
            if (session.controller == null) {
                session.controller = new FrameDispatcher(this, session, session.connection, screen);
            }
            session.controller.screen = screen;
            if (composer == null) {
                composer = new InfoScreenBuilder(this, session, screen);
            }
        }
    }

    /**
     * Builds a fresh language list with new select and exit commands on each call, replacing the
     * earlier exitCommand.
     */
    private Object buildLanguageList() {
        List list = new List(session.getString(439), List.IMPLICIT);
        String[] languages = session.getLanguages();
        for (int i = 0; i < languages.length; i++) {
            list.append(languages[i], null);
        }
        selectCommand = new Command(session.getString(56), Command.OK, 0);
        exitCommand = new Command(session.getString(294), Command.EXIT, 100);
        list.addCommand(selectCommand);
        list.addCommand(exitCommand);
        list.setCommandListener(this);
        return list;
    }

    /**
     * currentFieldType[4] holds bytes: [0] is the field id used when creating, [1] selects the
     * encoding below, and [2] picks how many screens goBack drops after adding. A
     * currentFieldType[2] above 150 means the value was edited on the large text screen: -32738
     * for the own contact, -32739 otherwise.
     */
    protected final byte[][] buildRecord(ContactEntry contact) {
        // Reads the edited value from the canvas boxes, in the encoding given by byte 1 of
        // currentFieldType[4]. An unlisted encoding leaves record null.
        byte type = ((byte[]) currentFieldType[4])[1];
        byte[] record = null;
        switch (type) {
            case 1:
            case 2:
            case 5:
                record = ContactEntry.encodeUtf(screen.getBoxText(-32632));
                break;
            case 3:
                if (((Short) currentFieldType[2]).shortValue() > 150) {
                    record = ContactEntry.encodeUtf(screen.getBoxText(contact == ContactEntry.getOwnContact() ? -32738 : -32739));
                    break;
                }
                record = ContactEntry.encodeUtf(screen.getBoxText(-32632));
                break;
            // Phone: keeps the label, flag byte and service of the existing entry and takes only
            // the number and the selected code from the screen. A new phone starts with an empty
            // label, flag 0 and an empty service.
            case 4:
                {
                    String number = screen.getBoxText(-32632);
                    String label = "";
                    String service = "";
                    byte code = (byte) screen.selectedIndex(-32614);
                    byte flags = 0;
                    if (currentEntry != null) {
                        String[] parts = ContactEntry.getPhoneParts(currentEntry);
                        label = parts[1];
                        flags = (byte) parts[2].charAt(0);
                        service = parts[4];
                    }
                    record = ContactEntry.encodePhone(number, label, code, flags, service);
                    break;
                }
            case 6:
                {
                    // Choice rows: the first tab-separated row is skipped, and the stored value is
                    // the second '|' part of the picked row. For example, "h\ta|x\tb|y" with row 1
                    // selected gives "y".
                    String[] rows = Util.split((String) currentFieldType[1], '\t');
                    record = ContactEntry.encodeUtf(Util.split(rows[screen.selectedIndex(-32614) + 1], '|')[1]);
                    break;
                }
            // Date from the year, month and day boxes. Parse errors are not caught here, so
            // validateField with type 8 must accept the boxes first.
            case 8:
                record = ContactEntry.encodeDate(Short.parseShort(screen.getBoxText(-32635)), Byte.parseByte(screen.getBoxText(-32634)),
                        Byte.parseByte(screen.getBoxText(-32633)));
                break;
            // Types 10, 11 and 12 encode the number with widths 2, 1 and 4.
            case 10:
                record = ContactEntry.encodeInt(Integer.parseInt(screen.getBoxText(-32632)), 2);
                break;
            case 11:
                record = ContactEntry.encodeInt(Integer.parseInt(screen.getBoxText(-32632)), 1);
                break;
            case 12:
                record = ContactEntry.encodeInt(Integer.parseInt(screen.getBoxText(-32632)), 4);
                break;
            case 13:
                record = ContactEntry.encodeName(screen.getBoxText(-32638), screen.getBoxText(-32637), screen.getBoxText(-32636));
                break;
            case 14:
                {
                    String second;
                    // Custom text takes its second part from a drawn item or from a form box,
                    // depending on formMode.
                    if (!screen.formMode) {
                        second = screen.getItemText(-32637);
                    } else {
                        second = screen.getBoxText(-32637);
                    }
                    record = ContactEntry.encodeCustomText(screen.getBoxText(-32638), second);
                    break;
                }
            default:
                break;
        }
        // Editing: the new bytes are compared with the stored value (currentEntry[2]) position by
        // position. same drops to 0 at the first index where the stored value is shorter or
        // differs, and only then is the field rewritten.
        if (currentEntry != null) {
            int same = 1;
            int i = 0;
            for (; i < record.length && same != 0; same &= i < currentEntry[2].length && currentEntry[2][i] == record[i] ? 1 : 0, i++) {
            }
            if (same == 0) {
                contact.setFieldValue(currentEntry, record, true);
            }
        } else {
            // Adding: the field is created with the id in byte 0 of currentFieldType[4] and kept
            // as currentEntry. One screen is closed during registration or when byte 2 is 0,
            // otherwise two.
            currentEntry = contact.createField(((byte[]) currentFieldType[4])[0], record);
            contact.addField(currentEntry, true);
            if (!registering && ((byte[]) currentFieldType[4])[2] != 0) {
                goBack(2);
            } else {
                goBack(1);
            }
        }
        // When a value was read, it is persisted with saveState(3) and the field is returned;
        // otherwise the method returns null.
        if (record != null) {
            saveState(3);
            return currentEntry;
        }
        return null;
    }

    /**
     * Checks that the entry screen holds something usable for a field of the given encoding,
     * reading the same boxes buildRecord reads. Unlisted encodings pass.
     */
    protected final boolean validateField(ContactEntry contact, byte type) {
        boolean result = true;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
                {
                    String box;
                    if (((Short) currentFieldType[2]).shortValue() > 150) {
                        box = screen.getBoxText(contact == ContactEntry.getOwnContact() ? -32738 : -32739);
                    } else {
                        box = screen.getBoxText(-32632);
                    }
                    result = box.length() > 0;
                    break;
                }
            case 6:
                result = screen.selectedIndex(-32614) >= 0;
                break;
            case 8:
                {
                    short year;
                    byte month;
                    byte day;
                    try {
                        year = Short.parseShort(screen.getBoxText(-32635));
                        month = Byte.parseByte(screen.getBoxText(-32634));
                        day = Byte.parseByte(screen.getBoxText(-32633));
                    } catch (Exception e) {
                        return false;
                    }
                    // The year must exceed 1800, the month be 1 to 12 and the day 1 to 31. For
                    // example, 1800/5/10 fails on the year and 1801/13/1 fails on the month.
                    result = year > 1800 && month <= 12 && month > 0 && day > 0 && day <= 31;
                    break;
                }
            // A name passes when any of its three parts is non-empty.
            case 13:
                result = screen.getBoxText(-32638).length() + screen.getBoxText(-32637).length() + screen.getBoxText(-32636).length() > 0;
                break;
            case 14:
                {
                    int length = screen.getBoxText(-32638).length();
                    int total;
                    if (!screen.formMode) {
                        total = length + screen.getItemText(-32637).length();
                    } else {
                        total = length + screen.getBoxText(-32637).length();
                    }
                    result = total > 0;
                    break;
                }
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * An empty number shows alert 232 and nothing else. Otherwise the method shows a wait screen
     * with action 256, which reset turns into an abort, and sends one phone record of field 13 to
     * "self".
     */
    protected final void registerNumber(String number) {
        cancelled = false;
        if (number.length() > 0) {
            composer.buildWaitScreen(session.getString(88), 256);
            screen.pushScreen(-32684);
            registering = true;
            publishing = false;
            Vector entries = new Vector();
            entries.addElement(ContactEntry.createRecord((byte) 0, (byte) 13, ContactEntry.encodePhone(number, "", (byte) 0, (byte) 0, "0")));
            session.updateEntries("self", entries);
        } else {
            showAlert(session.getString(348), session.getString(232), AlertType.INFO);
        }
    }

    /**
     * Sends a contact's category-4 fields to recipient; without any, only alert 447 appears. Each
     * send is counted in field 25, the list is rebuilt and saved, and publish is stored in
     * confirmSave before sending.
     */
    protected final void sendContact(ContactEntry contact, String recipient, boolean publish, boolean fromSearch) {
        cancelled = false;
        if (checkBlocked()) {
            return;
        }
        Vector phones = contact.getFieldsByCategory((byte) 4, true);
        if (phones.size() > 0) {
            composer.buildWaitScreen(session.getString(88), 256);
            screen.pushScreen(-32684);
            sentContactId = contact.getId();
            byte[][] counter;
            // Field 25 counts sends: an existing value n is cast to short and rewritten as n + 1
            // in 2 bytes, and a missing field starts at 1.
            if ((counter = contact.getFirstField((byte) 25, false)) != null) {
                contact.setFieldValue(counter, ContactEntry.encodeInt((short) ContactEntry.decodeInt(counter[2]) + 1, 2), true);
            } else {
                contact.addField(contact.createField((byte) 25, ContactEntry.encodeInt(1, 2)), true);
            }
            rebuildList(true);
            saveState(3);
            if (publish) {
                confirmSave = true;
            } else {
                confirmSave = false;
            }
            // From a search, all numbers go together, each resolved to its target field.
            if (fromSearch) {
                Vector entries = new Vector();
                int phonesSize = phones.size();
                for (int i = 0; i < phonesSize; i++) {
                    entries.addElement(ContactEntry.resolveReference((byte[][]) phones.elementAt(i)));
                }
                session.updateEntries(recipient, entries);
                return;
            }
            // Several numbers and none chosen yet: choice screen -32755 opens and the method
            // stops. With phoneIndex set, that number is sent and the choice is cleared.
            if (phones.size() > 1) {
                if (phoneIndex < 0) {
                    composer.buildCallNumbers(contact);
                    showPage(-32755, false);
                    return;
                }
                Vector entries = new Vector();
                entries.addElement(ContactEntry.resolveReference((byte[][]) phones.elementAt(phoneIndex)));
                session.updateEntries(recipient, entries);
                phoneIndex = -1;
                return;
            }
            // A single number is sent as stored, without resolving it.
            if (phones.size() == 1) {
                Vector entries = new Vector();
                entries.addElement(phones.elementAt(0));
                session.updateEntries(recipient, entries);
            }
            return;
        }
        showAlert(session.getString(348), session.getString(447), AlertType.INFO);
    }

    /**
     * Uses the same flag bits as loadRecipients. Each entry shows the display name with the
     * address in brackets, cut to 20 characters, or the bare address when there is no name.
     */
    private void showRecipientSummary(Vector rows) {
        String to = "";
        String cc = "";
        String bcc = "";
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            int flags = Util.intField(row, 2);
            String name = row[1].trim().length() == 0 ? row[0]
                    : new StringBuffer().append(row[1]).append("(").append(Util.truncate(row[0], 20)).append(")").toString();
            // Bcc is tested before Cc, so a row with both bits set counts as Bcc. The identity
            // test against "" works because each list holds the literal until its first append.
            if ((flags & 0x40000000) == 1073741824) {
                if (bcc != "") {
                    bcc = new StringBuffer().append(bcc).append("; ").toString();
                }
                bcc = new StringBuffer().append(bcc).append(name).toString();
            } else if ((flags & 0x80000000) == Integer.MIN_VALUE) {
                if (cc != "") {
                    cc = new StringBuffer().append(cc).append("; ").toString();
                }
                cc = new StringBuffer().append(cc).append(name).toString();
            } else if (0 == 0) {
                if (to != "") {
                    to = new StringBuffer().append(to).append("; ").toString();
                }
                to = new StringBuffer().append(to).append(name).toString();
            }
        }
        screen.setItemText(-32643, to);
        screen.setItemText(-32642, cc);
        screen.setItemText(-32641, bcc);
    }

    /**
     * Appends the four fixed header rows to -32756 whatever screenId names; rebuildList writes the
     * same labels and icons in place.
     */
    protected final void addContactsHeader(int screenId) {
        appendRows(-32756,
                new String[] { session.getString(121), session.getString(470), session.getString(223), session.getString(429) },
                new byte[] { -117, -117, -97, -115 });
    }

    /**
     * Rewrites contact list -32756 row by row instead of clearing it: four header rows, then the
     * top entries when flag 131073 is on, then every contact, and trimItems drops leftover rows.
     * It then refreshes the main screen and, if it is built, the recipient picker.
     */
    public final synchronized void rebuildList(boolean updateView) {
        screen.pause();
        System.currentTimeMillis();
        if (!screen.isFree(-32756)) {
            int row = 0;
            String[] labels = { session.getString(121), session.getString(470), session.getString(223), session.getString(429) };
            byte[] icons = { -117, -117, -97, -115 };
            for (int i = 0; i < labels.length; i++) {
                screen.appendTextItem(-32756, row++, new StringBuffer().append(" ").append(labels[i]).toString(), icons[i]);
            }
            // Example: with 2 top entries and 3 contacts the list ends with 9 rows, and the first
            // contact sits at row 6.
            Vector entries = session.getTopEntries(updateView);
            if (session.hasFlag(131073)) {
                int entriesSize = entries.size();
                for (int i = 0; i < entriesSize; i++) {
                    ContactEntry current = (ContactEntry) entries.elementAt(i);
                    screen.appendTextItem(-32756, row++, new StringBuffer().append(" ").append(current.getDisplayName()).toString(), entryTint(current));
                }
            }
            Vector contacts = ContactEntry.getContacts();
            int contactCount = contacts.size();
            for (int i = 0; i < contactCount; i++) {
                ContactEntry current = (ContactEntry) contacts.elementAt(i);
                screen.appendTextItem(-32756, row++, current.getDisplayName(), entryColor(current));
            }
            screen.trimItems(-32756, row);
        }
        refreshCommands(-32758);
        if (!screen.isFree(-32733)) {
            showRecipients(-32733);
        }
        System.currentTimeMillis();
        screen.resume();
    }

    /**
     * Rebuilds the open views of the current contact. Detail screen -32754 gets the group actions
     * and the category-4 and category-5 fields, and -32744 gets all fields in rich form. Nothing
     * happens when contactIndex names no contact.
     */
    public final void refreshContact() {
        screen.pause();
        ContactEntry contact;
        if ((contact = ContactEntry.getContact(contactIndex)) != null) {
            if (!screen.isFree(-32754)) {
                screen.clearAll(-32754);
                addContactActions(-32754, contact);
                showNumbers(-32754, VectorUtil.concatenate(contact.getFieldsByCategory((byte) 4, true), contact.getFieldsByCategory((byte) 5, true)), contact.isGroup(), false, false);
            }
            if (!screen.isFree(-32744)) {
                screen.clearAll(-32744);
                showNumbers(-32744, contact.getFields(true), contact.isGroup(), true, true);
            }
        }
        screen.resume();
    }

    public final void refreshOwnContact() {
        screen.pause();
        // Rebuilds screen -32687 with all fields of the own contact, if that screen is built.
        if (!screen.isFree(-32687)) {
            screen.clearAll(-32687);
            showNumbers(-32687, ContactEntry.getOwnContact().getFields(true), false, true, false);
        }
        screen.resume();
    }

    /**
     * Offset that addToSet adds to a contact index to reach that contact's row on -32756:
     * headerCount plus the top entries when flag 131073 shows them.
     */
    public final int countItems() {
        return headerCount + (session.hasFlag(131073) ? session.getTopEntries(false).size() : 0);
    }

    /**
     * Groups get two action rows at the top of -32754, the number actionCount reports; other
     * contacts get none. The rows go to -32754 whatever screenId names.
     */
    protected final void addContactActions(int screenId, ContactEntry contact) {
        String[] labels = null;
        byte[] icons = null;
        Vector labelList = new Vector();
        Vector iconList = new Vector();
        if (contact.isGroup()) {
            labelList.addElement(session.getString(115));
            iconList.addElement(new Byte((byte) -117));
            labelList.addElement(session.getString(81));
            iconList.addElement(new Byte((byte) -106));
        }
        int size;
        if ((size = labelList.size()) > 0) {
            labels = new String[size];
            icons = new byte[size];
            for (int i = 0; i < size; i++) {
                labels[i] = (String) labelList.elementAt(i);
                icons[i] = ((Byte) iconList.elementAt(i)).byteValue();
            }
        }
        if (labels != null) {
            appendRows(-32754, labels, icons);
        }
    }

    /**
     * Must match the rows addContactActions adds: 2 for a group, otherwise 0.
     */
    protected static int actionCount(ContactEntry contact) {
        int count = 0;
        if (contact.isGroup()) {
            count += 2;
        }
        return count;
    }

    /**
     * summaryStyle rows get a leading space and the tint icons used for top entries; other rows
     * get plain names with the list icons.
     */
    protected final void addContactItems(int screenId, Vector contacts, boolean summaryStyle) {
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            ContactEntry contact = (ContactEntry) contacts.elementAt(i);
            if (summaryStyle) {
                screen.appendChoice(screenId, new StringBuffer().append(" ").append(contact.getDisplayName()).toString(), entryTint(contact));
            } else {
                screen.appendChoice(screenId, contact.getDisplayName(), entryColor(contact));
            }
        }
    }

    /**
     * A null icon array gives every row icon 127; otherwise icons must be at least as long as
     * labels.
     */
    private void appendRows(int screenId, String[] labels, byte[] icons) {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                screen.appendChoice(screenId, new StringBuffer().append(" ").append(labels[i]).toString(), icons != null ? (int) icons[i] : 127);
            }
        }
    }

    /**
     * Adds each field in order through showNumber.
     */
    protected final void showNumbers(int screenId, Vector fields, boolean group, boolean rich, boolean unused) {
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            showNumber(screenId, (byte[][]) fields.elementAt(i), group, rich);
        }
    }

    /**
     * In drawn (non-form) mode with rich set, the field type's label is shown with the value;
     * otherwise the value becomes a one-line choice.
     */
    protected final void showNumber(int screenId, byte[][] field, boolean group, boolean rich) {
        if (rich && !screen.formMode) {
            Object[] fieldType = ContactEntry.getFieldType(field[1][0]);
            screen.appendRichItem(screenId, fieldIcon(field, group), (String) fieldType[0], null, ContactEntry.getFieldDisplayValue(field), null);
            return;
        }
        screen.appendChoice(screenId, ContactEntry.getFieldDisplayValue(field), fieldIcon(field, group));
    }

    /**
     * Picks a field row's icon from the type in field[1]: name fields (11) by group state, type 31
     * its own icon, others by the type's encoding byte. Phone fields check flag bit 1 first and
     * then the code in part 3, and a phone whose parts cannot be read gets -120.
     */
    private int fieldIcon(byte[][] field, boolean group) {
        byte type;
        switch (type = (byte) ContactEntry.decodeInt(field[1])) {
            case 11:
                if (group) {
                    return -127;
                }
                return -128;
            case 31:
                return -76;
            default:
                switch (((byte[]) ContactEntry.getFieldType(type)[4])[1]) {
                    case 4:
                        {
                            if (field != null && field[2] != null) {
                                String[] parts;
                                if ((parts = ContactEntry.getPhoneParts(field)) != null) {
                                    if (((byte) parts[2].charAt(0) & 1) != 0) {
                                        return -116;
                                    }
                                    switch ((byte) parts[3].charAt(0)) {
                                        case 0:
                                            return -120;
                                        case 1:
                                            return -119;
                                        case 2:
                                            return -117;
                                        case 3:
                                            return -117;
                                        case 4:
                                            return -116;
                                        default:
                                            break;
                                    }
                                }
                                return -120;
                            }
                            return -120;
                        }
                    case 5:
                        return -90;
                    case 9:
                        return -85;
                    default:
                        return -89;
                }
        }
    }

    /**
     * Icon for a contact row in the contact list; groups get -127.
     */
    public static int entryColor(ContactEntry current) {
        if (current.isGroup()) {
            return -127;
        }
        return -128;
    }

    /**
     * Icon variant used for top entries and summary rows.
     */
    private static int entryTint(ContactEntry current) {
        if (current.isGroup()) {
            return -87;
        }
        return -88;
    }

    /**
     * Returns positions, not contacts, of the entries whose name matches the query. Each
     * lowercased query word is tested as a prefix of every space-separated part of each name
     * element; for example, "an sm" matches a name part "smith" because "sm" is its prefix.
     * Positions refer to recipientContacts while the picker is on the stack, otherwise to all
     * contacts.
     */
    public final Vector findContacts(String query) {
        Vector result = new Vector();
        String[] words = Util.split(query.toLowerCase(), ' ');
        new Vector();
        int skipSelected = 0;
        Vector source;
        if (recipientMode != 0 && screen.isOnStack(-32733)) {
            source = this.recipientContacts;
            skipSelected = (recipientOptions & 8) == 8 ? 1 : 0;
        } else {
            source = ContactEntry.getContacts();
        }
        int size = source.size();
        for (int i = 0; i < size; i++) {
            if (skipSelected == 0 || i != contactIndex) {
                // Every contact searched must have a name field (type 11).
                String[] names = ContactEntry.decodeName(((ContactEntry) source.elementAt(i)).getFirstField((byte) 11, false)[2]);
                boolean found = false;
                for (int j = 0; j < names.length && !found; j++) {
                    String[] parts = Util.split(names[j].toLowerCase(), " ".charAt(0));
                    for (int k = 0; k < parts.length && !found; k++) {
                        int m = 0;
                        for (; m < words.length && !found; found = parts[k].startsWith(words[m]), m++) {
                        }
                    }
                }
                if (found) {
                    result.addElement(new Integer(i));
                }
            }
        }
        return result;
    }

    /**
     * Finds the first field type with flag bits 8 and 0x20 that the own contact lacks, and asks
     * for it on -32737. When none is missing, the method sets loginState bit 0x2000, saves and
     * continues the start sequence.
     */
    public final void showPaymentChoice() {
        ContactEntry contact = ContactEntry.getOwnContact();
        Object[][] fieldTypes = ContactEntry.getFieldTypes();
        Object[] avail = null;
        for (int i = 0; (i < fieldTypes.length) && (avail == null); i++) {
            short flags = ((Short) fieldTypes[i][3]).shortValue();
            if ((flags & 8) != 0 && (flags & 0x20) != 0
                    && contact.getFirstField(((byte[]) fieldTypes[i][4])[0], false) == null) {
                avail = fieldTypes[i];
            }
        }
        if (avail != null) {
            screen.removeScreen(-32746);
            currentEntry = null;
            currentFieldType = avail;
            composer.buildRequiredDetail(avail, null, true);
            showPage(-32737, false);
            return;
        }
        session.loginState |= 0x2000;
        saveState(1);
        session.saveProfile();
        session.runStartSequence(false);
    }

    /**
     * Steps through a payment: fetch the methods, pick an option, fill the option's form, then
     * submit. Each call advances as far as the current state allows.
     */
    protected final void processPayment() {
        new StringBuffer().append("processPayment: ").append(paymentType).append(" ").append(paymentOption).toString();
        if (paymentType < 0) {
            composer.buildWaitScreen(session.getString(278), 519);
            showPage(-32684, false);
            session.requestPaymentMethods();
            return;
        }
        if (paymentOption < 0) {
            int count;
            // A single option is taken automatically and the method recurses once with it; zero
            // options just return.
            if ((count = session.paymentObj[paymentType].length) <= 1) {
                if (count == 1) {
                    paymentOption = 0;
                    processPayment();
                }
                return;
            }
            boolean hasInfo = session.paymentInfo[paymentType][2].length() > 0;
            composer.buildPaymentOptions(session.paymentInfo[paymentType][0], session.paymentObj[paymentType], hasInfo);
            screen.pushScreen(-32705);
        } else {
            // An option with entries in element 5 needs its form first; once paymentFields has
            // been filled, the next call submits.
            if (session.paymentObj[paymentType][paymentOption][5].length > 0 && paymentFields.size() == 0) {
                String[][][][] option = session.paymentObj[paymentType][paymentOption];
                boolean hasInfo = option[2][0][0][0].length() > 0;
                composer.addPaymentForm(option[0][0][0][0], option[4][0][0][0], option[5], (byte) option[3][0][0][0].charAt(0), hasInfo);
                screen.pushScreen(-32704);
                return;
            }
            submitPayment();
        }
    }

    /**
     * Collects one value per paymentFields id and hands them to submitRecord. Choice items
     * (ChoiceGroup or FormItem type 104) give the selected index as an Integer, and everything
     * else gives its text.
     */
    protected final void submitPayment() {
        composer.buildWaitScreen(session.getString(278), 520);
        showPage(-32684, false);
        Vector values = new Vector();
        int size = paymentFields.size();
        for (int i = 0; i < size; i++) {
            int index = ((Integer) paymentFields.elementAt(i)).intValue();
            Object item;
            if (!((item = screen.screenById(index)) instanceof TextField)
                    && (item instanceof ChoiceGroup || ((FormItem) item).type == 104)) {
                values.addElement(new Integer(screen.selectedIndex(index)));
            } else {
                values.addElement(screen.getFieldText(index));
            }
        }
        session.submitRecord(paymentType, paymentOption, values);
    }

    /**
     * When the session is blocked, the method clears the progress bar, shows a dialog or an alert
     * depending on DeviceInfo.featureEnabled, and returns true so the caller stops.
     */
    public final boolean checkBlocked() {
        if (session.blocked) {
            screen.progressMax = 0;
            screen.progressValue = 0;
            if (!DeviceInfo.featureEnabled) {
                showDialog(session.getString(481), session.getString(175), 14);
            } else {
                showAlert(session.getString(481), session.getString(57), AlertType.INFO);
            }
            return true;
        }
        return false;
    }

    protected final void showPrompt(int type) {
        showMessage(type, null);
    }

    /**
     * Maps a prompt type to title and text strings and shows them as a question dialog; an unknown
     * type gives an empty dialog. Type 24 appends one "label: value" line per field in data, a
     * Vector of fields.
     */
    private void showMessage(int type, Object data) {
        String title = "";
        String text = "";
        switch (type) {
            case 1:
                title = session.getString(294);
                text = session.getString(428);
                break;

            case 2:
            case 23:
                title = session.getString(524);
                text = session.getString(209);
                break;

            case 6:
                title = session.getString(373);
                text = session.getString(507);
                break;

            case 10:
                title = session.getString(239);
                text = session.getString(72);
                break;

            case 11:
                title = session.getString(83);
                text = session.getString(451);
                break;

            case 12:
                title = session.getString(55);
                text = session.getString(138);
                break;

            case 24:
                title = session.getString(129);
                text = session.getString(144);
                if (data != null) {
                    String list = new StringBuffer().append(text).append("\n\n").toString();
                    Vector fields = (Vector) data;
                    int size = fields.size();
                    for (int i = 0; i < size; i++) {
                        byte[][] field = (byte[][]) fields.elementAt(i);
                        Object[] fieldType = ContactEntry.getFieldType(field[1][0]);
                        list = new StringBuffer().append(list).append((String) fieldType[0]).append(":").append(" ").append(ContactEntry.getFieldDisplayValue(field)).append("\n").toString();
                    }
                    text = new StringBuffer().append(list).append("\n").toString();
                }
                break;
            case 16:
                title = session.getString(524);
                text = session.getString(405);
                break;
            case 17:
                title = session.getString(524);
                text = session.getString(238);
                break;
            case 18:
                title = session.getString(524);
                text = session.getString(364);
                break;
            case 19:
                title = session.getString(413);
                text = session.getString(286);
                break;
            case 20:
                title = session.getString(40);
                text = session.getString(460);
                break;
            case 21:
                title = session.getString(27);
                text = session.getString(521);
                break;
            case 22:
                title = session.getString(379);
                text = session.getString(139);
                break;
            case 25:
                title = session.getString(307);
                text = session.getString(276);
                break;
            case 26:
                title = session.getString(336);
                text = session.getString(505);
                break;
            case 27:
                title = session.getString(129);
                text = session.getString(318);
                break;
            case 29:
                title = session.getString(524);
                text = session.getString(145);
                break;
            default:
                break;
        }
        showDialog(title, text, type);
    }

    /**
     * Remembers the type and pushes question screen -32683; types 1 and 13 pass true to
     * buildQuestion.
     */
    public final void showDialog(String title, String text, int type) {
        this.dialogType = type;
        composer.buildQuestion(title, text, type == 1 || type == 13);
        screen.pushScreen(-32683);
    }

    // Returns the setting id shown at the given row of the settings list; rows depend on enabled features.
    public final int settingAtRow(int row) {
        // i counts the rows handed out so far. Each optional row increments it only when its
        // condition holds, so later rows move up when a feature is off.
        int i = 0;
        i++;
        if (row == 0) {
            return 4096;
        }
        i++;
        if (row == 1) {
            return 4194305;
        }
        i++;
        if (row == 2) {
            return -2147483647;
        }
        i++;
        if (row == 3) {
            return 2097152;
        }
        i++;
        if (row == 4) {
            return 4194304;
        }
        i++;
        if (row == 5) {
            return 8388608;
        }
        i++;
        if (row == 6) {
            return 536870912;
        }
        // Example: with 536870912 on and one language, row 7 is 34 and row 8 is 33. With several
        // languages, row 8 is 1048576 and 33 moves to row 9. With the flag off, row 7 is 17.
        if (session.hasFlag(536870912)) {
            int multiLanguage = session.getLanguages().length > 1 ? 1 : 0;
            i++;
            if (row == 7) {
                return 34;
            }
            if (multiLanguage != 0) {
                i++;
                if (row == 8) {
                    return 1048576;
                }
            }
            if (row == i++) {
                return 33;
            }
        }
        if (row == i++) {
            return 17;
        }
        if (session.hasFlag(17)) {
            if (row == i++) {
                return 131073;
            }
            if (row == i++) {
                return 18;
            }
        }
        if (row == i++) {
            return 65;
        }
        if (session.hasFlag(65)) {
            if (session.hasFlag(4096)) {
                if (row == i++) {
                    return 129;
                }
                if (row == i++) {
                    return 257;
                }
            }
            if (row == i++) {
                return 262145;
            }
        }
        if (session.hasFlag(4096)) {
            if (row == i++) {
                return 1073741824;
            }
            if (session.hasFlag(1073741824)) {
                if (row == i++) {
                    return 8192;
                }
                if (row == i++) {
                    return 513;
                }
            }
        }
        if (row == i++) {
            return Integer.MIN_VALUE;
        }
        if (session.hasFlag(Integer.MIN_VALUE)) {
            if (row == i++) {
                return 131072;
            }
            if (row == i++) {
                return 134217729;
            }
            // The conditions come before the row test, so i grows only when this row exists.
            if (session.hasFlag(4096) && session.hasFlag(2097153) && (session.hasAccount(4, true) || session.hasAccount(2, true)) && row == i++) {
                return 258;
            }
            if (row == i++) {
                return 8388609;
            }
            if (session.hasFlag(4096) && row == i++) {
                return 536870913;
            }
            if (row == i++) {
                return 33554433;
            }
            if (row == i++) {
                return 262144;
            }
            // Last row: the test uses i without incrementing it. Rows past the end return 0, which
            // ends selectSetting's scan.
            if (session.hasFlag(4096) && row == i) {
                return 514;
            }
        }
        return 0;
    }

    /**
     * Label for a sender id. Id 1 gives the own label; id 2 gives the address of the kind-2
     * account, or of the kind-4 account when there is no kind-2 one; anything else gives string
     * 285. For id 2, one of those accounts must exist.
     */
    public final String labelFor(int id) {
        if (id == 1) {
            return session.label;
        }
        if (id == 2) {
            String[] account;
            if ((account = session.getAccount(2)) == null) {
                account = session.getAccount(4);
            }
            return account[3];
        }
        return session.getString(285);
    }

    protected final void startBackup() {
        composer.buildWaitScreen(session.getString(278), 1536);
        screen.removeCommandFrom(-32684, -101);
        screen.pushScreen(-32684);
        session.openBackup();
    }

    protected final void requestBackups() {
        composer.buildWaitScreen(session.getString(278), 1539);
        screen.pushScreen(-32684);
        session.requestBackups(0);
    }

    /**
     * Text at element 9 of a message, cut to 15 characters.
     */
    protected static String shortTitle(Object[] entry) {
        String title = (String) entry[9];
        return Util.truncate(title, 15);
    }

    /**
     * Starts composing a message of the given type. Modes 0, 3 and 5 discard the previous draft,
     * while other modes reuse a draft kept from before. Types other than 1 and 3 need flag 4097,
     * otherwise the PIN entry opens first. The method then fills the recipients and the sender,
     * loads the recipient tables and opens the editor that suits the type and formMode.
     */
    protected final void composeMessage(int step, byte type, boolean toGroup) {
        if (checkBlocked()) {
            return;
        }
        session.messageType = type;
        this.composeMode = step;
        this.toGroup = toGroup;
        new StringBuffer().append("new message with type: ").append(type).toString();
        if (this.composeMode == 0 || this.composeMode == 3 || this.composeMode == 5) {
            currentMessage = null;
        }
        new Vector();
        new Vector();
        if (session.messageType != 1 && !session.hasFlag(4097) && session.messageType != 3) {
            composer.buildPinEntry(true);
            showPage(-32700, false);
            return;
        }
        if (currentMessage == null) {
            Vector rows = new Vector();
            // With a contact selected, a group sends to all its numbers. Otherwise only one
            // address is used, picked in the order email, phone, type 31; with none picked, there
            // is no recipient.
            if (contactIndex >= 0) {
                ContactEntry contact = ContactEntry.getContact(contactIndex);
                Vector phones = contact.getFieldsByCategory((byte) 4, true);
                Vector emails = contact.getFieldsByCategory((byte) 5, true);
                Vector twitts = contact.getFieldsOfType((byte) 31, true);
                if (toGroup && contact.isGroup()) {
                    int count = phones.size();
                    for (int i = 0; i < count; i++) {
                        rows.addElement(CommSession.newTagRow(0, ContactEntry.getPhoneParts(ContactEntry.resolveReference((byte[][]) phones.elementAt(i)))[0], contact.getDisplayName(), 0));
                    }
                } else if (emailIndex >= 0) {
                    rows.addElement(CommSession.newTagRow(1, ContactEntry.decodeString(ContactEntry.resolveReference((byte[][]) emails.elementAt(emailIndex))[2]), contact.getDisplayName(), 0));
                } else if (phoneIndex >= 0) {
                    rows.addElement(CommSession.newTagRow(0, ContactEntry.getPhoneParts(ContactEntry.resolveReference((byte[][]) phones.elementAt(phoneIndex)))[0], contact.getDisplayName(), 0));
                } else if (twitterIndex >= 0) {
                    rows.addElement(CommSession.newTagRow(2, ContactEntry.decodeString(ContactEntry.resolveReference((byte[][]) twitts.elementAt(twitterIndex))[2]), contact.getDisplayName(), 0));
                }
            }
            // Sender for types 4 and 5: type 4, or no flag 2097153 and no account, sends as
            // "self". With both the flag and an account, displayState picks the own label or the
            // account, and displayState 0 follows the choice on -32615.
            String senderAddress = "";
            int senderType = 1;
            int hasAccount = !session.hasAccount(4, true) && !session.hasAccount(2, true) ? 0 : 1;
            if (type == 5 || type == 4) {
                if (!session.hasFlag(2097153) && hasAccount == 0 || type == 4) {
                    senderAddress = "self";
                    senderType = 0;
                } else if (session.hasFlag(2097153) && hasAccount != 0) {
                    if (session.displayState == 0) {
                        if (screen.selectedIndex(-32615) == 0) {
                            senderAddress = session.label;
                        } else {
                            senderAddress = labelFor(2);
                        }
                    } else if (session.hasFlag(2097153) && session.displayState == 1) {
                        senderAddress = session.label;
                    } else if (session.displayState == 2) {
                        senderAddress = labelFor(2);
                    }
                } else if (hasAccount != 0) {
                    senderAddress = labelFor(2);
                } else if (session.hasFlag(2097153)) {
                    senderAddress = session.label;
                }
            }
            // The recipient rows start as the rows built above, and the timestamp is in seconds.
            currentMessage = CommSession.createRecord(CommSession.newTagRow(senderType, senderAddress, session.accountName, 0), rows, 0, 2, 0, 0, 1,
                    (int) (System.currentTimeMillis() / 1000L), 48, "", "", "", "", new Vector());
        }
        // The copy address is added with flags 0x40000000 | 1, so loadRecipients files it under
        // Bcc, with the MAIL prefix if it matches no contact.
        if (session.suppressPay == 1 && session.copyAddress.length() != 0) {
            Vector recipientRows = (Vector) currentMessage[1];
            recipientRows.addElement(CommSession.newTagRow(1073741825, session.copyAddress, session.accountName, 0));
        }
        loadRecipients();
        // Types other than 4 and 5 use text editor -32725. Mode 3 first builds the picker for
        // types 1 and 3, and mode 2 copies the selected message's text into the editor.
        if (session.messageType != 5 && session.messageType != 4) {
            if (this.composeMode == 3) {
                if (session.messageType == 1) {
                    composer.buildRecipientPicker(session.getString(156), (byte) 3, 4, 102);
                } else if (session.messageType == 3) {
                    composer.buildRecipientPicker(session.getString(240), (byte) 3, 16, 70);
                }
                loadRecipients();
                showRecipients(-32733);
            }
            composer.buildCompose(-32725, session.messageType, this.composeMode == 3 ? -90 : -125, -124);
            if (selectedMessage != null && this.composeMode == 2) {
                screen.setBoxText(-32725, (String) selectedMessage[9]);
            }
            showPage(-32725, false);
            return;
        }
        // Types 4 and 5: mode 1 or 4 prefixes the subject with string 403 and mode 2 with string
        // 136. Then either drawn editor -32712 or part list -32716 opens, depending on formMode.
        if (session.messageType == 4) {
            currentMessage[6] = "";
        }
        if (this.composeMode != 1 && this.composeMode != 4) {
            if (this.composeMode == 2) {
                String title = (String) currentMessage[8];
                currentMessage[8] = new StringBuffer().append(session.getString(136)).append(" ").append(title).toString();
            }
        } else {
            String title = (String) currentMessage[8];
            currentMessage[8] = new StringBuffer().append(session.getString(403)).append(" ").append(title).toString();
        }
        if (!screen.formMode) {
            composer.buildDrawnEditor(session.messageType == 5);
            screen.setFieldText(-32647, (String) currentMessage[8]);
            showRecipientSummary((Vector) currentMessage[1]);
            // Element 6 is compared by identity with the empty literal. Type 4 stores that literal
            // in it above, so the note with string 181 is skipped for type 4.
            if ((String) currentMessage[6] != "") {
                screen.appendItem(-32712, session.getString(181));
            }
            showPage(-32712, false);
            return;
        }
        composer.buildMessageParts(currentMessage, session.messageType == 5);
        showPage(-32716, false);
    }

    /**
     * Marks the source message after sending: composeMode 1 sets sequence bit 2 and mode 2 sets
     * bit 4, and an open folder list is redrawn. saveState(-1) runs for every mode.
     */
    protected final void markOriginal() {
        if (composeMode == 1) {
            Object[] message = this.selectedMessage;
            session.recordSent(message, CommSession.getRecordSequence(message) | 2, true);
            if (!screen.isFree(-32720)) {
                screen.pause();
                screen.clearAll(-32720);
                showList(-32720, currentFolder, pageIndex);
                screen.resume();
            }
        }
        if (composeMode == 2) {
            Object[] message = this.selectedMessage;
            session.recordSent(message, CommSession.getRecordSequence(message) | 4, true);
            if (!screen.isFree(-32720)) {
                screen.pause();
                screen.clearAll(-32720);
                showList(-32720, currentFolder, pageIndex);
                screen.resume();
            }
        }
        saveState(-1);
    }

    /**
     * Sets or clears bit 1 of the selected message's sequence and redraws its row; for example, 6
     * becomes 7 when read is true and 7 becomes 6 when false. Without a selected record, alert 393
     * is shown.
     */
    protected final void markRead(int screenId, boolean read) {
        Object[] record = currentItem();
        if (messageIndex >= 0) {
            session.recordSent(record, CommSession.getRecordSequence(record) & ~1 | (read ? 1 : 0), true);
            if (!screen.formMode) {
                screen.replaceRich(-32720, messageIndex, colorFor(record), statusColorOf(record), session.getSenderName(record),
                        CommSession.formatTimestamp((long) ((Integer) record[12]).intValue(), true), (String) record[8], null);
                return;
            }
            screen.replaceItem(-32720, messageIndex, session.getDisplayName(record), colorFor(record));
            return;
        }
        showAlert(session.getString(348), session.getString(393), AlertType.INFO);
    }

    protected final void showMessageBody(int screenId, Object[] message, boolean sms) {
        screen.appendItem(-32716, session.formatMessage(message, sms));
    }

    /**
     * Splits the draft's recipient rows into To, Cc and Bcc tables, all new on each call, with
     * recipients pointing at the To table. Each row's low byte is its kind: 0 for category-4
     * numbers, 1 for category 5, 2 for type 31.
     */
    public final void loadRecipients() {
        Vector rows = (Vector) currentMessage[1];
        recipients = toRecipients = new Hashtable();
        ccRecipients = new Hashtable();
        bccRecipients = new Hashtable();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            int flags = Util.intField(row, 2);
            int kind = flags & 0xff;
            byte[][] field = null;
            int fieldType = -1;
            String prefix = "";
            switch (kind) {
                case 0:
                    field = CommSession.findContactField((byte) 4, row[0]);
                    fieldType = 13;
                    prefix = NUM;
                    break;
                case 1:
                    field = CommSession.findContactField((byte) 5, row[0]);
                    fieldType = 15;
                    prefix = MAIL;
                    break;
                case 2:
                    field = CommSession.findFieldByValue((byte) 31, row[0]);
                    fieldType = 31;
                    prefix = TWITT;
                    break;
                default:
                    break;
            }
            // An address found in a contact is keyed by that contact's id, mapped to a one-field
            // Vector, so a second row for the same contact replaces the first. Other addresses are
            // keyed by prefix plus address and map to the bare address.
            int ownerId = ContactEntry.getReferencedContactId(field);
            byte[][] entry;
            if (ownerId != -1) {
                entry = ContactEntry.resolveReference(field);
            } else if (fieldType == 13) {
                entry = ContactEntry.createRecord((byte) 0, (byte) 13, ContactEntry.encodePhone(row[0], "", (byte) 0, (byte) 0, ""));
            } else {
                entry = ContactEntry.createRecord((byte) 0, (byte) fieldType, ContactEntry.encodeUtf(row[0]));
            }
            // The Bcc bit is tested first, then the Cc bit; rows with neither go to To.
            if ((flags & 0x40000000) == 1073741824) {
                if (ownerId != -1) {
                    Vector fields = new Vector();
                    fields.addElement(entry);
                    bccRecipients.put(new Integer(ownerId), fields);
                } else {
                    bccRecipients.put(new StringBuffer().append(prefix).append(row[0]).toString(), row[0]);
                }
            } else if ((flags & 0x80000000) == Integer.MIN_VALUE) {
                if (ownerId != -1) {
                    Vector fields = new Vector();
                    fields.addElement(entry);
                    ccRecipients.put(new Integer(ownerId), fields);
                } else {
                    ccRecipients.put(new StringBuffer().append(prefix).append(row[0]).toString(), row[0]);
                }
            } else if ((flags & 0x80000000) != Integer.MIN_VALUE && (flags & 0x40000000) != 1073741824) {
                if (ownerId != -1) {
                    Vector fields = new Vector();
                    fields.addElement(entry);
                    toRecipients.put(new Integer(ownerId), fields);
                } else {
                    toRecipients.put(new StringBuffer().append(prefix).append(row[0]).toString(), row[0]);
                }
            }
        }
    }

    /**
     * Two fixed rows, then one row per folder as "name (unread/total)", e.g. "Work (3/10)". The
     * icon differs when unread is above 0, and leftover rows are trimmed.
     */
    public final synchronized void showFolders(int screenId) {
        screen.appendTextItem(-32723, 0, session.getString(257), -98);
        screen.appendTextItem(-32723, 1, session.getString(223), -97);
        this.folderItemCount = 2;
        int index = this.folderItemCount;
        Enumeration folders = session.folders.elements();
        while (folders.hasMoreElements()) {
            String[] folder = (String[]) folders.nextElement();
            String name = folder[1];
            int unread = Util.intField(folder, 3);
            int total = Util.intField(folder, 2);
            int icon = unread > 0 ? -99 : -100;
            screen.appendTextItem(-32723, index++,
                    new StringBuffer().append(name).append(" ").append("(").append(unread).append("/").append(total).append(")").toString(), icon);
        }
        screen.trimItems(-32723, index);
    }

    /**
     * Redraws the open folder list and the main screen.
     */
    protected final void refreshFolder() {
        screen.pause();
        if (!screen.isFree(-32720)) {
            showList(-32720, currentFolder, pageIndex);
        }
        refreshCommands(-32758);
        screen.resume();
    }

    /**
     * Opens page pageIndex of a folder; folderIndex -1 keeps currentFolder. Folder types 1 and 2
     * serve pages 0 and 1 from 40-item caches and refill them when short, while other folders and
     * later pages fetch 20 items on each visit. Each fetch shows a wait screen and returns; a call
     * made while loadingPage is set pops that screen and shows the list.
     */
    protected final void openFolder(int folderIndex, int pageIndex) {
        if (checkBlocked()) {
            return;
        }
        if (folderIndex != -1) {
            currentFolder = (String[]) session.folders.elementAt(folderIndex);
        }
        this.folderIndex = folderIndex;
        this.pageIndex = pageIndex;
        Util.intField(currentFolder, 2);
        int total = Util.intField(currentFolder, 2);
        // Pages round up: 45 items give 3 pages, 40 items give 2, and 0 items still show 1.
        int pages = total % 20 == 0 ? total / 20 : total / 20 + 1;
        int pageCount = pages == 0 ? 1 : pages;
        String title;
        if (Util.intField(currentFolder, 0) == -1) {
            title = new StringBuffer().append(session.getString(189)).append(" ").append("(").append(session.getString(525)).append(" ")
                    .append(pageIndex + 1).append("/").append(pageCount).append(")").toString();
        } else {
            title = new StringBuffer().append(currentFolder[1]).append(" ").append("(").append(session.getString(525)).append(" ")
                    .append(pageIndex + 1).append("/").append(pageCount).append(")").toString();
        }
        // The first 40 are fetched again when the cache holds fewer than min(40, total) items;
        // e.g. total 25 with 20 cached.
        if (Util.intField(currentFolder, 0) == 1 && Util.intField(currentFolder, 2) > 0
                && session.inboxItems.size() < Math.min(40, Util.intField(currentFolder, 2))) {
            loadingPage = true;
            composer.buildWaitScreen(session.getString(278), 0);
            screen.removeCommandFrom(-32684, -101);
            screen.pushScreen(-32684);
            session.inboxItems.removeAllElements();
            session.requestMessages(0, 40, Util.intField(currentFolder, 0));
            return;
        }
        // The outbox is fetched only when its cache is empty.
        if (Util.intField(currentFolder, 0) == 2 && Util.intField(currentFolder, 2) > 0 && session.outboxItems.size() == 0) {
            loadingPage = true;
            composer.buildWaitScreen(session.getString(278), 0);
            screen.removeCommandFrom(-32684, -101);
            screen.pushScreen(-32684);
            session.outboxItems.removeAllElements();
            session.requestMessages(0, 40, Util.intField(currentFolder, 0));
            return;
        }
        if (Util.intField(currentFolder, 0) != 1 && Util.intField(currentFolder, 0) != 2 || pageIndex >= 2) {
            if (loadingPage) {
                screen.pause();
                loadingPage = false;
                screen.popScreens(1);
                if (screen.topId() == -32720) {
                    showList(-32720, currentFolder, pageIndex);
                    screen.setScreenTitle(-32720, title);
                    screen.resume();
                } else {
                    composer.buildFolder(title, pageIndex, Util.intField(currentFolder, 0) == 2);
                    showPage(-32720, false);
                }
                int count = Util.intField(currentFolder, 2);
                // Example: a count of 45 gives 3 pages, so pages 0 to 2 get their first row
                // selected.
                if (count / 20 + (count % 20 > 0 ? 1 : 0) >= pageIndex + 1) {
                    screen.selectIndex(-32720, 0, true);
                }
                screen.resume();
                return;
            }
            loadingPage = true;
            composer.buildWaitScreen(session.getString(278), 1030);
            screen.removeCommandFrom(-32684, -101);
            screen.pushScreen(-32684);
            session.folderItems.removeAllElements();
            // The offset is pageIndex * 20; page 3, for example, starts at item 60.
            session.requestMessages((int) (short) (pageIndex * 20), 20, Util.intField(currentFolder, 0));
            return;
        }
        screen.pause();
        if (loadingPage) {
            loadingPage = false;
            screen.popScreens(1);
        }
        if (screen.topId() == -32720) {
            showList(-32720, currentFolder, pageIndex);
            screen.setScreenTitle(-32720, title);
        } else {
            composer.buildFolder(title, pageIndex, Util.intField(currentFolder, 0) == 2);
            showPage(-32720, false);
        }
        int count = Util.intField(currentFolder, 2);
        if (count / 20 + (count % 20 > 0 ? 1 : 0) >= pageIndex + 1) {
            screen.selectIndex(-32720, 0, true);
        }
        screen.resume();
    }

    /**
     * Fills -32720 with page index of folder. The title shows page n of m; rows are sliced from
     * the caches for pages 0 and 1 of types 1 and 2, otherwise taken as the first 20 of
     * folderItems. The next (-79) and previous (-78) commands are then set as the page allows.
     */
    protected final void showList(int target, String[] folder, int index) {
        int count = Util.intField(folder, 2);
        int pages = count % 20 == 0 ? count / 20 : count / 20 + 1;
        if (pages == 0) {
            pages = 1;
        }
        String title;
        if (Util.intField(folder, 0) == -1) {
            title = new StringBuffer().append(session.getString(189)).append(" ").append("(").append(session.getString(525)).append(" ")
                    .append(index + 1).append("/").append(pages).append(")").toString();
        } else {
            title = new StringBuffer().append(folder[1]).append(" ").append("(").append(session.getString(525)).append(" ")
                    .append(index + 1).append("/").append(pages).append(")").toString();
        }
        screen.setScreenTitle(-32720, title);
        Vector items = new Vector();
        int total = Util.intField(folder, 2);
        int folderType;
        if ((folderType = Util.intField(folder, 0)) == 1 && index < 2 && session.inboxItems.size() > 0) {
            for (int i = index * 20; i < session.inboxItems.size() && i < (index + 1) * 20; i++) {
                items.addElement(session.inboxItems.elementAt(i));
            }
        } else if (folderType == 2 && index < 2 && session.outboxItems.size() > 0) {
            for (int i = index * 20; i < session.outboxItems.size() && i < (index + 1) * 20; i++) {
                items.addElement(session.outboxItems.elementAt(i));
            }
        } else {
            for (int i = 0; i < session.folderItems.size() && i < 20; i++) {
                items.addElement(session.folderItems.elementAt(i));
            }
        }
        updateRows(-32720, items);
        // Example: with total 45, page 1 offers next because 40 < 45; on page 2, 60 is not below
        // 45, so next is removed.
        if (index * 20 + 20 < total) {
            screen.attachCommand(-32720, -79);
        } else {
            screen.removeCommandFrom(-32720, -79);
        }
        if (index != 0) {
            screen.attachCommand(-32720, -78);
        } else {
            screen.removeCommandFrom(-32720, -78);
        }
        // Commands 73 and 69 are added once any paging is possible and are not removed here.
        if (index * 20 + 20 < total || index != 0) {
            screen.addCommandIfAbsent(-32720, 73);
            screen.addCommandIfAbsent(-32720, 69);
        }
    }

    /**
     * Returns the item at index from the list that matches type and page, or null when that list
     * is empty or too short.
     */
    public final Object[] getListItem(int type, int index) {
        Object[] result;
        if (type == 1 && pageIndex < 2) {
            Vector entries = session.inboxItems;
            if (entries.size() == 0 || index >= entries.size()) {
                return null;
            }
            result = (Object[]) entries.elementAt(index);
        } else if (type == 2 && pageIndex < 2) {
            Vector entries = session.outboxItems;
            if (entries.size() == 0 || index >= entries.size()) {
                return null;
            }
            result = (Object[]) entries.elementAt(index);
        } else {
            Vector entries = session.folderItems;
            if (entries.size() == 0 || index >= entries.size()) {
                return null;
            }
            result = (Object[]) entries.elementAt(index);
        }
        return result;
    }

    /**
     * Turns the selected row into a message. On cached pages the row is offset by pageIndex * 20,
     * so row 3 on page 1 is item 23; messageIndex becomes -1 when nothing is there.
     */
    public final Object[] currentItem() {
        if (!screen.isFree(-32720)) {
            messageIndex = screen.selectedIndex(-32720);
        }
        int folderType = Util.intField(currentFolder, 0);
        int record = messageIndex;
        if ((folderType == 2 || folderType == 1) && pageIndex < 2) {
            record += pageIndex * 20;
        }
        Object[] message;
        if ((message = getListItem(folderType, record)) == null) {
            messageIndex = -1;
        }
        return message;
    }

    /**
     * Shows one part of selectedMessage on -32722. In drawn mode, placeholder entries 2 up to the
     * part count (element 5) follow it.
     */
    protected final void showMessagePart(int screenId, int partIndex) {
        screen.pause();
        int parts = ((Integer) selectedMessage[5]).intValue();
        this.partIndex = partIndex;
        screen.clearItems(-32722);
        screen.appendItem(-32722, screen.formMode ? session.getMessagePart(selectedMessage, partIndex) : UiCanvas.makeTextEntry(1, session.getMessagePart(selectedMessage, partIndex)));
        for (int i = 2; i <= parts && !screen.formMode; i++) {
            screen.appendItem(-32722, UiCanvas.makeTextEntry(i, null));
        }
        String title = session.getString(204);
        screen.setScreenTitle(-32722, title);
        screen.resume();
    }

    /**
     * True unless the top screen is folder overview -32723, a folder -32720, a message -32722, or
     * wait screen -32684 with a pendingAction other than 256, 257, 260, 770 and 1543.
     */
    protected final boolean canNavigate() {
        if (screen.topId() != -32723
                && (screen.topId() != -32684 || pendingAction == 257 || pendingAction == 260 || pendingAction == 1543
                        || pendingAction == 770 || pendingAction == 256)
                && screen.topId() != -32720 && screen.topId() != -32722) {
            return true;
        }
        return false;
    }

    /**
     * True only when -32725, -32712, -32733, -32716 or wait screen -32684 is on top.
     */
    protected final boolean canGoBack() {
        if (screen.topId() != -32725 && screen.topId() != -32712 && screen.topId() != -32733
                && screen.topId() != -32716 && screen.topId() != -32684) {
            return false;
        }
        return true;
    }

    /**
     * Rewrites main screen -32758 in place and records where each section starts.
     */
    protected final void refreshCommands(int screenId) {
        if (screen.isFree(-32758)) {
            return;
        }
        screen.pause();
        idxNew = -1;
        idxTopFirst = -1;
        idxTopLast = -1;
        idxInboxFirst = -1;
        idxInboxLast = -1;
        idxInbox = -1;
        idxNews = -1;
        idxNewsFirst = -1;
        idxNewsLast = -1;
        idxSettings = -1;
        idxExit = -1;
        // Example layout with no top entries, two inbox items and no news: new 0, separator 1,
        // inbox 2, items 3 and 4, separator 5, news 6, separator 7, settings 8, exit 9.
        // idxTopFirst 1 with idxTopLast 0 marks the empty top section.
        int index = 0;
        idxNew = 0;
        index++;
        screen.appendTextItem(-32758, 0, session.getString(258), -127);
        idxTopFirst = 1;
        if (session.hasFlag(131073)) {
            Vector top = session.getTopEntries(false);
            int size = top.size();
            for (int i = 0; i < Math.min(size, 2); i++) {
                ContactEntry contact = (ContactEntry) top.elementAt(i);
                screen.appendTextItem(-32758, index++, contact.getDisplayName(), entryTint(contact));
            }
        }
        idxTopLast = index - 1;
        if (!screen.formMode) {
            screen.appendTextItem(-32758, index++, null, -89);
        } else {
            screen.appendTextItem(-32758, index++, " ", -89);
        }
        // The inbox counts come from the first folder row, element 3 unread and element 2 total;
        // with no folders the row shows (0/0).
        int unread = session.folders.size() > 0 ? Util.intFieldAt(session.folders, 0, 3) : 0;
        int count = session.folders.size() > 0 ? Util.intFieldAt(session.folders, 0, 2) : 0;
        int itemColor = unread > 0 ? -99 : -100;
        idxInbox = index;
        screen.appendTextItem(-32758, index++,
                new StringBuffer().append(session.getString(127)).append(" ").append("(").append(unread).append("/").append(count).append(")").toString(), itemColor);
        idxInboxFirst = index;
        Vector inbox = session.inboxItems;
        for (int i = 0; i < Math.min(inbox.size(), 2); i++) {
            Object[] summary = (Object[]) inbox.elementAt(i);
            // A summary with sequence bit 1 clear gets its status mark; one with the bit set gets
            // 127.
            screen.insertLine(-32758, index++, session.getDisplayName(summary), colorFor(summary),
                    (CommSession.getRecordSequence(summary) & 1) == 0 ? statusColorOf(summary) : 127);
        }
        idxInboxLast = index - 1;
        if (!screen.formMode) {
            screen.appendTextItem(-32758, index++, null, -89);
        } else {
            screen.appendTextItem(-32758, index++, " ", -89);
        }
        Vector news = session.newsItems;
        idxNews = index;
        int newsColor = news.size() > 0 ? -99 : -100;
        screen.appendTextItem(-32758, index++, session.getString(526), newsColor);
        if (news.size() > 0) {
            idxNewsFirst = index;
            for (int i = 0; i < Math.min(news.size(), 2); i++) {
                Object[] item = (Object[]) news.elementAt(i);
                screen.appendTextItem(-32758, index++, Util.truncate(CommSession.formatEntry(item), 45), -76);
            }
            idxNewsLast = index - 1;
        }
        if (!screen.formMode) {
            screen.appendTextItem(-32758, index++, null, -89);
        } else {
            screen.appendTextItem(-32758, index++, " ", -89);
        }
        idxSettings = index;
        screen.appendTextItem(-32758, index++, session.getString(392), -94);
        idxExit = index;
        screen.appendTextItem(-32758, index++, session.getString(484), -86);
        screen.trimItems(-32758, index);
        screen.resume();
    }

    /**
     * Afterwards exactly one of -50 and -49 is on the main screen, -50 while the session is
     * blocked.
     */
    public final void updateBlockedCommand() {
        screen.removeCommandFrom(-32758, -50);
        screen.removeCommandFrom(-32758, -49);
        screen.attachCommand(-32758, session.blocked ? -50 : -49);
    }

    /**
     * The server confirmed that the session is online again.
     */
    public final void setOnline(boolean online) {
        session.blocked = !online;
        updateBlockedCommand();
    }

    /**
     * The contact list was replaced by a restore: the list and the main screen show it again.
     */
    public final void showRestoredContacts(boolean enabled) {
        rebuildList(true);
    }

    /**
     * Runs the start sequence again.
     */
    public final void restart() {
        session.runStartSequence(false);
    }

    public final void updateUpdateCommand() {
        if (session.hasFlag(4096)) {
            screen.attachCommand(-32758, -58);
        }
    }

    /**
     * Replaces the content of existing rows, appends rows beyond the current count and deletes
     * surplus rows from the end, so the list matches data exactly. Returns 0.
     */
    private int updateRows(int screenId, Vector data) {
        int items = screen.itemCount(screenId);
        if (!screen.formMode) {
            int count = data.size();
            for (int i = 0; i < count; i++) {
                Object[] row = (Object[]) data.elementAt(i);
                if (i >= items) {
                    screen.appendRich(screenId, colorFor(row), statusColorOf(row), session.getSenderName(row),
                            CommSession.formatTimestamp((long) ((Integer) row[12]).intValue(), true), Util.normalizeText((String) row[8]), null);
                } else {
                    screen.replaceRich(screenId, i, colorFor(row), statusColorOf(row), session.getSenderName(row),
                            CommSession.formatTimestamp((long) ((Integer) row[12]).intValue(), true), Util.normalizeText((String) row[8]), null);
                }
            }
        } else {
            int count = data.size();
            for (int i = 0; i < count; i++) {
                Object[] row = (Object[]) data.elementAt(i);
                if (i >= items) {
                    screen.appendChoice(screenId, session.getDisplayName(row), colorFor(row));
                } else {
                    screen.replaceItem(screenId, i, session.getDisplayName(row), colorFor(row));
                }
            }
        }
        while (screen.itemCount(screenId) > data.size()) {
            screen.deleteItem(screenId, screen.itemCount(screenId) - 1);
        }
        return 0;
    }

    /**
     * Maps element 13 of a message, values 0 to 3, to status icons; any other value gives 127.
     */
    private static int statusColorOf(Object[] record) {
        switch (((Integer) record[13]).intValue()) {
            case 0:
                return -75;
            case 1:
                return -90;
            case 2:
                return -91;
            case 3:
                return -76;
            default:
                return 127;
        }
    }

    /**
     * Maps the same element 13 to a byte code; values outside 0 to 3 give 0.
     */
    public static byte rowType(Object[] entry) {
        switch (((Integer) entry[13]).intValue()) {
            case 0:
                return 4;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Icon for a message row; the first match wins. Sequence bit 0x20 comes first, then element 13
     * equal to 2; then, split by whether bit 1 is set, a non-empty element-10 Vector, bit 2, bit
     * 4, and finally a default.
     */
    private int colorFor(Object[] entry) {
        int flags;
        if (((flags = CommSession.getRecordSequence(entry)) & 0x20) != 0) {
            return -103;
        }
        if (((Integer) entry[13]).intValue() == 2) {
            return -109;
        }
        if ((flags & 1) != 0) {
            if (((Vector) entry[10]).size() > 0) {
                return -93;
            }
            if ((flags & 2) != 0) {
                return -108;
            }
            if ((flags & 4) != 0) {
                return -107;
            }
            return -109;
        }
        if (((Vector) entry[10]).size() > 0) {
            return -92;
        }
        if ((flags & 2) != 0) {
            return -105;
        }
        if ((flags & 4) != 0) {
            return -104;
        }
        return -106;
    }

    /**
     * Forwards to session.save. Callers here pass 1, 3 or -1, with 3 following changes to
     * contacts.
     */
    protected final void saveState(int what) {
        session.save(what);
    }

    /**
     * Canvas event hook that returns true when it handled the event. Event 2 on the drawn editor
     * opens the To, Cc or Bcc picker; event 8 on a compose screen with text shows prompt 19
     * instead; events 8 and 9 on -32684 stop and start its animation; event 9 on the main screen
     * may show rating prompt 26.
     */
    public final boolean onScreenEvent(int event, int itemId, int screenId) {
        if (event == 2) {
            if (screenId == -32712) {
                int mode = 4;
                // Mode 12 instead of 4 for type-5 messages when the own number or an account
                // exists.
                if ((session.hasFlag(2097153) || session.hasAccount(4, true) || session.hasAccount(2, true)) && session.messageType == 5) {
                    mode = 12;
                }
                if (itemId == -32643) {
                    composer.buildRecipientPicker(session.getString(211), (byte) 6, mode, 1);
                    // recipients is pointed at the table being edited, so the picker and
                    // showSearchResults work on it directly.
                    recipients = toRecipients;
                    screen.pause();
                    showRecipients(-32733);
                    showPage(-32733, false);
                    screen.resume();
                    return true;
                }
                if (itemId == -32642) {
                    composer.buildRecipientPicker(session.getString(235), (byte) 7, mode, 1);
                    recipients = ccRecipients;
                    screen.pause();
                    showRecipients(-32733);
                    showPage(-32733, false);
                    screen.resume();
                    return true;
                }
                if (itemId == -32641) {
                    composer.buildRecipientPicker(session.getString(65), (byte) 8, mode, 1);
                    recipients = bccRecipients;
                    screen.pause();
                    showRecipients(-32733);
                    showPage(-32733, false);
                    screen.resume();
                    return true;
                }
            }
        } else if (event == 8) {
            // Skipped while rebuilding. Each editor is judged empty by its own test, and an empty
            // editor returns false and closes normally.
            if ((itemId == -32725 || itemId == -32712 || itemId == -32716) && !rebuilding) {
                if (itemId == -32725 && screen.getBoxText(-32725).length() <= 0) {
                    return false;
                }
                if (itemId == -32712 && Util.normalizeText(screen.getFieldText(-32647)).length() <= 0 && screen.getItemText(-32644).length() <= 0) {
                    return false;
                }
                if (itemId == -32716 && ((String) currentMessage[8]).length() <= 0 && ((String) currentMessage[9]).length() <= 0) {
                    return false;
                }
                showMessage(19, null);
                return true;
            }
            if (itemId == -32684) {
                screen.animating = false;
                pendingAction = 0;
            }
        } else if (event == 9) {
            if (itemId == -32684) {
                screen.animating = true;
            }
            // Needs 20 changed contacts and 259200000 ms (three days) since the last prompt;
            // lastRatePrompt is stored in seconds, hence the factor 1000. The prompt time is then
            // saved and the change count reset.
            if (itemId == -32758 && ContactEntry.getChangeCount() >= 20
                    && System.currentTimeMillis() - session.lastRatePrompt * 1000L >= 259200000L) {
                session.lastRatePrompt = (int) (System.currentTimeMillis() / 1000L);
                saveState(1);
                ContactEntry.resetChangeCount(0);
                showMessage(26, null);
            }
        }
        return false;
    }

    /**
     * Merges each member into contact, rebuilds the list and selects the contact's row.
     */
    public final void addToSet(ContactEntry contact, Vector members) {
        int size = members.size();
        for (int i = 0; i < size; i++) {
            ContactEntry.mergeContact(contact, (ContactEntry) members.elementAt(i));
        }
        rebuildList(false);
        contactIndex = ContactEntry.getContacts().indexOf(contact);
        screen.selectIndex(-32756, contactIndex + countItems(), true);
    }

    /**
     * Fills picker -32733 with optional header rows per recipientFilter, then the free addresses,
     * then recipientContacts with check icons, trimming leftover rows.
     */
    public final void showRecipients(int screenId) {
        int index = 0;
        if ((recipientOptions & 0x80) != 128) {
            if ((recipientFilter & 4) == 4) {
                index++;
                screen.appendTextItem(-32733, 0, session.getString(80), -120);
            }
            if ((recipientFilter & 8) == 8) {
                screen.appendTextItem(-32733, index++, session.getString(412), -90);
            }
            if ((recipientFilter & 0x10) == 16) {
                screen.appendTextItem(-32733, index++, session.getString(245), -76);
            }
        }
        recipientHeaderCount = index;
        recipientAddresses = new Vector();
        Enumeration keys = recipients.keys();
        while (keys.hasMoreElements()) {
            Object current;
            if ((current = keys.nextElement()) instanceof String) {
                String address = stripPrefix((String) current);
                // Hashtable.contains tests values: a free address shows -124 when its bare form is
                // stored as a value.
                int icon = recipients.contains(address) ? -124 : -126;
                screen.appendTextItem(-32733, index++, address, icon);
                recipientAddresses.addElement(address);
            }
        }
        int contactSize = recipientContacts.size();
        for (int i = 0; i < contactSize; i++) {
            ContactEntry current = (ContactEntry) recipientContacts.elementAt(i);
            Integer key = new Integer(current.getId());
            boolean hasEntry = recipients.containsKey(key);
            Vector row = (Vector) recipients.get(key);
            String name = current.getDisplayName();
            // A contact with exactly one chosen field shows that field's value in brackets after
            // the name.
            if (hasEntry && row.size() == 1) {
                name = new StringBuffer().append(current.getDisplayName()).append(" ").append("(")
                        .append(fieldValue(ContactEntry.resolveReference((byte[][]) row.elementAt(0)))).append(")").toString();
            }
            int icon = hasEntry ? -124 : -126;
            if ((recipientOptions & 0x100) != 0) {
                icon = entryColor(current);
            }
            screen.appendTextItem(-32733, index++, name, icon);
        }
        screen.trimItems(-32733, index);
    }

    /**
     * Returns "" for a key without a known prefix.
     */
    private static String stripPrefix(String key) {
        if (key.startsWith(MAIL)) {
            return key.substring(MAIL.length());
        }
        if (key.startsWith(NUM)) {
            return key.substring(NUM.length());
        }
        if (key.startsWith(TWITT)) {
            return key.substring(TWITT.length());
        }
        return "";
    }

    /**
     * Collects the contact's fields of the kinds recipientFilter allows, in the order category 4,
     * category 5, type 31.
     */
    public final Vector selectableFields(ContactEntry contact) {
        Vector fields = new Vector();
        if ((recipientFilter & 4) == 4) {
            fields = VectorUtil.concatenate(fields, contact.getFieldsByCategory((byte) 4, true));
        }
        if ((recipientFilter & 8) == 8) {
            fields = VectorUtil.concatenate(fields, contact.getFieldsByCategory((byte) 5, true));
        }
        if ((recipientFilter & 0x10) == 16) {
            fields = VectorUtil.concatenate(fields, contact.getFieldsOfType((byte) 31, true));
        }
        return fields;
    }

    /**
     * Plain value of a field: the decoded string for encoding 5, the number part for phones
     * (encoding 4), the display form otherwise.
     */
    public static String fieldValue(byte[][] field) {
        String value;
        byte type = ((byte[]) ContactEntry.getFieldType((byte) ContactEntry.decodeInt(field[1]))[4])[1];
        if (type == 5) {
            value = ContactEntry.decodeString(field[2]);
        } else if (type == 4) {
            value = ContactEntry.getPhoneParts(field)[0];
        } else {
            value = ContactEntry.getFieldDisplayValue(field);
        }
        return value;
    }

    /**
     * True when any free address is still selected or any contact still has at least one chosen
     * field.
     */
    public final boolean hasMatches() {
        Enumeration keys = recipients.keys();
        while (keys.hasMoreElements()) {
            Object current;
            if ((current = keys.nextElement()) instanceof String) {
                String key = stripPrefix((String) current);
                if (recipients.contains(key)) {
                    return true;
                }
                continue;
            }
            Vector row = (Vector) recipients.get(current);
            if (row.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names, fields, kinds and records vectors are filled in step, so the same position
     * refers to the same recipient in each. recipientMode decides what happens to them afterwards.
     */
    public final void showSearchResults() {
        Vector names = new Vector();
        Vector fields = new Vector();
        Vector contacts = new Vector();
        Vector kinds = new Vector();
        Vector records = new Vector();
        Enumeration keys = recipients.keys();
        while (keys.hasMoreElements()) {
            Object current;
            if ((current = keys.nextElement()) instanceof String) {
                String key;
                // A free address whose value is just its prefix is left out. Any other value, such
                // as key "_NUM_5550" with value "5550", becomes a new record with no name.
                if ((key = (String) current).startsWith(NUM) && !recipients.get(key).equals(NUM)) {
                    byte[][] field = ContactEntry.createRecord((byte) 0, (byte) 13, ContactEntry.encodePhone((String) recipients.get(current), "", (byte) 0, (byte) 0, ""));
                    fields.addElement(field);
                    names.addElement("");
                    kinds.addElement("0");
                    records.addElement(field);
                    continue;
                }
                if (key.startsWith(MAIL) && !recipients.get(key).equals(MAIL)) {
                    byte[][] field = ContactEntry.createRecord((byte) 0, (byte) 15, ContactEntry.encodeUtf((String) recipients.get(current)));
                    fields.addElement(field);
                    names.addElement("");
                    kinds.addElement("1");
                    records.addElement(field);
                    continue;
                }
                if (key.startsWith(TWITT) && !recipients.get(key).equals(TWITT)) {
                    byte[][] field = ContactEntry.createRecord((byte) 0, (byte) 31, ContactEntry.encodeUtf((String) recipients.get(current)));
                    fields.addElement(field);
                    names.addElement("");
                    kinds.addElement("2");
                    records.addElement(field);
                }
                continue;
            }
            // A contact entry adds the contact once, plus one record per chosen field, each a
            // reference to that field in the contact. An id no longer found gives an empty name
            // and is not added to contacts.
            if (current instanceof Integer) {
                Integer id = (Integer) current;
                Vector row = (Vector) recipients.get(current);
                ContactEntry contact = ContactEntry.getContactById(id.intValue());
                String name = "";
                if (contact != null) {
                    contacts.addElement(contact);
                    name = contact.getDisplayName();
                }
                int size = row.size();
                for (int i = 0; i < size; i++) {
                    byte[][] field = (byte[][]) row.elementAt(i);
                    fields.addElement(field);
                    kinds.addElement(new StringBuffer().append("").append(CommSession.addressKind(field)).toString());
                    names.addElement(name);
                    records.addElement(ContactEntry.makeReference(contact, field));
                }
            }
        }
        Vector recipientRows = new Vector();
        switch (recipientMode) {
            // Modes 1 and 2: the fields are gathered into a new temporary contact with an empty
            // name and field 29, then sent. Mode 1 sends to self; mode 2 sends to targetAccount,
            // unless the target must first be typed on -32680.
            case 1:
            case 2:
                {
                    screen.popScreens(1);
                    tempContact = ContactEntry.createContact();
                    tempContact.addField(tempContact.createField((byte) 11, ContactEntry.encodeName("", "", "")), false);
                    tempContact.addField(tempContact.createField((byte) 29, ContactEntry.encodeInt(1, 1)), false);
                    int recordCount = records.size();
                    for (int i = 0; i < recordCount; i++) {
                        tempContact.addField((byte[][]) records.elementAt(i), false);
                    }
                    if (recipientMode == 2) {
                        if (session.askTarget) {
                            composer.buildRemoteNumberEntry();
                            showScreen(-32680);
                            return;
                        }
                        sendContact(tempContact, session.targetAccount, true, true);
                        return;
                    }
                    sendContact(tempContact, "self", true, true);
                    return;
                }
            // Modes 3 and 4: field 26 is counted up for each chosen contact. Recipient rows are
            // then built from kind-0 and kind-2 fields, and the compose text is submitted as a
            // message (3) or an invite (4).
            case 3:
            case 4:
                {
                    int index = contacts.size();
                    while (index-- > 0) {
                        ContactEntry contact = (ContactEntry) contacts.elementAt(index);
                        byte[][] pubEntry;
                        if ((pubEntry = contact.getFirstField((byte) 26, false)) != null) {
                            // An existing field 26 is incremented, and a new one starts at 1.
                            contact.setFieldValue(pubEntry, ContactEntry.encodeInt(ContactEntry.decodeInt(pubEntry[2]) + 1, 2), true);
                            continue;
                        }
                        contact.addField(contact.createField((byte) 26, ContactEntry.encodeInt(1, 1)), true);
                    }
                    rebuildList(true);
                    saveState(3);
                    for (int i = 0; i < fields.size(); i++) {
                        byte[][] field = ContactEntry.resolveReference((byte[][]) fields.elementAt(i));
                        String itemName = (String) names.elementAt(i);
                        int kind;
                        if ((kind = CommSession.addressKind(field)) == 0) {
                            String[] values = ContactEntry.getPhoneParts(field);
                            // A name that session.contactNames holds for that number overrides the
                            // contact's name.
                            if (session.contactNames != null && session.contactNames.containsKey(values[0])) {
                                itemName = (String) session.contactNames.get(values[0]);
                            }
                            recipientRows.addElement(CommSession.newTagRow(kind, values[0], itemName, 0));
                        } else if (kind == 2) {
                            recipientRows.addElement(CommSession.newTagRow(kind, fieldValue(ContactEntry.resolveReference(field)), itemName, 0));
                        }
                        kinds.addElement(new StringBuffer().append("").append(kind).toString());
                    }
                    String subject = screen.isFree(-32647) ? "" : screen.getFieldText(-32647);
                    String[] sender;
                    int type;
                    // Type 3 sends from the kind-16 account as kind 2; other types send from the
                    // own label as kind 0, with record type 2.
                    if (session.messageType == 3) {
                        sender = CommSession.newTagRow(2, session.getAccount(16)[3], session.accountName, 0);
                        type = 3;
                    } else {
                        sender = CommSession.newTagRow(0, session.label, session.accountName, 0);
                        type = 2;
                    }
                    Object[] record = CommSession.createRecord(sender, recipientRows, type, 2, -1, 0, 0, (int) (System.currentTimeMillis() / 1000L), 48, "",
                            "", subject, screen.getBoxText(-32725), new Vector());
                    // rebuilding is held around focusScreen so that onScreenEvent does not ask about
                    // discarding the compose text while those screens are unwound.
                    rebuilding = true;
                    screen.focusScreen(composeScreen);
                    rebuilding = false;
                    composer.buildWaitScreen(session.getString(278), 0);
                    showScreen(-32684);
                    record[8] = "";
                    if (recipientMode == 3) {
                        if (session.messageType == 1) {
                            session.submitMessage(record);
                            return;
                        }
                        session.submitPost(record);
                        return;
                    }
                    if (recipientMode == 4) {
                        session.submitInvite(record);
                        return;
                    }
                    break;
                }
            // Mode 5: every chosen record is added to the current contact, its screen is rebuilt
            // and three screens are dropped to get back to it.
            case 5:
                {
                    ContactEntry contact = ContactEntry.getContact(contactIndex);
                    for (int i = 0; i < fields.size(); i++) {
                        contact.addField((byte[][]) records.elementAt(i), true);
                    }
                    composer.buildContact(contact);
                    saveState(3);
                    screen.popScreens(3);
                    showScreen(-32754);
                    return;
                }
            // Modes 6, 7 and 8 replace the To, Cc or Bcc rows of the draft. Rows of that class are
            // removed, then one row per chosen field is appended with the class bit or'ed into its
            // kind.
            case 6:
            case 7:
            case 8:
                {
                    int type = 0;
                    switch (recipientMode) {
                        case 6:
                            type = 0;
                            break;
                        case 7:
                            type = Integer.MIN_VALUE;
                            break;
                        case 8:
                            type = 1073741824;
                            break;
                        default:
                            break;
                    }
                    Vector rows = (Vector) currentMessage[1];
                    // Walking backwards keeps each removal from shifting rows not yet visited.
                    for (int i = rows.size() - 1; i >= 0; i--) {
                        String[] row = (String[]) rows.elementAt(i);
                        if ((Util.intField(row, 2) & 0x80000000) == Integer.MIN_VALUE && type == Integer.MIN_VALUE) {
                            rows.removeElementAt(i);
                        } else if ((Util.intField(row, 2) & 0x40000000) == 1073741824 && type == 1073741824) {
                            rows.removeElementAt(i);
                        } else if ((Util.intField(row, 2) & 0x40000000) != 1073741824
                                && (Util.intField(row, 2) & 0x80000000) != Integer.MIN_VALUE && type == 0) {
                            rows.removeElementAt(i);
                        }
                    }
                    int size = fields.size();
                    for (int i = 0; i < size; i++) {
                        byte[][] field = ContactEntry.resolveReference((byte[][]) fields.elementAt(i));
                        String itemName = (String) names.elementAt(i);
                        int kind;
                        if ((kind = CommSession.addressKind(field)) == 0) {
                            String[] values = ContactEntry.getPhoneParts(field);
                            if (session.contactNames != null && session.contactNames.containsKey(values[0])) {
                                itemName = (String) session.contactNames.get(values[0]);
                            }
                            rows.addElement(CommSession.newTagRow(kind | type, values[0], itemName, 0));
                        } else {
                            String address = ContactEntry.decodeString(field[2]);
                            if (session.contactNames != null && session.contactNames.containsKey(address)) {
                                itemName = (String) session.contactNames.get(address);
                            }
                            rows.addElement(CommSession.newTagRow(kind | type, address, itemName, 0));
                        }
                        kinds.addElement(new StringBuffer().append("").append(kind | type).toString());
                    }
                    currentMessage[1] = rows;
                    screen.pause();
                    if (!screen.isFormMode()) {
                        showRecipientSummary(rows);
                    } else {
                        screen.clearItems(-32716);
                        showMessageBody(-32716, currentMessage, session.messageType == 1);
                    }
                    screen.popScreens(1);
                    screen.resume();
                    break;
                }
            // Mode 9: a copy of currentEntry is added to each chosen contact that can take that
            // field type, and contacts that cannot are listed in an alert. With no taker at all,
            // alert 133 is shown.
            case 9:
                {
                    int wasMerged = 1;
                    ContactEntry contact = null;
                    String unmatchedNames = "";
                    int size = contacts.size();
                    for (int i = 0; i < size; i++) {
                        ContactEntry current = (ContactEntry) contacts.elementAt(i);
                        if (ContactEntry.canTakeField(current, currentFieldType)) {
                            current.addField(ContactEntry.cloneRecord(currentEntry), true);
                            contact = current;
                        } else {
                            unmatchedNames = new StringBuffer().append(unmatchedNames).append(current.getDisplayName()).append("\n").toString();
                            wasMerged = 0;
                        }
                    }
                    if (contact != null) {
                        contactIndex = ContactEntry.getContacts().indexOf(contact);
                        saveState(3);
                        screen.pause();
                        goBack(3);
                        composer.buildContact(contact);
                        showScreen(-32754);
                        if (confirmSave) {
                            showDialog(session.getString(147), session.getString(126), 13);
                        } else {
                            registering = false;
                        }
                        if (wasMerged == 0) {
                            showAlert(session.getString(348), new StringBuffer().append(session.getString(34)).append("\n").append(unmatchedNames).toString(),
                                    AlertType.INFO);
                        }
                        screen.resume();
                        return;
                    }
                    showAlert(session.getString(348), session.getString(133), AlertType.INFO);
                    return;
                }
            // Mode 10: fields missing between the current contact and each chosen one are
            // collected. Conflicts are shown in prompt 24; without any, confirmation prompt 27
            // appears.
            case 10:
                {
                    ContactEntry contact;
                    if ((contact = ContactEntry.getContact(contactIndex)) != null) {
                        Vector errors = new Vector();
                        int size = contacts.size();
                        for (int i = 0; i < size; i++) {
                            mergeSource = contacts;
                            errors = VectorUtil.concatenate(errors, ContactEntry.getMissingFields(contact, (ContactEntry) contacts.elementAt(i)));
                        }
                        new StringBuffer().append("merge contacts: ").append(errors.size()).append(" conflicts").toString();
                        if (errors.size() > 0) {
                            showMessage(24, errors);
                            screen.resume();
                            break;
                        }
                        showPrompt(27);
                        screen.resume();
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Any command other than -124 closes the dialog's screen.
     */
    public final void onDialogClosed(int command) {
        if (command != -124) {
            goBack(1);
        }
    }

    /**
     * Lists the account kinds that can still be added and sets accountItem, smsItem and mailItem
     * to their rows. Example: flag 2097153 set, no kind-2 or kind-4 account and no kind-16 account
     * give rows 307 at 0 and 120 at 1, with accountItem -1, smsItem 0 and mailItem 1.
     */
    public final void buildAddAccountMenu(int screenId) {
        screen.clearAll(-32669);
        accountItem = 0;
        smsItem = 1;
        mailItem = 2;
        if (!session.hasFlag(2097153)) {
            screen.appendChoice(-32669, session.getString(432), -116);
        } else {
            accountItem--;
            smsItem--;
            mailItem--;
        }
        if (!session.hasAccount(4, false) && !session.hasAccount(2, false)) {
            screen.appendChoice(-32669, session.getString(307), -90);
        } else {
            smsItem--;
            mailItem--;
        }
        if (!session.hasAccount(16, false)) {
            screen.appendChoice(-32669, session.getString(120), -76);
            return;
        }
        mailItem--;
    }

    /**
     * Fills -32670 with a hint row naming the first missing kind when session.hasAccount() is
     * false, the own number row when flag 2097153 is on, then one row per account with its status
     * icon. Drawn mode uses rich items and form mode uses text rows.
     */
    public final void buildAccountList(int screenId) {
        int index = 0;
        if (!session.hasAccount()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(session.getString(247));
            buffer.append(" ");
            if (!session.hasFlag(2097153)) {
                buffer.append(session.getString(432));
            } else if (!session.hasAccount(2, true) && !session.hasAccount(4, true)) {
                buffer.append(session.getString(307));
            } else if (!session.hasAccount(16, true)) {
                buffer.append(session.getString(120));
            }
            if (!screen.formMode) {
                index++;
                screen.insertRichItem(-32670, 0, -115, Integer.MAX_VALUE, session.getString(49), null, buffer.toString(), null);
            } else {
                index++;
                screen.appendTextItem(-32670, 0, session.getString(49), -115);
            }
        }
        if (session.hasFlag(2097153)) {
            if (!screen.formMode) {
                screen.insertRichItem(-32670, index++, -79, Integer.MAX_VALUE, session.getString(432), null, null, session.label);
            } else {
                screen.appendTextItem(-32670, index++,
                        new StringBuffer().append(session.getString(432)).append(":").append(" ").append(session.label).toString(), -79);
            }
        }
        Enumeration accounts = session.accounts.elements();
        while (accounts.hasMoreElements()) {
            String[] account = (String[]) accounts.nextElement();
            int kind = Util.intField(account, 1);
            int status = Util.intField(account, 2);
            String title = "";
            String value = "";
            switch (kind) {
                case 2:
                case 4:
                    title = session.getString(307);
                    value = account[3];
                    break;
                case 16:
                    title = session.getString(120);
                    value = account[3];
                    break;
                default:
                    break;
            }
            if (!screen.formMode) {
                screen.insertRichItem(-32670, index++, CommSession.accountIcon(status), Integer.MAX_VALUE, title, null, null, value);
                continue;
            }
            screen.appendTextItem(-32670, index++, new StringBuffer().append(title).append(":").append(" ").append(value).toString(),
                    CommSession.accountIcon(status));
        }
        screen.trimItems(-32670, index);
    }

    /**
     * Refreshes the account screens after a change: the add menu closes when an account now
     * exists, otherwise it is rebuilt. displayState becomes 2 or 1 when exactly one kind-4 or
     * kind-2 account exists (2 with flag 2097153), else 0, and composeMessage reads it to pick the
     * sender.
     */
    public final void refreshAccounts() {
        screen.pause();
        if (!screen.isFree(-32670)) {
            buildAccountList(-32670);
        }
        if (!screen.isFree(-32669)) {
            if (session.hasAccount() && screen.removeFromStack(-32669)) {
                screen.removeScreen(-32669);
            } else {
                buildAddAccountMenu(-32669);
            }
        }
        session.displayState = (byte) (session.accountCount(4) + session.accountCount(2) == 1 ? session.hasFlag(2097153) ? 2 : 1 : 0);
        saveState(1);
        if (!screen.isFree(-32702)) {
            composer.refreshSettings(true);
            selectSetting(4194305);
        }
        screen.resume();
    }

    /**
     * Alert with three labelled lines: name, number and status.
     */
    public final void showAccountInfo(String name, String number, String status) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(session.getString(226));
        buffer.append(":");
        buffer.append(" ");
        buffer.append(name);
        buffer.append("\n");
        buffer.append(session.getString(532));
        buffer.append(":");
        buffer.append(" ");
        buffer.append(number);
        buffer.append("\n");
        buffer.append(session.getString(476));
        buffer.append(":");
        buffer.append(" ");
        buffer.append(status);
        buffer.append("\n");
        showAlert(session.getString(476), buffer.toString(), AlertType.INFO);
    }

    /**
     * Shows an account's settings from elements 3 to 16 of fields on -32667, as rich items or text
     * rows. Mode 0 and secure 0 pick strings 99 and 142. Outgoing security values 2, 0 and 1 have
     * their own strings, and any other value gives string 304.
     */
    public final void showAccountDetails(int screenId, String[] fields) {
        screen.clearAll(-32667);
        String account = fields[3];
        int mode = Util.intField(fields, 4);
        int count = Util.intField(fields, 5);
        String incomingHost = fields[6];
        String incomingUser = fields[7];
        String incomingServer = fields[8];
        short incomingPort = (short) Util.intField(fields, 9);
        byte incomingSecure = (byte) Util.intField(fields, 10);
        String outgoing = fields[11];
        String outgoingHost = fields[12];
        String outgoingUser = fields[13];
        String outgoingServer = fields[14];
        short outgoingPort = (short) Util.intField(fields, 15);
        byte outgoingSecure = (byte) Util.intField(fields, 16);
        if (!screen.formMode) {
            screen.appendRichItem(-32667, 127, session.getString(458), null, null, account);
            screen.appendRichItem(-32667, 127, session.getString(179), null, null, mode == 0 ? session.getString(99) : session.getString(440));
            screen.appendRichItem(-32667, 127, session.getString(385), null, null, new StringBuffer().append("").append(count).toString());
            screen.appendRichItem(-32667, 127, session.getString(45), null, null, incomingHost);
            screen.appendRichItem(-32667, 127, session.getString(489), null, null, Util.formatField(incomingUser));
            screen.appendRichItem(-32667, 127, session.getString(361), null, null, incomingServer);
            screen.appendRichItem(-32667, 127, session.getString(391), null, null, new StringBuffer().append("").append(incomingPort).toString());
            screen.appendRichItem(-32667, 127, session.getString(161), null, null, incomingSecure == 0 ? session.getString(142) : session.getString(304));
            screen.appendRichItem(-32667, 127, session.getString(410), null, null, new StringBuffer().append("").append(outgoing).toString());
            screen.appendRichItem(-32667, 127, session.getString(490), null, null, outgoingHost);
            screen.appendRichItem(-32667, 127, session.getString(443), null, null, Util.formatField(outgoingUser));
            screen.appendRichItem(-32667, 127, session.getString(230), null, null, outgoingServer);
            screen.appendRichItem(-32667, 127, session.getString(150), null, null, new StringBuffer().append("").append(outgoingPort).toString());
            String security = session.getString(304);
            if (outgoingSecure == 2) {
                security = session.getString(463);
            }
            if (outgoingSecure == 0) {
                security = session.getString(142);
            }
            if (outgoingSecure == 1) {
                security = session.getString(151);
            }
            screen.appendRichItem(-32667, 127, session.getString(431), null, null, security);
            return;
        }
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(458)).append(":").append(" ").append(account).toString(), 127);
        screen.appendChoice(-32667,
                new StringBuffer().append(session.getString(179)).append(":").append(" ")
                        .append(mode == 0 ? session.getString(99) : session.getString(440)).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(385)).append(":").append(" ").append(count).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(45)).append(":").append(" ").append(incomingHost).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(489)).append(":").append(" ").append(Util.formatField(incomingUser)).toString(),
                127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(361)).append(":").append(" ").append(incomingServer).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(391)).append(":").append(" ").append(incomingPort).toString(), 127);
        screen.appendChoice(-32667,
                new StringBuffer().append(session.getString(161)).append(":").append(" ")
                        .append(incomingSecure == 0 ? session.getString(142) : session.getString(304)).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(410)).append(":").append(" ").append(outgoing).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(490)).append(":").append(" ").append(outgoingHost).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(443)).append(":").append(" ").append(Util.formatField(outgoingUser)).toString(),
                127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(230)).append(":").append(" ").append(outgoingServer).toString(), 127);
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(150)).append(":").append(" ").append(outgoingPort).toString(), 127);
        String security = session.getString(304);
        if (outgoingSecure == 2) {
            security = session.getString(463);
        }
        if (outgoingSecure == 0) {
            security = session.getString(142);
        }
        if (outgoingSecure == 1) {
            security = session.getString(151);
        }
        screen.appendChoice(-32667, new StringBuffer().append(session.getString(431)).append(":").append(" ").append(security).toString(), 127);
    }

    /**
     * Fetches news only when none are cached, asking for 40 items of folder id -2.
     */
    public final void loadNews() {
        if (session.newsItems == null) {
            session.newsItems = new Vector();
        }
        if (session.newsItems.size() == 0) {
            composer.buildWaitScreen(session.getString(278), 0);
            screen.removeCommandFrom(-32684, -101);
            screen.pushScreen(-32684);
            loadingNews = true;
            session.requestMessages(0, 40, -2);
        }
    }

    /**
     * Does nothing unless news screen -32672 is built. Layout 1 writes one text block per item
     * (date, sender name or address, text); other layouts write rich rows or text rows, depending
     * on formMode.
     */
    public final void showNews(int screenId) {
        if (screen.isFree(-32672)) {
            return;
        }
        if (session.newsLayout == 1) {
            screen.clearItems(-32672);
            int size = session.newsItems.size();
            for (int i = 0; i < size; i++) {
                Object[] item = (Object[]) session.newsItems.elementAt(i);
                String[] sender = (String[]) item[3];
                String date = CommSession.formatTimestamp((long) ((Integer) item[2]).intValue(), false);
                String text = (String) item[4];
                screen.appendItem(-32672,
                        new StringBuffer().append(date).append("\n").append(sender[1].length() == 0 ? sender[0] : sender[1])
                                .append("\n").append(text).append("\n").append("\n").toString());
            }
            return;
        }
        int index = 0;
        if (!screen.formMode) {
            screen.clearAll(-32672);
        }
        int size = session.newsItems.size();
        for (int i = 0; i < size; i++) {
            Object[] item = (Object[]) session.newsItems.elementAt(i);
            if (!screen.formMode) {
                String[] sender = (String[]) item[3];
                String date = CommSession.formatTimestamp((long) ((Integer) item[2]).intValue(), true);
                String text = (String) item[4];
                screen.appendRichItem(-32672, -76, sender[1].length() == 0 ? sender[0] : sender[1], date, text, null);
            } else {
                screen.appendTextItem(-32672, index++, CommSession.formatEntry(item), -76);
            }
        }
    }

    /**
     * LCDUI callback for every command. With a canvas, the command and displayable are translated
     * to canvas ids; before that, the native commands and forms are mapped by identity, and
     * unknown ones give 0.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (screen != null) {
            navigate(screen.commandId(command), screen.idOf(displayable));
            return;
        }
        int action = 0;
        if (command == exitCommand) {
            action = -100;
        }
        if (command == acceptCommand) {
            action = -127;
        }
        if (command == cancelCommand) {
            action = -101;
        }
        if (command == selectCommand) {
            action = -125;
        }
        int source = 0;
        if (displayable == disclaimerForm) {
            source = formCode;
        }
        if (displayable == languageList) {
            source = listCode;
        }
        if (displayable == errorForm) {
            source = -32684;
        }
        navigate(action, source);
    }
}
