import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class.
 * Implements lifecycle management (startApp / pauseApp / destroyApp),
 * cancel handling and error reporting.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    // -------------------------------------------------------------------------
    // MIDP display / UI
    // -------------------------------------------------------------------------
    public Display display;
    /**
     * begin calls initScreens only while this is null, and showError falls back to a plain Form
     * when it is null and the error code is non-zero.
     */
    public FormBuilder formBuilder;
    public AppState model;

    // -------------------------------------------------------------------------
    // Screen and item references
    // -------------------------------------------------------------------------
    public Object settingsScreen;
    public Object connectScreen;
    public Object addressScreen;
    public Object composeScreen;
    public Object backupChoice;
    public Object choiceScreen;
    public Object codeScreen;
    public Object attachForm;
    public Object junkScreen;
    public Object inboxScreen;
    public Object detailScreen;
    public Object outboxScreen;
    public Object currentItem2;
    public Object sentScreen;
    public Object contactList;
    public Object choiceValue;
    public Object editForm;
    public Object deleteItem;
    public Object screenBuffer;
    public Object addForm;
    public Object messageScreen;
    public Object exitItem;
    public Object importScreen;
    public Object importItem;
    public Object confirmForm;
    public Object aboutItem;
    public Object detailList;
    public Object bookmarkScreen;
    public Object newMailForm;
    public Object draftScreen;
    public Object exportScreen;
    public Object composeForm;
    public Object bonusScreen;
    public Object activeAlert;
    public Object messageDetailScreen;
    public Object optionsList;
    public Object filterScreen;
    public Object exportScreen2;
    public Object renameForm;
    public Object nameItem;
    public Object fontScreen;
    public Object conversationForm;
    public Object friendScreen;
    public Object pendingScreen;
    public Object replyFormScreen;
    public Object confirmScreen;
    public Object groupListScreen;
    public Object homeView;
    public Object contactsView;
    public Object summaryScreen;
    public Object categoryListScreen;
    public Object subPage;
    public Object detailListScreen;
    public Object backScreen;
    public Object accountScreen;
    public Object advancedItem;
    public Object alertForm;
    public Object modeItem;
    public Object statusItem;
    public Object sizeChoice;
    public Object dialogItem;
    public Object remoteItem;
    public Object flagChoice;
    public Object limitItem;
    public Object stateItem;
    public Object typeChoice;
    public Object presetChoice;
    public Object cipherChoice;
    public Object historyItem;
    public Object alertScreen;
    public Object currentItem;
    public Object sectionItem;
    public Object tabItem;
    public Object nameEntryScreen;
    public Object menuList;
    public Object descriptionField;
    public Object nameField3;
    public Object codeField;
    public Object nameField;
    public Object remoteField;
    public Object nameInput;
    public Object quantityField;
    public Object codeInput;
    public Object searchField;
    public Object limitField;
    public Object fieldForm;
    public Object nameInput2;
    public Object fontInput;
    public Object addressInput;
    public Object keyField;
    public Object timeoutField;
    public Object nameField2;
    public Object passwordField;
    public Object serverField;
    public Object optionGroup;
    public Object imageChoice;
    public Object indexField;
    public Object askField;
    public Object difficultyItem;
    public Object keysChoice;
    public Object choiceField;
    public Object flagField;
    public Object choiceGroup;
    public Object choiceList;
    public Object folderChoice;
    public Object soundChoice;
    public Object languageChoice;
    public Object cipherField;
    public Object infoAlert;

    // -------------------------------------------------------------------------
    // Command objects
    // -------------------------------------------------------------------------
    public Command okCommand;
    public Command backCommand;
    public Command backCommand2;
    public Command doneCommand;
    public Command acceptCommand;
    public Command addCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public Command clearCommand;
    public Command copyCommand2;
    public Command cancelCommand2;
    public Command openCommand;
    public Command renameCommand;
    public Command deleteCommand;
    public Command exitCommand2;
    public Command backCommand3;
    public Command confirmCommand2;
    public Command refreshCommand;
    public Command searchCommand;
    public Command moveCommand;
    public Command upCommand;
    public Command downCommand;
    public Command refreshCommand2;
    public Command confirmCommand3;
    public Command okCommand2;
    public Command applyCommand;
    public Command selectCommand;
    public Command editRecipientsCommand;
    public Command newRecipientCommand;
    public Command newFolderCommand;
    public Command newContactCommand;
    public Command newMailCommand;
    public Command clearTextCommand;
    public Command detailsCommand;
    public Command attachCommand;
    public Command connectCommand;
    public Command resetCommand;
    public Command reviewCommand;
    public Command forwardCommand;
    public Command markReadCommand;
    public Command markFlaggedCommand;
    public Command nextPageCommand;
    public Command prevPageCommand;
    public Command nextItemCommand;
    public Command prevItemCommand;
    public Command archiveCommand;
    public Command importCommand;
    public Command confirmCommand;
    public Command copyCommand;
    public Command moveToFolderCommand;
    public Command newMessageCommand;
    public Command replyCommand;
    public Command printCommand;

    // -------------------------------------------------------------------------
    // Selection / navigation state indices
    // -------------------------------------------------------------------------
    public int selectedIndex  = -1;
    public int pendingIndex   = -1;
    public int messengerIndex = -1;

    public int itemIndex      = -1;
    public int categoryIndex  = -1;
    public int focusIndex     = -1;

    public int headerCount    = -1;
    public int cursorRow      = -1;

    // -------------------------------------------------------------------------
    // In-memory data structures
    // -------------------------------------------------------------------------
    public Vector entries;
    public boolean dirty = false;

    public boolean busy        = false;  // set while a cancel request is pending
    public boolean suppressEvents  = false;
    public Object[] currentRecord;
    public Object[] entryFields;

    /**
     * Guards the one-time setup in startApp, which the platform calls again each time the MIDlet
     * resumes from the paused state.
     */
    private boolean started = false;
    public boolean startedOnce = false;

    // -------------------------------------------------------------------------
    // Images / icons
    // -------------------------------------------------------------------------
    public Image[] icons;
    public Image[] buttonIcons;
    public Image[] checkIcons;
    public Image[] largeIcons;
    public Image[] itemIcons;
    public Image[] folderIcons;
    public Image[] placeholderIcons;
    public Image[] stateIcons;
    public Image   defaultIcon;
    public Image   splashImage;

    // -------------------------------------------------------------------------
    // Misc state
    // -------------------------------------------------------------------------
    public int lastKeyCode = -1;
    public Vector activeAlerts;
    public boolean[] featureFlags = new boolean[73];
    public boolean adding = false;
    public boolean modified = false;

    public Hashtable activeTable;
    public Hashtable inboxTable;
    public Hashtable outboxTable;
    public Hashtable draftTable;

    public Vector changedLabels;
    private String[][][] currentMessageBody;
    private boolean inEditMode = false;
    private boolean busy2 = false;
    private boolean cacheMode = false;
    private boolean fromGroup = false;
    private byte   pendingAction = 0;
    private short  currentIndex  = -1;

    private static short overdueDays  = 7;

    private Vector matchIndices;
    public int baseCount = 0;

    public boolean isNew           = false;
    public boolean categoryListActive  = false;
    public int     currentMode    = 0;
    public int     lastCommandCode = 0;

    // -------------------------------------------------------------------------
    // Message browsing state
    // -------------------------------------------------------------------------
    public Vector entryList;
    public int    depth;
    public int    navDepth;
    public int    rowCount;
    public boolean  autoReply      = false;
    public boolean calling       = false;

    public boolean askedOnce     = false;

    public boolean refreshing      = false;
    public boolean loading      = false;
    public boolean reloadOnDone    = false;

    public String[] columnLabels;

    public int pageIndex    = 0;

    public boolean loadingPage;
    public boolean hideFolder;
    public int    pageIndex2;

    public int  homeIndex      = -1;
    public int  messagesStartIndex = -1;
    public int  messagesEndIndex   = -1;
    public int  folderStartIndex   = -1;
    public int  folderEndIndex     = -1;
    public int  folderHeaderIndex  = -1;
    public int  settingsIndex      = -1;
    public int  logoutIndex        = -1;

    public String lastQuery = null;

    /** Activates the MIDlet; the model is created on the first call only. */
    public final void startApp() throws MIDletStateChangeException {
        // Display and model are created once, and launch(true) runs only on the first activation,
        // so a resume keeps the existing state.
        if (!started) {
            display = Display.getDisplay(this);
            model = new AppState(this);
            started = true;
            model.launch(true);
        }
        new StringBuffer().append("user: \"").append(model.userName).append("\"\npass: \"").append(model.password).append("\"")
                .toString();
    }

    /** Called when the MIDlet pauses. */
    public final void pauseApp() {
    }

    /** Called before the MIDlet exits; refuses a conditional exit. */
    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // A conditional destroy is always refused, so the platform keeps the MIDlet running; only
        // an unconditional destroy reaches the worker shutdown.
        if (!unconditional) {
            throw new MIDletStateChangeException();
        }
        if (model != null && model.worker != null) {
            model.worker.shutdown();
        }
    }

    /** Destroys the MIDlet and tells the platform that it is done. */
    public final void exit() {
        try {
            // With true the refusal branch is skipped. The worker is shut down before the platform
            // is told the MIDlet is done.
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }

    /** Builds the screens if needed, shows the main screen and runs the startup checks. */
    public final void begin() {
        if (formBuilder == null) initScreens();
        // The record is loaded only for the startup checks below and is cleared again before begin
        // returns.
        model.cachedRecord = model.loadRecord();
        formBuilder.beginUpdate();
        currentItem2 = buildCommunicatorForm();
        showScreenRecorded(currentItem2, true);

        // Exactly one path runs. Without flag 67108864, defaults are set and the store is reset.
        // Otherwise the help entry is shown only on the first begin of this instance, when neither
        // flag is set and record value 62 is true or absent. In every other case the daily check
        // runs.
        if (!model.hasFlag(67108864)) {
            model.initDefaults();
            setStoreMode(1);
            resetStore();
        } else if (!startedOnce && !model.hasFlag(129) && !model.hasFlag(2049)
                && AppState.getBoolean(model.cachedRecord, 62, true)) {
            showHelpEntry(10);
        } else {
            checkDaily();
        }

        model.cachedRecord = null;
        // Set after the checks above, so a later begin in the same run never shows the help entry
        // again.
        startedOnce = true;
        formBuilder.endUpdate();
    }

    /** Runs the once-a-day tasks and the pending flag-driven startup steps. */
    public final void checkDaily() {
        long now;
        // Runs only when strictly more than 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) have
        // passed. If the clock is set back before lastDailyCheck, the difference is negative and
        // nothing runs until it catches up.
        if ((now = System.currentTimeMillis()) - model.lastDailyCheck > 86400000L) {
            model.dailyCount = 0;
            model.lastDailyCheck = now;
            model.setReminded(false);
            model.refreshDaily();
            model.scheduleDaily();
        }
        if (model.hasFlag(16)) {
            model.setFlag(1048577, true);
            model.applyFlags();
        }
        // Marks the first-run setup as done and saves it, so the reset branch in begin is not
        // taken again.
        if (!model.hasFlag(67108864)) {
            model.setFlag(67108864, true);
            model.saveSettings();
            setStoreMode(-1);
        }
    }

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    /** Handles the cancellation of the action with the given code. */
    public final void handleCommandKey(int keyCode) {
        new StringBuffer().append("Cancel action: 0x").append(Integer.toHexString(keyCode)).toString();
        switch (keyCode) {
            case 256:
                // busy is set before the request is cancelled, so showError still sees it if the
                // cancellation reports its error during the call. showError then hides that one
                // error and clears the flag.
                busy = true;
                model.cancelRequest();
                break;

            case 1283:
                exit();
                break;

            case 1520:
                // The request type is set before launch(false) so that the new launch sees it.
                model.requestType = 16;
                model.launch(false);
                break;

            case 32770:
                // The mode changes before the request resumes.
                formBuilder.setMode(1);
                model.resumeRequest();
                break;

            default:
                refreshScreen(1);
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Error handling
    // -------------------------------------------------------------------------

    /**
     * Central error router. Shows a message for the failed request and error code,
     * with commands to go back or exit.
     */
    public final synchronized void showError(byte[] errorType, short errorCode) {
        new StringBuffer().append("An error was reported: ").append(errorCode).toString();

        // Synchronized on the MIDlet, so reports from several threads do not interleave on the
        // shared alert screen or the busy flag. This code during a pending login aborts the login
        // without showing anything.
        if (errorCode == -21846 && model.pendingLogin) {
            model.abortLogin(false);
            return;
        }

        // Request types are compared by reference against the AppInfo arrays. An array with the
        // same bytes but a different identity does not match.
        if (errorType == AppInfo.SYNC_REQUEST && model.quietErrors) {
            model.handleQuietError();
            return;
        }

        // Suffix appended to every message
        String errStr = new StringBuffer().append(" (").append(errorCode).append(")").toString();

        // && binds tighter than ||. The plain-form path below is taken only when formBuilder is
        // null, errorCode is non-zero, and errorType is null or the init request.
        if (errorType != null && errorType != AppInfo.INIT_REQUEST || errorCode == 0 || formBuilder != null) {
            // A cancelled request reports one error that is not shown
            if (errorType == AppInfo.CANCELLED_REQUEST && busy) {
                busy = false;
                return;
            }

            // The alert screen is created once and reused. It is cleared on each error, and
            // backCommand3 is removed so only the commands added here apply.
            if (alertScreen == null) {
                alertScreen = createTextScreen("", 0);
            }
            if (formBuilder.getCurrent() != alertScreen) {
                formBuilder.show(alertScreen);
            }

            formBuilder.clear(alertScreen);
            formBuilder.removeCommand(alertScreen, backCommand3);

            boolean commandsAdded = false;

            // For these request and code pairs the request-specific text and commands replace the
            // generic message further down. The switches still run, so retry and dirty side
            // effects still happen.
            if (errorType == AppInfo.SEND_REQUEST && errorCode == 1) {
                formBuilder.append(alertScreen, (Object) new StringBuffer().append(model.getString(250)).append(errStr).toString());
                formBuilder.addCommand(alertScreen, backCommand2);
                commandsAdded = true;

            } else if (errorType == AppInfo.LOGIN_REQUEST && errorCode == 1) {
                formBuilder.append(alertScreen, (Object) new StringBuffer().append(model.getString(134)).append(errStr).toString());
                formBuilder.addCommand(alertScreen, exitCommand2);
                commandsAdded = true;
                dirty = true;

            } else if (errorType == AppInfo.SYNC_REQUEST && errorCode != 0) {
                formBuilder.append(alertScreen, (Object) new StringBuffer().append(model.getString(332)).append(errStr).toString());
                // Back is offered only when the current request type has bit 0x01 or 0x80 set.
                // Both exit commands are always added.
                if ((model.requestType & 0x81) != 0) {
                    formBuilder.addCommand(alertScreen, backCommand2);
                }
                formBuilder.addCommand(alertScreen, exitCommand);
                formBuilder.addCommand(alertScreen, exitCommand2);
                commandsAdded = true;
            }

            // ---- errorCode-specific message selection ----
            int msgId = -1;
            boolean isFatal = false;
            // A later switch overwrites msgId. For example, code 13 ends with message 255, and
            // codes not named in any switch fall back to 139.
            switch (errorCode) {
                case -21846:
                    // Only the first failure of a request with bit 0x200 set is retried, and it
                    // gets a non-fatal message. A repeat, or any other request type, is fatal and
                    // marks the state dirty.
                    if ((model.requestType & 0x200) != 0 && !model.retried) {
                        msgId = 375;
                        model.retry();
                        break;
                    }
                    msgId = 149;
                    isFatal = true;
                    dirty = true;
                    break;

                case -21844:
                    if ((model.requestType & 0x200) != 0 && !model.retried) {
                        msgId = 148;
                        model.retry();
                        break;
                    }
                    msgId = 267;
                    isFatal = true;
                    dirty = true;
                    break;

                case -3:
                    msgId = 201;
                    break;
                case -2:
                    msgId = 188;
                    break;
                case 5:
                    msgId = 135;
                    break;
                case 7:
                    msgId = 6;
                    break;
                case 13:
                    msgId = 401;
                    break;
                case 14:
                    msgId = 381;
                    break;
                case 1282:
                    msgId = 262;
                    break;
                default:
            }

            switch (errorCode) {
                case 1:
                    msgId = 12;
                    break;
                case 13:
                    msgId = 255;
                    break;
                default:
            }

            switch (errorCode) {
                case -21845:
                    msgId = 90;
                    break;
                default:
            }

            // Fall back to generic error
            if (msgId < 0) msgId = 139;

            // Every message ends with the code in brackets. For example, code -3 gives " (-3)"
            // after the text.
            if (!commandsAdded) {
                formBuilder.append(alertScreen, (Object) new StringBuffer().append(model.getString(msgId)).append(errStr).toString());
                // A fatal error offers only exit. Every other error offers back.
                if (isFatal) {
                    formBuilder.addCommand(alertScreen, exitCommand2);
                    return;
                }
                formBuilder.addCommand(alertScreen, backCommand2);
            }
            return;
        }

        // No screens yet: report the error on a plain form offering only exit
        if (alertScreen == null) {
            // This is reached only when no screens exist yet, so a bare Form is built directly on
            // the platform API.
            alertScreen = new Form(model.getString(185));
        }
        Form form = (Form) alertScreen;
        // Items are deleted from the end, so the indices of the remaining items stay valid while
        // the loop runs.
        for (int index = form.size() - 1; index >= 0; index--) {
            form.delete(index);
        }
        form.append(new StringBuffer().append(model.getString(62)).append(errStr).toString());
        form.removeCommand(backCommand3);
        if (exitCommand2 == null) {
            // The exit command is created lazily because this path can run before the screens, and
            // their commands, exist.
            exitCommand2 = new Command(model.getString(66), Command.EXIT, 100);
        }
        form.addCommand(exitCommand2);
    }
}
