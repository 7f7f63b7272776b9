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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class.
 * Implements lifecycle management (startApp / pauseApp / destroyApp),
 * cancel handling and error reporting.
 * It also builds every screen through its MenuCanvas (formBuilder), handles their commands and
 * shows the results the model (AppState) reports back.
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
    public MenuCanvas formBuilder;

	// application state model
    public AppState model;

    // -------------------------------------------------------------------------
    // Screen and item references
    // -------------------------------------------------------------------------
    public Object questionForm;

	/**
	 * Screens and items are kept as Object and are only handled through formBuilder.
	 */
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
    public Object homeList;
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
    public Object settingsList;
    public Object languageSettingForm;
    public Object senderNameForm;
    public Object messageSortForm;
    public Object statusItem;
    public Object contactOrderForm;
    public Object onOffForm;
    public Object callbackNumberForm;
    public Object connectionForm;
    public Object checkIntervalForm;
    public Object statisticsForm;
    public Object messageAlertForm;
    public Object dateFormatForm;
    public Object signatureForm;
    public Object backupList;
    public Object alertScreen;
    public Object aboutForm;
    public Object tabItem;
    public Object nameEntryScreen;
    public Object addNumberForm;
    public Object descriptionField;
    public Object numberField;
    public Object codeField;
    public Object senderNameField;
    public Object callbackNumberField;
    public Object nameInput;
    public Object quantityField;
    public Object codeInput;
    public Object searchField;
    public Object checkIntervalField;
    public Object fieldForm;
    public Object folderNameField;
    public Object fontInput;
    public Object addressInput;
    public Object signatureField;
    public Object timeoutField;
    public Object nameField2;
    public Object passwordField;
    public Object serverField;
    public Object optionGroup;
    public Object imageChoice;
    public Object languageGroup;
    public Object askNumberChoice;
    public Object messageSortChoice;
    public Object contactOrderChoice;
    public Object onOffChoice;
    public Object connectionChoice;
    public Object choiceGroup;
    public Object choiceList;
    public Object folderChoice;
    public Object soundChoice;
    public Object dateFormatChoice;
    public Object useSignatureChoice;
    public Object infoAlert;

    // -------------------------------------------------------------------------
    // Command objects
    // -------------------------------------------------------------------------
    public Command okCommand;
    public Command nextCommand;
    public Command goBackCommand;
    public Command doneCommand;
    public Command acceptCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command okAnswerCommand;
    public Command clearCommand;
    public Command servicesCommand;
    public Command newEmailCommand;
    public Command openCommand;
    public Command saveCommand;
    public Command deleteCommand;
    public Command exitCommand2;
    public Command abortCommand;
    public Command showHelpCommand;
    public Command refreshCommand;
    public Command searchCommand;
    public Command callDirectlyCommand;
    public Command addEntryCommand;
    public Command openEntryCommand;
    public Command doneEditingCommand;
    public Command confirmCommand3;
    public Command okCommand2;
    public Command applyCommand;
    public Command selectCommand;
    public Command editSubjectCommand;
    public Command editTextCommand;
    public Command editToCommand;
    public Command editCcCommand;
    public Command editBccCommand;
    public Command clearTextCommand;
    public Command callbackCommand;
    public Command callThroughCommand;
    public Command connectCommand;
    public Command composeCommand;
    public Command sendMessageCommand;
    public Command sendAgainCommand;
    public Command replyToSenderCommand;
    public Command replyToAllCommand;
    public Command nextPageCommand;
    public Command prevPageCommand;
    public Command nextPartCommand;
    public Command previousPartCommand;
    public Command forwardMessageCommand;
    public Command newNumberCommand;
    public Command messagesCommand;
    public Command copyCommand;
    public Command moveToFolderCommand;
    public Command checkMailCommand;
    public Command copyOrMoveCommand;
    public Command messageDetailsCommand;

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
    public int waitAction = -1;
    public Vector activeAlerts;
	/**
	 * One show-once hint marker per screen code; the length 73 bounds every index check.
	 */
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
    private boolean offerNewContact = false;
    private boolean cacheMode = false;
    private boolean fromGroup = false;
    /**
     * Reset to 0 when actions 770 and 256 finish.
     */
    private byte   pendingAction = 0;
	/**
	 * -1 means no page is selected for the upload in case 13.
	 */
    private short  currentIndex  = -1;
    /**
     * The age in days after which an account counts as overdue in action 256.
     */
    private static short overdueDays  = 7;

    private Vector matchIndices;
    public int baseCount = 0;

    public boolean isNew           = false;
    public boolean categoryListActive  = false;
    public int     questionCode    = 0;
    public int     lastCommandCode = 0;

    // -------------------------------------------------------------------------
    // Message browsing state
    // -------------------------------------------------------------------------
    public Vector entryList;

	// navigation tracking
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

    /**
     * Home-list row positions are set by populateHomeList. A value of -1 means that row is not
     * shown.
     */
    public int  homeIndex      = -1;
    public int  messagesStartIndex = -1;
    public int  messagesEndIndex   = -1;
    public int  folderStartIndex   = -1;
    public int  folderEndIndex     = -1;
    public int  folderHeaderIndex  = -1;
    public int  settingsIndex      = -1;
    public int  logoutIndex        = -1;

    public String lastQuery = null;

    // -------------------------------------------------------------------------
    // Action results
    // -------------------------------------------------------------------------
    public Object registerScreen;
    public Object screen;
    public int numberIndex = -1;
    public int partIndex;

    // -------------------------------------------------------------------------
    // Sign-up flow, prompts and the service menu
    // -------------------------------------------------------------------------
    /**
     * Each screen field is null until its screen is built, and releaseScreens sets it back to null
     * once the form builder no longer holds it.
     */
    public Object startScreen;
    public Object introScreen;
    public Object accountPromptScreen;
    public Object loginScreen;
    public Object registerConfirmScreen;
    public Object auxiliaryScreen;
    public Object reminderScreen;
    public Object noticeScreen;
    public Object updateScreen;
    public Object secondaryScreen;
    public Object tertiaryScreen;
    public Object folderListScreen;
    public Object settingsForm;
    public Object searchScreen;
    public Object folderPickerScreen;
    public Object serviceMenuScreen;
    public Object categoryScreen;
    public Object loginField;
    public Object composeField;
    public Object textField;
    public Command retryCommand;
    public Command laterCommand;
    public Command exitCmd;
    public Command changeNumberCommand;
    public Command optionsCommand;
    public Command sendCmd;
    public Command statusCommand;
    public Command noticeCommand;
    public Command choiceCommand;
    public int cursorIndex = -1;
    public Image[] smiles;

    // -------------------------------------------------------------------------
    // Contacts and recipient selection
    // -------------------------------------------------------------------------
     public Object splashScreen;
     public Object aboutScreen;
     public Object helpScreen;
     public Object historyScreen;
     public Object statusScreen;
     public Object errorScreen;
     public Object matchList;
     public Object numberPickList;
     public Object editNumberForm;
     public Object newNumberForm;
     public Object namePromptForm;
     public Object editMessengerForm;
     public Object newMessengerForm;
     public Object importNameForm;
     public Object addFieldMenu;
     public Object recipientList;
     public Object searchBox;
     public Object recipientDetailForm;
     public Object numberEntryForm;
     public Object mailEntryForm;
     public Object contactPickList;
     public Object sendOptionsList;
     public Object messengerOptionsList;
     public Object senderForm;
     public Object messengerField;
     public Object nameEditBox;
     public Object menuChoice;
     public int lastIndex = -1;
     public Vector headerItems;
     public boolean loaded = false;
     public Object[] screenData;
     public Image[] smallIcons;
     /**
      * Keys are a record id as a string, which maps to a Vector of copied entries, or
      * "_NUM_"/"_MAIL_" followed by a typed address. For a typed address, a value equal to the
      * address means selected and a value equal to the bare prefix means deselected.
      */
     public Hashtable selectedRecipients;
     public Vector extraRecipients;
     private String[][][] importedRecord;
     private boolean importing = false;
     private boolean showHint = false;
     private boolean fromFilteredList = false;
     private short currentRecordId = -1;
     public boolean confirmed = false;

    // -------------------------------------------------------------------------
    // Dialogs and option editors
    // -------------------------------------------------------------------------
	public Command helpCommand, aboutCommand;
	public int recordIndex = -1;
	public boolean waiting = false;

	private String[][][] messageHistory;
	private byte pendingState = 0;

    // -------------------------------------------------------------------------
    // Screens with help topics
    // -------------------------------------------------------------------------
    public Object welcomeScreen;
    public Object loadingScreen;
    public Object infoScreen;
    public Object inputScreen;
    public Object listScreen;
    public Object editScreen;
    public Object addContactScreen;
    public Object backupScreen;
    public Object browseScreen;
    public Object exportFormatScreen;
    public Object exportTargetScreen;
    public Object contextScreen;
    public Object addressAlertScreen;
    public Object codeAlertScreen;
    public Object exportDoneScreen;
    public Object progressScreen;
    public Object importSourceScreen;
    public Object viewScreen;
    public Object variantScreen;
    public Object resultScreen;
    public Object optionsScreen;
    public Object previewScreen;
    public Object propertiesScreen;
    public Object selectionScreen;
    public Object keyScreen;
    public Object entryScreen;
    public Object deleteScreen;
    public Object clearScreen;
    public Object passwordScreen;
    public Object reportScreen;
    public Object noteScreen;
    public Object sendScreen;
    public Object receiveScreen;
    public Object draftsScreen;
    public Object folderScreen;
    public Object importPickerScreen;
    public Object contactsCategoryScreen;
    public Object creditsScreen;
    public Object modeScreen;
    public Object sortOrderScreen;
    public Object themeScreen;
    public Object attachmentScreen;
    public Object logScreen;
    public Object importStatusScreen;
    public Object optionalAddressScreen;
    public Object profileScreen;
    public Object queueScreen;
    public Object archiveScreen;
    public Object syncScreen;
    public Object trashScreen;
    public Object templateScreen;
    public Object versionScreen;
    public int eventCode = 0;
    /**
     * Only the import source screen's topic depends on this value.
     */
    public int subMode;
    /**
     * getHelpIndex uses the selected index of this array, not its contents, to pick the choice
     * screen's topic.
     */
    public String[] choiceValues;

    // -------------------------------------------------------------------------
    // Sign-up forms, prompts and recipient picking
    // -------------------------------------------------------------------------
    public Object mainScreen;
    public Object menuScreen;
    public Object subjectField;
    public Object bodyField;
    public Object firstPickerField;
    public Object secondPickerField;
    public Object thirdPickerField;
    public Command editCommand;
    public Command sendCommand;
    public boolean awaitingInput = false;
    private boolean firstFill = false;
    private boolean groupSelection = false;
    public int editMode;
    public String[] labels;

    // -------------------------------------------------------------------------
    // Contact, service and payment forms
    // -------------------------------------------------------------------------
	public Object languageForm;
	public Object textViewer;
	public Object messageForm;
	public boolean authPending = false;

    // -------------------------------------------------------------------------
    // Option forms
    // -------------------------------------------------------------------------
    public Object mainMenu;
    public Object gameCanvas;
    public Object infoForm;
    public Object resultForm;
    public Object scoreList;
    public Object inputForm;
    public Object detailForm;
    public Object previousScreen;
    public Command startCommand;
    public Command timerCommand;
    public int rosterIndex = -1;
    public Image iconImage;

    // -------------------------------------------------------------------------
    // Message compose and folder pages
    // -------------------------------------------------------------------------
    public Object theCard2;

    // -------------------------------------------------------------------------
    // Folder, record and home list views
    // -------------------------------------------------------------------------
    public Object contactScreen;
    public Object groupScreen;
    public Object editorScreen;
    public Object detailsScreen;
    public Object valueField;
    public Vector records;
    public Vector outgoingRecords;
    private String[][][] selectedStore;
    private boolean fromHomeList = false;
    public int composeDepth;
    public boolean syncRequested = false;
    public boolean syncCompleted = false;
    public boolean searchActive;
    public boolean hideFolders;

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
        formBuilder.suspendPainting();
        homeList = buildHomeList();
        showScreenRecorded(homeList, true);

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
            showQuestion(10);
        } else {
            checkDaily();
        }

        model.cachedRecord = null;
        // Set after the checks above, so a later begin in the same run never shows the help entry
        // again.
        startedOnce = true;
        formBuilder.resumePainting();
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
    public final void cancelAction(int action) {
        new StringBuffer().append("Cancel action: 0x").append(Integer.toHexString(action)).toString();
        switch (action) {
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
                formBuilder.popScreens(1);
                model.stopPhoneBookSync();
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
        String codeSuffix = new StringBuffer().append(" (").append(errorCode).append(")").toString();

        // && binds tighter than ||. The plain-form path below is taken only when formBuilder is
        // null, errorCode is non-zero, and errorType is null or the init request.
        if (errorType != null && errorType != AppInfo.INIT_REQUEST || errorCode == 0 || formBuilder != null) {
            // A cancelled request reports one error that is not shown
            if (errorType == AppInfo.CANCELLED_REQUEST && busy) {
                busy = false;
                return;
            }

            // The alert screen is created once and reused. It is cleared on each error, and
            // abortCommand is removed so only the commands added here apply.
            if (alertScreen == null) {
                alertScreen = createTextScreen("", 0);
            }
            if (formBuilder.peekScreen() != alertScreen) {
                formBuilder.pushScreen(alertScreen);
            }

            formBuilder.clearEntries(alertScreen);
            formBuilder.removeItemCommand(alertScreen, abortCommand);

            boolean commandsAdded = false;

            // For these request and code pairs the request-specific text and commands replace the
            // generic message further down. The switches still run, so retry and dirty side
            // effects still happen.
            if (errorType == AppInfo.SEND_REQUEST && errorCode == 1) {
                formBuilder.appendItem(alertScreen, new StringBuffer().append(model.getString(250)).append(codeSuffix).toString());
                formBuilder.addItemCommand(alertScreen, goBackCommand);
                commandsAdded = true;

            } else if (errorType == AppInfo.LOGIN_REQUEST && errorCode == 1) {
                formBuilder.appendItem(alertScreen, new StringBuffer().append(model.getString(134)).append(codeSuffix).toString());
                formBuilder.addItemCommand(alertScreen, exitCommand2);
                commandsAdded = true;
                dirty = true;

            } else if (errorType == AppInfo.SYNC_REQUEST && errorCode != 0) {
                formBuilder.appendItem(alertScreen, new StringBuffer().append(model.getString(332)).append(codeSuffix).toString());
                // Back is offered only when the current request type has bit 0x01 or 0x80 set.
                // Both exit commands are always added.
                if ((model.requestType & 0x81) != 0) {
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                }
                formBuilder.addItemCommand(alertScreen, okAnswerCommand);
                formBuilder.addItemCommand(alertScreen, exitCommand2);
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
                formBuilder.appendItem(alertScreen, new StringBuffer().append(model.getString(msgId)).append(codeSuffix).toString());
                // A fatal error offers only exit. Every other error offers back.
                if (isFatal) {
                    // the back command of an earlier error on this screen (a retry) goes
                    formBuilder.removeItemCommand(alertScreen, goBackCommand);
                    formBuilder.addItemCommand(alertScreen, exitCommand2);
                    return;
                }
                formBuilder.addItemCommand(alertScreen, goBackCommand);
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
        form.append(new StringBuffer().append(model.getString(62)).append(codeSuffix).toString());
        form.removeCommand(abortCommand);
        if (exitCommand2 == null) {
            // The exit command is created lazily because this path can run before the screens, and
            // their commands, exist.
            exitCommand2 = new Command(model.getString(66), Command.EXIT, 100);
        }
        form.addCommand(exitCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    // =========================================================================
    // Action results
    // =========================================================================

    /**
     * Called once per finished or progressing action. The action code is checked against each
     * switch below in turn. A code that breaks out of one switch still reaches the later switches
     * and falls to their default, and only a `return` ends the method early. The type of result
     * depends on the action code, and done tells whether the action has finished.
     */
    public final void onActionComplete(int action, short returnCode, boolean done, Object result) {
        new StringBuffer().append("handle action complete: 0x").append(Integer.toHexString(action)).append(" returnCode: ")
                .append(returnCode).append(" done: ").append(done).toString();
        switch (action) {
            case 770:
                formBuilder.suspendPainting();
                if (done) {
                    pendingAction = 0;
                    formBuilder.clearItems(alertScreen);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    String[] lines = (String[]) result;
                    String text;
                    // An empty array shows text 166. Otherwise the text is text 333, then a blank
                    // line, then one entry per line. For example, {"a","b"} gives text 333 +
                    // "\n\na\nb\n".
                    if (lines.length > 0) {
                        text = model.getString(333);
                        if (lines != null && lines.length > 0) {
                            text = new StringBuffer().append(text).append("\n\n").toString();
                            for (int n = 0; n < lines.length; n++) {
                                text = new StringBuffer().append(text).append(lines[n]).append("\n").toString();
                            }
                        }
                    } else {
                        text = model.getString(166);
                    }
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                }
                // The level and show calls run even when done is false, so an unfinished action
                // still brings alertScreen to the front without changing its content.
                formBuilder.popScreens(1);
                formBuilder.pushScreen(alertScreen);
                formBuilder.resumePainting();
                break;
            // For these codes only the working flag is cleared, and only once the action is done.
            case 1281:
            case 1282:
            case 1283:
            case 1284:
            case 1285:
            case 1294:
                if (done) {
                    model.setWorking(false);
                }
                break;
            case 1286:
                if (done) {
                    formBuilder.suspendPainting();
                    registerScreen = createResultForm(false, model.hasFlag(128));
                    formBuilder.popScreens(3);
                    formBuilder.pushScreen(registerScreen);
                    formBuilder.resumePainting();
                }
                break;
            // Disconnects whether or not the action is done. Only the working flag waits for done.
            case 1287:
            case 1289:
                model.disconnect();
                if (done) {
                    model.setWorking(false);
                }
                break;
            case 1290:
                {
                    formBuilder.popScreens(1);
                    // The cast is unconditional, so result must be a non-null Boolean whether or
                    // not done is set. False shows an info alert, and true updates the commands.
                    Boolean accepted = (Boolean) result;
                    if (!accepted.booleanValue()) {
                        showAlert(model.getString(80), model.getString(81), AlertType.INFO);
                        break;
                    }
                    refreshMainScreen(true);
                    break;
                }
            // alertScreen is replaced by a newly built form, so later cases that clear alertScreen
            // act on this new form.
            case 1291:
            case 1293:
                if (done) {
                    formBuilder.suspendPainting();
                    alertScreen = createTextScreen(model.getString(313), 0);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    formBuilder.popScreens(2);
                    showScreen(alertScreen);
                    formBuilder.resumePainting();
                }
                break;
            case 1295:
                if (done) {
                    formBuilder.suspendPainting();
                    alertScreen = createTextScreen(model.getString(350), 0);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    formBuilder.popScreens(2);
                    showScreen(alertScreen);
                    formBuilder.resumePainting();
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 512:
                if (done) {
                    formBuilder.suspendPainting();
                    homeView = buildAccountInfoForm(model.infoLine, model.detailLine);
                    formBuilder.popScreens(1);
                    showScreen(homeView);
                    formBuilder.resumePainting();
                }
                break;
            case 513:
                if (done) {
                    formBuilder.suspendPainting();
                    contactsView = buildPaymentList(model.contactGroups);
                    formBuilder.popScreens(1);
                    showScreen(contactsView);
                    formBuilder.resumePainting();
                }
                break;
            case 519:
                if (done) {
                    formBuilder.suspendPainting();
                    categoryListScreen = buildTopUpList(model.categoryName);
                    formBuilder.popScreens(1);
                    showScreen(categoryListScreen);
                    formBuilder.resumePainting();
                }
                break;
            // This case does not call beginUpdate or endUpdate. It starts a fresh entries vector
            // and clears the focus and category selections to -1.
            case 520:
                if (done) {
                    backScreen = buildSimpleForm(model.hostName);
                    showScreen(backScreen);
                    this.entries = new Vector();
                    focusIndex = -1;
                    categoryIndex = -1;
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 1025:
                if (done) {
                    formBuilder.suspendPainting();
                    String subjectText = getSubjectText((Object[]) result);
                    String text = new StringBuffer().append(model.getString(84)).append("\n").append(subjectText).toString();
                    formBuilder.clearItems(alertScreen);
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    formBuilder.resumePainting();
                }
                break;
            // Layout of result: [0] short[] of entry states or null, [1] and [2] Short counts
            // (shown with [2] first), [3] String, [4] subject array or null. In states, 768 marks
            // an unchanged entry. For example, states {768, 5, 768, 9} gives changedCount 2, and
            // the changed line appears only when that count is above zero.
            case 1028:
                if (done) {
                    Object[] fields = (Object[]) result;
                    int changedCount = 0;
                    if (fields[0] != null) {
                        short[] states = (short[]) fields[0];
                        // 768 marks an entry without changes
                        for (int n = 0; n < states.length; n++) {
                            if (states[n] != 768) {
                                changedCount++;
                            }
                        }
                    }
                    String subjectText = "";
                    if (fields[4] != null) {
                        subjectText = getSubjectText((Object[]) fields[4]);
                    }
                    String text = new StringBuffer().append(model.getString(84)).append("\n").append(subjectText).append("\n").append("\n")
                            .append(model.getString(412)).append(" ").append(((Short) fields[2]).shortValue()).append("\n")
                            .append(model.getString(50)).append(" ").append(((Short) fields[1]).shortValue()).append("\n")
                            .append(model.getString(405)).append(" ").append((String) fields[3]).append("\n").append("\n")
                            .toString();
                    if (changedCount > 0) {
                        text = new StringBuffer().append(text).append(model.getString(67)).append(" ").append(changedCount).append("\n")
                                .append("\n").toString();
                    }
                    formBuilder.clearItems(alertScreen);
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                }
                break;
            // Same layout as 1028 but without the subject. Here fields[0] must not be null,
            // because its length is read directly.
            case 1029:
                if (done) {
                    Object[] fields = (Object[]) result;
                    int changedCount = 0;
                    short[] states = (short[]) fields[0];
                    for (int n = 0; n < states.length; n++) {
                        if (states[n] != 768) {
                            changedCount++;
                        }
                    }
                    String text = new StringBuffer().append(model.getString(412)).append(" ").append(((Short) fields[2]).shortValue())
                            .append("\n").append(model.getString(50)).append(" ").append(((Short) fields[1]).shortValue())
                            .append("\n").append(model.getString(405)).append(" ").append((String) fields[3]).append("\n")
                            .append("\n").toString();
                    if (changedCount > 0) {
                        text = new StringBuffer().append(text).append(model.getString(67)).append(" ").append(changedCount).append("\n")
                                .append("\n").toString();
                    }
                    formBuilder.clearItems(alertScreen);
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                }
                break;
            case 1031:
                if (done) {
                    Vector friends = (Vector) result;
                    for (int n = 0; n < friends.size(); n++) {
                        String[] entry;
                        // The first entry whose int field 3 equals 10 selects that id and returns
                        // from the whole method, so none of the later switches run. The follow-up
                        // is tried in order: askedOnce starts action 3, else calling runs option
                        // 4194305, else a sync is requested with reloadOnDone set.
                        if (AppState.intAt(entry = (String[]) friends.elementAt(n), 3) == 10) {
                            model.setFlag(2097153, true);
                            model.selectedId = entry[0];
                            setStoreMode(1);
                            formBuilder.popScreens(1);
                            if (askedOnce) {
                                composeMessage(3, (byte) 2, false, false);
                                return;
                            }
                            if (calling) {
                                handleOption(4194305);
                                return;
                            }
                            reloadOnDone = true;
                            model.requestSync();
                            return;
                        }
                    }
                    formBuilder.popScreens(1);
                    friendScreen = buildMailboxForm(false, true, (Vector) result);
                    showScreen(friendScreen);
                }
                break;
            // This is the reverse of 1031. When done it runs the same follow-up chain, and when
            // not done it builds the friend screen from result, which must then be a Vector.
            case 1032:
                formBuilder.popScreens(1);
                if (done) {
                    if (askedOnce) {
                        composeMessage(3, (byte) 2, false, false);
                        break;
                    }
                    if (calling) {
                        handleOption(4194305);
                        break;
                    }
                    reloadOnDone = true;
                    model.requestSync();
                    break;
                }
                friendScreen = buildMailboxForm(true, true, (Vector) result);
                showScreen(friendScreen);
                break;
            case 1033:
                if (done) {
                    formBuilder.suspendPainting();
                    formBuilder.clearItems(alertScreen);
                    Object[] fields = (Object[]) result;
                    String text = new StringBuffer().append(model.getString(84)).append("\n").append(model.getString(223)).append(":")
                            .append(" ").append(fields[8]).append("\n").append("\n").append(Util.truncate((String) fields[9], 50))
                            .toString();
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    formBuilder.resumePainting();
                    // entryFields is cleared only after the text from this result has been shown.
                    entryFields = null;
                }
                break;
            // currentRecord is removed from all three lists whichever one holds it. The screen is
            // refreshed here only when reloadColumns returns false.
            case 1040:
                if (done) {
                    model.recordList.removeElement(currentRecord);
                    model.queuedList.removeElement(currentRecord);
                    model.archiveList.removeElement(currentRecord);
                    currentRecord = null;
                    if (!model.dropRemoved(columnLabels)) {
                        refreshScreen();
                        formBuilder.popScreens(1);
                    }
                }
                break;
            case 1041:
                if (done) {
                    // In record mode 1 the record moves from the archive list back into the record
                    // list. In any other mode it only leaves the record list.
                    if (model.recordMode == 1) {
                        model.archiveList.removeElement(currentRecord);
                        model.insertEntry(model.recordList, currentRecord);
                    } else {
                        model.recordList.removeElement(currentRecord);
                    }
                    if (!model.dropRemoved(columnLabels)) {
                        refreshScreen();
                        formBuilder.popScreens(1);
                    }
                    setStoreMode(5);
                    break;
                }
                formBuilder.popScreens(1);
                break;
            case 1042:
                if (done) {
                    formBuilder.suspendPainting();
                    int count = ((Integer) result).intValue();
                    if (activeAlert != null) {
                        dismiss(activeAlert);
                    }
                    String text = new StringBuffer().append(count).append(" ").append(model.getString(334)).toString();
                    if (count > 0) {
                        formBuilder.setProgressTotal(0);
                        if (canShowNotice()) {
                            // If the info alert is already on screen its text is updated in place
                            // rather than stacking a second alert. A new alert is added to
                            // activeAlerts, which is created on first use.
                            if (formBuilder.peekScreen() == infoAlert) {
                                formBuilder.setItemText(infoAlert, text);
                            } else {
                                infoAlert = formBuilder.createAlert(model.getString(41), text, AlertType.INFO);
                                if (canShowPrompt()) {
                                    formBuilder.addItemCommand(infoAlert, messagesCommand);
                                }
                                if (activeAlerts == null) {
                                    activeAlerts = new Vector();
                                }
                                activeAlerts.addElement(infoAlert);
                                formBuilder.pushScreen(infoAlert);
                            }
                        }
                    }
                    refreshScreen();
                    formBuilder.resumePainting();
                }
                break;
            case 1043:
                formBuilder.suspendPainting();
                showRecordPart(messageScreen, partIndex);
                formBuilder.popScreens(1);
                formBuilder.resumePainting();
                break;
            // Clears the record list and reloads rows from 0 to 40. refreshing stays true until
            // action 32780 clears it.
            case 1044:
                formBuilder.removeItemCommand(alertScreen, abortCommand);
                refreshing = true;
                model.recordList.removeAllElements();
                model.loadRange(0, 40, 1);
                break;
            case 1045:
                showPage(cursorRow, pageIndex);
                break;
            case 1046:
                model.search(lastQuery, 0, 20);
                break;
            // State 4 is set whether or not the action is done. Only the level reset depends on
            // done.
            case 32776:
            case 32777:
                if (activeAlert != null) {
                    formBuilder.suspendPainting();
                    dismiss(activeAlert);
                    formBuilder.resumePainting();
                }
                setStoreMode(4);
                if (done) {
                    formBuilder.popScreens(1);
                }
                break;
            // Return code 1283 opens screen 17 and breaks before the alert dismissal and
            // setStoreMode(4).
            case 32778:
                if (returnCode == 1283) {
                    formBuilder.suspendPainting();
                    formBuilder.popScreens(1);
                    showQuestion(17);
                    formBuilder.resumePainting();
                    break;
                }
                if (activeAlert != null) {
                    formBuilder.suspendPainting();
                    dismiss(activeAlert);
                    formBuilder.resumePainting();
                }
                if (done) {
                    formBuilder.popScreens(1);
                }
                setStoreMode(4);
                break;
            // Each queued record that has flag bit 0x20 set or a value of 2 in field 13 adds one
            // to extraCount. That count is added to int fields 2 and 3 of every group whose field
            // 0 is 2. For example, 3 such records turn a group with fields 2 and 3 of 5 and 7 into
            // 8 and 10.
            case 32779:
                if (done) {
                    Vector folderEntries = (Vector) result;
                    int extraCount = 0;
                    Enumeration records = model.queuedList.elements();
                    while (records.hasMoreElements()) {
                        Object[] record = (Object[]) records.nextElement();
                        if ((model.getRecordFlags(record) & 0x20) == 0 && ((Integer) record[13]).intValue() != 2) {
                            continue;
                        }
                        extraCount++;
                    }
                    Enumeration groups = folderEntries.elements();
                    while (groups.hasMoreElements()) {
                        String[] group;
                        if (AppState.intAt(group = (String[]) groups.nextElement(), 0) == 2) {
                            AppState.setIntField(group, 2, AppState.intAt(group, 2) + extraCount);
                            AppState.setIntField(group, 3, AppState.intAt(group, 3) + extraCount);
                        }
                    }
                    // folders is rebuilt from the adjusted result through insertEntry, so its
                    // order follows insertEntry and not the order of the incoming vector.
                    model.folders.removeAllElements();
                    for (int n = 0; n < folderEntries.size(); n++) {
                        String[] group = (String[]) folderEntries.elementAt(n);
                        model.insertEntry(model.folders, group);
                    }
                    formBuilder.suspendPainting();
                    if (activeAlert != null) {
                        dismiss(activeAlert);
                    }
                    populateHomeList(homeList);
                    if (folderListScreen != null) populateFolderList(folderListScreen);
                    formBuilder.resumePainting();
                    // reloadOnDone is set by 1031 or 1032 before requestSync. It is consumed once
                    // here to show the folder list after the sync completes.
                    if (reloadOnDone) {
                        reloadOnDone = false;
                        formBuilder.popScreens(1);
                        activeAlert = folderListScreen = createFolderList();
                        showScreen(activeAlert);
                    }
                    setStoreMode(4);
                }
                break;
            case 32780:
                loading = false;
                refreshing = false;
                formBuilder.popScreens(1);
                break;
            default:
                break;
        }
        switch (action) {
            case 256:
                // When offline, the client is re-enabled and action 32775 is dispatched before
                // startClient, so the resume in 32775 comes before the new start.
                if (done) {
                    if (!AppInfo.online) {
                        model.client.setEnabled(true);
                        model.sendRequest(32775, (short) 0, true, null);
                        model.startClient();
                    }
                    pendingAction = 0;
                    String text = new StringBuffer().append(model.getString(283)).append("\n").append("\n").toString();
                    String note = (String) result;
                    cacheMode = false;
                    // The loop stops at the first overdue account, so cacheMode is true when at
                    // least one account qualifies.
                    for (int n = 0; n < model.accounts.size() && !cacheMode; n++) {
                        // an account counts as overdue when it has no timestamp or is older than overdueDays days
                        if ((model.getFlags((String[]) model.accounts.elementAt(n)) & 3) == 0
                                && (((String[]) model.accounts.elementAt(n))[5].length() <= 0
                                || Long.parseLong(((String[]) model.accounts.elementAt(n))[5]) + 86400000L * overdueDays
                                < System.currentTimeMillis())) {
                            cacheMode = true;
                        }
                    }
                    formBuilder.clearItems(alertScreen);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    if (model.peerName != "self") {
                        formBuilder.addItemCommand(alertScreen, connectCommand);
                    }
                    int size = model.accounts.size();
                    for (int n = 0; n < size; n++) {
                        text = new StringBuffer().append(text).append(((String[]) model.accounts.elementAt(n))[0])
                                .append("\n").toString();
                    }
                    if (note.length() > 0) {
                        text = new StringBuffer().append(text).append("\n").append(model.getString(235)).append(" ").append(note)
                                .append("\n").append("\n").toString();
                    }
                    formBuilder.appendItem(alertScreen, text);
                    // `&&` binds tighter than `||`, so this reads as (offerNewContact and fewer than 500
                    // conversations) or cacheMode or adding. In that case the form gets
                    // nextCommand and is not shown here. Otherwise it gets goBackCommand and is
                    // shown only when offerNewContact is set.
                    if (offerNewContact && model.items.size() < 500 || cacheMode || adding) {
                        formBuilder.addItemCommand(alertScreen, nextCommand);
                        break;
                    }
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    if (offerNewContact) {
                        formBuilder.popScreens(2);
                        showScreen(alertScreen);
                    }
                }
                break;
            case 257:
                // A finished action replaces the form text only when busy is false. In every other
                // case, including done while busy, busy is reset instead.
                if (done && !busy) {
                    formBuilder.clearItems(alertScreen);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.appendItem(alertScreen, model.getString(197));
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    break;
                }
                busy = false;
                break;
            case 260:
                if (done) {
                    formBuilder.clearItems(alertScreen);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    Object[] fields = (Object[]) result;
                    String status = (String) fields[1];
                    String altStatus = (String) fields[2];
                    String extra = (String) fields[3];
                    String[] details = (String[]) fields[4];
                    // selectedIndex must be a valid index into conversations here, because -1
                    // makes Vector.elementAt throw. Text 302 is used for a group conversation when
                    // numberIndex is negative, and text 20 in every other case.
                    int textId = model.isGroup((String[][][]) model.items.elementAt(selectedIndex)) && numberIndex < 0 ? 302 : 20;
                    // modified swaps in altStatus as the main line. The extra altStatus block is
                    // added only when not compact, not modified, and altName is not empty.
                    String text = new StringBuffer().append(model.getString(textId)).append("\n").append(modified ? altStatus : status).append("\n")
                            .append("\n")
                            .append(!model.compactMode && !modified && model.altName.length() != 0
                            ? new StringBuffer().append(model.getString(394)).append("\n").append(altStatus).append("\n").append("\n")
                            .toString() : "").toString();
                    if (extra.length() > 0 && !modified) {
                        text = new StringBuffer().append(text).append(model.getString(323)).append("\n").append(extra).append("\n")
                                .append("\n").append(model.getString(209)).append("\n").append("\n").toString();
                    }
                    if (details.length > 0) {
                        String detailText = "";
                        for (int n = 0; n < details.length; n++) {
                            detailText = new StringBuffer().append(detailText).append(details[n]).append("\n").toString();
                        }
                        text = new StringBuffer().append(text).append(model.getString(384)).append("\n").append(detailText).append("\n")
                                .append("\n").toString();
                    }
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    // modified affects only one status message and is cleared once that message is
                    // built.
                    modified = false;
                    new StringBuffer().append("switch status message to: ").append(text).toString();
                }
                break;
            case 32775:
                if (done) {
                    // The sleep runs before the client resumes.
                    AppState.sleep(20000);
                    model.client.resume();
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 1536:
                if (done) {
                    model.uploadBackup();
                }
                break;
            case 1537:
                if (done) {
                    formBuilder.clearItems(alertScreen);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    formBuilder.appendItem(alertScreen, model.getString(312));
                }
                break;
            case 1539:
                if (done) {
                    // historyItems must not be null here. An empty history shows an info alert
                    // instead of the history screen.
                    if (model.historyItems.length > 0) {
                        backupList = buildBackupList(model.historyTitle, model.historyLabels, model.historyFilter);
                        if (model.viewMode == 2) {
                            formBuilder.removeItemCommand(backupList, goBackCommand);
                            formBuilder.addItemCommand(backupList, abortCommand);
                        }
                        formBuilder.popScreens(1);
                        showScreen(backupList);
                        break;
                    }
                    formBuilder.popScreens(1);
                    showAlert(model.getString(41), model.getString(72), AlertType.INFO);
                }
                break;
            case 1540:
                if (done) {
                    formBuilder.suspendPainting();
                    formBuilder.popScreens(1);
                    alertScreen = createTextScreen(model.getString(351), 0);
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    // In view mode 2 the default screen is shown and the newly built form is not
                    // displayed.
                    if (model.viewMode == 2) {
                        formBuilder.popScreens(1);
                        showDefaultScreen();
                    } else {
                        formBuilder.addItemCommand(alertScreen, goBackCommand);
                        reloadContacts();
                        formBuilder.popScreens(1);
                        formBuilder.pushScreen(alertScreen);
                    }
                    formBuilder.resumePainting();
                }
                break;
            case 1541:
                formBuilder.suspendPainting();
                formBuilder.popScreens(1);
                if (model.historyItems != null && model.historyItems.length != 0) {
                    showQuestion(11);
                } else {
                    showDefaultScreen();
                }
                formBuilder.resumePainting();
                break;
            case 1542:
                model.requestBackupList((short) 0, null, null, null, null, null);
                break;
            default:
                break;
        }
        switch (action) {
            case 32769:
                if (done) {
                    formBuilder.popScreens(1);
                } else {
                    // An unfinished action with return code 1283 returns at once and skips
                    // checkDaily and setStoreMode(3). Codes 1282 and 1281 show an error with the code
                    // appended, for example "... (1282)". Code 1284 shows an info alert, and any
                    // other code shows no alert.
                    if (returnCode == 1283) {
                        return;
                    }
                    formBuilder.popScreens(1);
                    if (returnCode == 1282) {
                        showAlert(model.getString(358),
                                new StringBuffer().append(model.getString(92)).append(" ").append("(").append(returnCode).append(")")
                                .toString(), AlertType.ERROR);
                    } else if (returnCode == 1281) {
                        showAlert(model.getString(358),
                                new StringBuffer().append(model.getString(253)).append(" ").append("(").append(returnCode).append(")")
                                .toString(), AlertType.ERROR);
                    } else if (returnCode == 1284) {
                        showAlert(model.getString(41), model.getString(123), AlertType.INFO);
                    }
                }
                checkDaily();
                setStoreMode(3);
                break;
            default:
                break;
        }
        switch (action) {
            case 32771:
                {
                    boolean confirmed;
                    // In `done & AppInfo.online == model.getFlag(129)` the `==` binds tighter than
                    // `&`, so this is true only when done is true and flag 129 already equals
                    // AppInfo.online. The non-short-circuit `&` calls getFlag even when done is
                    // false.
                    if (confirmed = done & AppInfo.online == model.hasFlag(129)) {
                        model.setFlag(129, AppInfo.online);
                        model.setFlag(16385, true);
                        setStoreMode(1);
                        formBuilder.popScreens(1);
                        // the options list under the form is built again with the new state
                        showSettingsList(129);
                        handleOption(129);
                        // Setting 273 is sent as 1 when online and 0 when offline.
                        model.sendSetting((short) 273, (byte) (AppInfo.online ? 1 : 0));
                        return;
                    }
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.addItemCommand(alertScreen, goBackCommand);
                    formBuilder.clearItems(alertScreen);
                    formBuilder.appendItem(alertScreen, model.getString(90));
                    return;
                }
            case 32772:
                {
                    boolean confirmed;
                    // Same test as in 32771 but without resetting flag 129. Level 2 and the daily
                    // check follow either way.
                    if (confirmed = done & AppInfo.online == model.hasFlag(129)) {
                        model.setFlag(16385, true);
                        setStoreMode(1);
                        model.sendSetting((short) 273, (byte) (AppInfo.online ? 1 : 0));
                    }
                    formBuilder.popScreens(2);
                    checkDaily();
                    return;
                }
            case 32773:
                model.disconnect();
                // The two-second sleep blocks the thread that delivered this callback until the
                // reconnect starts.
                AppState.sleep(2000L);
                model.reconnect(2, true);
                break;
            // Runs only while connected. done becomes the new online state, and the method returns
            // so nothing after this switch runs.
            case 32774:
                if (model.isConnected()) {
                    model.disconnect();
                    AppState.sleep(2000L);
                    AppInfo.online = done;
                    model.reconnect(1, done);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes an alert or status screen away: it is popped when it is the top screen, it leaves
     * activeAlerts, and activeAlert no longer holds it.
     */
    public final void dismiss(Object alert) {
        if (formBuilder.peekScreen() == alert) {
            formBuilder.popScreens(1);
        }
        if (activeAlerts != null) {
            activeAlerts.removeElement(alert);
        }
        if (activeAlert == alert) {
            activeAlert = null;
        }
    }

    /**
     * Returns to the home list as the only screen, building it first when it does not exist yet,
     * and runs the daily check, which ends a first start that offered the backups.
     */
    public final void showDefaultScreen() {
        if (homeList == null) {
            homeList = buildHomeList();
        }
        showScreenRecorded(homeList, true);
        checkDaily();
    }

    // =========================================================================
    // State changes, command dispatch, sign-up and service handlers
    // =========================================================================

    /** Shows the screen that belongs to a state change reported by the model. */
    public final void handleUpdate(int state) {
        new StringBuffer().append("handle updateR in Midlet. (state: 0x").append(Integer.toHexString(state)).append(")")
                .toString();
        switch (state) {
            case 1:
                // The form builder is created lazily. Cases 4, 32 and 64 set the display directly
                // and never need it.
                if (formBuilder == null) {
                    initScreens();
                }
                loginScreen = createNumberForm();
                formBuilder.pushScreen(loginScreen);
                return;
            case 2:
                if (formBuilder == null) {
                    initScreens();
                }
                registerScreen = createResultForm(!model.hasFlag(2048), model.hasFlag(128));
                formBuilder.pushScreen(registerScreen);
                return;
            case 4:
                introScreen = createIntroForm();
                display.setCurrent((Displayable) introScreen);
                return;
            case 16:
                if (formBuilder == null) {
                    initScreens();
                }
                alertScreen = createTextScreen(model.getString(406), 1520);
                formBuilder.pushScreen(alertScreen);
                model.setFlag(model.currentState, true);
                return;
            case 32:
                startScreen = createLanguageList();
                display.setCurrent((Displayable) startScreen);
                return;
            case 64:
                {
                    waitAction = 1283;
                    Form form = new Form(model.getString(185));
                    Displayable displayable = form;
                    form.append(model.getString(29));
                    abortCommand = new Command(model.getString(280), Command.CANCEL, 10);
                    displayable.addCommand(abortCommand);
                    displayable.setCommandListener(this);
                    alertScreen = displayable;
                    display.setCurrent(displayable);
                    model.setMode(0, false);
                    return;
                }
            case 128:
                if (formBuilder == null) {
                    initScreens();
                }
                // Inside one begin/end update, the top screen is popped and replaced by the
                // confirm screen, so it is never stacked on top of the previous one.
                formBuilder.suspendPainting();
                formBuilder.popScreens(1);
                confirmScreen = createFailureForm(model.pendingConfirmation);
                formBuilder.pushScreen(confirmScreen);
                formBuilder.resumePainting();
                return;
            case 256:
                if (formBuilder == null) {
                    initScreens();
                }
                // The stored account is shown only when both name and key are non-empty. Otherwise
                // a wait screen is shown while the account is requested.
                if (model.accountName.length() != 0 && model.accountKey.length() != 0) {
                    formBuilder.popScreens(1);
                    accountPromptScreen = createMessageForm(model.accountName, model.accountKey);
                    formBuilder.pushScreen(accountPromptScreen);
                    return;
                }
                alertScreen = createTextScreen(model.getString(406), 1288);
                formBuilder.pushScreen(alertScreen);
                model.requestAccount();
                return;
            // Falls through into case 512, so state 2048 runs prepareExit and then closes the app
            // as well.
            case 2048:
                model.prepareExit();
            case 512:
                exit();
                break;
            case 1024:
                // The flag is set before resume() is called, so resume already sees it.
                model.resumeFlag = true;
                model.resume();
                return;
            default:
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        Object source;
        // The source screen is the one the form builder shows when it exists, otherwise the
        // displayable the platform passed in. It is captured once, so screens rebuilt by a handler
        // below are never mistaken for the source of this command.
        if ((source = formBuilder == null ? displayable : formBuilder.peekScreen()) == friendScreen) {
            handleMailboxCommand(command);
        }
        // Every handler receives every command and ignores screens that are not its own.
        // handleSetupCommand also checks exitCmd on any screen, so exit works everywhere.
        handleSetupCommand(command, source);
        handleCommand(command, source);
        handleFormCommand(command, source);
        handleFolderListCommand(command, source);
        handleContactCommand(command, source);
    }

    /**
     * Handles list screens. categoryIndex holds the chosen group and focusIndex the chosen item. Each
     * is -1 while unset, and both feed the info lookups below.
     */
    public final void handleFolderListCommand(Command command, Object source) {
        if (source == serviceMenuScreen) {
            int index = formBuilder.getSelectedEntryIndex(serviceMenuScreen);
            // Service menu selections are dropped while the app is busy.
            if ((command == List.SELECT_COMMAND || command == okCommand) && !showNetworkBusy()) {
                switch (index) {
                    case 0:
                        // A new selection starts with no pending values and both cursors at -1.
                        entries = new Vector();
                        focusIndex = -1;
                        categoryIndex = -1;
                        processPayment();
                        break;
                    case 1:
                        alertScreen = createTextScreen(model.getString(406), 512);
                        showScreen(alertScreen);
                        model.requestAccountInfo();
                        break;
                    case 2:
                        alertScreen = createTextScreen(model.getString(406), 513);
                        showScreen(alertScreen);
                        model.requestPaymentHistory();
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Category and group lists react only once categoryListActive or isNew is set.
        // Until then their commands do nothing.
        if (source == categoryListScreen && categoryListActive) {
            int index = formBuilder.getSelectedEntryIndex(categoryListScreen);
            if (command == List.SELECT_COMMAND || command == okCommand) {
                categoryIndex = index;
                if (index < model.paymentServices.length) processPayment();
            }
            return;
        }
        if (source == groupListScreen && isNew) {
            int index = formBuilder.getSelectedEntryIndex(groupListScreen);
            if (command == List.SELECT_COMMAND || command == okCommand) {
                categoryIndex = index;
                processPayment();
            }
            return;
        }
        // A row of the payment history opens that payment's details.
        if (source == contactsView && (command == List.SELECT_COMMAND || command == selectCommand)) {
            int index = formBuilder.getSelectedEntryIndex(contactsView);
            if (index < model.contactGroups.length) {
                summaryScreen = buildSummaryForm(model.contactGroups[index]);
                showScreen(summaryScreen);
            }
            return;
        }
        if (source == subPage) {
            int index = formBuilder.getSelectedEntryIndex(subPage);
            if (command == List.SELECT_COMMAND || command == okCommand) {
                focusIndex = index;
                processPayment();
            }
            if (command == showHelpCommand) {
                // Requires categoryIndex to be a valid group index, which the group list sets before
                // this screen is reached.
                showAlert(model.getString(73), model.paymentServices[categoryIndex][2], AlertType.INFO);
                command = null;
            }
            // Going back from the item list clears the chosen group.
            if (command == goBackCommand) {
                categoryIndex = -1;
            }
            return;
        }
        if (source == detailListScreen) {
            if (command == okCommand) {
                submitSelections();
            }
            if (command == showHelpCommand) {
                // Needs both categoryIndex and focusIndex set, which holds once an item was chosen
                // from the item list.
                showAlert(model.getString(73), model.paymentOptions[categoryIndex][focusIndex][2][0][0][0], AlertType.INFO);
                command = null;
            }
            if (command == goBackCommand) {
                // Going back from item detail drops the chosen item and any values collected for
                // it.
                focusIndex = -1;
                entries = new Vector();
                return;
            }
        } else if (source == backScreen && command == okCommand) {
            // Pops screens until the list of payment methods is on top again.
            while (formBuilder.peekScreen() != categoryListScreen) {
                formBuilder.popScreens(1);
            }
        }
    }

    /**
     * Handles form screens. Most screens delegate to their own handler and return.
     */
    public final void handleFormCommand(Command command, Object source) {
        if (source == messageScreen) {
            handleRecordCommand(command);
            return;
        }
        if (source == folderPickerScreen) {
            handleFolderPickerCommand(command);
            return;
        }
        if (source == searchScreen) {
            handleSearchCommand(command);
            return;
        }
        if (source == homeList) {
            handleHomeCommand(command);
            return;
        }
        if (source == filterScreen) {
            handleFolderCommand(command);
            return;
        }
        if (source == settingsForm) {
            handleComposeCommand(command);
            return;
        }
        if (source == composeForm) {
            handleEditCommand(command);
            return;
        }
        if (source == folderListScreen) {
            handleFolderListCommand(command);
            return;
        }
        if (source == renameForm) {
            handleRenameCommand(command);
            return;
        }
        if (source == composeScreen) {
            if (command == sendCmd) {
                String message;
                // An empty message shows an alert and leaves the compose screen open.
                if ((message = formBuilder.getFieldText(composeField)).length() > 0) {
                    // The compose screen is swapped for a cancellable wait screen in one batch.
                    formBuilder.suspendPainting();
                    formBuilder.popScreens(1);
                    alertScreen = createTextScreen(model.getString(406), 0);
                    formBuilder.pushScreen(alertScreen);
                    formBuilder.addItemCommand(alertScreen, abortCommand);
                    // A negative cursorIndex posts the text without a recipient. Otherwise the
                    // first field of the recipient at that index is the target.
                    if (cursorIndex < 0) {
                        model.postText(message);
                    } else {
                        String[] recipient = (String[]) model.recipients.elementAt(cursorIndex);
                        model.submitText(AppState.getField(recipient, 0), message);
                    }
                    formBuilder.resumePainting();
                } else {
                    showAlert(model.getString(41), model.getString(383), AlertType.INFO);
                }
                return;
            }
        } else {
            if (source == conversationForm) {
                handleViewCommand(command);
                return;
            }
            if (source == fontScreen) {
                if (command == okCommand) {
                    // The value editor writes slot 8 of entryFields and the option editor writes
                    // slot 9. Each then adds the row to the pending screen.
                    entryFields[8] = AppState.decodeText(formBuilder.getFieldText(textField));
                    formBuilder.suspendPainting();
                    formBuilder.clearItems(conversationForm);
                    addRow(conversationForm, entryFields);
                    formBuilder.resumePainting();
                }
                // The editor closes on any command, with or without saving.
                formBuilder.popScreens(1);
                return;
            }
            if (source == bonusScreen) {
                if (command == okCommand) {
                    entryFields[9] = formBuilder.getTextBoxText(bonusScreen);
                    formBuilder.suspendPainting();
                    formBuilder.clearItems(conversationForm);
                    addRow(conversationForm, entryFields);
                    formBuilder.resumePainting();
                }
                formBuilder.popScreens(1);
            }
        }
    }

    /**
     * Handles the sign-up and start flow screens, the three prompts and the exit command.
     */
    public final void handleSetupCommand(Command command, Object source) {
        if (source == startScreen) {
            if (command == nextCommand) {
                model.start(0);
            }
        } else if (source == introScreen) {
            if (command == okCommand) {
                model.confirmStart();
                model.setFlag(129, false);
                handleUpdate(1);
            }
        } else if (source == loginScreen) {
            if (command == nextCommand) {
                String login;
                // A login needs at least four characters; anything shorter stays on this screen
                // with an alert.
                if ((login = formBuilder.getFieldText(loginField)).length() > 3) {
                    alertScreen = createTextScreen(model.getString(406), 1284);
                    formBuilder.pushScreen(alertScreen);
                    // The login text goes out with an empty second argument.
                    model.submitText(formBuilder.getFieldText(loginField), "");
                } else {
                    showAlert(model.getString(41), model.getString(250), AlertType.INFO);
                }
            }
        } else if (source == confirmScreen) {
            if (command == retryCommand) {
                alertScreen = createTextScreen(model.getString(406), 1285);
                formBuilder.pushScreen(alertScreen);
                model.confirmPending();
            }
            if (command == laterCommand) {
                formBuilder.popScreens(1);
            }
        } else if (source == registerScreen) {
            if (command == nextCommand) {
                registerConfirmScreen = createInfoForm();
                formBuilder.pushScreen(registerConfirmScreen);
            }
        } else if (source == registerConfirmScreen) {
            if (command == laterCommand) {
                alertScreen = createTextScreen(model.getString(406), 1286);
                formBuilder.pushScreen(alertScreen);
                model.declinePending();
            }
            if (command == retryCommand) {
                codeScreen = createCodeForm();
                formBuilder.pushScreen(codeScreen);
            }
        } else if (source == accountPromptScreen) {
            if (command == retryCommand) {
                model.useAccount();
            }
        } else if (source == codeScreen && command == okCommand) {
            String code;
            // pad a non-empty code with leading zeros to four characters
            for (code = formBuilder.getFieldText(codeField); code.length() > 0 && code.length() < 4; code = new StringBuffer().append("0").append(code)
                    .toString()) {}
            // Padding lifts entries of one to three characters to four, so only an empty field
            // reaches the alert. The model receives the field text as typed, not the padded copy.
            if (code.length() >= 4) {
                alertScreen = createTextScreen(model.getString(406), 1287);
                formBuilder.pushScreen(alertScreen);
                model.submitCode(formBuilder.getFieldText(codeField));
            } else {
                showAlert(model.getString(41), model.getString(339), AlertType.INFO);
            }
        }
        // These prompt checks sit outside the else-if chain above. Any command from a prompt
        // clears its status bit and saves the settings, whether or not it was the accept command.
        if (source == reminderScreen) {
            model.setFlag(512, false);
            if (statusCommand != null && command == statusCommand) {
                alertScreen = createTextScreen(model.getString(406), 0);
                formBuilder.pushScreen(alertScreen);
                model.acceptFirstPrompt();
            }
            setStoreMode(1);
        }
        if (source == noticeScreen) {
            model.setFlag(1024, false);
            if (noticeCommand != null && command == noticeCommand) {
                alertScreen = createTextScreen(model.getString(406), 0);
                formBuilder.pushScreen(alertScreen);
                model.acceptSecondPrompt();
            }
            setStoreMode(1);
        }
        if (source == updateScreen) {
            model.setFlag(65537, false);
            if (choiceCommand != null && command == choiceCommand) {
                alertScreen = createTextScreen(model.getString(406), 0);
                formBuilder.pushScreen(alertScreen);
                // A null choiceValues array sends -1 as the choice code. Otherwise the selected
                // index of choiceGroup picks the code.
                model.acceptChoicePrompt(model.promptTarget, model.choiceValues != null ? model.choiceValues[formBuilder.getSelectedEntryIndex(choiceGroup)] : (byte) -1);
            }
            setStoreMode(1);
        }
        if (command == exitCmd) {
            model.quit();
        }
        if (command == changeNumberCommand) handleUpdate(1);
    }

    // =========================================================================
    // Contact commands
    // =========================================================================
    /*
     * The MIDlet is its own command listener. Every screen is kept as an untyped Object field and is
     * built, shown and queried only through formBuilder. handleContactCommand tells screens apart by
     * comparing the displayable with these fields, so a screen that is rebuilt must be stored back
     * into its field, or its commands stop matching.
     */

     /**
      * Dispatches a command by the screen that raised it. Each branch either acts and returns or
      * falls through to the later independent checks. Reassigning command inside a branch
      * therefore changes which of those checks run.
      */
     public final void handleContactCommand(Command command, Object displayable) {
          if (displayable == contactList) {
               int headerCount = baseCount;
               int index = formBuilder.getSelectedEntryIndex(contactList);
               // Rows before getVisibleCount() are headers and the filtered section, so a negative
               // result means the row is not in the full list.
               selectedIndex = index - getVisibleCount();
               fromFilteredList = false;
               // rows after the headers but before the full list come from the filtered list
               if (selectedIndex < 0 && index >= headerCount) {
                    // Maps a row in the filtered section back to its position in model.items. For
                    // example, with 3 headers, row 4 is filtered entry 1.
                    selectedIndex = model.items.indexOf(model.getFilteredItems(false).elementAt(index - headerCount));
                    fromFilteredList = true;
               }
               if (command == List.SELECT_COMMAND || command == selectCommand) {
                    // The last header row creates a new contact. A negative selectedIndex tells
                    // the save handler that this is a new record, not a rename.
                    if (index == baseCount - 1) {
                         // Contacts are capped at 500. At the cap an alert is shown instead of the
                         // name prompt.
                         if (model.items.size() < 500) {
                              selectedIndex = -1;
                              namePromptForm = buildTextPrompt(model.getString(268), "", true);
                              showScreen(namePromptForm);
                         } else {
                              showAlert(model.getString(41), model.getString(28), AlertType.INFO);
                         }
                    } else if (model.hasFlag(32) && index == 0 && !showNetworkBusy()) {
                         nameEditBox = createDialBox();
                         showScreen(nameEditBox);
                    } else if (model.hasFlag(32) && index == 1 && !showNetworkBusy()) {
                         pendingAction = 1;
                         recipientList = createSelectionList(model.getString(354), true, false, true, nextCommand);
                         showScreen(recipientList);
                    } else if (model.hasFlag(16) && index == 2 && !showNetworkBusy()) {
                         composeMessage(0, (byte) -1, false, false);
                    } else if (selectedIndex >= 0) {
                         editForm = buildContactScreen((String[][][]) model.items.elementAt(selectedIndex));
                         showScreen(editForm);
                    }
               }
               if (command == searchCommand) {
                    searchBox = createSearchBox(model.getString(138), model.getString(338), "");
                    showScreen(searchBox);
               }
          } else if (displayable == editForm) {
               String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
               String[][] numbers = model.getNumbers(record);
               String[][] messengers = model.getMessengers(record);
               int flagRows = countItemFlags(record);
               int index = formBuilder.getSelectedEntryIndex(editForm);
               boolean titleSelected = index == 0;
               // Row layout is title, then flagRows flag rows, then numbers, then messengers. With
               // flagRows 2 and 3 numbers, rows 3 to 5 give numberIndex 0 to 2 and row 6 gives
               // messengerIndex 0. Flag rows give a negative numberIndex.
               numberIndex = !titleSelected && index <= numbers.length + flagRows ? index - 1 - flagRows : -1;
               // This is negative for every row above the messengers. Only a value of 0 or more is
               // treated as a messenger row.
               messengerIndex = index - numbers.length - 1 - flagRows;
               if (command == List.SELECT_COMMAND || command == selectCommand) {
                    // Flag rows sit between the title and the first number.
                    if (index > 0 && index < flagRows + 1) {
                         if (!showNetworkBusy()) {
                              boolean openOwn = false;
                              boolean compose = false;
                              if (model.hasFlag(32)) {
                                   if (index == 1) {
                                        openOwn = true;
                                   } else if (index == 2) {
                                        compose = true;
                                   }
                              } else {
                                   compose = true;
                              }
                              if (openOwn) {
                                   callContact(record, "self", false, true);
                              } else if (model.hasFlag(16) && compose) {
                                   composeMessage(3, (byte) -1, true, false);
                              }
                         }
                    } else if (numberIndex >= 0 && numbers.length > 0) {
                         String[] number = numbers[numberIndex];
                         if (model.hasFlag(32)) {
                              if (!showNetworkBusy()) {
                                   if ((model.getFlags(number) & 2) != 0) {
                                        callContact(record, "self", false, false);
                                   } else if (model.hasFlag(16)) {
                                        autoReply = false;
                                        sendOptionsList = createSourceMenu(false, false);
                                        showScreen(sendOptionsList);
                                   } else {
                                        callContact(record, "self", false, false);
                                   }
                              }
                         } else {
                              // Without flag 32, selecting a number is handled as an edit. This
                              // relies on the edit check further down running after this
                              // reassignment.
                              command = openEntryCommand;
                         }
                    } else if (model.hasFlag(16) && messengerIndex >= 0 && messengers.length > 0) {
                         if (!showNetworkBusy()) {
                              // When this flag test fails, a progress screen is shown, askedOnce
                              // is set, calling is cleared and the model state is saved.
                              if (model.hasFlag(2097153)) {
                                   composeMessage(3, (byte) 2, false, true);
                              } else {
                                   alertScreen = createTextScreen(model.getString(406), 0);
                                   showScreen(alertScreen);
                                   askedOnce = true;
                                   calling = false;
                                   model.startSync();
                              }
                         }
                    } else {
                         command = openEntryCommand;
                    }
               }
               if (model.hasFlag(32) && command == callbackCommand && !showNetworkBusy()) {
                    // && binds tighter than ||. Sending is refused when nothing usable is focused
                    // (no number row and no details), when a messenger row is focused, or when the
                    // record has no numbers.
                    if (numberIndex < 0 && !model.isGroup(record) || messengerIndex >= 0 || numbers.length <= 0) {
                         showAlert(model.getString(41), model.getString(110), AlertType.INFO);
                    } else if (!model.useDefaultSender && model.senderName.length() > 3) {
                         callContact(record, model.senderName, false, model.isGroup(record) && numberIndex < 0);
                    } else {
                         senderForm = buildCallbackForm();
                         showScreen(senderForm);
                    }
               }
               if (command == addEntryCommand) {
                    addFieldMenu = createCategoryForm(model.isGroup(record), false);
                    showScreen(addFieldMenu);
               }
               if (command == openEntryCommand) {
                    if (titleSelected) {
                         namePromptForm = buildTextPrompt(model.getString(364), record[0][0][0], false);
                         showScreen(namePromptForm);
                    } else if (messengerIndex >= 0 && messengers.length > 0) {
                         editMessengerForm = buildMailEditForm(messengers[messengerIndex], true, record);
                         showScreen(editMessengerForm);
                    } else if (numberIndex >= 0 && messengerIndex < 0 && numbers.length > 0) {
                         editNumberForm = buildNumberEditForm(numbers[numberIndex], true, record);
                         showScreen(editNumberForm);
                    }
               }
               if (command == deleteCommand) {
                    if (titleSelected) {
                         showQuestion(2);
                    } else if (numberIndex >= 0 && numbers.length > 0 || messengerIndex >= 0 && messengers.length > 0) {
                         if (messengerIndex >= 0) {
                              model.removeMessenger(record, messengers[messengerIndex]);
                         } else {
                              model.removeNumber(record, numbers[numberIndex]);
                         }
                         // After the entry is removed, focus returns to the same row and row 0 is
                         // selected. An emptied form gets the placeholder item so it never shows
                         // as blank.
                         formBuilder.deleteEntry(editForm, index);
                         formBuilder.setSelectedEntryIndex(editForm, 0, true);
                         if (formBuilder.countEntries(editForm) == 0) {
                              formBuilder.appendEntry(editForm, model.getString(44), null);
                         }
                         setStoreMode(3);
                    }
               }
               // Returning to the list reselects the edited record. A record opened from the
               // filtered section is reselected there while it is still in that section. Otherwise
               // its row in the full list is used.
               if (command == goBackCommand && contactList != null) {
                    if (selectedIndex >= 0) {
                         boolean found = false;
                         Vector filtered;
                         if (fromFilteredList && (filtered = model.getFilteredItems(false)).contains(record)) {
                              found = true;
                              // The filtered section ends where the full list starts. With
                              // getVisibleCount() 5 and 2 filtered items, filtered entry 1 is row
                              // 4.
                              formBuilder.setSelectedEntryIndex(contactList, getVisibleCount() - filtered.size() + filtered.indexOf(record), true);
                         }
                         if (!found) {
                              formBuilder.setSelectedEntryIndex(contactList, selectedIndex + getVisibleCount(), true);
                         }
                    }
                    int status;
                    // The edit form's current row is stored as the record status. It is written
                    // only when it differs from the stored value.
                    if ((status = formBuilder.getSelectedEntryIndex(editForm)) != model.getSelection(record)) {
                         model.setStatus(record, (byte) status);
                    }
                    numberIndex = -1;
                    messengerIndex = -1;
               }
               if (command == callThroughCommand && !showNetworkBusy()) {
                    // When no number row is focused and the record has exactly one number, that
                    // number (index 0) is used. Details are included only when no number row is
                    // focused.
                    Vector[] attachments = model.collectAttachments(record, numberIndex < 0 && numbers.length == 1 ? 0 : numberIndex, numberIndex < 0 && model.isGroup(record));
                    if (attachments != null) {
                         Vector values = attachments[0];
                         alertScreen = createTextScreen(model.getString(406), 260);
                         showScreen(alertScreen);
                         String sender = "self";
                         // The sender falls back to "self" unless a non-default sender with a
                         // non-empty name is set. This is a looser test than the length check used
                         // for sending.
                         if (!model.useDefaultSender && model.senderName.length() != 0) sender = model.senderName;
                         model.callThroughPhone(sender, values);
                    } else {
                         showAlert(model.getString(41), model.getString(110), AlertType.INFO);
                    }
               }
               if (command == callDirectlyCommand && !showNetworkBusy()) {
                    Vector[] numberData = model.collectAttachments(record, numberIndex < 0 && numbers.length == 1 ? 0 : numberIndex, true);
                    Vector[] messengerData = model.collectMessengerAttachments(record, messengerIndex < 0 && messengers.length == 1 ? 0 : messengerIndex);
                    // Key and value vectors are paired by position, so numbers and messengers are
                    // appended to keys and values in the same order. Either source may be null.
                    if (numberData != null || messengerData != null) {
                         Vector keys = new Vector();
                         Vector values = new Vector();
                         for (int n = 0; numberData != null && n < numberData[0].size(); n++) {
                              keys.addElement(numberData[0].elementAt(n));
                              values.addElement(numberData[1].elementAt(n));
                         }
                         for (int n = 0; messengerData != null && n < messengerData[0].size(); n++) {
                              keys.addElement(messengerData[0].elementAt(n));
                              values.addElement(messengerData[1].elementAt(n));
                         }
                         alertScreen = createTextScreen(model.getString(406), 1543);
                         showScreen(alertScreen);
                         model.callNumbers(keys, values, (byte) 1);
                    } else {
                         showAlert(model.getString(41), model.getString(110), AlertType.INFO);
                    }
               }
          } else if (displayable != editNumberForm && displayable != newNumberForm) {
               if (displayable != editMessengerForm && displayable != newMessengerForm) {
                    if (displayable == namePromptForm) {
                         if (command == saveCommand) {
                              String name = formBuilder.getFieldText(descriptionField);
                              if (name.length() > 0) {
                                   // A negative index comes from the header row and means a new
                                   // contact. Any other value renames the existing record.
                                   if (selectedIndex < 0) {
                                        // A contact type row other than the first creates a group,
                                        // stored as type 1.
                                        boolean group = formBuilder.getSelectedEntryIndex(imageChoice) > 0;
                                        String[][][] record = model.createRecord(name, "", group ? (byte) 1 : (byte) 0, model.getDefaultFlag(), (byte) 0, null);
                                        // addRecord returns the record's position. The contact
                                        // list row is that position plus getVisibleCount(), and
                                        // the recipient list row is that position plus the number
                                        // of typed addresses.
                                        selectedIndex = model.addRecord(record);
                                        setStoreMode(3);
                                        if (contactList != null) {
                                             formBuilder.insertEntry(contactList, selectedIndex + getVisibleCount(), model.getTitle(record), getItemIcon(record));
                                             formBuilder.setSelectedEntryIndex(contactList, selectedIndex + getVisibleCount(), true);
                                             formBuilder.popScreens(1);
                                        }
                                        if (recipientList != null) {
                                             formBuilder.insertEntry(recipientList, selectedIndex + extraRecipients.size(), model.getTitle(record), pickIcon(record, false));
                                        }
                                        // In the adding flow a new contact goes straight to a
                                        // number form seeded with the first default entry.
                                        // Otherwise the add-field menu follows.
                                        if (adding) {
                                             currentRecordId = model.getId(record);
                                             newNumberForm = buildNumberEditForm((String[]) model.defaultEntries.elementAt(0), false, record);
                                             showScreen(newNumberForm);
                                        } else {
                                             addFieldMenu = createCategoryForm(group, true);
                                             showScreen(addFieldMenu);
                                        }
                                   } else {
                                        String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                                        record[0][0][0] = name;
                                        // re-insert so the list stays sorted after the rename
                                        model.items.removeElementAt(selectedIndex);
                                        model.insertSorted(model.items, record, model.sortOrder);
                                        formBuilder.setScreenTitle(editForm, model.getTitle(record));
                                        formBuilder.deleteEntry(editForm, 0);
                                        formBuilder.insertEntry(editForm, 0, model.getTitle(record), getItemIcon(record));
                                        int visibleCount = getVisibleCount();
                                        if (contactList != null) {
                                             // The old row is addressed with the pre-rename index.
                                             // selectedIndex is then refreshed to the record's
                                             // sorted position before the renamed row is added.
                                             formBuilder.deleteEntry(contactList, selectedIndex + visibleCount);
                                             selectedIndex = model.items.indexOf(record);
                                             formBuilder.insertEntry(contactList, selectedIndex + visibleCount, model.getTitle(record), getItemIcon(record));
                                        }
                                        model.getFilteredItems(true);
                                        refreshSelection();
                                        setStoreMode(3);
                                        formBuilder.popScreens(1);
                                   }
                              } else {
                                   showAlert(model.getString(41), model.getString(284), AlertType.INFO);
                              }
                         }
                    } else if (displayable == senderForm) {
                         if (command == okCommand) {
                              String sender = formBuilder.getFieldText(numberField);
                              if (sender.length() > 0) {
                                   formBuilder.popScreens(1);
                                   // Code 2 means the sender prompt was reached for
                                   // importedRecord, not for a stored contact. The code is cleared
                                   // once the selection is opened.
                                   if (pendingAction == 2) {
                                        callContact(importedRecord, sender, true, true);
                                   } else {
                                        String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                                        callContact(record, sender, false, model.isGroup(record) && numberIndex < 0);
                                   }
                                   pendingAction = 0;
                              } else {
                                   showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                              }
                         }
                         if (command == callThroughCommand) {
                              String sender = formBuilder.getFieldText(numberField);
                              if (sender.length() > 0) {
                                   alertScreen = createTextScreen(model.getString(406), 260);
                                   showScreen(alertScreen);
                                   Vector values = new Vector();
                                   if (pendingAction == 2) {
                                        String[][] numbers = model.getNumbers(importedRecord);
                                        for (int n = 0; n < numbers.length; n++) {
                                             values.addElement(numbers[n][0]);
                                        }
                                   } else {
                                        String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                                        // The focused number row, or every number when sending
                                        // started on the title row (numberIndex below 0).
                                        for (int n = 0; numberIndex < 0 && n < model.getNumbers(record).length; n++)
                                             values.addElement(model.getNumbers(record)[n][0]);
                                        if (numberIndex >= 0)
                                             values.addElement(model.getNumbers(record)[numberIndex][0]);
                                   }
                                   modified = true;
                                   model.callThroughPhone(sender, values);
                              } else {
                                   showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                              }
                         }
                    } else if (displayable == numberPickList && (command == List.SELECT_COMMAND || command == selectCommand)) {
                         formBuilder.popScreens(2);
                         numberIndex = formBuilder.getSelectedEntryIndex(numberPickList);
                         callContact((String[][][]) model.items.elementAt(selectedIndex), "self", false, false);
                    }
               } else if (command == saveCommand) {
                    String value = formBuilder.getFieldText(messengerField);
                    if (value.length() > 0) {
                         String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                         if (displayable == newMessengerForm) {
                              // A new messenger is inserted into the record, while an existing one
                              // has its first field replaced in place. Both paths then rebuild the
                              // edit form from the record.
                              String[] messenger = model.newField(value, (byte) 0, (byte) 0);
                              model.insertMessenger(record, messenger);
                         } else {
                              String[] messenger = model.getMessengers(record)[messengerIndex];
                              messenger[0] = value;
                         }
                         setStoreMode(3);
                         editForm = buildContactScreen(record);
                         formBuilder.popScreens(3);
                         showScreen(editForm);
                    } else {
                         showAlert(model.getString(41), model.getString(380), AlertType.INFO);
                    }
               }
          } else if (command == saveCommand) {
               String number = formBuilder.getFieldText(numberField);
               if (number.length() > 0) {
                    // The number type is the row index of the type choice, stored as a byte.
                    byte type = (byte) formBuilder.getSelectedEntryIndex(optionGroup);
                    String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                    String description = "";
                    // The description field is read only for records with details. Otherwise an
                    // empty description is stored.
                    if (model.isGroup(record)) description = formBuilder.getFieldText(descriptionField);
                    if (displayable == newNumberForm) {
                         String[] entry = model.newEntry(number, description, (byte) 0, "", (short) 0, (byte) 0, "", type);
                         model.insertField(record, entry);
                    } else {
                         String[] entry = model.getNumbers(record)[numberIndex];
                         entry[0] = number;
                         // Number entries have 8 fields, with the value at 0 and the description
                         // at 7. The recipient code relies on that length to tell numbers from
                         // messengers.
                         entry[7] = description;
                         model.updateType(entry, type);
                    }
                    setStoreMode(3);
                    editForm = buildContactScreen(record);
                    // Mode 3 is used for plain edits and mode 1 while adding or importing.
                    formBuilder.popScreens(!adding && !importing ? 3 : 1);
                    showScreen(editForm);
                    // The adding flag stays set while the hint is shown and is cleared otherwise.
                    if (adding && showHint) {
                         showTextForm(model.getString(33), model.getString(295), 13);
                    } else {
                         adding = false;
                    }
               } else {
                    showAlert(model.getString(41), model.getString(331), AlertType.INFO);
               }
          }
          if (displayable == recipientDetailForm && command == okCommand) {
               // Messengers are offered only for codes 4, 7, 8 and 9, and only in model.mode 2.
               boolean withMessengers = (pendingAction == 4 || pendingAction == 7 || pendingAction == 8 || pendingAction == 9) && model.messageType == 2;
               int index = formBuilder.getSelectedEntryIndex(recipientList);
               int skipCurrent = 0;
               // the record being edited is not listed, so later rows are shifted by one
               if (!inEditMode && index - extraRecipients.size() >= selectedIndex && selectedIndex < model.items.size() - 1) {
                    skipCurrent = 1;
               }
               // Typed addresses come first and the current record is skipped. With 2 typed
               // addresses and selectedIndex 3, row 5 gives 5-2=3, which is shifted to items[4].
               String[][][] record = (String[][][]) model.items.elementAt(index - extraRecipients.size() + skipCurrent);
               String[][] numbers = model.getNumbers(record);
               String[][] messengers = model.getMessengers(record);
               int length = numbers.length;
               if (withMessengers) length += messengers.length;
               // The array matches the form's checkboxes, with numbers first and then messengers
               // when those are offered.
               boolean[] checked = new boolean[length];
               formBuilder.getSelectedEntryFlags(displayable, checked);
               boolean anyChecked = false;
               Vector chosen = new Vector();
               for (int n = 0; n < checked.length; n++) {
                    if (checked[n]) {
                         anyChecked = true;
                         String[] copy;
                         if (n < numbers.length) {
                              // Entries are copied into new arrays, so later in-place edits of the
                              // record's entries do not change a stored selection.
                              copy = new String[numbers[n].length];
                              System.arraycopy(numbers[n], 0, copy, 0, numbers[n].length);
                         } else {
                              copy = new String[messengers[n - numbers.length].length];
                              System.arraycopy(messengers[n - numbers.length], 0, copy, 0, messengers[n - numbers.length].length);
                         }
                         chosen.addElement(copy);
                    }
               }
               if (anyChecked) {
                    // An empty choice removes the key instead of storing an empty Vector, so the
                    // isEmpty() checks reflect real selections.
                    selectedRecipients.put("" + model.getId(record), chosen);
                    formBuilder.setEntry(recipientList, index, model.getTitle(record), pickIcon(record, true));
               } else {
                    selectedRecipients.remove("" + model.getId(record));
                    formBuilder.setEntry(recipientList, index, model.getTitle(record), pickIcon(record, false));
               }
               formBuilder.popScreens(1);
          }
          // Every command on the recipient list ends in the return at the bottom of this block.
          if (displayable == recipientList) {
               int extraCount = extraRecipients.size();
               if (command == List.SELECT_COMMAND || command == selectCommand) {
                    if (extraCount <= 0 && model.items.size() <= 0) {
                         showAlert(model.getString(41), model.getString(285), AlertType.INFO);
                    } else {
                         int index = formBuilder.getSelectedEntryIndex(displayable);
                         // Rows below the count of typed addresses are typed addresses, in the
                         // same order as extraRecipients. Selecting one toggles its value between
                         // the address and the bare prefix, and the icon changes with it.
                         if (index < extraCount) {
                              String address = (String) extraRecipients.elementAt(index);
                              if (selectedRecipients.containsKey("_NUM_" + address)) {
                                   if (!selectedRecipients.get("_NUM_" + address).equals("_NUM_")) {
                                        selectedRecipients.put("_NUM_" + address, "_NUM_");
                                        formBuilder.setEntry(displayable, index, address, icons[2]);
                                   } else {
                                        selectedRecipients.put("_NUM_" + address, address);
                                        formBuilder.setEntry(displayable, index, address, icons[4]);
                                   }
                              } else if (selectedRecipients.containsKey("_MAIL_" + address)) {
                                   if (!selectedRecipients.get("_MAIL_" + address).equals("_MAIL_")) {
                                        selectedRecipients.put("_MAIL_" + address, "_MAIL_");
                                        formBuilder.setEntry(displayable, index, address, icons[2]);
                                   } else {
                                        selectedRecipients.put("_MAIL_" + address, address);
                                        formBuilder.setEntry(displayable, index, address, icons[4]);
                                   }
                              }
                         } else {
                              boolean withMessengers = (pendingAction == 4 || pendingAction == 7 || pendingAction == 8 || pendingAction == 9) && model.messageType == 2;
                              int skipCurrent = 0;
                              if (!inEditMode && index - extraCount >= selectedIndex && selectedIndex < model.items.size() - 1) {
                                   skipCurrent = 1;
                              }
                              String[][][] record = (String[][][]) model.items.elementAt(index - extraCount + skipCurrent);
                              String title = model.getTitle(record);
                              short id = model.getId(record);
                              String[][] numbers = model.getNumbers(record);
                              String[][] messengers = model.getMessengers(record);
                              new StringBuffer().append("include messenger: ").append(withMessengers).toString();
                              new StringBuffer().append("contactMessengers: ").append(messengers.length).toString();
                              new StringBuffer().append("contactNumbers: ").append(numbers.length).toString();
                              // A contact with at most one choice is toggled directly without the
                              // detail form. In model.mode 2 its messengers count toward that
                              // limit.
                              if (numbers.length <= 1 && (model.messageType != 2 || numbers.length + messengers.length <= 1)) {
                                   if (selectedRecipients.containsKey("" + id)) {
                                        selectedRecipients.remove("" + id);
                                        formBuilder.setEntry(displayable, index, title, pickIcon(record, false));
                                   } else {
                                        String[][] allNumbers = model.getNumbers(record);
                                        // A contact with no numbers and no messenger in scope
                                        // stores nothing and stays unselected.
                                        if (allNumbers.length > 0) {
                                             String[] copy = new String[allNumbers[0].length];
                                             System.arraycopy(allNumbers[0], 0, copy, 0, allNumbers[0].length);
                                             Vector chosen = new Vector();
                                             chosen.addElement(copy);
                                             selectedRecipients.put("" + id, chosen);
                                             formBuilder.setEntry(displayable, index, title + "(" + copy[0] + ")", pickIcon(record, true));
                                        }
                                        String[][] allMessengers;
                                        if (withMessengers && (allMessengers = model.getMessengers(record)).length > 0) {
                                             String[] copy = new String[allMessengers[0].length];
                                             System.arraycopy(allMessengers[0], 0, copy, 0, allMessengers[0].length);
                                             Vector chosen = new Vector();
                                             chosen.addElement(copy);
                                             selectedRecipients.put("" + id, chosen);
                                             formBuilder.setEntry(displayable, index, title + "(" + copy[0] + ")", pickIcon(record, true));
                                        }
                                   }
                              } else {
                                   boolean[] checked = null;
                                   if (selectedRecipients.containsKey("" + id)) {
                                        Vector chosen = (Vector) selectedRecipients.get("" + id);
                                        int length = numbers.length;
                                        if (withMessengers) length += model.getMessengers(record).length;
                                        checked = new boolean[length];
                                        // entries of 8 fields are numbers, the others are messengers
                                        for (int n = 0; n < chosen.size(); n++) {
                                             boolean matched = false;
                                             if (((String[]) chosen.elementAt(n)).length == 8) {
                                                  for (int m = 0; m < numbers.length && !matched; m++) {
                                                       if (model.sameText(((String[]) chosen.elementAt(n))[0], numbers[m][0])) {
                                                            matched = true;
                                                            checked[m] = true;
                                                       }
                                                  }
                                             } else {
                                                  for (int m = 0; m < messengers.length && !matched; m++) {
                                                       if (model.sameText(((String[]) chosen.elementAt(n))[0], messengers[m][0])) {
                                                            int position = numbers.length + m;
                                                            matched = true;
                                                            checked[position] = true;
                                                       }
                                                  }
                                             }
                                        }
                                   }
                                   // checked stays null for a contact with no stored selection, so
                                   // the detail form opens with nothing ticked.
                                   recipientDetailForm = createFormPage(null, record, 2, withMessengers, checked);
                                   formBuilder.addItemCommand(recipientDetailForm, okCommand);
                                   formBuilder.addItemCommand(recipientDetailForm, noCommand);
                                   showScreen(recipientDetailForm);
                              }
                         }
                    }
               }
               if (command == nextCommand || command == sendMessageCommand || command == okCommand || command == nextCommand || command == doneCommand) {
                    // An empty selection is accepted only for codes 7, 8 and 9, or code 4 in
                    // model.mode 2.
                    if (selectedRecipients.isEmpty() && pendingAction != 7 && pendingAction != 8 && pendingAction != 9 && (pendingAction != 4 || model.messageType != 2)) {
                         showAlert(model.getString(41), model.getString(285), AlertType.INFO);
                    } else {
                         applySelection();
                    }
               }
               if (command == newNumberCommand) {
                    numberEntryForm = buildNumberEntryForm();
                    formBuilder.pushScreen(numberEntryForm);
               }
               if (command == newEmailCommand) {
                    mailEntryForm = buildMailEntryForm();
                    showScreen(mailEntryForm);
               }
               if (command == searchCommand) {
                    searchBox = createSearchBox(model.getString(138), model.getString(338), "");
                    showScreen(searchBox);
               }
               if (command == callThroughCommand) {
                    if (!selectedRecipients.isEmpty()) {
                         pendingAction = 5;
                         applySelection();
                    } else {
                         showAlert(model.getString(41), model.getString(285), AlertType.INFO);
                    }
               }
               if (command == noCommand) {
                    pendingAction = 0;
               }
               return;
          }
          if (displayable == searchBox) {
               if (command == searchCommand) {
                    formBuilder.popScreens(1);
                    // With no pending action, true is passed as the second argument. Otherwise
                    // inEditMode decides it.
                    matchIndices = searchItems(formBuilder.getTextBoxText(displayable), pendingAction == 0 ? true : inEditMode);
                    if (matchIndices != null && matchIndices.size() > 0) {
                         Vector matches = new Vector();
                         for (int n = 0; n < matchIndices.size(); n++) {
                              // matchIndices holds positions in model.items. The match list
                              // handler maps the chosen match back through it.
                              matches.addElement(model.items.elementAt(((Integer) matchIndices.elementAt(n)).intValue()));
                         }
                         matchList = buildMatchList(matches);
                         showScreen(matchList);
                         return;
                    }
                    showAlert(model.getString(41), model.getString(44), AlertType.INFO);
                    return;
               }
          } else if (displayable == mailEntryForm) {
               if (command == okCommand) {
                    String address = formBuilder.getFieldText(quantityField);
                    if (address.length() > 0) {
                         // On an empty list, row 0 is focused before the first row is inserted.
                         if (extraRecipients.size() == 0 && model.items.size() == 0) {
                              formBuilder.deleteEntry(recipientList, 0);
                         }
                         formBuilder.popScreens(1);
                         // Typed addresses are inserted at row 0 and at index 0 of extraRecipients
                         // together. This keeps row i equal to extraRecipients[i]. A new address
                         // starts selected.
                         formBuilder.insertEntry(recipientList, 0, address, null);
                         formBuilder.setSelectedEntryIndex(recipientList, 0, true);
                         selectedRecipients.put("_MAIL_" + address, address);
                         extraRecipients.insertElementAt(address, 0);
                         formBuilder.setEntry(recipientList, 0, address, icons[4]);
                    } else {
                         showAlert(model.getString(41), model.getString(380), AlertType.INFO);
                    }
                    return;
               }
          } else if (displayable == numberEntryForm) {
               if (command == okCommand) {
                    String number = formBuilder.getFieldText(numberField);
                    if (number.length() > 0) {
                         if (extraRecipients.size() == 0 && model.items.size() == 0) {
                              formBuilder.deleteEntry(recipientList, 0);
                         }
                         formBuilder.popScreens(1);
                         formBuilder.insertEntry(recipientList, 0, number, null);
                         formBuilder.setSelectedEntryIndex(recipientList, 0, true);
                         selectedRecipients.put("_NUM_" + number, number);
                         extraRecipients.insertElementAt(number, 0);
                         formBuilder.setEntry(recipientList, 0, number, icons[4]);
                    } else {
                         showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                    }
                    return;
               }
          } else {
               if (displayable == importNameForm) {
                    if (command == saveCommand) {
                         // The imported record takes the typed name before it is added. importing
                         // is cleared for any command on this form.
                         importedRecord[0][0][0] = formBuilder.getFieldText(descriptionField);
                         selectedIndex = model.addRecord(importedRecord);
                         formBuilder.insertEntry(contactList, selectedIndex + getVisibleCount(), model.getTitle(importedRecord), getItemIcon(importedRecord));
                         formBuilder.setSelectedEntryIndex(contactList, selectedIndex + getVisibleCount(), true);
                         setStoreMode(3);
                         editForm = buildContactScreen(importedRecord);
                         formBuilder.popScreens(1);
                         showScreen(editForm);
                         if (showHint) {
                              showTextForm(model.getString(33), model.getString(295), 13);
                         }
                    }
                    importing = false;
                    return;
               }
               if (displayable == addFieldMenu) {
                    String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                    if (command == List.SELECT_COMMAND || command == okCommand) {
                         // Menu rows are 0 for a new number, 1 for a new messenger and 2 for
                         // picking contacts under code 6.
                         switch (formBuilder.getSelectedEntryIndex(addFieldMenu)) {
                              case 0:
                                   newNumberForm = buildNumberEditForm(null, false, record);
                                   showScreen(newNumberForm);
                                   break;
                              case 1:
                                   newMessengerForm = buildMailEditForm(null, false, record);
                                   showScreen(newMessengerForm);
                                   break;
                              case 2:
                                   pendingAction = 6;
                                   recipientList = createSelectionList(model.getString(174), false, false, false, okCommand);
                                   showScreen(recipientList);
                                   break;
                              default:
                                   break;
                         }
                    }
                    if (command == doneEditingCommand) {
                         formBuilder.popScreens(1);
                         editForm = buildContactScreen(record);
                         showScreen(editForm);
                    }
                    return;
               }
               if (displayable == matchList) {
                    if (command == okCommand || command == List.SELECT_COMMAND) {
                         Object target = pendingAction != 0 ? recipientList : contactList;
                         int matchIndex = formBuilder.getSelectedEntryIndex(matchList);
                         int recordIndex = ((Integer) matchIndices.elementAt(matchIndex)).intValue();
                         int extraCount = extraRecipients != null ? extraRecipients.size() : 0;
                         // The recipient list leaves out the current record, so matches at or
                         // after it sit one row higher. With 2 typed addresses, selectedIndex 3
                         // and match 5, row 6 is selected.
                         if (!inEditMode && recordIndex >= selectedIndex && target != contactList) {
                              formBuilder.setSelectedEntryIndex(target, recordIndex + extraCount - 1, true);
                         } else {
                              int offset;
                              if (target == contactList) {
                                   offset = getVisibleCount();
                              } else {
                                   offset = extraCount;
                              }
                              formBuilder.setSelectedEntryIndex(target, recordIndex + offset, true);
                         }
                         formBuilder.popScreens(1);
                         return;
                    }
               } else if (displayable == nameEditBox) {
                    if (command == nextCommand) {
                         String text = formBuilder.getTextBoxText(nameEditBox);
                         if (text.length() > 0) {
                              formBuilder.popScreens(1);
                              callNumber(formBuilder.getTextBoxText(nameEditBox));
                         } else {
                              showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                         }
                         return;
                    }
               } else if (displayable == addNumberForm) {
                    formBuilder.popScreens(1);
                    if (command == yesCommand) {
                         if (formBuilder.getSelectedEntryIndex(menuChoice) == 0) {
                              if (model.items.size() < 500) {
                                   namePromptForm = buildTextPrompt(model.getString(268), "", true);
                                   showScreen(namePromptForm);
                              } else {
                                   showAlert(model.getString(41), model.getString(28), AlertType.INFO);
                              }
                         } else if (model.items.size() > 0) {
                              contactPickList = createGroupList(model.getString(7));
                              showScreen(contactPickList);
                         } else {
                              showAlert(model.getString(41), model.getString(44), AlertType.INFO);
                         }
                    }
                    if (command == noCommand) {
                         if (showHint) {
                              showTextForm(model.getString(33), model.getString(295), 13);
                              return;
                         }
                         adding = false;
                         return;
                    }
               } else if (displayable == contactPickList) {
                    if (model.items.size() > 0 && (command == okCommand || command == List.SELECT_COMMAND)) {
                         formBuilder.popScreens(1);
                         selectedIndex = formBuilder.getSelectedEntryIndex(contactPickList);
                         // The contact list row is the picked index plus 3 header rows (1 without
                         // flag 32) plus the filtered section.
                         formBuilder.setSelectedEntryIndex(contactList, selectedIndex + (model.hasFlag(32) ? 3 : 1) + model.getFilteredItems(false).size(), true);
                         String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                         // A default entry is appended and then edited. The new entry is taken to
                         // be the last number of the record.
                         model.insertField(record, (String[]) model.defaultEntries.elementAt(0));
                         currentRecordId = model.getId(record);
                         String[][] numbers = model.getNumbers(record);
                         numberIndex = numbers.length - 1;
                         editNumberForm = buildNumberEditForm(numbers[numberIndex], true, record);
                         showScreen(editNumberForm);
                         return;
                    }
               } else if ((displayable == sendOptionsList || displayable == messengerOptionsList) && (command == okCommand || command == List.SELECT_COMMAND)) {
                    int choice = formBuilder.getSelectedEntryIndex(displayable);
                    // without the first option the remaining rows shift up by one
                    if (!model.hasFlag(32) || displayable == messengerOptionsList) choice++;
                    // Choice 0 opens the selection directly and choices 1 to 3 start a message
                    // with different arguments. After the shift above, choice 0 is reachable only
                    // from sendOptionsList with flag 32.
                    switch (choice) {
                         case 0:
                              // The state update and opening of the selection are wrapped in a
                              // single batch on formBuilder.
                              formBuilder.suspendPainting();
                              setStoreMode(1);
                              callContact((String[][][]) model.items.elementAt(selectedIndex), "self", false, false);
                              formBuilder.resumePainting();
                              return;
                         case 1:
                              composeMessage(5, (byte) 2, autoReply, false);
                              return;
                         case 2:
                              composeMessage(3, (byte) 2, autoReply, false);
                              return;
                         case 3:
                              composeMessage(3, (byte) 1, autoReply, false);
                              break;
                         default:
                              break;
                    }
               }
          }
     }

     /**
      * Rewrites the filtered rows of the contact list, and the home list, after a rename re-sorted
      * the contacts, so titles and order follow model.getFilteredItems(false). The renamed row of the
      * full list is replaced by the caller.
      */
     public final void refreshSelection() {
          formBuilder.suspendPainting();
          if (contactList != null && model.hasFlag(131073)) {
               Vector filtered = model.getFilteredItems(false);
               for (int n = 0; n < filtered.size(); n++) {
                    String[][][] record = (String[][][]) filtered.elementAt(n);
                    formBuilder.setEntry(contactList, baseCount + n, " " + model.getTitle(record), getStateIcon(record));
               }
          }
          if (homeList != null) {
               populateHomeList(homeList);
          }
          formBuilder.resumePainting();
     }

    // =========================================================================
    // Dialogs, options and screen switching
    // =========================================================================
    /*
     * The application MIDlet. Handles commands and manages screen transitions.
     */

	// system command handler
	public final void handleCommand(Command command, Object screen) {
		// confirmation dialog answered
		if (screen == questionForm) {
			formBuilder.suspendPainting();
			formBuilder.popScreens(1);

			// yesCommand (questions 1 and 13) and okAnswerCommand (the others) count as a yes. Any
			// other command on the confirmation screen is taken as a no.
			boolean answeredYes = command == yesCommand || command == okAnswerCommand;
			// questionCode records which question the confirmation screen was asking, as passed to
			// showTextForm (for example 13 for the cacheMode prompt and 8 for a backup restore).
			switch (questionCode) {
				case 1:
				if (answeredYes) exit();
				break;

				case 2:
				if (answeredYes) {
					formBuilder.suspendPainting();
					// selectedIndex must be a valid contact index here. It is reset by
					// reloadContacts only after the removal.
					model.items.removeElementAt(selectedIndex);
					if (contactList != null) {
						// The list index is offset by getVisibleCount(), because the favorites
						// list and the on-screen list do not share numbering.
						formBuilder.deleteEntry(contactList, selectedIndex + getVisibleCount());
						formBuilder.setSelectedEntryIndex(contactList, 0, true);
					}
					model.saveContacts(true);
					reloadContacts();
					refreshScreen(1);
					formBuilder.resumePainting();
					setStoreMode(3);
				}
				break;

				case 3:
				if (answeredYes) {
					formBuilder.popScreens(1);
				}
				break;

				case 6:
				model.setFlag(33554432, answeredYes);
				setStoreMode(1);
				homeList = buildHomeList();
				showScreenRecorded(homeList, true);
				break;

				case 7:
				if (answeredYes) startBackup();
				break;

				case 8:
				if (answeredYes) {
					// Restore runs only when backups exist. It uses the currently selected history
					// entry.
					if (model.backups.length > 0) {
						alertScreen = createTextScreen(model.getString(406), 1540);
						formBuilder.addItemCommand(alertScreen, abortCommand);
						formBuilder.pushScreen(alertScreen);
						int backupIndex = formBuilder.getSelectedEntryIndex(backupList);
						new StringBuffer().append("restore index: ").append(backupIndex).toString();
						model.restoreBackup(model.backupPaths[backupIndex], model.backupNames[backupIndex]);
					}
				}
				break;

				case 9:
				if (answeredYes) {
					importNameForm = buildTextPrompt("", "", false);
					showScreen(importNameForm);
				} else {
					formBuilder.popScreens(1);
					// Declining here while cacheMode is set reopens the mode 13 question.
					if (cacheMode) showTextForm(model.getString(33), model.getString(295), 13);
				}
				break;

				case 10:
				if (answeredYes) {
					alertScreen = createTextScreen(model.getString(370), 1540);
					formBuilder.addItemCommand(alertScreen, abortCommand);
					formBuilder.pushScreen(alertScreen);
					model.setFlag(2049, true);
					model.sendRequest(32773, (short) 0, true, null);
					setStoreMode(1);
					model.setFlag(129, true);
				} else model.setFlag(129, AppInfo.onlineWhenDeclined);
				checkDaily();
				break;

				case 11:
				if (answeredYes) {
					model.viewMode = 2;
					model.sendRequest(1542, (short) 0, true, null);
				}
				else openPendingScreen();
				break;

				case 12:
				if (answeredYes) {
					alertScreen = createTextScreen(new StringBuffer().append(model.getString(357)).append(".").append(".").append(".").toString(), 32770);
					formBuilder.pushScreen(alertScreen);
					model.syncPhoneBook();
				} else {
					formBuilder.popScreens(1);
					checkDaily();
				}
				break;

				case 13:
				// cacheMode and adding are cleared whatever the answer.
				cacheMode = false;
				adding = false;
				if (answeredYes) {
					alertScreen = createTextScreen(model.getString(406), 1543);
					formBuilder.pushScreen(alertScreen);

					Vector names = new Vector();
					Vector nicks = new Vector();

					for (int i = 0; i < model.rows.size(); i++) {
						String[] row = (String[]) model.rows.elementAt(i);
						byte rowFlags = model.getFlags(row);
						// Rows with either of the two low item flags set are left out of the
						// upload.
						if ((rowFlags & 3) != 0) continue;
						String rowName = ((String[]) model.rows.elementAt(i))[0];

						boolean uploadQueued = false;

						// Without a page index (-1), every row is queued under its own name. With
						// one, a matching page row gets a time stamp in column 5 and supplies the
						// nick: column 7 on the root page, otherwise the page title.
						if (currentIndex >= 0) {
							String[][][] page = offerNewContact ? messageHistory : model.findContact(currentIndex);
							String[][] pageRows = model.getRows(page);
							for (int j = 0; j < pageRows.length; j++) {
								String pageRowName = pageRows[j][0];
								if (model.sameText(pageRowName, rowName)) {
									// stamp the matching row with the current time
									pageRows[j][5] = new StringBuffer().append("").append(System.currentTimeMillis()).toString();
									model.saveRow(pageRows[j], rowFlags);
									// A name is queued at most once, even if several page rows
									// match it.
									if (!uploadQueued) {
										names.addElement(rowName);
										nicks.addElement(model.isGroup(page) ? pageRows[j][7] : model.getTitle(page));
									}
									uploadQueued = true;
								}
							}
						}

						if (!uploadQueued) {
							names.addElement(rowName);
							nicks.addElement(rowName);
						}
					}

					// reset flag
					offerNewContact = false;

					model.callNumbers(names, nicks, (byte) 0);
					currentIndex = -1;
				}
				break;

				case 14:
				if (answeredYes) {
					model.autoRefresh = false;
					if (formBuilder.peekScreen() == settingsList) {
						settingsList = buildSettingsList();
						formBuilder.popScreens(1);
						formBuilder.pushScreen(settingsList);
					}
					model.saveSettings();
				}
				break;

				case 15:
				if (answeredYes) {
					alertScreen = createTextScreen(model.getString(406), 0);
					formBuilder.pushScreen(alertScreen);
					model.importPhoneBook();
					setStoreMode(-1);
					reloadContacts();
					if (contactList != null) formBuilder.setSelectedEntryIndex(contactList, 0, true);
					formBuilder.popScreens(1);
				}
				break;

				case 16:
				case 17:
				if (answeredYes) {
					formBuilder.suspendPainting();
					alertScreen = createTextScreen(model.getString(406), 0);
					formBuilder.addItemCommand(alertScreen, abortCommand);
					formBuilder.pushScreen(alertScreen);
					model.deleteFolder(cursorRow, questionCode == 17);
					formBuilder.resumePainting();
				}
				break;

				case 18:
				if (answeredYes) {
					// A record counts as live unless column 13 holds 2 or flag bit 0x20 is set.
					// Only live records are sent through saveValue. Others are just dropped from
					// deletedRecords.
					boolean isLive = ((Integer) currentRecord[13]).intValue() != 2 && (model.getRecordFlags(currentRecord) & 0x20) == 0;
					if (isLive) {
						alertScreen = createTextScreen(model.getString(406), 0);
						formBuilder.addItemCommand(alertScreen, abortCommand);
						showScreen(alertScreen);
						model.deleteRecord((String) currentRecord[7], AppState.getField(columnLabels, 0));
					} else {
						model.deletedRecords.removeElement(currentRecord);
						setStoreMode(6);
						refreshScreen();
					}
				}
				break;

				case 19:
				if (answeredYes) {
					// suppressEvents is true only while setState runs.
					suppressEvents = true;
					formBuilder.popScreens(1);
					navDepth--;
					suppressEvents = false;
					entryFields = null;
				}
				break;

				default:
				break;
			}
			// Closes the beginUpdate made on entry; case 2 nests its own pair inside it.
			formBuilder.resumePainting();
		}

		// detect closing of an alert
		if (activeAlerts != null && activeAlerts.contains(screen)) {
			formBuilder.popScreens(1);
			activeAlerts.removeElement(screen);
		}

		// alert events
		if (screen == alertScreen) {
			if (command == abortCommand) {
				if (waitAction == 256) formBuilder.popScreens(1);
				cancelAction(waitAction);
				adding = false;
			}
			if (command == connectCommand && waitAction == 256) {
				formBuilder.popScreens(1);
				// While any of these modes is active, the alert is shown again with connectCommand
				// attached.
				if (offerNewContact || cacheMode || adding) {
					formBuilder.addItemCommand(alertScreen, connectCommand);
					formBuilder.pushScreen(alertScreen);
				}
				cancelAction(waitAction);
			}
			if (command == nextCommand) {
				formBuilder.popScreens(1);
				if (adding) {
					addNumberForm = buildSaveTargetForm();
					showScreen(addNumberForm);
				} else if (offerNewContact) {
					showTextForm(model.getString(1), model.getString(82), 9);
				} else if (cacheMode) {
					showTextForm(model.getString(33), model.getString(295), 13);
				}
			}
		}

		// info alert
		if (screen == infoAlert && command == messagesCommand) {
			formBuilder.suspendPainting();
			homeList = buildHomeList();
			showScreenRecorded(homeList, true);
			folderListScreen = createFolderList();
			showScreen(folderListScreen);
			formBuilder.resumePainting();
		}

		// menu events
		if (screen == settingsList) {
			// run options item
			if (command == List.SELECT_COMMAND || command == selectCommand) {
				handleOption(indexToOption(formBuilder.getSelectedEntryIndex(settingsList)));
			}
			if (command == goBackCommand) {
				if (!model.hasFlag(16) && !model.hasFlag(32)) {
					showQuestion(3);
					// Nulling the command keeps the shared goBackCommand handler further down from
					// calling refreshScreen(1), so the help entry stays on screen. Option branches
					// below null it for the same reason once they have shown their own screen.
					command = null;
				}
				setStoreMode(1);
			}
		}

		// on/off option dialog
		else if (screen == onOffForm) {
			if (command == goBackCommand) {
				boolean on = formBuilder.getSelectedEntryIndex(onOffChoice) == 0;
				// Nothing changes unless the chosen state differs from the current one. List index
				// 0 means on.
				if (model.hasFlag(lastCommandCode) != on) {
					model.toggleFlag(lastCommandCode);
					// update states
					if (lastCommandCode == 4096) model.setFlag(8193, true);
					else if (lastCommandCode == 8388609) model.setFlag(16777217, true);
					setStoreMode(1);
					showSettingsList(lastCommandCode);
					updateMenuState(lastCommandCode);
					command = null;
				}
			}
		}

		else if (screen == dateFormatForm) {
			if (command == goBackCommand) {
				model.setFlag(16777217, true);
				model.dateFormat = (byte) formBuilder.getSelectedEntryIndex(dateFormatChoice);
				showSettingsList(8388609);
				setStoreMode(1);
				command = null;
			}
		}

		// sound menu events
		else if (screen == messageAlertForm) {
			if (command == goBackCommand) {
				model.announceMode = (byte) formBuilder.getSelectedEntryIndex(soundChoice);
				showSettingsList(33554433);
				setStoreMode(1);
				command = null;
			}
		}

		// cipher setup menu events
		else if (screen == signatureForm) {
			if (command == goBackCommand) {
				model.setFlag(268435457, true);
				model.signature = formBuilder.getFieldText(signatureField);
				model.notifyChange((short) 278, model.signature);
				model.signatureMode = (byte) formBuilder.getSelectedEntryIndex(useSignatureChoice);
				showSettingsList(134217729);
				setStoreMode(1);
				command = null;
			}
		}

		else if (screen == connectionForm) {
			if (command == goBackCommand) {
				boolean online = formBuilder.getSelectedEntryIndex(connectionChoice) == 0;
				// Changing 129 also sets 2049, as a yes in case 10 does, and sends change 32774
				// with the new value.
				if (model.hasFlag(129) != online) {
					// apply changes
					model.setFlag(2049, true);
					model.toggleFlag(129);
					alertScreen = createTextScreen(model.getString(29), 32771);
					formBuilder.pushScreen(alertScreen);

					model.sendRequest(32774, (short) 0, online, null);
					command = null;
				}
			}
		}

		else if (screen == checkIntervalForm) {
			if (command == goBackCommand) {
				try {
					int value = Integer.parseInt(formBuilder.getFieldText(checkIntervalField));
					// A negative or non-numeric limit shows an error and nulls the command. An
					// unchanged value keeps the command, so the shared goBackCommand refresh still
					// runs.
					if (value < 0) {
						command = null;
						showAlert(model.getString(358), model.getString(339), AlertType.ERROR);
					} else if (value == AppInfo.checkInterval) {
						// no change
					} else {
						AppInfo.checkInterval = value;
						model.applyFlags();
						setStoreMode(1);
						showSettingsList(257);
						command = null;
					}
				} catch (NumberFormatException e) {
					// show error message
					command = null;
					showAlert(model.getString(358), model.getString(339), AlertType.ERROR);
				}
			}
		}

		// keys menu events
		else if (screen == contactOrderForm) {
			if (command == goBackCommand) {
				byte keyType = (byte) formBuilder.getSelectedEntryIndex(contactOrderChoice);
				if (keyType == model.contactOrder) {}
				else {
					model.contactOrder = keyType;
					// Favorites are re-derived for the new key type before the options form is
					// rebuilt.
					model.items = model.sortContacts(model.items, model.contactOrder);
					setStoreMode(1);
					reloadContacts();
					settingsList = buildSettingsList();
					formBuilder.suspendPainting();
					formBuilder.popScreens(2);
					formBuilder.pushScreen(settingsList);
					formBuilder.resumePainting();
					// move cursor to the option position
					selectMenuIndex(134217728);
					setStoreMode(1);
					command = null;
				}
			}
		}

		else if (screen == senderNameForm) {
			if (command == goBackCommand || command == okCommand) {
				String subject = formBuilder.getFieldText(senderNameField);
				// okCommand always commits the subject, even when it is unchanged. goBackCommand
				// commits only on a change.
				if (!subject.equals(model.fromName) || command == okCommand) {
					// commit changes
					model.fromName = AppState.normalizeSenderName(subject);
					model.setFlag(4097, true);
					setStoreMode(1);
					if (command == goBackCommand) {
						showSettingsList(131072);
						command = null;
					}
				}
				if (command == okCommand) {
					formBuilder.popScreens(1);
					// navDepth is raised for each input box shown. It is lowered again by
					// nameItem's back command and by a yes in case 19.
					if (model.messageType == 2) composeMessage(depth, model.messageType, false, false);
					else {
						composeForm = createInputBox(model.messageType, nextCommand, goBackCommand);
						showScreen(composeForm);
						navDepth++;
					}
				}
			}
		}

		else if (screen == nameItem) {
			if (command == nextCommand) {
				composeForm = createInputBox(model.messageType, nextCommand, goBackCommand);
				showScreen(composeForm);
				navDepth++;
			}
			if (command == goBackCommand) {
				formBuilder.popScreens(1);
				navDepth--;
			}
		}

		else if (screen == messageSortForm) {
			if (command == goBackCommand) {
				byte sortMode = (byte) formBuilder.getSelectedEntryIndex(messageSortChoice);
				if (sortMode == model.messageOrder) {}
				else {
					model.messageOrder = (byte) formBuilder.getSelectedEntryIndex(messageSortChoice);
					setStoreMode(1);
					showSettingsList(262144);
					command = null;

					model.applySort();
				}
			}
		}

		else if (screen == callbackNumberForm) {
			if (command == goBackCommand) {
				// save changes
				model.remoteNumber = (formBuilder.getFieldText(callbackNumberField));
				model.askForNumber = formBuilder.getSelectedEntryIndex(askNumberChoice) == 0;
				setStoreMode(1);
				showSettingsList(513);
				new StringBuffer().append("Changed RemoteCall Options: RemoteNumber = ").append(model.remoteNumber).append(" | askForNumber = ").append(model.askForNumber).toString();
				command = null;
			}
		}

		else if (screen == languageSettingForm) {
			if (command == goBackCommand) {
				int kindIndex = formBuilder.getSelectedEntryIndex(languageGroup);
				if (kindIndex == model.languageIndex) {}
				else {
					// apply changes
					model.languageIndex = kindIndex;
					model.setFlag(1025, true);
					setStoreMode(1);
					model.setLanguage(model.languageIndex);
					// The screens are rebuilt only after reset and initScreens, so they reflect
					// the new kind.
					formBuilder.reset();
					initScreens();
					homeList = buildHomeList();
					showScreenRecorded(homeList, true);
					settingsList = buildSettingsList();
					selectMenuIndex(1048576);
					showScreen(settingsList);

					command = null;
					// languageIndex is the list position and indexes languages() directly.
					model.notifyChange((short) 1, model.languages()[model.languageIndex]);
				}
			}
		}

		// restore events
		else if (screen == backupList) {
			if (command == List.SELECT_COMMAND || command == okCommand) {
				int selected = formBuilder.getSelectedEntryIndex(backupList);
				// The chosen row indexes backupNames. Case 8 reads the same backupList selection
				// again to pick the backup path.
				showTextForm(model.getString(192), new StringBuffer().append(model.getString(301)).append("\n").append(model.backupNames[selected]).append(" ").append('(').append(model.getString(155)).append(')').append("\n").append("\n").append(model.getString(178)).toString(), 8);
			}
			if (command == abortCommand) {
				formBuilder.popScreens(1);
				showQuestion(11);
			}
		}

		// clears several options at once
		if (command == clearCommand) {
			model.setFlag(536870912, false);
			model.setFlag(65, false);
			model.setFlag(1073741824, false);
			// Integer.MIN_VALUE is the sign-bit flag; it is cleared along with the other four.
			model.setFlag(Integer.MIN_VALUE, false);
			model.setFlag(17, false);

			settingsList = buildSettingsList();
			formBuilder.popScreens(1);
			showScreen(settingsList);
		}

		if (command == refreshCommand) {
			formBuilder.repaint();
		}

		if (command == servicesCommand) {
			serviceMenuScreen = buildServicesList();
			showScreen(serviceMenuScreen);
		}

		if (command == showHelpCommand) {
			showHelp(getHelpIndex(formBuilder.peekScreen()));
		}

		if (command == goBackCommand) {
			refreshScreen(1);
		}

		// application quit
		if (command == exitCommand2) {
			// With a formBuilder and no unsaved changes, help entry 1 is shown instead of
			// quitting. Otherwise the app exits directly.
			if (formBuilder != null && !dirty) {
				showQuestion(1);
				return;
			}
			exit();
		}
	}

	/**
	 * Runs an option by its id, as choosing its row in the options list does: an option with a
	 * form of its own shows that form, and a plain option is toggled.
	 */
	public final void handleOption(int flag) {
		if (flag == 1048576) {
			languageSettingForm = buildLanguagePicker();
			showScreen(languageSettingForm);
		} else if (flag == 34) {
			onOffForm = buildFlagItem(256, 146, 26, 34, false);
			showScreen(onOffForm);
		} else if (flag == 18) {
			onOffForm = buildFlagItem(314, 146, 26, 18, true);
			showScreen(onOffForm);
		} else if (flag == 33554432) {
			onOffForm = buildFlagItem(344, 146, 26, 33554432, true);
			showScreen(onOffForm);
		} else if (flag == 4096) {
			onOffForm = buildFlagItem(31, 146, 26, 4096, true);
			showScreen(onOffForm);
		} else if (flag == 134217728) {
			contactOrderForm = buildContactOrderForm();
			showScreen(contactOrderForm);
		} else if (flag == 33) {
			aboutForm = createAboutScreen();
			showScreen(aboutForm);
		} else if (flag == 257) {
			checkIntervalForm = buildIntervalForm();
			showScreen(checkIntervalForm);
		} else if (flag == 262145) {
			statisticsForm = buildStatsForm();
			showScreen(statisticsForm);
		} else if (flag == 131073) {
			onOffForm = buildFlagItem(282, 146, 26, 131073, true);
			showScreen(onOffForm);
		} else if (flag == 524289) {
			showTextForm(model.getString(325), model.getString(52), 15);
		} else if (flag == 129) {
			if (!showNetworkBusy()) {
				connectionForm = buildConnectionForm();
				showScreen(connectionForm);
			}
		} else if (flag == 8388608) {
			alertScreen = createTextScreen(new StringBuffer().append(model.getString(357)).append(".").append(".").append(".").toString(), 32770);
			formBuilder.pushScreen(alertScreen);
			model.syncPhoneBook();
		} else if (flag == 131072) {
			senderNameForm = buildSenderNameForm(false);
			showScreen(senderNameForm);
		} else if (flag == 4194305) {
			calling = true;
			askedOnce = false;
			if (!model.hasFlag(2097153)) {
				alertScreen = createTextScreen(model.getString(406), 0);
				showScreen(alertScreen);
				model.startSync();
			} else {
				showAlert(model.getString(358), model.getString(248), AlertType.INFO);
			}
		} else if (flag == 33554433) {
			messageAlertForm = buildAlertForm();
			showScreen(messageAlertForm);
		} else if (flag == -2147483647) {
			alertScreen = createTextScreen(model.getString(131), 0);
			showScreen(alertScreen);
			model.reloadFolders(true);
		} else if (flag == 134217729) {
			signatureForm = buildSignatureForm();
			showScreen(signatureForm);
		} else if (flag == 8388609) {
			dateFormatForm = buildDateFormatForm();
			showScreen(dateFormatForm);
		} else if (flag == 536870913) {
			onOffForm = buildFlagItem(221, 146, 26, 536870913, true);
			showScreen(onOffForm);
		} else if (flag == 262144) {
			messageSortForm = buildSortOrderForm();
			showScreen(messageSortForm);
		} else if (flag == 8192) {
			onOffForm = buildFlagItem(38, 146, 26, 8192, true);
			showScreen(onOffForm);
		} else if (flag == 513) {
			callbackNumberForm = buildCallbackNumberForm();
			showScreen(callbackNumberForm);
		} else if (flag == 2097152) {
			if (!showNetworkBusy()) {
				int count = model.items.size();
				showTextForm(model.getString(219), new StringBuffer().append(model.getString(140)).append(" ").append(count).append(" ").append(model.getString(138)).append(".").append(" ").append('(').append(model.getString(155)).append(')').append("\n").append("\n").append(model.getString(178)).toString(), 7);
			}
		} else if (flag == 4096) {
			onOffForm = buildFlagItem(31, 146, 26, 4096, true);
			showScreen(onOffForm);
		} else if (flag == 4194304) {
			if (!showNetworkBusy()) startRestore();
		} else {
			// toggles simple flags
			model.toggleFlag(flag);
			settingsList = buildSettingsList();
			formBuilder.popScreens(1);
			formBuilder.pushScreen(settingsList);
			int index = 0;
			try {
				while (indexToOption(index) != flag) index++;
				formBuilder.setSelectedEntryIndex(settingsList, index, true);
			} catch (Exception e) { }
			updateMenuState(flag);
		}
	}

	// update item list after menu item changed
	public final void updateMenuState(int flag) {
		boolean active = model.hasFlag(flag);
		// update states
		switch (flag) {
			case 16:
			if (active) {
				model.applySort();
				populateHomeList(homeList);
			} else {
				model.clearSort();
				populateHomeList(homeList);
			}
			break;

			case 32:
			reloadContacts();
			if (active) {
				// connectCommand depends on both 32 and 4096. It is detached only when both are
				// set and attached when 32 is cleared.
				if (model.hasFlag(4096)) formBuilder.removeItemCommand(homeList, connectCommand);
			} else {
				formBuilder.addItemCommand(homeList, connectCommand);
			}
			break;

			case 4096:
			if (active) {
				if (model.hasFlag(32)) formBuilder.removeItemCommand(homeList, connectCommand);
			} else {
				// 4096 only matters while 32 is set.
				if (model.hasFlag(32)) formBuilder.addItemCommand(homeList, connectCommand);
			}
			break;

			case 131073:
			reloadContacts();
			break;

			case 33554432:
			if (active) {
				// reset feature hints
				for (int i = 0; i < featureFlags.length; i++) {
					featureFlags[i] = false;
				}
			}
			break;

			default:
			break;
		}
	}

	// shows the options menu with the given option selected
	public final void showSettingsList(int flag) {
		settingsList = buildSettingsList();
		formBuilder.popScreens(2);
		formBuilder.pushScreen(settingsList);
		selectMenuIndex(flag);
	}

	// selects the menu entry of an option
	public final void selectMenuIndex(int flag) {
		int index = -1;
		int id;
		// finds option
		while ((id = indexToOption(++index)) != 0) {
			if (id == flag) break;
		}
		if (id != 0) formBuilder.setSelectedEntryIndex(settingsList, index, true);
	}

	// shows a progress screen and hands over to the model
	public final void resetStore() {
		alertScreen = createTextScreen(model.getString(406), 0);
		formBuilder.addItemCommand(alertScreen, abortCommand);
		formBuilder.pushScreen(alertScreen);

		model.setMode(1);
	}

	public final void openPendingScreen() {
		showQuestion(12);
	}

	public final void showScreen(Object screen) {
		showScreenRecorded(screen, false);
	}

	public final void showScreenRecorded(Object screen, boolean remove) {
		formBuilder.pushScreen(screen);
		// Items are cleared after the new screen is made current.
		if (remove) formBuilder.popToRoot();

		// show a screen's hint once
		int helpIndex = getHelpIndex(screen);
		// While flag 33554432 is set, each screen's hint is shown once. The bound 0..72 matches
		// the 73 entries of featureFlags.
		if (model.hasFlag(33554432) && helpIndex >= 0 && helpIndex < 73) if (!featureFlags[helpIndex]) {
			// mark as done
			featureFlags[helpIndex] = true;
			showHelp(helpIndex);
			setStoreMode(1);
		}
		refreshMainScreen(false);
	}

	// shows a dialog alert
	public final void showAlert(String title, String desc, AlertType alertType) {
		if (formBuilder != null) {
			Object alert = formBuilder.createAlert(title, desc, alertType);
			// remember active alert
			if (activeAlerts == null) activeAlerts = new Vector();
			activeAlerts.addElement(alert);
			formBuilder.pushScreen(alert);
		} else {
			Alert alert = new Alert(title, desc, null, alertType);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	}

	// reset state
	public final void refreshScreen(int screenCount) {
		formBuilder.popScreens(screenCount);
		releaseScreens();
		model.refreshCaches();
		int helpIndex;
		// Same show-once hint rule as showScreenRecorded, applied to whatever screen is current
		// after the state change.
		if (model.hasFlag(33554432) && (helpIndex = getHelpIndex(formBuilder.peekScreen())) >= 0 && helpIndex < 73) {
			if (!featureFlags[helpIndex]) {
				featureFlags[helpIndex] = true;
				showHelp(helpIndex);
				setStoreMode(1);
			}
		}
		refreshMainScreen(false);
	}

    // =========================================================================
    // Screen release, help topics, commands and images
    // =========================================================================
    /*
     * Holds every screen as an untyped handle produced by the form builder, plus the shared commands
     * and images. Screens are told apart only by reference identity, so two fields holding the same
     * object answer to whichever check comes first in getHelpIndex.
     */

    /**
     * Drops references to screens the form builder no longer holds.
     */
    public final void releaseScreens() {
        // Each field is checked on its own, so one dead screen never clears another. reportScreen,
        // noteScreen, optionalAddressScreen, settingsList and profileScreen are not checked here
        // and keep their references.
        if (!formBuilder.isOnStack(homeList)) {
            homeList = null;
        }
        if (!formBuilder.isOnStack(startScreen)) {
            startScreen = null;
        }
        if (!formBuilder.isOnStack(welcomeScreen)) {
            welcomeScreen = null;
        }
        if (!formBuilder.isOnStack(loadingScreen)) {
            loadingScreen = null;
        }
        if (!formBuilder.isOnStack(infoScreen)) {
            infoScreen = null;
        }
        if (!formBuilder.isOnStack(inputScreen)) {
            inputScreen = null;
        }
        if (!formBuilder.isOnStack(listScreen)) {
            listScreen = null;
        }
        if (!formBuilder.isOnStack(editScreen)) {
            editScreen = null;
        }
        if (!formBuilder.isOnStack(addContactScreen)) {
            addContactScreen = null;
        }
        if (!formBuilder.isOnStack(searchScreen)) {
            searchScreen = null;
        }
        if (!formBuilder.isOnStack(reminderScreen)) {
            reminderScreen = null;
        }
        if (!formBuilder.isOnStack(noticeScreen)) {
            noticeScreen = null;
        }
        if (!formBuilder.isOnStack(updateScreen)) {
            updateScreen = null;
        }
        if (!formBuilder.isOnStack(composeScreen)) {
            composeScreen = null;
        }
        if (!formBuilder.isOnStack(backupScreen)) {
            backupScreen = null;
        }
        if (!formBuilder.isOnStack(browseScreen)) {
            browseScreen = null;
        }
        if (!formBuilder.isOnStack(exportFormatScreen)) {
            exportFormatScreen = null;
        }
        if (!formBuilder.isOnStack(exportTargetScreen)) {
            exportTargetScreen = null;
        }
        if (!formBuilder.isOnStack(contextScreen)) {
            contextScreen = null;
        }
        if (!formBuilder.isOnStack(filterScreen)) {
            filterScreen = null;
        }
        if (!formBuilder.isOnStack(addressAlertScreen)) {
            addressAlertScreen = null;
        }
        if (!formBuilder.isOnStack(codeAlertScreen)) {
            codeAlertScreen = null;
        }
        if (!formBuilder.isOnStack(exportDoneScreen)) {
            exportDoneScreen = null;
        }
        if (!formBuilder.isOnStack(progressScreen)) {
            progressScreen = null;
        }
        if (!formBuilder.isOnStack(importSourceScreen)) {
            importSourceScreen = null;
        }
        if (!formBuilder.isOnStack(statusScreen)) {
            statusScreen = null;
        }
        if (!formBuilder.isOnStack(viewScreen)) {
            viewScreen = null;
        }
        if (!formBuilder.isOnStack(variantScreen)) {
            variantScreen = null;
        }
        if (!formBuilder.isOnStack(confirmScreen)) {
            confirmScreen = null;
        }
        if (!formBuilder.isOnStack(resultScreen)) {
            resultScreen = null;
        }
        if (!formBuilder.isOnStack(optionsScreen)) {
            optionsScreen = null;
        }
        if (!formBuilder.isOnStack(previewScreen)) {
            previewScreen = null;
        }
        if (!formBuilder.isOnStack(historyScreen)) {
            historyScreen = null;
        }
        if (!formBuilder.isOnStack(propertiesScreen)) {
            propertiesScreen = null;
        }
        if (!formBuilder.isOnStack(selectionScreen)) {
            selectionScreen = null;
        }
        if (!formBuilder.isOnStack(keyScreen)) {
            keyScreen = null;
        }
        if (!formBuilder.isOnStack(choiceScreen)) {
            choiceScreen = null;
        }
        if (!formBuilder.isOnStack(summaryScreen)) {
            summaryScreen = null;
        }
        if (!formBuilder.isOnStack(entryScreen)) {
            entryScreen = null;
        }
        if (!formBuilder.isOnStack(deleteScreen)) {
            deleteScreen = null;
        }
        if (!formBuilder.isOnStack(clearScreen)) {
            clearScreen = null;
        }
        if (!formBuilder.isOnStack(passwordScreen)) {
            passwordScreen = null;
        }
        if (!formBuilder.isOnStack(messageScreen)) {
            messageScreen = null;
        }
        if (!formBuilder.isOnStack(sendScreen)) {
            sendScreen = null;
        }
        if (!formBuilder.isOnStack(receiveScreen)) {
            receiveScreen = null;
        }
        if (!formBuilder.isOnStack(outboxScreen)) {
            outboxScreen = null;
        }
        if (!formBuilder.isOnStack(draftsScreen)) {
            draftsScreen = null;
        }
        if (!formBuilder.isOnStack(sentScreen)) {
            sentScreen = null;
        }
        if (!formBuilder.isOnStack(inboxScreen)) {
            inboxScreen = null;
        }
        if (!formBuilder.isOnStack(messageDetailScreen)) {
            messageDetailScreen = null;
        }
        if (!formBuilder.isOnStack(categoryScreen)) {
            categoryScreen = null;
        }
        if (!formBuilder.isOnStack(folderScreen)) {
            folderScreen = null;
        }
        if (!formBuilder.isOnStack(importPickerScreen)) {
            importPickerScreen = null;
        }
        if (!formBuilder.isOnStack(contactsCategoryScreen)) {
            contactsCategoryScreen = null;
        }
        if (!formBuilder.isOnStack(creditsScreen)) {
            creditsScreen = null;
        }
        if (!formBuilder.isOnStack(modeScreen)) {
            modeScreen = null;
        }
        if (!formBuilder.isOnStack(sortOrderScreen)) {
            sortOrderScreen = null;
        }
        if (!formBuilder.isOnStack(themeScreen)) {
            themeScreen = null;
        }
        if (!formBuilder.isOnStack(questionForm)) {
            questionForm = null;
        }
        if (!formBuilder.isOnStack(attachmentScreen)) {
            attachmentScreen = null;
        }
        if (!formBuilder.isOnStack(logScreen)) {
            logScreen = null;
        }
        if (!formBuilder.isOnStack(importStatusScreen)) {
            importStatusScreen = null;
        }
        if (!formBuilder.isOnStack(queueScreen)) {
            queueScreen = null;
        }
        if (!formBuilder.isOnStack(archiveScreen)) {
            archiveScreen = null;
        }
        if (!formBuilder.isOnStack(syncScreen)) {
            syncScreen = null;
        }
        if (!formBuilder.isOnStack(trashScreen)) {
            trashScreen = null;
        }
        if (!formBuilder.isOnStack(templateScreen)) {
            templateScreen = null;
        }
        if (!formBuilder.isOnStack(versionScreen)) {
            versionScreen = null;
        }
        if (!formBuilder.isOnStack(alertScreen)) {
            alertScreen = null;
        }
        // Runs only after every dead reference above has been cleared, so these fields no longer
        // point at any screen it may free.
        AppState.releaseMemory(true);
    }

    /**
     * Rebuilds the flag-dependent screens while the main screen is shown, or always when forced.
     */
    public final void refreshMainScreen(boolean force) {
        // && binds tighter than ||, so this reads (main screen exists and is current) or force.
        // The null check stops a null homeList from matching when nothing is current.
        if (homeList != null && formBuilder.peekScreen() == homeList || force) {
            // The three flags are tested independently. When several are set, each screen is built
            // fresh and shown in turn, in this order.
            if (model.hasFlag(1024)) {
                noticeScreen = createNoticeScreen();
                showScreen(noticeScreen);
            }
            if (model.hasFlag(512)) {
                reminderScreen = createStatusScreen();
                showScreen(reminderScreen);
            }
            if (model.hasFlag(65537)) {
                updateScreen = createChoiceScreen();
                showScreen(updateScreen);
            }
        }
    }

    /**
     * Maps a screen to its help topic index, or -1 when it has none.
     */
    public final int getHelpIndex(Object screen) {
        // No screen means no topic.
        if (screen == null) {
            return -1;
        }
        // The pending action is tested before subMode. If neither matches, the checks continue
        // below and end in -1 unless the same object sits in another field.
        if (screen == importSourceScreen) {
            if (pendingAction == 6) {
                return 29;
            }
            if (pendingAction == 1) {
                return 28;
            }
            if (pendingAction == 4 && subMode != 1) {
                return 10;
            }
            if (pendingAction == 5) {
                return 36;
            }
            if (pendingAction == 2) {
                return 37;
            }
            if (pendingAction == 3) {
                return 38;
            }
            if (pendingAction == 4 && subMode == 1) {
                return 44;
            }
            if (subMode == 2) {
                return 45;
            }
        }
        // Same pattern as the import source screen but without a subMode case. An unmatched action
        // falls through to the checks below.
        if (screen == variantScreen) {
            if (pendingAction == 1) {
                return 32;
            }
            if (pendingAction == 4) {
                return 11;
            }
            if (pendingAction == 5) {
                return 33;
            }
            if (pendingAction == 2) {
                return 34;
            }
            if (pendingAction == 3) {
                return 35;
            }
        }
        // From here on, single screens map to fixed topics. Checks run top to bottom and the first
        // identity match returns.
        if (screen == viewScreen) {
            return 31;
        }
        if (screen == statusScreen) {
            return 30;
        }
        if (screen == backupList) {
            return 0;
        }
        if (screen == exportFormatScreen) {
            return 1;
        }
        if (screen == exportTargetScreen) {
            return 3;
        }
        if (screen == contextScreen) {
            return 2;
        }
        if (screen == friendScreen) {
            return 5;
        }
        if (screen == codeScreen) {
            return 4;
        }
        if (screen == filterScreen) {
            return 6;
        }
        if (screen == browseScreen) {
            return 7;
        }
        if (screen == homeView) {
            return 9;
        }
        if (screen == detailsScreen) {
            return 12;
        }
        if (screen == recipientList) {
            return 14;
        }
        if (screen == composeForm) {
            return 17;
        }
        if (screen == receiveScreen) {
            return 18;
        }
        if (screen == outboxScreen) {
            return 19;
        }
        if (screen == draftsScreen) {
            return 20;
        }
        if (screen == sentScreen) {
            return 21;
        }
        if (screen == folderListScreen) {
            return 22;
        }
        if (screen == contactList) {
            return 23;
        }
        if (screen == aboutForm) {
            return 24;
        }
        if (screen == modeScreen) {
            return 26;
        }
        if (screen == messageSortForm) {
            return 27;
        }
        if (screen == versionScreen) {
            return 39;
        }
        if (screen == propertiesScreen) {
            return 41;
        }
        if (screen == homeList) {
            return 40;
        }
        if (screen == serviceMenuScreen) {
            return 60;
        }
        if (screen == contactOrderForm) {
            return 53;
        }
        // The delete and clear screens share topic 43, returned at the end. Every other screen is
        // checked inside this block and ends with -1 when none match.
        if (screen != deleteScreen && screen != clearScreen) {
            if (screen == passwordScreen) {
                return 54;
            }
            if (screen == reportScreen) {
                return 55;
            }
            if (screen == optionalAddressScreen) {
                return 56;
            }
            if (screen == profileScreen) {
                return 58;
            }
            if (screen == settingsList) {
                return 59;
            }
            if (screen == choiceScreen) {
                // A selected index of -1 gives no topic. Indexes 1 to 3 give 48 to 50, and 0 or
                // any other index gives 51.
                switch (AppState.intAt(choiceValues, 0)) {
                    case -1:
                        return -1;
                    case 1:
                        return 48;
                    case 2:
                        return 49;
                    case 3:
                        return 50;
                    default:
                        return 51;
                }
            }
            if (screen == entryScreen) {
                return 47;
            }
            if (screen == selectionScreen) {
                return 46;
            }
            if (screen == messageScreen) {
                return 52;
            }
            if (screen == onOffForm) {
                // An option with no case here does not return. It falls through to the checks
                // below and reaches -1 unless another field holds this screen.
                switch (lastCommandCode) {
                    case 18:
                        return 72;
                    case 4096:
                        return 69;
                    case 8192:
                        return 66;
                    case 131073:
                        return 61;
                    case 524289:
                        return 71;
                    case 33554432:
                        return 70;
                    case 536870913:
                        return 62;
                    default:
                        break;
                }
            }
            if (screen == mailEntryForm) {
                return 68;
            }
            if (screen == attachmentScreen) {
                return 63;
            }
            if (screen == logScreen) {
                return 64;
            }
            if (screen == importStatusScreen) {
                return 65;
            }
            if (screen == questionForm) {
                return 67;
            }
            return -1;
        }
        return 43;
    }

    /**
     * Shows the help alert for a topic index; returns whether the topic has a text.
     */
    public final boolean showHelp(int index) {
        // Stays false for a negative index, which getHelpIndex returns when a screen has no topic.
        boolean shown = false;
        if (index >= 0) {
            // Topics without a case keep -1, so no alert is shown and false is returned. These are
            // 33 to 38, 57 and anything above 72. getHelpIndex can return 33 to 38 for the variant
            // and import source screens, so those topics show nothing.
            int textId = -1;
            switch (index) {
                case 0:
                    textId = 322;
                    break;
                case 1:
                    textId = 213;
                    break;
                case 2:
                    textId = 270;
                    break;
                case 3:
                    textId = 245;
                    break;
                case 4:
                    textId = 111;
                    break;
                case 5:
                    textId = 10;
                    break;
                case 6:
                    textId = 415;
                    break;
                case 7:
                    textId = 279;
                    break;
                case 8:
                    textId = 305;
                    break;
                case 9:
                    textId = 145;
                    break;
                case 10:
                    textId = 352;
                    break;
                case 11:
                    textId = 217;
                    break;
                case 12:
                    textId = 274;
                    break;
                case 13:
                    textId = 61;
                    break;
                case 14:
                    textId = 374;
                    break;
                case 15:
                    textId = 231;
                    break;
                case 16:
                    textId = 227;
                    break;
                case 17:
                    textId = 416;
                    break;
                case 18:
                    textId = 407;
                    break;
                case 19:
                    textId = 129;
                    break;
                case 20:
                    textId = 214;
                    break;
                case 21:
                    textId = 119;
                    break;
                case 22:
                    textId = 128;
                    break;
                case 23:
                    textId = 356;
                    break;
                case 24:
                    textId = 207;
                    break;
                case 25:
                    textId = 71;
                    break;
                case 26:
                    textId = 226;
                    break;
                case 27:
                    textId = 404;
                    break;
                case 28:
                    textId = 294;
                    break;
                case 29:
                    textId = 76;
                    break;
                case 30:
                    textId = 252;
                    break;
                case 31:
                    textId = 203;
                    break;
                case 32:
                    textId = 19;
                    break;
                case 39:
                    textId = 21;
                    break;
                case 40:
                    textId = 27;
                    break;
                case 41:
                    textId = 353;
                    break;
                case 42:
                    textId = 42;
                    break;
                case 43:
                    textId = 272;
                    break;
                case 44:
                    textId = 265;
                    break;
                case 45:
                    textId = 163;
                    break;
                case 46:
                    textId = 133;
                    break;
                case 47:
                    textId = 321;
                    break;
                case 48:
                    textId = 288;
                    break;
                case 49:
                    textId = 116;
                    break;
                case 50:
                    textId = 183;
                    break;
                case 51:
                    textId = 230;
                    break;
                case 52:
                    textId = 5;
                    break;
                case 53:
                    textId = 175;
                    break;
                case 54:
                    textId = 376;
                    break;
                case 55:
                    textId = 363;
                    break;
                case 56:
                    textId = 234;
                    break;
                case 58:
                    textId = 328;
                    break;
                case 59:
                    textId = 224;
                    break;
                case 60:
                    textId = 117;
                    break;
                case 61:
                    textId = 51;
                    break;
                case 62:
                    textId = 106;
                    break;
                case 63:
                    textId = 191;
                    break;
                case 64:
                    textId = 168;
                    break;
                case 65:
                    textId = 125;
                    break;
                case 66:
                    textId = 89;
                    break;
                case 67:
                    textId = 142;
                    break;
                case 68:
                    textId = 75;
                    break;
                case 69:
                    textId = 413;
                    break;
                case 70:
                    textId = 220;
                    break;
                case 71:
                    textId = 366;
                    break;
                case 72:
                    textId = 287;
                    break;
                default:
                    break;
            }
            // Assigns the test result to shown, so the return value says whether an alert was
            // raised. Every alert uses string 73 as its title.
            if (shown = textId >= 0) {
                showAlert(model.getString(73), model.getString(textId), AlertType.INFO);
            }
        }
        return shown;
    }

    /**
     * Initializes the form builder, the commands and the images.
     */
    public final void initScreens() {
        // The form builder is created only once and reused on later calls. It must exist before
        // createCommands, which dereferences it for every command.
        if (this.formBuilder == null) {
            this.formBuilder = new MenuCanvas(this, this.model.getConfig());
        }
        // Commands and images are rebuilt on every call, so the fields refer to new objects
        // afterwards.
        createCommands();
        loadImages();
    }

    /**
     * Creates every shared command. createTextScreen and createAboutScreen attach abortCommand and
     * goBackCommand, so this must run before either screen is built. Several calls discard their
     * result, so no field keeps those commands. Some labels repeat: string 57 for goBackCommand and
     * doneCommand, 308 for acceptCommand and noCommand, and 141 for openEntryCommand and
     * openCommand. goBackCommand and doneCommand get identical arguments but are still two separate
     * objects.
     */
    public final void createCommands() {
        // Each call passes a label string id, then two integers that differ per command.
        this.selectCommand = this.formBuilder.createCommand(this.model.getString(83), Command.SCREEN, 0);
        this.okCommand = this.formBuilder.createCommand(this.model.getString(143), Command.OK, 0);
        this.nextCommand = this.formBuilder.createCommand(this.model.getString(320), Command.OK, 0);
        this.goBackCommand = this.formBuilder.createCommand(this.model.getString(57), Command.BACK, 90);
        this.doneCommand = this.formBuilder.createCommand(this.model.getString(57), Command.BACK, 90);
        this.acceptCommand = this.formBuilder.createCommand(this.model.getString(308), Command.BACK, 5);
        this.doneEditingCommand = this.formBuilder.createCommand(this.model.getString(23), Command.OK, 90);
        this.yesCommand = this.formBuilder.createCommand(this.model.getString(120), Command.OK, 0);
        this.noCommand = this.formBuilder.createCommand(this.model.getString(308), Command.OK, 5);
        this.okAnswerCommand = this.formBuilder.createCommand(this.model.getString(194), Command.OK, 80);
        this.clearCommand = this.formBuilder.createCommand(this.model.getString(277), Command.OK, 90);
        this.formBuilder.createCommand(this.model.getString(327), Command.OK, 50);
        this.servicesCommand = this.formBuilder.createCommand(this.model.getString(228), Command.OK, 80);
        this.newNumberCommand = this.formBuilder.createCommand(this.model.getString(187), Command.OK, 10);
        this.newEmailCommand = this.formBuilder.createCommand(this.model.getString(15), Command.OK, 15);
        this.formBuilder.createCommand(this.model.getString(35), Command.OK, 10);
        this.addEntryCommand = this.formBuilder.createCommand(this.model.getString(261), Command.OK, 15);
        this.openEntryCommand = this.formBuilder.createCommand(this.model.getString(141), Command.OK, 16);
        this.formBuilder.createCommand(this.model.getString(373), Command.OK, 20);
        this.formBuilder.createCommand(this.model.getString(273), Command.OK, 21);
        this.formBuilder.createCommand(this.model.getString(364), Command.OK, 25);
        this.openCommand = this.formBuilder.createCommand(this.model.getString(141), Command.OK, 20);
        this.saveCommand = this.formBuilder.createCommand(this.model.getString(132), Command.OK, 0);
        this.deleteCommand = this.formBuilder.createCommand(this.model.getString(118), Command.OK, 60);
        this.searchCommand = this.formBuilder.createCommand(this.model.getString(338), Command.OK, 6);
        this.abortCommand = this.formBuilder.createCommand(this.model.getString(280), Command.CANCEL, 10);
        this.exitCommand2 = this.formBuilder.createCommand(this.model.getString(66), Command.EXIT, 100);
        this.showHelpCommand = this.formBuilder.createCommand(this.model.getString(73), Command.HELP, 98);
        this.formBuilder.createCommand(this.model.getString(174), Command.OK, 18);
        this.formBuilder.createCommand(this.model.getString(327), Command.OK, 18);
        this.formBuilder.createCommand(this.model.getString(173), Command.OK, 7);
        this.callDirectlyCommand = this.formBuilder.createCommand(this.model.getString(147), Command.OK, 92);
        this.composeCommand = this.formBuilder.createCommand(this.model.getString(236), Command.OK, 5);
        this.sendMessageCommand = this.formBuilder.createCommand(this.model.getString(276), Command.OK, 0);
        this.sendAgainCommand = this.formBuilder.createCommand(this.model.getString(347), Command.OK, 18);
        this.replyToSenderCommand = this.formBuilder.createCommand(this.model.getString(162), Command.OK, 10);
        this.replyToAllCommand = this.formBuilder.createCommand(this.model.getString(0), Command.OK, 12);
        this.forwardMessageCommand = this.formBuilder.createCommand(this.model.getString(275), Command.OK, 15);
        this.messagesCommand = this.formBuilder.createCommand(this.model.getString(216), Command.OK, 75);
        this.formBuilder.createCommand(this.model.getString(115), Command.OK, 20);
        this.formBuilder.createCommand(this.model.getString(361), Command.OK, 65);
        this.formBuilder.createCommand(this.model.getString(232), Command.OK, 66);
        this.copyOrMoveCommand = this.formBuilder.createCommand(this.model.getString(297), Command.OK, 68);
        this.messageDetailsCommand = this.formBuilder.createCommand(this.model.getString(189), Command.OK, 69);
        this.nextPageCommand = this.formBuilder.createCommand(this.model.getString(355), Command.OK, 70);
        this.prevPageCommand = this.formBuilder.createCommand(this.model.getString(244), Command.OK, 72);
        this.copyCommand = this.formBuilder.createCommand(this.model.getString(170), Command.OK, 74);
        this.moveToFolderCommand = this.formBuilder.createCommand(this.model.getString(171), Command.OK, 75);
        this.nextPartCommand = this.formBuilder.createCommand(this.model.getString(392), Command.OK, 79);
        this.previousPartCommand = this.formBuilder.createCommand(this.model.getString(395), Command.OK, 80);
        this.checkMailCommand = this.formBuilder.createCommand(this.model.getString(181), Command.OK, 82);
        this.editToCommand = this.formBuilder.createCommand(this.model.getString(30), Command.OK, 83);
        this.editCcCommand = this.formBuilder.createCommand(this.model.getString(24), Command.OK, 84);
        this.editBccCommand = this.formBuilder.createCommand(this.model.getString(239), Command.OK, 85);
        this.editSubjectCommand = this.formBuilder.createCommand(this.model.getString(103), Command.OK, 86);
        this.editTextCommand = this.formBuilder.createCommand(this.model.getString(49), Command.OK, 87);
        this.clearTextCommand = this.formBuilder.createCommand(this.model.getString(87), Command.OK, 4);
        this.callbackCommand = this.formBuilder.createCommand(this.model.getString(198), Command.OK, 6);
        this.connectCommand = this.formBuilder.createCommand(this.model.getString(190), Command.OK, 68);
        this.callThroughCommand = this.formBuilder.createCommand(this.model.getString(260), Command.OK, 65);
        this.refreshCommand = this.formBuilder.createCommand(this.model.getString(281), Command.OK, 96);
        this.retryCommand = this.formBuilder.createCommand(this.model.getString(120), Command.OK, 1);
        this.laterCommand = this.formBuilder.createCommand(this.model.getString(308), Command.BACK, 1);
        this.changeNumberCommand = this.formBuilder.createCommand(this.model.getString(4), Command.SCREEN, 50);
        this.exitCmd = this.formBuilder.createCommand(this.model.getString(66), Command.EXIT, 100);
    }

    /**
     * Loads the icon arrays and single images.
     */
    public final void loadImages() {
        // Array sizes and slots are fixed here. Callers index them directly, so a slot moved or
        // removed here shifts what each index shows.
        this.icons = new Image[6];
        this.icons[0] = this.model.getImage(29);
        this.icons[1] = this.model.getImage(13);
        this.icons[2] = this.model.getImage(27);
        this.icons[3] = this.model.getImage(42);
        this.icons[4] = this.model.getImage(44);
        this.icons[5] = this.model.getImage(16);
        this.buttonIcons = new Image[3];
        this.buttonIcons[0] = this.model.getImage(17);
        this.buttonIcons[1] = this.model.getImage(35);
        this.buttonIcons[2] = this.model.getImage(18);
        this.checkIcons = new Image[5];
        this.checkIcons[0] = this.model.getImage(47);
        this.checkIcons[1] = this.model.getImage(23);
        this.checkIcons[2] = this.model.getImage(50);
        this.checkIcons[3] = this.model.getImage(45);
        this.checkIcons[4] = this.model.getImage(20);
        this.defaultIcon = this.model.getImage(54);
        // Only slots 0 to 3 are filled. Slots 4 to 15 stay null, so any code reading itemIcons
        // beyond index 3 gets null.
        this.itemIcons = new Image[16];
        this.itemIcons[0] = this.model.getImage(26);
        this.itemIcons[1] = this.model.getImage(22);
        this.itemIcons[2] = this.model.getImage(34);
        this.itemIcons[3] = this.model.getImage(46);
        // All 16 slots are filled, in contrast to itemIcons.
        this.largeIcons = new Image[16];
        this.largeIcons[0] = this.model.getImage(14);
        this.largeIcons[1] = this.model.getImage(30);
        this.largeIcons[2] = this.model.getImage(36);
        this.largeIcons[3] = this.model.getImage(51);
        this.largeIcons[4] = this.model.getImage(15);
        this.largeIcons[5] = this.model.getImage(19);
        this.largeIcons[6] = this.model.getImage(12);
        this.largeIcons[7] = this.model.getImage(32);
        this.largeIcons[8] = this.model.getImage(48);
        this.largeIcons[9] = this.model.getImage(57);
        this.largeIcons[10] = this.model.getImage(52);
        this.largeIcons[11] = this.model.getImage(56);
        this.largeIcons[12] = this.model.getImage(53);
        this.largeIcons[13] = this.model.getImage(40);
        this.largeIcons[14] = this.model.getImage(21);
        this.largeIcons[15] = this.model.getImage(11);
        this.folderIcons = new Image[3];
        this.folderIcons[0] = this.model.getImage(38);
        this.folderIcons[1] = this.model.getImage(37);
        this.folderIcons[2] = this.model.getImage(28);
        // A one-element array, so index 0 is the only valid slot.
        this.placeholderIcons = new Image[1];
        this.placeholderIcons[0] = this.model.getImage(25);
        this.stateIcons = new Image[2];
        this.stateIcons[0] = this.model.getImage(31);
        this.stateIcons[1] = this.model.getImage(41);
        this.splashImage = this.model.getImage(24);
        // Runs after the last image is loaded, so the call sees all images already assigned.
        AppState.releaseMemory(true);
    }

    /**
     * Records action in waitAction before building the form, so the value is set even if
     * building fails afterwards.
     */
    public final Object createTextScreen(String text, int action) {
        this.waitAction = action;

        Object form = this.formBuilder.createScreen(this.model.getString(185));

        // The form is initialized before any content is appended.
        this.formBuilder.setItemWrapped(form);
        this.formBuilder.appendItem(form, text);

        // abortCommand is null until createCommands has run, so this screen must not be built
        // before initScreens.
        this.formBuilder.addItemCommand(form, this.abortCommand);

        return form;
    }

    /**
     * Builds the screen showing the MIDlet name, version and vendor.
     */
    public final Object createAboutScreen() {
        Object form = this.formBuilder.createScreen(this.model.getString(215));
        // The name, version and vendor each take their own line, then a blank line, string 329, a
        // blank line and string 160, and the text ends with two newlines. getAppProperty returns
        // null for an attribute missing from the descriptor or manifest, and StringBuffer.append
        // then writes the four characters "null" in its place.
        String text = new StringBuffer().append(getAppProperty("MIDlet-Name")).append("\n")
                .append(getAppProperty("MIDlet-Version")).append("\n")
                .append(getAppProperty("MIDlet-Vendor")).append("\n").append("\n").append(this.model.getString(329))
                .append("\n").append("\n").append(this.model.getString(160)).append("\n").append("\n").toString();
        this.formBuilder.appendItem(form, text);
        // goBackCommand is null until createCommands has run, so this screen must not be built
        // before initScreens.
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    // =========================================================================
    // Sign-up forms, prompts and recipient selection
    // =========================================================================

    public final Object createDialBox() {
        TextBox box = formBuilder.createTextBox(model.getString(266), "", 40, TextField.PHONENUMBER);
        formBuilder.addItemCommand(box, nextCommand);
        formBuilder.addItemCommand(box, goBackCommand);
        return box;
    }

    public final Object createNoticeScreen() {
        Object form = formBuilder.createScreen(model.getString(93));
        formBuilder.appendItem(form, new StringBuffer().append(model.noticeText).append("\n").append("\n").toString());
        // The extra notice command exists only in notice mode 2.
        if (model.noticeMode == 2) {
            noticeCommand = formBuilder.createCommand(model.noticeCommandLabel, Command.OK, 1);
            formBuilder.addItemCommand(form, noticeCommand);
        }
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final Object createStatusScreen() {
        int textIndex = -1;
        // Status codes 1 to 3 pick a text. Any other code shows only the commands.
        switch (model.statusCode) {
            case 1:
                textIndex = 99;
                break;
            case 2:
                textIndex = 205;
                break;
            case 3:
                textIndex = 22;
                break;
            default:
                break;
        }
        Object form = formBuilder.createScreen(model.getString(80));
        if (textIndex >= 0) {
            formBuilder.appendItem(form, new StringBuffer().append(model.getString(textIndex)).append("\n").append("\n").toString());
        }
        statusCommand = formBuilder.createCommand(model.statusCommandLabel, Command.OK, 1);
        formBuilder.addItemCommand(form, statusCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final Object createChoiceScreen() {
        Object form = formBuilder.createScreen(model.choiceTitle);
        Object group = formBuilder.createGroup("", ChoiceGroup.EXCLUSIVE);
        if (model.choiceItems != null) {
            for (int i = 0; i < model.choiceItems.length; i++) {
                formBuilder.appendEntry(group, model.choiceItems[i], null);
            }
        }
        // Preselect the entry matching the current value (the last match wins).
        int selected = -1;
        if (model.choiceValues != null) {
            for (int i = 0; i < model.choiceValues.length; i++) {
                if (model.choiceValue == model.choiceValues[i]) {
                    selected = i;
                }
            }
        }
        if (selected >= 0) {
            formBuilder.setSelectedEntryIndex(group, selected, true);
        }
        formBuilder.appendItem(form, model.choicePrompt);
        choiceGroup = group;
        formBuilder.appendItem(form, choiceGroup);
        choiceCommand = formBuilder.createCommand(model.choiceCommandLabel, Command.OK, 1);
        formBuilder.addItemCommand(form, choiceCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final Object createLanguageList() {
        // List type 3 is List.IMPLICIT. The forms built through formBuilder get their own
        // nextCommand and exitCmd from createCommands.
        List list = new List(model.getString(389), List.IMPLICIT);
        String[] items = model.languages();
        for (int i = 0; i < items.length; i++) {
            list.append(items[i], null);
        }
        nextCommand = new Command(model.getString(320), Command.OK, 0);
        exitCmd = new Command(model.getString(66), Command.EXIT, 100);
        list.addCommand(nextCommand);
        list.addCommand(exitCmd);
        list.setCommandListener(this);
        return list;
    }

    public final Object createIntroForm() {
        Form form = new Form(model.getString(390));
        Displayable displayable = form;
        form.append(model.getString(311));
        // okCommand is likewise reused by the code and selection screens. Command type 4 is
        // Command.OK and 7 is Command.EXIT, and exit gets priority 100 so it sorts after the other
        // command.
        okCommand = new Command(model.getString(143), Command.OK, 0);
        exitCmd = new Command(model.getString(66), Command.EXIT, 100);
        displayable.addCommand(okCommand);
        displayable.addCommand(exitCmd);
        displayable.setCommandListener(this);
        return displayable;
    }

    public final Object createNumberForm() {
        Object form = formBuilder.createScreen(model.getString(271));
        loginField = formBuilder.createTextField(model.getString(105), model.formatNumber(model.ownNumber), 40, TextField.PHONENUMBER);
        formBuilder.appendItem(form, model.getString(36));
        formBuilder.appendItem(form, loginField);
        formBuilder.appendItem(form, model.getString(159));
        formBuilder.addItemCommand(form, nextCommand);
        formBuilder.addItemCommand(form, exitCmd);
        return form;
    }

    public final Object createFailureForm(String text) {
        Object form = formBuilder.createScreen(model.getString(271));
        formBuilder.appendItem(form, model.getString(204));
        formBuilder.appendItem(form, text);
        formBuilder.addItemCommand(form, retryCommand);
        formBuilder.addItemCommand(form, laterCommand);
        return form;
    }

    public final Object createMessageForm(String title, String text) {
        Object form = formBuilder.createScreen(title);
        formBuilder.appendItem(form, text);
        formBuilder.addItemCommand(form, retryCommand);
        formBuilder.addItemCommand(form, exitCmd);
        return form;
    }

    public final Object createResultForm(boolean succeeded, boolean aborted) {
        Object form = formBuilder.createScreen(model.getString(55));
        int textIndex = 377;
        // Abort takes precedence over failure. Building a failure form also clears flag 2048 and
        // moves to state 1.
        if (aborted) {
            textIndex = 303;
        } else if (!succeeded) {
            textIndex = 109;
            model.setFlag(2048, false);
            setStoreMode(1);
        }
        formBuilder.appendItem(form, model.getString(textIndex));
        formBuilder.addItemCommand(form, nextCommand);
        formBuilder.addItemCommand(form, changeNumberCommand);
        formBuilder.addItemCommand(form, exitCmd);
        return form;
    }

    public final Object createInfoForm() {
        Object form = formBuilder.createScreen(model.getString(55));
        formBuilder.appendItem(form, model.getString(137));
        formBuilder.addItemCommand(form, retryCommand);
        formBuilder.addItemCommand(form, laterCommand);
        return form;
    }

    public final Object createCodeForm() {
        Object form = formBuilder.createScreen(model.getString(17));
        codeField = formBuilder.createTextField(model.getString(101), "", 40, TextField.NUMERIC);
        formBuilder.appendItem(form, model.getString(318));
        formBuilder.appendItem(form, codeField);
        formBuilder.addItemCommand(form, okCommand);
        formBuilder.addItemCommand(form, changeNumberCommand);
        formBuilder.addItemCommand(form, exitCmd);
        return form;
    }

    public final void callNumber(String number) {
        awaitingInput = false;
        // An empty number shows an alert instead of sending. A null number throws.
        if (number.length() > 0) {
            alertScreen = createTextScreen(model.getString(283), 256);
            formBuilder.pushScreen(alertScreen);
            adding = true;
            groupSelection = false;
            Vector recipients = new Vector();
            // The single recipient is always processed with the "self" target.
            recipients.addElement(model.newEntry(number, "", (byte) 0, "", (short) 0, (byte) 0, "", (byte) 3));
            model.setUpCall("self", recipients);
            return;
        }
        showAlert(model.getString(41), model.getString(331), AlertType.INFO);
    }

    public final void callContact(String[][][] contact, String target, boolean fromGroup, boolean takeAll) {
        awaitingInput = false;
        // While busy the call does nothing else, but awaitingInput has already been cleared.
        if (showNetworkBusy()) {
            return;
        }
        String[][] numbers;
        if ((numbers = model.getNumbers(contact)).length > 0) {
            alertScreen = createTextScreen(model.getString(283), 256);
            formBuilder.pushScreen(alertScreen);
            currentIndex = model.getId(contact);
            // The usage record is updated and contacts saved before any recipient is processed,
            // even when the number choice screen follows.
            model.updateRecord(model.getContactRecord(contact), 0, (short) 1);
            model.setDirty(true);
            saveContacts();
            setStoreMode(3);
            if (fromGroup) {
                groupSelection = true;
            } else {
                groupSelection = false;
            }
            // takeAll sends every number of the contact at once, as the group selections do.
            if (takeAll) {
                Vector recipients = new Vector();
                for (int i = 0; i < numbers.length; i++) {
                    recipients.addElement(numbers[i]);
                }
                model.setUpCall(target, recipients);
                return;
            }
            if (numbers.length > 1) {
                // Several numbers: ask which one unless one was already picked.
                if (numberIndex < 0) {
                    numberPickList = buildNumberPickList(contact);
                    showScreen(numberPickList);
                    return;
                }
                Vector recipients = new Vector();
                // numberIndex must be below numbers.length. It is reset to -1 after use,
                // so the next contact with several numbers asks again.
                recipients.addElement(numbers[numberIndex]);
                model.setUpCall(target, recipients);
                numberIndex = -1;
                return;
            }
            if (numbers.length == 1) {
                Vector recipients = new Vector();
                recipients.addElement(numbers[0]);
                model.setUpCall(target, recipients);
            }
            return;
        }
        showAlert(model.getString(41), model.getString(110), AlertType.INFO);
    }

    public final void showRecipients(Vector recipients) {
        String to = "";
        String cc = "";
        String bcc = "";
        for (int i = 0; i < recipients.size(); i++) {
            String[] entry = (String[]) recipients.elementAt(i);
            int flags = AppState.intAt(entry, 2);
            // A blank name shows the bare address. Otherwise the name is followed by the address,
            // cut by AppState.truncate to 20, in parentheses.
            String label = entry[1].trim().length() == 0 ? entry[0]
                    : new StringBuffer().append(entry[1]).append("(").append(Util.truncate(entry[0], 20)).append(")").toString();
            // The bcc bit is tested before the cc bit, so an entry carrying both is listed under
            // bcc. An entry with neither bit lands in the to field.
            if ((flags & 0x40000000) == 1073741824) {
                if (bcc != "") {
                    bcc = new StringBuffer().append(bcc).append("; ").toString();
                }
                bcc = new StringBuffer().append(bcc).append(label).toString();
            } else if ((flags & 0x80000000) == Integer.MIN_VALUE) {
                if (cc != "") {
                    cc = new StringBuffer().append(cc).append("; ").toString();
                }
                cc = new StringBuffer().append(cc).append(label).toString();
            } else if ((flags & 0) == 0) {
                if (to != "") {
                    to = new StringBuffer().append(to).append("; ").toString();
                }
                to = new StringBuffer().append(to).append(label).toString();
            }
        }
        formBuilder.setDescription(firstPickerField, to);
        formBuilder.setDescription(secondPickerField, cc);
        formBuilder.setDescription(thirdPickerField, bcc);
    }

    public final void applySelection() {
        Vector names = new Vector();
        Vector entries = new Vector();
        Vector contacts = new Vector();
        Vector types = new Vector();
        Enumeration keys = selectedRecipients.keys();
        while (keys.hasMoreElements()) {
            String key;
            // Hand-typed entries use keys starting with "_NUM_" or "_MAIL_". A value equal to the
            // bare prefix is skipped.
            if ((key = (String) keys.nextElement()).startsWith("_NUM_") && !selectedRecipients.get(key).equals("_NUM_")) {
                entries.addElement(model.newEntry((String) selectedRecipients.get(key), "", (byte) 0, "", (short) 0, (byte) 0, "", (byte) 0));
                names.addElement("");
                types.addElement("0");
                continue;
            }
            if (key.startsWith("_MAIL_") && !selectedRecipients.get(key).equals("_MAIL_")) {
                entries.addElement(model.newField((String) selectedRecipients.get(key), (byte) 0, (byte) 0));
                names.addElement("");
                types.addElement("1");
                continue;
            }
            // Every other key is a contact id in decimal, narrowed to short. A non-numeric key
            // makes Integer.parseInt throw NumberFormatException.
            if (!key.startsWith("_NUM_") && !key.startsWith("_MAIL_")) {
                Vector chosen = (Vector) selectedRecipients.get(key);
                String[][][] contact = model.findContact((short) Integer.parseInt(key));
                boolean group = false;
                String name = "";
                if (contact != null) {
                    contacts.addElement(contact);
                    if (model.isGroup(contact)) {
                        group = true;
                    } else {
                        name = model.getTitle(contact);
                    }
                }
                // names stays parallel to entries, one name per entry: slot 7 of the member for a
                // group, else the contact's name. Hashtable enumeration order is not defined, so
                // entry order can differ between calls.
                for (int i = 0; i < chosen.size(); i++) {
                    entries.addElement(chosen.elementAt(i));
                    if (group) {
                        names.addElement(((String[]) chosen.elementAt(i))[7]);
                    } else {
                        names.addElement(name);
                    }
                }
            }
        }
        switch (pendingAction) {
            case 1:
            case 2:
                formBuilder.popScreens(1);
                importedRecord = model.createRecord("", "", (byte) 1, model.getDefaultFlag(), (byte) 0, null);
                for (int i = 0; i < entries.size(); i++) {
                    ((String[]) entries.elementAt(i))[7] = (String) names.elementAt(i);
                    model.insertField(importedRecord, (String[]) entries.elementAt(i));
                }
                if (pendingAction == 2) {
                    // With askTarget set, pendingAction stays 2 and the group stays in
                    // importedRecord while the target screen is open.
                    if (model.askTarget) {
                        senderForm = buildCallbackForm();
                        showScreen(senderForm);
                        return;
                    }
                    callContact(importedRecord, model.targetName, true, true);
                    pendingAction = 0;
                    return;
                }
                callContact(importedRecord, "self", true, true);
                pendingAction = 0;
                break;
            case 4:
            case 5:
                {
                    int size = contacts.size();
                    // Counts down from the last contact and marks field 1 of each record before
                    // the contacts are saved.
                    while (size-- > 0) {
                        model.updateRecord(model.getContactRecord((String[][][]) contacts.elementAt(size)), 1, (short) 1);
                    }
                    model.setDirty(true);
                    saveContacts();
                    setStoreMode(3);
                    Vector recipients = new Vector();
                    for (int i = 0; i < entries.size(); i++) {
                        String[] entry = (String[]) entries.elementAt(i);
                        String name = (String) names.elementAt(i);
                        int entryType;
                        if ((entryType = model.getEntryType(entry)) == 0) {
                            if (model.aliases != null && model.aliases.containsKey(entry[0])) {
                                name = (String) model.aliases.get(entry[0]);
                            }
                            recipients.addElement(model.createAddress(entryType, entry[0], name, 0));
                        } else {
                            if (model.aliases != null && model.aliases.containsKey(entry[0])) {
                                name = (String) model.aliases.get(entry[0]);
                            }
                            recipients.addElement(model.createAddress(entryType, entry[0], name, 0));
                        }
                        types.addElement(new StringBuffer().append("").append(entryType).toString());
                    }
                    String body = formBuilder.getTextBoxText(composeForm);
                    String[] sender = model.createAddress(0, model.ownAddress, model.ownName, 0);
                    // messageType 2 maps to 1 and anything else to 2. The timestamp is whole
                    // seconds since the epoch.
                    Object[] message = model.createMessage(sender, recipients, model.messageType == 2 ? 1 : 2, 2, -1, 0, 0,
                            (int) (System.currentTimeMillis() / 1000L), 48, "", "", body, (String) entryFields[8], new Vector());
                    if (pendingAction == 4 && model.messageType == 1) {
                        // suppressEvents is true only for the span of this refresh.
                        suppressEvents = true;
                        formBuilder.popScreens(navDepth);
                        suppressEvents = false;
                        alertScreen = createTextScreen(model.getString(406), 0);
                        showScreen(alertScreen);
                    }
                    if (model.messageType == 2) {
                        // In edit mode 2 the open message is kept, and only slots 1 and 9 are
                        // taken from the new one.
                        if (editMode == 2) {
                            entryFields[1] = message[1];
                            entryFields[9] = message[9];
                            conversationForm = buildMessageForm(entryFields);
                        } else {
                            conversationForm = buildMessageForm(message);
                        }
                        showScreen(conversationForm);
                        navDepth++;
                        // Returns without resetting pendingAction, so the mode is still set while
                        // the message screen is shown.
                        return;
                    }
                    // Slot 8 is cleared before the message is stored (mode 4) or sent (mode 5).
                    message[8] = "";
                    if (pendingAction == 4) {
                        model.storeMessage(message);
                    } else if (pendingAction == 5) {
                        alertScreen = createTextScreen(model.getString(406), 0);
                        showScreen(alertScreen);
                        model.sendRecord(message);
                    }
                    pendingAction = 0;
                    return;
                }
            case 6:
                {
                    // selectedIndex must be a valid index into model.items. At -1, elementAt
                    // throws.
                    String[][][] group = (String[][][]) model.items.elementAt(selectedIndex);
                    for (int i = 0; i < entries.size(); i++) {
                        ((String[]) entries.elementAt(i))[7] = (String) names.elementAt(i);
                        model.insertField(group, (String[]) entries.elementAt(i));
                    }
                    editForm = buildContactScreen(group);
                    setStoreMode(3);
                    formBuilder.popScreens(3);
                    showScreen(editForm);
                    pendingAction = 0;
                    return;
                }
            case 7:
            case 8:
            case 9:
                {
                    // Mode 7 edits the "to" field, 8 the "cc" field, 9 the "bcc" field.
                    int fieldFlag = 0;
                    switch (pendingAction) {
                        case 7:
                            fieldFlag = 0;
                            break;
                        case 8:
                            fieldFlag = Integer.MIN_VALUE;
                            break;
                        case 9:
                            fieldFlag = 1073741824;
                            break;
                        default:
                            break;
                    }
                    Vector recipients = (Vector) entryFields[1];
                    // Drop the recipients already in the edited field before adding the new ones.
                    for (int i = recipients.size() - 1; i >= 0; i--) {
                        String[] entry = (String[]) recipients.elementAt(i);
                        if ((AppState.intAt(entry, 2) & 0x80000000) == Integer.MIN_VALUE && fieldFlag == Integer.MIN_VALUE) {
                            recipients.removeElementAt(i);
                        } else if ((AppState.intAt(entry, 2) & 0x40000000) == 1073741824 && fieldFlag == 1073741824) {
                            recipients.removeElementAt(i);
                        } else if ((AppState.intAt(entry, 2) & 0x40000000) != 1073741824
                                && (AppState.intAt(entry, 2) & 0x80000000) != Integer.MIN_VALUE && fieldFlag == 0) {
                            recipients.removeElementAt(i);
                        }
                    }
                    for (int i = 0; i < entries.size(); i++) {
                        String[] entry = (String[]) entries.elementAt(i);
                        String name = (String) names.elementAt(i);
                        int entryType;
                        if ((entryType = model.getEntryType(entry)) == 0) {
                            if (model.aliases != null && model.aliases.containsKey(entry[0])) {
                                name = (String) model.aliases.get(entry[0]);
                            }
                            // The field bit is ORed into the entry type. For example, type 1 in cc
                            // mode gives 1 | 0x80000000 = -2147483647, which showRecipients then
                            // lists under cc.
                            recipients.addElement(model.createAddress(entryType | fieldFlag, entry[0], name, 0));
                        } else {
                            if (model.aliases != null && model.aliases.containsKey(entry[0])) {
                                name = (String) model.aliases.get(entry[0]);
                            }
                            recipients.addElement(model.createAddress(entryType | fieldFlag, entry[0], name, 0));
                        }
                        types.addElement(new StringBuffer().append("").append(entryType | fieldFlag).toString());
                    }
                    entryFields[1] = recipients;
                    formBuilder.suspendPainting();
                    showRecipients(recipients);
                    formBuilder.popScreens(1);
                    formBuilder.resumePainting();
                    return;
                }
            default:
                break;
        }
    }

    public final Object createSourceMenu(boolean hideContacts, boolean preselect) {
        Object list = formBuilder.createSubMenu(model.getString(202), List.IMPLICIT);
        if (!hideContacts && model.hasFlag(32)) {
            // checkIcons and largeIcons need at least four elements.
            formBuilder.appendEntry(list, model.getString(87), checkIcons[3]);
        }
        if (model.hasFlag(16)) {
            formBuilder.appendEntry(list, model.getString(45), largeIcons[3]);
            formBuilder.appendEntry(list, model.getString(402), largeIcons[3]);
            formBuilder.appendEntry(list, model.getString(206), largeIcons[3]);
        }
        // Both branches select the string 402 entry: it sits at index 2 when the contacts entry
        // comes first, else at index 1. Preselection needs flag 16 so that entry exists.
        if (model.hasFlag(16) && preselect) {
            if (!hideContacts && model.hasFlag(32)) {
                formBuilder.setSelectedEntryIndex(list, 2, true);
            } else {
                formBuilder.setSelectedEntryIndex(list, 1, true);
            }
        }
        formBuilder.setListSelectCommand(list, okCommand);
        formBuilder.addItemCommand(list, showHelpCommand);
        formBuilder.addItemCommand(list, goBackCommand);
        return list;
    }

    public final Object createGroupList(String title) {
        Object list = formBuilder.createSubMenu(title, List.IMPLICIT);
        addVectorChoices(list, model.items, false);
        if (model.items.size() == 0) {
            formBuilder.appendEntry(list, model.getString(44), icons[2]);
        }
        formBuilder.addItemCommand(list, goBackCommand);
        formBuilder.addItemCommand(list, okCommand);
        return list;
    }

    public final void fillSelectionList(Object list, boolean expandSelected) {
        boolean includeEmails = (pendingAction == 4 || pendingAction == 7 || pendingAction == 8 || pendingAction == 9)
                && model.messageType == 2;
        // Entries typed in by hand come first.
        Enumeration keys = selectedRecipients.keys();
        while (keys.hasMoreElements()) {
            String key;
            String number;
            if ((key = (String) keys.nextElement()).startsWith("_NUM_")
                    && !(number = (String) selectedRecipients.get(key)).equals("_NUM_")) {
                formBuilder.appendEntry(list, number, icons[4]);
                // extraRecipients is reset only in createSelectionList, so every refill appends
                // these addresses again.
                extraRecipients.addElement(number);
            }
            String mail;
            if (key.startsWith("_MAIL_") && !(mail = (String) selectedRecipients.get(key)).equals("_MAIL_")) {
                formBuilder.appendEntry(list, mail, icons[4]);
                extraRecipients.addElement(mail);
            }
        }
        for (int i = 0; i < model.items.size(); i++) {
            String[][][] contact = (String[][][]) model.items.elementAt(i);
            if (i == selectedIndex) {
                if (expandSelected) {
                    boolean hasSelection = false;
                    Vector chosen = new Vector();
                    String[][] numbers = model.getNumbers(contact);
                    String[][] emails = model.getMessengers(contact);
                    // Emails are taken only in modes 4, 7, 8 and 9 with messageType 2. A group
                    // contributes all its numbers and emails. A single contact contributes only
                    // the entry at messengerIndex or numberIndex, and none when that
                    // index is -1.
                    if (includeEmails && emails.length > 0) {
                        if (model.isGroup(contact)) {
                            for (int j = 0; j < emails.length; j++) {
                                chosen.addElement(emails[j]);
                            }
                        } else if (messengerIndex >= 0) {
                            chosen.addElement(emails[messengerIndex]);
                        }
                    }
                    if (numbers.length > 0) {
                        if (model.isGroup(contact)) {
                            for (int j = 0; j < numbers.length; j++) {
                                chosen.addElement(numbers[j]);
                            }
                        } else if (numberIndex >= 0) {
                            chosen.addElement(numbers[numberIndex]);
                        }
                    }
                    if (chosen.size() > 0) {
                        // The key is the contact id as a decimal string, the form applySelection
                        // parses back.
                        selectedRecipients.put(new StringBuffer().append("").append(model.getId(contact)).toString(), chosen);
                        hasSelection = true;
                    }
                    formBuilder.appendEntry(list, model.getTitle(contact), pickIcon(contact, hasSelection));
                    formBuilder.setSelectedEntryIndex(list, i, true);
                } else {
                    // With expandSelected false, the selected contact gets no row in the list.
                    firstFill = false;
                }
            } else if (selectedRecipients.containsKey(new StringBuffer().append("").append(model.getId(contact)).toString())) {
                formBuilder.appendEntry(list, model.getTitle(contact), pickIcon(contact, true));
            } else {
                formBuilder.appendEntry(list, model.getTitle(contact), pickIcon(contact, false));
            }
        }
        // An empty group list gets one placeholder row.
        if (model.items.size() == 0) {
            formBuilder.appendEntry(list, model.getString(44), icons[2]);
        }
    }

    public final Object createSelectionList(String title, boolean searchable, boolean clearable, boolean expandSelected, Command command) {
        Object list = formBuilder.createSubMenu(title, List.IMPLICIT);
        // New selections and extraRecipients discard earlier marks. firstFill is set before
        // filling so fillSelectionList sees it.
        selectedRecipients = new Hashtable();
        extraRecipients = new Vector();
        firstFill = true;
        formBuilder.clearEntries(list);
        fillSelectionList(list, expandSelected);
        formBuilder.addItemCommand(list, newNumberCommand);
        // Back is added only alongside a caller's command. Otherwise Done alone closes the list.
        if (command != null) {
            formBuilder.addItemCommand(list, command);
            formBuilder.addItemCommand(list, goBackCommand);
        } else {
            formBuilder.addItemCommand(list, doneCommand);
        }
        if (searchable) {
            formBuilder.addSeparator(list, 9);
            formBuilder.addItemCommand(list, searchCommand);
        }
        if (clearable) {
            formBuilder.addItemCommand(list, newEmailCommand);
        }
        formBuilder.addItemCommand(list, showHelpCommand);
        formBuilder.setListSelectCommand(list, selectCommand);
        formBuilder.addSeparator(list, 98);
        return list;
    }

    /**
     * Writes the contacts back after their usage records changed; callers mark them dirty first and
     * set store mode 3 afterwards.
     */
    public final void saveContacts() {
        model.saveContacts(true);
    }

    // =========================================================================
    // Contact, service and payment builders
    // =========================================================================

	public final Object buildNumberEntryForm() {
		Object form = formBuilder.createScreen(model.getString(187));
		numberField = formBuilder.createTextField(model.getString(78), "", 40, TextField.PHONENUMBER);
		formBuilder.appendItem(form, numberField);
		formBuilder.addItemCommand(form, okCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildNumberPickList(String[][][] item) {
		Object form = formBuilder.createSubMenu(model.getTitle(item), List.IMPLICIT);
		addFieldChoices(form, item);
		formBuilder.setListSelectCommand(form, selectCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildMailEntryForm() {
		Object form = formBuilder.createScreen(model.getString(15));
		quantityField = formBuilder.createTextField(model.getString(59), "", 255, TextField.EMAILADDR);
		formBuilder.appendItem(form, quantityField);
		formBuilder.addItemCommand(form, okCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		formBuilder.addSeparator(form, 97);
		return form;
	}

	public final Object buildMatchList(Vector items) {
		Object form = formBuilder.createSubMenu(model.getString(138), List.IMPLICIT);
		addVectorChoices(form, items, false);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, okCommand);
		return form;
	}

	public final void addDefaultChoices(Object form) {
		String[] strings;
		Image[] images;
		if (model.hasFlag(32) && model.hasFlag(16)) {
			strings = new String[] { model.getString(266), model.getString(354),
					model.getString(236), model.getString(327) };
			images = new Image[] { checkIcons[3], checkIcons[3],
					largeIcons[12], defaultIcon };
		} else if (model.hasFlag(16)) {
			strings = new String[] { model.getString(236), model.getString(327) };
			images = new Image[] { largeIcons[12], defaultIcon };
		} else if (model.hasFlag(32)) {
			strings = new String[] { model.getString(266), model.getString(354),
					model.getString(327) };
			images = new Image[] { checkIcons[3], checkIcons[3], defaultIcon };
		} else {
			strings = new String[] { model.getString(327) };
			images = new Image[] { defaultIcon };
		}
		addChoices(form, strings, images);
	}

	/**
	 * Rebuilds the contact list and the home list after the contacts were replaced by a restore.
	 */
	public final void reloadContacts() {
		formBuilder.suspendPainting();
		if (contactList != null) {
			formBuilder.clearEntries(contactList);
			addDefaultChoices(contactList);
			if (model.hasFlag(131073))
				addVectorChoices(contactList, model
						.getFilteredItems(false), true);
			addVectorChoices(contactList, model.items,
					false);
		}
		populateHomeList(homeList);
		formBuilder.resumePainting();
	}

	public final int getVisibleCount() {
		return baseCount
				+ (model.hasFlag(131073) ? model.getFilteredItems(false)
						.size() : 0);
	}

	public final Object buildContactList() {
		Object form = formBuilder.createSubMenu(model.getString(138), List.IMPLICIT);
		formBuilder.setItemInteractive(form);
		addDefaultChoices(form);
		baseCount = formBuilder.countEntries(form);
		if (model.hasFlag(131073))
			addVectorChoices(form, model.getFilteredItems(false), true);
		addVectorChoices(form, model.items, false);
		if (formBuilder.countEntries(form) > baseCount)
			formBuilder.setSelectedEntryIndex(form, baseCount, true);
		formBuilder.setListSelectCommand(form, selectCommand);
		formBuilder.addItemCommand(form, searchCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		formBuilder.addSeparator(form, 61);
		formBuilder.addSeparator(form, 72);
		formBuilder.addSeparator(form, 97);
		return form;
	}

	public final void addItemChoices(Object form, String[][][] item) {
		String[] strings = null;
		Image[] images = null;
		Vector stringList = new Vector();
		Vector imageList = new Vector();
		if (model.isGroup(item)) {
			if (model.hasFlag(32)) {
				stringList.addElement(model.getString(58));
				imageList.addElement(checkIcons[3]);
			}
			if (model.hasFlag(16)) {
				stringList.addElement(model.getString(126));
				imageList.addElement(largeIcons[3]);
			}
		}
		int size = stringList.size();
		if (size > 0) {
			strings = new String[size];
			images = new Image[size];
			for (int i = 0; i < size; i++) {
				strings[i] = (String) stringList.elementAt(i);
				images[i] = (Image) imageList.elementAt(i);
			}
		}
		if (strings != null) {
			addChoices(form, strings, images);
		}
	}

	public final int countItemFlags(String[][][] item) {
		int count = 0;
		if (model.isGroup(item)) {
			if (model.hasFlag(32))
				count++;
			if (model.hasFlag(16))
				count++;
		}
		return count;
	}

	public final Object buildContactScreen(String[][][] item) {
		Object form = formBuilder
				.createSubMenu(model.getString(model.isGroup(item) ? 345
						: 385), List.IMPLICIT);
		formBuilder.insertEntry(form, 0, model.getTitle(item), model
						.isGroup(item) ? icons[1]
						: icons[0]);
		addItemChoices(form, item);
		addFieldChoices(form, item);
		addCheckChoices(form, item);
		int numChoices = model.getNumbers(item).length
				+ model.getMessengers(item).length;
		if (model.getSelection(item) < 1 && numChoices > 0)
			formBuilder.setSelectedEntryIndex(form, 1, true);
		else if (model.getSelection(item) < numChoices + 1)
			formBuilder.setSelectedEntryIndex(form, model.getSelection(item), true);
		formBuilder.setListSelectCommand(form, selectCommand);
		if (model.hasFlag(32)
				&& model.hasFlag(4096)) {
			formBuilder.addItemCommand(form, callbackCommand);
			formBuilder.addSeparator(form, 7);
		}
		formBuilder.addItemCommand(form, addEntryCommand);
		formBuilder.addItemCommand(form, openEntryCommand);
		formBuilder.addItemCommand(form, deleteCommand);
		formBuilder.addSeparator(form, 61);
		formBuilder.addItemCommand(form, callThroughCommand);
		formBuilder.addItemCommand(form, callDirectlyCommand);
		formBuilder.addSeparator(form, 97);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object createCategoryForm(boolean isTopLevel,
			boolean withAdd) {
		String title = model.getString(261);
		Object form = formBuilder.createSubMenu(title, List.IMPLICIT);
		formBuilder.appendEntry(form, model.getString(78),
				checkIcons[3]);
		formBuilder.appendEntry(form, model.getString(59),
				placeholderIcons[0]);
		if (isTopLevel) {
			formBuilder.appendEntry(form, model.getString(94),
					icons[0]);
		}
		formBuilder.setListSelectCommand(form, okCommand);
		if (withAdd)
			formBuilder.addItemCommand(form, doneEditingCommand);
		else
			formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object createFormPage(String title, String[][][] item,
			int listType, boolean showCheckboxes, boolean[] selections) {
		Object form = formBuilder.createSubMenu(title != null ? title : model
				.getTitle(item), listType);
		addFieldChoices(form, item);
		if (showCheckboxes)
			addCheckChoices(form, item);
		if (selections != null)
			formBuilder.setSelectedEntryFlags(form, selections);
		return form;
	}

	public final Object buildMailEditForm(String[] messenger, boolean editing, String[][][] item) {
		Object form = formBuilder.createScreen(model.getString(editing ? 273 : 15));
		messengerField = formBuilder.createTextField(model.getString(59), editing ? messenger[0] : "",
				255, TextField.EMAILADDR);
		formBuilder.appendItem(form, messengerField);
		formBuilder.addItemCommand(form, saveCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildCallbackForm() {
		Object form = formBuilder.createScreen(model.getString(198));
		formBuilder.appendItem(form, model.getString(372));
		numberField = formBuilder.createTextField(model.getString(386),
				model.formatNumber(model.ownNumber), 40, TextField.PHONENUMBER);
		formBuilder.appendItem(form, numberField);
		formBuilder.addItemCommand(form, okCommand);
		formBuilder.addItemCommand(form, callThroughCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		formBuilder.addSeparator(form, 97);
		return form;
	}

	public final Object buildNumberEditForm(String[] entry, boolean editing, String[][][] item) {
		Object form = formBuilder.createScreen(model.getString(editing ? 373
				: 187));
		String number = "";
		String description = "";
		byte numberType = 0;
		if (entry != null) {
			number = model.formatNumber(entry[0]);
			numberType = model.getNumberType(entry);
			description = entry[7];
		}
		if (model.isGroup(item)) {
			descriptionField = formBuilder.createTextField(model.getString(362), description, 80, TextField.ANY);
			formBuilder.appendItem(form, descriptionField);
		}
		numberField = formBuilder.createTextField(model.getString(78), number, 40, TextField.PHONENUMBER);
		Object group = formBuilder.createGroup(model.getString(124), ChoiceGroup.EXCLUSIVE);
		formBuilder.appendEntry(group, model.getString(200), checkIcons[0]);
		formBuilder.appendEntry(group, model.getString(359), checkIcons[1]);
		formBuilder.appendEntry(group, model.getString(304), checkIcons[2]);
		formBuilder.appendEntry(group, model.getString(336), checkIcons[3]);
		int typeIndex = numberType == 0 ? 0 : (numberType == 1 ? 1 : (numberType == 2 ? 2 : 3));
		formBuilder.setSelectedEntryIndex(group, typeIndex, true);
		optionGroup = group;
		formBuilder.appendItem(form, numberField);
		formBuilder.appendItem(form, optionGroup);
		formBuilder.addItemCommand(form, saveCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildTextPrompt(String title, String initial, boolean withChoice) {
		Object form = formBuilder.createScreen(title);
		descriptionField = formBuilder.createTextField(model.getString(330), initial, 80, TextField.ANY);
		formBuilder.appendItem(form, descriptionField);
		if (withChoice) {
			Object choice = formBuilder.createGroup(model.getString(222), ChoiceGroup.EXCLUSIVE);
			formBuilder.appendEntry(choice, model.getString(153),
					icons[0]);
			formBuilder.appendEntry(choice, model.getString(60),
					icons[1]);
			formBuilder.appendItem(form, choice);
			imageChoice = choice;
		}
		formBuilder.addItemCommand(form, saveCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildSaveTargetForm() {
		Object form = formBuilder.createScreen(model.getString(187));
		formBuilder.appendItem(form, model.getString(379));
		Object group = formBuilder.createGroup("", ChoiceGroup.EXCLUSIVE);
		formBuilder.appendEntry(group, model.getString(268), null);
		formBuilder.appendEntry(group, model.getString(7), null);
		menuChoice = group;
		formBuilder.appendItem(form, menuChoice);
		formBuilder.addItemCommand(form, yesCommand);
		formBuilder.addItemCommand(form, noCommand);
		return form;
	}

	public final Object createSearchBox(String title, String label, String text) {
		TextBox box = formBuilder.createTextBox(title, text, 50, TextField.ANY);
		formBuilder.addItemCommand(box, searchCommand);
		formBuilder.addItemCommand(box, goBackCommand);
		return box;
	}

	public final void addVectorChoices(Object form, Vector items,
			boolean indented) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			String[][][] item = (String[][][]) items.elementAt(i);
			if (indented) {
				formBuilder.appendEntry(form, " " + model.getTitle(item), getStateIcon(item));
			} else {
				formBuilder.appendEntry(form, model.getTitle(item), getItemIcon(item));
			}
		}
	}

	public final void addChoices(Object form, String[] strings, Image[] images) {
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				formBuilder.appendEntry(form, " " + strings[i], images != null ? images[i] : null);
			}
		}
	}

	public final void addFieldChoices(Object form, String[][][] item) {
		String[][] numbers = model.getNumbers(item);
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i][7].length() > 0
					&& model.isGroup(item)) {
				formBuilder.appendEntry(form, numbers[i][7] + " " + "( "
						+ model.formatNumber(numbers[i][0]) + " )",
						getFlagIcon(numbers[i]));
			} else {
				formBuilder.appendEntry(form, model.formatNumber(numbers[i][0]),
						getFlagIcon(numbers[i]));
			}
		}
	}

	public final void addCheckChoices(Object form, String[][][] item) {
		String[][] messengers = model.getMessengers(item);
		for (int i = 0; i < messengers.length; i++) {
			formBuilder.appendEntry(form, messengers[i][0], getDefaultIcon(messengers[i]));
		}
	}

	public final Image pickIcon(String[][][] item, boolean flagged) {
		int idx;
		if (model.isGroup(item)) {
			idx = flagged ? 5 : 3;
		} else {
			idx = flagged ? 4 : 2;
		}
		return icons[idx];
	}

	public final Image getItemIcon(String[][][] item) {
		return icons[model.isGroup(item) ? 1 : 0];
	}

	public final Image getStateIcon(String[][][] item) {
		return stateIcons[model.isGroup(item) ? 1 : 0];
	}

	public final Image getFlagIcon(String[] field) {
		byte flags = model.getFlags(field);
		if ((flags & 1) != 0) {
			return checkIcons[4];
		}
		byte numberType = model.getNumberType(field);
		return checkIcons[numberType];
	}

	public final Image getDefaultIcon(String[] field) {
		return placeholderIcons[0];
	}

	public final Vector searchItems(String query, boolean includeSelected) {
		Vector results = new Vector();
		query = query.toLowerCase();
		String[] queryWords = Util.split(query, ' ');
		int total = model.items.size();
		for (int i = 0; i < total; i++) {
			if (!includeSelected && i == selectedIndex)
				continue;
			String[][][] entry = (String[][][]) model
					.items.elementAt(i);
			String text = model.getTitle(entry);
			String[] words = Util.split(text.toLowerCase(), ' ');
			boolean[] found = new boolean[queryWords.length];
			for (int w = 0; w < words.length; w++) {
				for (int q = 0; q < queryWords.length; q++) {
					if (words[w].startsWith(queryWords[q]))
						found[q] = true;
				}
			}
			boolean allFound = found.length > 0;
			for (int f = 0; f < found.length && allFound; f++)
				allFound = found[f];
			if (allFound) {
				results.addElement(new Integer(i));
			}
		}
		return results;
	}

	public final Object buildServicesList() {
		Object form = formBuilder.createSubMenu(model.getString(228), List.IMPLICIT);
		formBuilder.appendEntry(form, model.getString(195),
				folderIcons[0]);
		formBuilder.appendEntry(form, model.getString(251),
				folderIcons[1]);
		formBuilder.appendEntry(form, model.getString(369),
				folderIcons[2]);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		formBuilder.setListSelectCommand(form, okCommand);
		return form;
	}

	public final Object buildAccountInfoForm(String message, String formattedDate) {
		Object form = formBuilder.createScreen(model.getString(251));
		formBuilder.appendItem(
				form,
				(model.getString(240)
								+ "\n"
								+ "\n"
								+ " "
								+ " "
								+ message
								+ "\n"
								+ "\n"
								+ model.getString(400)
								+ "\n" + "\n"
								+ " "
								+ " " + formattedDate + "\n" + "\n"));
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildPaymentList(String[][][] items) {
		isNew = false;
		Object form = formBuilder
				.createSubMenu(model.getString(369), List.IMPLICIT);
		if (items == null || items.length == 0) {
			formBuilder.appendEntry(form, model.getString(44),
					null);
		} else {
			for (int i = 0; i < items.length; i++) {
				String[][] item = items[i];
				formBuilder.appendEntry(form, model.describe(item), null);
			}
		}
		isNew = true;
		formBuilder.setListSelectCommand(form, selectCommand);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildSummaryForm(String[][] details) {
		Object form = formBuilder.createScreen(model.getString(369));
		String summary = details[0][0] + "\n" + "\n"
				+ model.getString(2) + ":" + "\n"
				+ details[1][0] + "\n" + "\n"
				+ model.getString(37) + ":" + "\n";
		for (int i = 0; i < details[2].length; i++) {
			summary += details[2][i] + "\n";
		}
		summary += "\n" + details[3][0] + " " + "="
				+ " " + details[4][0] + "\n" + "\n";
		switch (details[5][0].charAt(0)) {
			case '\u0001':
				summary += model.getString(208);
				break;
			case '\u0002':
				summary += model.getString(293);
				break;
			case '\u0003':
				summary += model.getString(393);
				break;
			case '\u0004':
				summary += model.getString(167);
				break;
		}
		summary += "\n\n";
		formBuilder.appendItem(form, summary);
		formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildTopUpList(String[][] links) {
		categoryListActive = false;
		Object list = formBuilder.createSubMenu(model.getString(195), List.IMPLICIT);
		if (links == null || links.length == 0) {
			formBuilder.appendEntry(list, model.getString(44),
					null);
		} else {
			for (int i = 0; i < links.length; i++) {
				String[] entry = links[i];
				formBuilder.appendEntry(list, entry[0], null);
			}
		}
		categoryListActive = true;
		formBuilder.setListSelectCommand(list, okCommand);
		formBuilder.addItemCommand(list, showHelpCommand);
		formBuilder.addItemCommand(list, goBackCommand);
		return list;
	}

	public final Object buildSelectForm(String title, String[][][][][] items, boolean canAdd) {
		Object list = formBuilder
				.createSubMenu(title, List.IMPLICIT);
		for (int i = 0; i < items.length; i++) {
			String[][][][] option = items[i];
			formBuilder.appendEntry(list, option[0][0][0][0], null);
		}
		formBuilder.setListSelectCommand(list, okCommand);
		if (canAdd)
			formBuilder.addItemCommand(list, showHelpCommand);
		formBuilder.addItemCommand(list, goBackCommand);
		return list;
	}

	public final Object buildDynamicForm(String title, String userName,
			String[][][] fields, byte flags, boolean canAdd) {
		Object form = formBuilder.createScreen(title);
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				String[][] field = fields[i];
				int type = Integer.parseInt(field[2][0]);
				if (type == 10) {
					formBuilder.appendItem(form, (field[0][0]
									+ "\n"));
				} else if (type == 11
						|| type == 12) {
					Object choice = formBuilder.createGroup(
							field[0][0], ChoiceGroup.EXCLUSIVE);
					for (int j = 0; j < field[4].length; j++) {
						formBuilder.appendEntry(choice, field[4][j]
								+ (type == 12 ? " "
										+ userName
										: ""), null);
					}
					byte preselected = (byte) field[3][0].charAt(0);
					if (preselected > 0) {
						formBuilder.setSelectedEntryIndex(choice, preselected, true);
					}
					entries.addElement(choice);
					formBuilder.appendItem(form, choice);
				} else {
					String initial = "";
					if (field[4].length > 0) {
						initial = field[4][0];
					}
					// type 13 is shown as a decimal input
					int inputMode = type == 13 ? TextField.DECIMAL
							: type;
					Object input = formBuilder.createTextField(
							field[0][0], initial, 256, inputMode);
					entries.addElement(input);
					formBuilder.appendItem(form, input);
				}
			}
		}
		if ((flags & 1) == 0)
			formBuilder.addItemCommand(form, okCommand);
		if (canAdd)
			formBuilder.addItemCommand(form, showHelpCommand);
		formBuilder.addItemCommand(form, goBackCommand);
		return form;
	}

	public final Object buildSimpleForm(String message) {
		Object form = formBuilder.createScreen(model.getString(195));
		formBuilder.appendItem(form, message);
		formBuilder.addItemCommand(form, okCommand);
		return form;
	}

	public final void processPayment() {
		if (categoryIndex < 0) {
			alertScreen = createTextScreen(model
					.getString(406),
					519);
			showScreen(alertScreen);
			model.startPayment();
			return;
		}
		if (focusIndex < 0) {
			int optionCount = model.paymentOptions[categoryIndex].length;
			if (optionCount > 1) {
				boolean showConfirm = model.paymentServices[categoryIndex][2]
						.length() > 0;
				subPage = buildSelectForm(
						model.paymentServices[categoryIndex][0],
						model.paymentOptions[categoryIndex],
						showConfirm);
				formBuilder.pushScreen(subPage);
			} else if (optionCount == 1) {
				focusIndex = 0;
				processPayment();
			}
			return;
		}
		String[][][] fields = model.paymentOptions[categoryIndex][focusIndex][5];
		int fieldCount;
		if ((fieldCount = fields.length) > 0 && entries.size() == 0) {
			String[][][][] option = model.paymentOptions[categoryIndex][focusIndex];
			boolean showConfirm = option[2][0][0][0].length() > 0;
			detailListScreen = buildDynamicForm(option[0][0][0][0],
					option[4][0][0][0],
					option[5],
					(byte) option[3][0][0][0].charAt(0), showConfirm);
			formBuilder.pushScreen(detailListScreen);
			return;
		}
		submitSelections();
	}

	public final void submitSelections() {
		alertScreen = createTextScreen(
				model.getString(406),
				520);
		showScreen(alertScreen);
		Vector results = new Vector();
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			Object input = null;
			if ((input = entries.elementAt(i)) instanceof TextField) {
				results.addElement(formBuilder.getFieldText(entries
						.elementAt(i)));
			} else if (input instanceof ChoiceGroup
					|| ((UiElement) input).type == 104) {
				results.addElement(new Integer(formBuilder.getSelectedEntryIndex(input)));
			} else {
				results.addElement(formBuilder.getFieldText(entries
						.elementAt(i)));
			}
		}
		model.submitPayment(categoryIndex, focusIndex, results);
	}

	public final boolean showNetworkBusy() {
		if (model.requestPending) {
			if (!AppInfo.alertsEnabled) {
				showTextForm(model.getString(95),
					model.getString(396),
					14);
			} else {
				showAlert(model.getString(95),
					model.getString(397),
						AlertType.INFO);
			}
			return true;
		}
		return false;
	}

    // =========================================================================
    // Help entries and option editors
    // =========================================================================

    /**
     * Entries without a case show a form with empty title and text. 2, 16, 17 and 18 share title
     * text 118. Entry 13 is never produced here, so from this method only entry 1 gets the confirm
     * command.
     */
    public final void showQuestion(int entry) {
        String title = "";
        String text = "";
        switch (entry) {
            case 1:
                title = this.model.getString(66);
                text = this.model.getString(53);
                break;
            case 2:
                title = this.model.getString(118);
                text = this.model.getString(243);
                break;
            case 3:
                title = this.model.getString(277);
                text = this.model.getString(340);
                break;
            case 6:
                title = this.model.getString(73);
                text = this.model.getString(114);
                break;
            case 10:
                title = this.model.getString(46);
                text = this.model.getString(309);
                break;
            case 11:
                title = this.model.getString(102);
                text = this.model.getString(13);
                break;
            case 12:
                title = this.model.getString(193);
                text = this.model.getString(317);
                break;
            case 16:
                title = this.model.getString(118);
                text = this.model.getString(186);
                break;
            case 17:
                title = this.model.getString(118);
                text = this.model.getString(112);
                break;
            case 18:
                title = this.model.getString(118);
                text = this.model.getString(98);
                break;
            case 19:
                title = this.model.getString(39);
                text = this.model.getString(391);
                break;
            default:
                break;
        }

        this.showTextForm(title, text, entry);
    }

    /**
     * The argument is stored in the questionCode field, overwriting the previous value. Only 1 and 13
     * give the form the confirm command; every other value gets exit.
     */
    public final void showTextForm(String title, String text, int currentMode) {
        this.questionCode = currentMode;
        this.questionForm = this.createQuestionForm(title, text, currentMode == 1 || currentMode == 13);
        this.formBuilder.pushScreen(this.questionForm);
    }

    /**
     * Always returns a form holding the text as one item with cancel, plus either confirm or exit,
     * never both.
     */
    public final Object createQuestionForm(String title, String text, boolean confirmable) {
        Object form = this.formBuilder.createScreen(title);
        this.formBuilder.appendItem(form, text);
        this.formBuilder.addItemCommand(form, this.noCommand);
        if (confirmable) {
            this.formBuilder.addItemCommand(form, this.yesCommand);
        } else {
            this.formBuilder.addItemCommand(form, this.okAnswerCommand);
        }

        return form;
    }

    /**
     * Rows come in groups: a header row, then its detail rows when the header's option is on. Row
     * order and conditions are mirrored in indexToOption, so change both together.
     */
    public final Object buildSettingsList() {
        Object form = this.formBuilder.createSubMenu(this.model.getString(277), List.IMPLICIT);
        this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(32)), this.pickIcon(32, false));
        this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(16)), this.pickIcon(16, false));
        // Computed once for this build. indexToOption recomputes it, so the language list must not
        // change between building the list and handling a selection.
        boolean hasLang = this.model.languages().length > 1;
        this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(536870912)), this.pickIcon(536870912, false));
        if (this.model.hasFlag(536870912)) {
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(33554432)) + ":" + " " + (this.model.hasFlag(33554432) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(33554432, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(4096)) + ":" + " " + (this.model.hasFlag(4096) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(4096, false));
            // Option ids that differ only in the low bit, such as -2147483647 and -2147483648 or
            // 33554432 and 33554433, are separate options with their own labels and state.
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(-2147483647)), this.pickIcon(-2147483647, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(34)) + ":" + " " + (this.model.hasFlag(34) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(34, false));
            if (hasLang) {
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(1048576)) + ":" + " " + this.model.languages()[this.model.languageIndex], this.pickIcon(1048576, false));
            }

            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(33)), this.pickIcon(33, true));
        }

        this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(17)), this.pickIcon(17, false));
        if (this.model.hasFlag(17)) {
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(131073)) + ":" + " " + (this.model.hasFlag(131073) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(131073, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(524289)), this.pickIcon(524289, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(18)) + ":" + " " + (this.model.hasFlag(18) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(18, false));
            String level = "";
            // contactOrder is expected to be 0, 1 or 2. Any other value leaves level empty, and the
            // row shows only the label and ": ".
            switch (this.model.contactOrder) {
                case 0:
                    level = this.model.getString(32);
                    break;
                case 1:
                    level = this.model.getString(184);
                    break;
                case 2:
                    level = this.model.getString(177);
            }

            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(134217728)) + ":" + " " + level, this.pickIcon(134217728, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(8388608)), this.pickIcon(8388608, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(2097152)), this.pickIcon(2097152, false));
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(4194304)), this.pickIcon(4194304, true));
        }

        if (this.model.hasFlag(4096)) {
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(65)), this.pickIcon(65, false));
            if (this.model.hasFlag(65)) {
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(129)) + ":" + " " + (this.model.hasFlag(129) ? this.model.getString(291) : this.model.getString(18)), this.pickIcon(129, false));
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(257)) + ":" + " " + AppInfo.checkInterval + " " + this.model.getString(346), this.pickIcon(257, false));
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(262145)), this.pickIcon(262145, true));
            }
        }

        if (this.model.hasFlag(32) && this.model.hasFlag(4096)) {
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(1073741824)), this.pickIcon(1073741824, false));
            if (this.model.hasFlag(1073741824)) {
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(8192)) + ":" + " " + (this.model.hasFlag(8192) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(8192, false));
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(513)) + ":" + " " + this.model.remoteNumber + "/" + (this.model.askForNumber ? this.model.getString(120) : this.model.getString(308)), this.pickIcon(513, true));
            }
        }

        if (this.model.hasFlag(16)) {
            this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(-2147483648)), this.pickIcon(-2147483648, false));
            if (this.model.hasFlag(-2147483648)) {
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(131072)) + ":" + " " + this.model.fromName, this.pickIcon(131072, false));
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(4194305)) + ":" + " " + this.model.ownAddress, this.pickIcon(4194305, false));
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(134217729)) + ":" + " " + this.model.signature, this.pickIcon(134217729, false));
                String[] regions = Util.split(this.model.getString(11), '|');
                // dateFormat must lie within the '|'-separated entries of text 11, or the lookup
                // throws. announceMode and text 249, and messageOrder and text 299, follow the same
                // rule below.
                String region = regions[this.model.dateFormat];
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(8388609)) + ":" + " " + region, this.pickIcon(8388609, false));
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(536870913)) + ":" + " " + (this.model.hasFlag(536870913) ? this.model.getString(146) : this.model.getString(26)), this.pickIcon(536870913, false));
                String[] groups = Util.split(this.model.getString(249), '|');
                String group = groups[this.model.announceMode];
                // The last flag marks this as the group's final row only when 4096 is off. When
                // 4096 is on, the difficulty row follows and takes the last icon.
                this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(33554433)) + ":" + " " + group, this.pickIcon(33554433, !this.model.hasFlag(4096)));
                if (this.model.hasFlag(4096)) {
                    String[] difficulties = Util.split(this.model.getString(299), '|');
                    String difficultyName = difficulties[this.model.messageOrder];
                    this.formBuilder.appendEntry(form, this.model.getString(this.optionLabelId(262144)) + ":" + " " + difficultyName, this.pickIcon(262144, true));
                }
            }
        }

        this.formBuilder.setListSelectCommand(form, this.selectCommand);
        this.formBuilder.addItemCommand(form, this.clearCommand);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    /**
     * Options 32 and 16 use buttonIcons, index 1 when on and 0 when off. The header options
     * 536870912, 1073741824, -2147483648, 65 and 17 use itemIcons 0 when on and 1 when off. Every
     * other row uses itemIcons 3 if it ends its group and 2 otherwise.
     */
    public final Image pickIcon(int option, boolean last) {
        if (option != 32 && option != 16) {
            return option != 536870912 && option != 1073741824 && option != -2147483648 && option != 65 && option != 17 ? this.itemIcons[last ? 3 : 2] : this.itemIcons[this.model.hasFlag(option) ? 0 : 1];
        } else {
            return this.buttonIcons[this.model.hasFlag(option) ? 1 : 0];
        }
    }

    // Maps a row of the options list back to the option it shows, following the layout of buildSettingsList.
    public final int indexToOption(int index) {
        int position = 0;
        int multiLanguage;
        if (index == position++) {
            return 32;
        } else if (index == position++) {
            return 16;
        } else if (index == position++) {
            return 536870912;
        } else {
            if (this.model.hasFlag(536870912)) {
                multiLanguage = this.model.languages().length > 1 ? 1 : 0;
                if (index == position++) {
                    return 33554432;
                }

                if (index == position++) {
                    return 4096;
                }

                if (index == position++) {
                    return -2147483647;
                }

                if (index == position++) {
                    return 34;
                }

                // The short-circuit matters: position advances only when the language row exists.
                // With one language, the row after 34 is 33 at the next position, as in
                // buildSettingsList.
                if (multiLanguage != 0 && index == position++) {
                    return 1048576;
                }

                if (index == position++) {
                    return 33;
                }
            }

            if (index == position++) {
                return 17;
            } else {
                if (this.model.hasFlag(17)) {
                    if (index == position++) {
                        return 131073;
                    }

                    if (index == position++) {
                        return 524289;
                    }

                    if (index == position++) {
                        return 18;
                    }

                    if (index == position++) {
                        return 134217728;
                    }

                    if (index == position++) {
                        return 8388608;
                    }

                    if (index == position++) {
                        return 2097152;
                    }

                    if (index == position++) {
                        return 4194304;
                    }
                }

                if (this.model.hasFlag(4096)) {
                    if (index == position++) {
                        return 65;
                    }

                    if (this.model.hasFlag(65)) {
                        if (index == position++) {
                            return 129;
                        }

                        if (index == position++) {
                            return 257;
                        }

                        if (index == position++) {
                            return 262145;
                        }
                    }
                }

                if (this.model.hasFlag(32) && this.model.hasFlag(4096)) {
                    if (index == position++) {
                        return 1073741824;
                    }

                    if (this.model.hasFlag(1073741824)) {
                        if (index == position++) {
                            return 8192;
                        }

                        if (index == position++) {
                            return 513;
                        }
                    }
                }

                if (this.model.hasFlag(16)) {
                    if (index == position++) {
                        return -2147483648;
                    }

                    if (this.model.hasFlag(-2147483648)) {
                        if (index == position++) {
                            return 131072;
                        }

                        if (index == position++) {
                            return 4194305;
                        }

                        if (index == position++) {
                            return 134217729;
                        }

                        if (index == position++) {
                            return 8388609;
                        }

                        if (index == position++) {
                            return 536870913;
                        }

                        if (index == position++) {
                            return 33554433;
                        }

                        // This is the final row, so position is compared without advancing it.
                        if (this.model.hasFlag(4096) && index == position) {
                            return 262144;
                        }
                    }
                }

                // An index past every shown row is returned unchanged. Callers then see a value
                // that is not an option id unless it happens to match one.
                return index;
            }
        }
    }

    /**
     * Every option not listed falls back to text 85, so a new option shows that label until a case
     * is added here.
     */
    public final int optionLabelId(int option) {
        switch (option) {
            case -2147483648:
                return 387;
            case -2147483647:
                return 158;
            case 16:
                return 161;
            case 17:
                return 365;
            case 18:
                return 314;
            case 32:
                return 292;
            case 33:
                return 215;
            case 34:
                return 256;
            case 65:
                return 306;
            case 129:
                return 154;
            case 257:
                return 199;
            case 513:
                return 229;
            case 4096:
                return 31;
            case 8192:
                return 38;
            case 16384:
                return 399;
            case 131072:
                return 164;
            case 131073:
                return 282;
            case 262144:
                return 348;
            case 262145:
                return 326;
            case 524289:
                return 325;
            case 1048576:
                return 286;
            case 2097152:
                return 219;
            case 4194304:
                return 192;
            case 4194305:
                return 409;
            case 8388608:
                return 357;
            case 8388609:
                return 382;
            case 33554432:
                return 344;
            case 33554433:
                return 121;
            case 134217728:
                return 127;
            case 134217729:
                return 108;
            case 536870912:
                return 16;
            case 536870913:
                return 221;
            case 1073741824:
                return 408;
            default:
                return 85;
        }
    }

    /**
     * The option being edited is kept in this.lastCommandCode, and the choice is kept in onOffChoice.
     * Index 0 selects the onId text when the option is on, and index 1 selects offId when it is
     * off.
     */
    public final Object buildFlagItem(int titleId, int onId, int offId, int optionId, boolean addSave) {
        this.lastCommandCode = optionId;
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(titleId), ChoiceGroup.EXCLUSIVE);
        this.formBuilder.appendEntry(choice, this.model.getString(onId), null);
        this.formBuilder.appendEntry(choice, this.model.getString(offId), null);
        // The selected index follows the same on-first order as the two appended choices.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.hasFlag(optionId) ? 0 : 1, true);
        this.onOffChoice = choice;
        this.formBuilder.appendItem(form, this.onOffChoice);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        if (addSave) {
            this.formBuilder.addItemCommand(form, this.showHelpCommand);
        }

        return form;
    }

    /**
     * model.stats is read with no null check here. buildConnectionForm does check it, so this form must
     * only be built when stats is set.
     */
    public final Object buildStatsForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(341));
        // Shifting right by 10 divides by 1024 and truncates. For example, 5000 gives 4 and is
        // labelled with text 319. Below 1024, and for any negative value, the shifted result is
        // not above zero, so the raw number is shown with text 113.
        String used = this.model.stats.sentThisRun >> 10 > 0L ? String.valueOf(this.model.stats.sentThisRun >> 10) + " " + this.model.getString(319) : String.valueOf(this.model.stats.sentThisRun) + " " + this.model.getString(113);
        String total = this.model.stats.receivedThisRun >> 10 > 0L ? String.valueOf(this.model.stats.receivedThisRun >> 10) + " " + this.model.getString(319) : String.valueOf(this.model.stats.receivedThisRun) + " " + this.model.getString(113);
        String free = this.model.stats.sentInAll >> 10 > 0L ? String.valueOf(this.model.stats.sentInAll >> 10) + " " + this.model.getString(319) : String.valueOf(this.model.stats.sentInAll) + " " + this.model.getString(113);
        String max = this.model.stats.receivedInAll >> 10 > 0L ? String.valueOf(this.model.stats.receivedInAll >> 10) + " " + this.model.getString(319) : String.valueOf(this.model.stats.receivedInAll) + " " + this.model.getString(113);
        String firstBlock = this.model.getString(34) + "\n" + this.model.getString(107) + " " + used + "\n" + this.model.getString(144) + " " + total + "\n";
        String secondBlock = this.model.getString(179) + "\n" + this.model.getString(107) + " " + free + "\n" + this.model.getString(144) + " " + max + "\n";
        this.formBuilder.appendItem(form, firstBlock);
        this.formBuilder.appendItem(form, secondBlock);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildIntervalForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        this.formBuilder.appendItem(form, this.model.getString(225));
        this.checkIntervalField = this.formBuilder.createTextField(this.model.getString(346), String.valueOf(AppInfo.checkInterval), 3, TextField.NUMERIC);
        this.formBuilder.appendItem(form, this.checkIntervalField);
        this.formBuilder.appendItem(form, this.model.getString(130));
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildConnectionForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(154), ChoiceGroup.EXCLUSIVE);
        this.formBuilder.appendEntry(choice, this.model.getString(291), null);
        this.formBuilder.appendEntry(choice, this.model.getString(18), null);
        // Index 0 (text 291) means option 129 is on, matching the 291/18 wording in the options
        // list row for 129.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.hasFlag(129) ? 0 : 1, true);
        this.connectionChoice = choice;
        this.formBuilder.appendItem(form, this.connectionChoice);
        // Status text 310 is used when stats is null or inactive. Otherwise AppInfo.online picks
        // 291 or 18, the same two texts as the mode choice above.
        String status = "\n" + this.model.getString(65) + "\n" + this.model.getString(
                this.model.stats != null && this.model.stats.isActive() ?
                        (AppInfo.online ? 291 : 18) : 310);
        this.formBuilder.appendItem(form, status);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        return form;
    }

    public final Object buildAlertForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(121), ChoiceGroup.EXCLUSIVE);
        // Choice rows come from text 249 split on '|'. announceMode selects among them and must stay
        // below their count.
        String[] groups = Util.split(this.model.getString(249), '|');

        for (int i = 0; i < groups.length; ++i) {
            this.formBuilder.appendEntry(choice, groups[i], null);
        }

        this.formBuilder.setSelectedEntryIndex(choice, this.model.announceMode, true);
        this.soundChoice = choice;
        this.formBuilder.appendItem(form, this.soundChoice);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildSenderNameForm(boolean withOk) {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        // The text field starts with the current fromName, and it replaces any earlier
        // senderNameField.
        this.senderNameField = this.formBuilder.createTextField(this.model.getString(164), this.model.fromName, 80, TextField.ANY);
        this.formBuilder.appendItem(form, this.senderNameField);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        if (withOk) {
            this.formBuilder.addItemCommand(form, this.okCommand);
        } else {
            this.formBuilder.addItemCommand(form, this.goBackCommand);
        }

        return form;
    }

    public final Object buildSignatureForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        // signatureField starts with signature and is kept in the field so the entered value can be
        // read after the form is shown.
        this.signatureField = this.formBuilder.createTextField(this.model.getString(108), this.model.signature, 255, TextField.ANY);
        this.formBuilder.appendItem(form, this.signatureField);
        Object choice = this.formBuilder.createGroup(this.model.getString(14), ChoiceGroup.EXCLUSIVE);
        this.formBuilder.appendEntry(choice, this.model.getString(26), null);
        this.formBuilder.appendEntry(choice, this.model.getString(146), null);
        // signatureMode must be 0 or 1. Index 0 is text 26 and index 1 is text 146, the same pair
        // the options list shows for off and on.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.signatureMode, true);
        this.useSignatureChoice = choice;
        this.formBuilder.appendItem(form, this.useSignatureChoice);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildDateFormatForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(382), ChoiceGroup.EXCLUSIVE);
        String[] regions = Util.split(this.model.getString(11), '|');

        for (int i = 0; i < regions.length; ++i) {
            this.formBuilder.appendEntry(choice, regions[i], null);
        }

        // The initial selection is dateFormat, so it must be a valid index into the list built
        // from text 11.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.dateFormat, true);
        this.dateFormatChoice = choice;
        this.formBuilder.appendItem(form, this.dateFormatChoice);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildCallbackNumberForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(229));
        this.callbackNumberField = this.formBuilder.createTextField(this.model.getString(298), this.model.remoteNumberText(this.model.remoteNumber), 40, TextField.PHONENUMBER);
        Object choice = this.formBuilder.createGroup(this.model.getString(88), ChoiceGroup.EXCLUSIVE);
        this.formBuilder.appendEntry(choice, this.model.getString(120), null);
        this.formBuilder.appendEntry(choice, this.model.getString(308), null);
        // Index 0 (text 120) is selected when reverse is true, matching the direction text in the
        // options row for 513.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.askForNumber ? 0 : 1, true);
        // The text field is appended before the direction choice, so it appears first even though
        // the choice is built earlier.
        this.formBuilder.appendItem(form, this.callbackNumberField);
        this.askNumberChoice = choice;
        this.formBuilder.appendItem(form, this.askNumberChoice);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildSortOrderForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(348), ChoiceGroup.EXCLUSIVE);
        String[] difficulties = Util.split(this.model.getString(299), '|');

        for (int i = 0; i < difficulties.length; ++i) {
            this.formBuilder.appendEntry(choice, difficulties[i], null);
        }

        // difficulty doubles as the index into the split text 299, so the two must stay in step.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.messageOrder, true);
        this.messageSortChoice = choice;
        this.formBuilder.appendItem(form, this.messageSortChoice);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    public final Object buildContactOrderForm() {
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(127), ChoiceGroup.EXCLUSIVE);
        this.formBuilder.appendEntry(choice, this.model.getString(32), null);
        this.formBuilder.appendEntry(choice, this.model.getString(184), null);
        this.formBuilder.appendEntry(choice, this.model.getString(177), null);
        // The choice order 32, 184, 177 matches contactOrder 0, 1 and 2, as in the options list.
        this.formBuilder.setSelectedEntryIndex(choice, this.model.contactOrder, true);
        this.contactOrderChoice = choice;
        this.formBuilder.appendItem(form, this.contactOrderChoice);
        this.formBuilder.addItemCommand(form, this.showHelpCommand);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    /**
     * This form has only a back command and no save, unlike the other option editors.
     */
    public final Object buildLanguagePicker() {
        String[] languages = this.model.languages();
        Object form = this.formBuilder.createScreen(this.model.getString(277));
        Object choice = this.formBuilder.createGroup(this.model.getString(286), ChoiceGroup.EXCLUSIVE);

        for (int i = 0; i < languages.length; ++i) {
            this.formBuilder.appendEntry(choice, languages[i], null);
        }

        this.formBuilder.setSelectedEntryIndex(choice, this.model.languageIndex, true);
        this.languageGroup = choice;
        this.formBuilder.appendItem(form, this.languageGroup);
        this.formBuilder.addItemCommand(form, this.goBackCommand);
        return form;
    }

    /**
     * The status screen is shown without its Cancel before startSession runs, as the upload that
     * follows the opening of the backup is not stopped. The pause screen below keeps Cancel.
     */
    public final void startBackup() {
        this.alertScreen = this.createTextScreen(this.model.getString(406), 1536);
        this.formBuilder.removeItemCommand(this.alertScreen, this.abortCommand);
        this.formBuilder.pushScreen(this.alertScreen);
        this.model.startBackup();
    }

    /**
     * Shows the status screen with a different second argument than startBackup, then sets mode 0.
     */
    public final void startRestore() {
        this.alertScreen = this.createTextScreen(this.model.getString(406), 1539);
        this.formBuilder.pushScreen(this.alertScreen);
        this.model.setMode(0);
    }

    /**
     * counts and totals are read at each index of names, so both must be at least as long as
     * names.
     */
    public final Object buildBackupList(String[] names, short[] counts, short[] totals) {
        Object list = this.formBuilder.createSubMenu(this.model.getString(192), List.IMPLICIT);

        for (int i = 0; i < names.length; ++i) {
            this.formBuilder.appendEntry(list, names[i] + " (" + counts[i] + "/" + totals[i] + " " + this.model.getString(138) + ")", null);
        }

        // With no names, a single placeholder row (text 44) is added. A selected row index 0 then
        // does not refer to any entry in names.
        if (names.length == 0) {
            this.formBuilder.appendEntry(list, this.model.getString(44), null);
        }

        this.formBuilder.addItemCommand(list, this.okCommand);
        this.formBuilder.addItemCommand(list, this.goBackCommand);
        return list;
    }

    // =========================================================================
    // Message compose and view, folder pages
    // =========================================================================
    /*
     * Command handling is split into handlers that each test for their own commands. The integer
     * indices default to -1, meaning nothing is selected.
     */


    public final Object buildMailboxForm(boolean showHint, boolean showFolders, Vector folders) {
        Object form = formBuilder.createScreen(model.getString(56));
        // Choice entries are added in the same order as folders, so a choice index below the last
        // entry is also an index into entryList.
        entryList = folders;
        if (showHint)
            formBuilder.appendItem(form, model.getString(411) + "\n");
        if (showFolders) {
            folderChoice = formBuilder.createGroup(model.getString(409), ChoiceGroup.EXCLUSIVE);
            for (int i = 0; i < folders.size(); i++) {
                String[] folder = (String[]) folders.elementAt(i);
                formBuilder.appendEntry(folderChoice, folder[0], null);
            }
            formBuilder.appendEntry(folderChoice, model.getString(336), null);
            formBuilder.appendItem(form, folderChoice);
        } else
            folderChoice = null;
        addressInput = formBuilder.createTextField(model.getString(330), "", 255, TextField.ANY);
        formBuilder.appendItem(form, addressInput);
        formBuilder.appendItem(form, model.getString(418));
        formBuilder.addItemCommand(form, okCommand);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final void handleMailboxCommand(Command command) {
        if (command == okCommand) {
            String[] chosenAddress = null;
            // the last choice entry means "type an address"
            if (folderChoice == null || formBuilder.getSelectedEntryIndex(folderChoice) == formBuilder.countEntries(folderChoice) - 1) {
                String address = formBuilder.getFieldText(addressInput);
                // A typed address shorter than 6 characters, or one containing @, is refused with
                // an alert and nothing is submitted.
                if (address.length() < 6) {
                    showAlert(model.getString(41), model.getString(371), AlertType.INFO);
                    return;
                }
                if (address.indexOf("@") != -1) {
                    showAlert(model.getString(41), model.getString(246), AlertType.INFO);
                    return;
                }
                // The text from string 418, which the form also shows under the input, is appended
                // to the typed address.
                chosenAddress = model.createAddress(0, address + model.getString(418), "", 0);
            } else
                chosenAddress = (String[]) entryList.elementAt(formBuilder.getSelectedEntryIndex(folderChoice));
            // The stack is unwound and the wait screen shown inside one update. This happens
            // before submitAddress, so the wait screen is already current when the request starts.
            formBuilder.suspendPainting();
            formBuilder.popScreens(1);
            alertScreen = createTextScreen(model.getString(406), 0);
            formBuilder.pushScreen(alertScreen);
            formBuilder.resumePainting();
            model.submitAddress(chosenAddress);
        }
        if (command == goBackCommand)
            formBuilder.popScreens(1);
    }

    public final String getSubjectText(Object[] message) {
        String subject = (String) message[8];
        // Subjects are cut to 15 characters for display.
        return Util.truncate(subject, 15);
    }

    public final void composeMessage(int composeMode, byte messageType, boolean wholeGroup, boolean preselectEmail) {
        if (showNetworkBusy())
            return;
        model.messageType = messageType;
        // navDepth starts at 1 and is increased once per screen pushed here. The edit and view
        // handlers keep it in step, and goBackCommand lowers it.
        navDepth = 1;
        depth = composeMode;
        autoReply = wholeGroup;

        new StringBuffer().append("new message with type: ").append(messageType).toString();

        if (messageType < 0) {
            messengerOptionsList = createSourceMenu(true, preselectEmail);
            showScreen(messengerOptionsList);
            return;
        }

        // A type other than 1 needs feature 4097 enabled. Without it the timer form is shown and
        // no message is prepared.
        if (model.messageType != 1 && !model.hasFlag(4097)) {
            senderNameForm = buildSenderNameForm(true);
            showScreen(senderNameForm);
            return;
        }

        // A draft already held in entryFields is kept. A new message is built only when there is
        // none.
        if (entryFields == null) {
            Vector recipients = new Vector();
            if (selectedIndex >= 0) {
                String[][][] contact = (String[][][]) model.items.elementAt(selectedIndex);
                String[][] numbers = model.getNumbers(contact);
                String[][] messengers = model.getMessengers(contact);

                // When wholeGroup is set on a group thread, every original recipient is added.
                // Otherwise a single recipient is added, and messengerIndex takes precedence over
                // numberIndex. With no thread selected, no thread recipient is added.
                if (wholeGroup && model.isGroup(contact))
                    for (int i = 0; i < numbers.length; i++)
                        recipients.addElement(model.createAddress(0, numbers[i][0], model.getTitle(contact), 0));
                else {
                    if (messengerIndex >= 0)
                        recipients.addElement(model.createAddress(1, messengers[messengerIndex][0], model.getTitle(contact), 0));
                    else if (numberIndex >= 0)
                        recipients.addElement(model.createAddress(0, numbers[numberIndex][0], model.getTitle(contact), 0));
                }
            }
            if (model.accountMode == 1 && model.ownAddress != "")
                recipients.addElement(model.createAddress(1 | 0x40000000, model.ownAddress, model.ownAddress, 0));
            entryFields = model.createMessage(model.createAddress(1, model.accountLogin, model.accountName, 0), recipients,
                    (model.messageType == 1 ? 2 : 1), 2, 0, 0, 1,
                    (int) (System.currentTimeMillis() / 1000), 48, "", "", "", "", new Vector());
        }

        indexRecipients();
        if (model.messageType == 2) {

            if (depth == 1 || depth == 4)
                entryFields[8] = model.getString(263) + " " + (String) entryFields[8];

            else if (depth == 2)
                entryFields[8] = model.getString(388) + " "
                        + (String) entryFields[8];
            settingsForm = buildComposeForm();
            formBuilder.setFieldText(textField, (String) entryFields[8]);
            formBuilder.setDescription(valueField, (String) entryFields[9]);
            showRecipients((Vector) entryFields[1]);
            if (((String) entryFields[6]) != "") {
                formBuilder.appendItem(settingsForm, model.getString(259));
            }
            showScreen(settingsForm);
        } else {
            composeForm = createInputBox(model.messageType, nextCommand, goBackCommand);
            showScreen(composeForm);
        }

        navDepth++;
    }

    public final void markAnswered() {
        // Depths 1 and 4 set flag value 2 and depth 2 sets flag value 4. Other depths change no
        // flag, but the store modes below are set in every case.
        if (depth == 1 || depth == 4) {
            Object[] record = currentRecord;
            int flags = model.getRecordFlags(record);
            flags |= 2;
            model.setRecordFlags(record, flags, true);
            if (filterScreen != null) {
                formBuilder.suspendPainting();
                formBuilder.clearEntries(filterScreen);
                fillPage(filterScreen, columnLabels, pageIndex);
                formBuilder.resumePainting();
            }
        }
        if (depth == 2) {
            Object[] record = currentRecord;
            int flags = model.getRecordFlags(record);
            flags |= 4;
            model.setRecordFlags(record, flags, true);
            if (filterScreen != null) {
                formBuilder.suspendPainting();
                formBuilder.clearEntries(filterScreen);
                fillPage(filterScreen, columnLabels, pageIndex);
                formBuilder.resumePainting();
            }
        }
        setStoreMode(5);
        setStoreMode(6);
    }

    public final void markSelectedRead(Object form, boolean marked) {
        Object[] record = getSelectedRecord();
        if (itemIndex >= 0) {
            int flags = model.getRecordFlags(record);
            // Bit value 1 is cleared first so that it ends up set exactly when marked is true.
            flags = flags & ~1;
            if (marked)
                flags |= 1;
            model.setRecordFlags(record, flags, true);

            formBuilder.setRow(filterScreen, itemIndex,
                    getRecordIcon(record),
                    model.getRecordTitle(record),
                    model.formatDate(((Integer) record[12]).intValue(), true),
                    (String) record[8],
                    null);
        } else {
            showAlert(model.getString(41), model.getString(210), AlertType.INFO);
        }
    }

    public final Object createInputBox(int messageType, Command mainCommand, Command otherCommand) {
        int maxSize;
        // Message type 1 limits the text to 480 characters. Every other type allows 20048.
        if (messageType == 1) {
            maxSize = 480;
        } else {
            maxSize = 20048;
        }

        TextBox box = formBuilder.createTextBox(model.getString(342), "", maxSize, TextField.ANY);
        formBuilder.addItemCommand(box, showHelpCommand);
        formBuilder.addItemCommand(box, otherCommand);
        formBuilder.addItemCommand(box, mainCommand);
        return box;
    }

    public final void handleEditCommand(Command command) {
        if (command == nextCommand) {
            byte type = model.messageType;
            // Here nextCommand stores the typed text and moves forward to the next screen,
            // increasing navDepth. Depths other than 1, 2 and 4 choose their form by message type.
            if (depth == 1 || depth == 4) {
                entryFields[9] = formBuilder.getTextBoxText(composeForm);
                conversationForm = buildMessageForm(entryFields);
                // indexed after buildMessageForm, which empties the copy and blind copy tables
                indexRecipients();
                showScreen(conversationForm);
                navDepth++;
            } else if (depth == 2) {
                pendingAction = 4;
                recipientList = createSelectionList(model.getString(37), true, true,
                        true, nextCommand);

                showScreen(recipientList);
                navDepth++;
            } else {
                pendingAction = 4;
                if (type == 1) {
                    recipientList = createSelectionList(model.getString(68), true, false, true, sendMessageCommand);
                    formBuilder.addItemCommand(recipientList, callThroughCommand);
                } else
                    recipientList = createSelectionList(model.getString(37), true, true, true,
                            nextCommand);

                showScreen(recipientList);
                navDepth++;
            }
        }
        if (command == goBackCommand)
            navDepth--;
    }

    public final void addRow(Object form, Object[] message) {
        String summary = model.getSummary(message);
        formBuilder.appendItem(form, summary);
    }

    public final Object buildMessageForm(final Object[] message) {
        entryFields = message;

        // Only the table selectedRecipients currently refers to survives as inboxTable. outboxTable and
        // draftTable always start empty here, even right after indexRecipients has filled them.
        inboxTable = selectedRecipients;
        outboxTable = new Hashtable();
        draftTable = new Hashtable();

        Object form = formBuilder.createScreen(model.getString(342));
        addRow(form, message);

        formBuilder.addItemCommand(form, sendMessageCommand);
        formBuilder.addItemCommand(form, editToCommand);
        formBuilder.addItemCommand(form, editCcCommand);
        formBuilder.addItemCommand(form, editBccCommand);
        formBuilder.addItemCommand(form, editSubjectCommand);
        formBuilder.addItemCommand(form, editTextCommand);
        formBuilder.addSeparator(form, 86);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);

        return form;
    }

    public final void handleViewCommand(Command command) {
        int oldSelection = selectedIndex;
        // While a command runs here, selectedIndex reads -1. The previous value is put back at the
        // end of the method.
        selectedIndex = -1;

        if (command == sendMessageCommand) {
            Vector addresses = (Vector) entryFields[1];
            // A message with no recipients is never sent; an alert is shown instead.
            if (addresses.size() == 0) {
                showAlert(model.getString(41), model.getString(97), AlertType.INFO);
            } else {
                // suppressEvents is raised only while the stack unwinds to navDepth.
                suppressEvents = true;
                formBuilder.popScreens(navDepth);
                suppressEvents = false;
                alertScreen = createTextScreen(model.getString(406), 0);
                showScreen(alertScreen);
                // The flags are marked and the store modes set before sendMessage is called, with
                // the wait screen already current.
                markAnswered();
                model.sendRecord(entryFields);
            }
        }
        if (command == editSubjectCommand) {
            fontScreen = buildSubjectForm(true);
            formBuilder.setFieldText(textField, (String) entryFields[8]);
            showScreen(fontScreen);
        }
        if (command == editTextCommand) {
            bonusScreen = createInputBox(model.messageType, okCommand, abortCommand);
            formBuilder.setTextBoxText(bonusScreen, (String) entryFields[9]);
            showScreen(bonusScreen);
        }
        if (command == editToCommand) {
            pendingAction = 7;
            recipientList = createSelectionList(model.getString(37), true, true, true, null);
            // pendingAction and selectedRecipients must both be set before fillSelectionList, which fills the
            // form from selectedRecipients. Actions 7, 8 and 9 pair with inboxTable, outboxTable and
            // draftTable respectively.
            selectedRecipients = inboxTable;
            formBuilder.suspendPainting();
            formBuilder.clearEntries(recipientList);
            fillSelectionList(recipientList, false);
            showScreen(recipientList);
            formBuilder.resumePainting();
        }
        if (command == editCcCommand) {
            pendingAction = 8;
            recipientList = createSelectionList(model.getString(25), true, true, true, okCommand);
            selectedRecipients = outboxTable;
            formBuilder.suspendPainting();
            formBuilder.clearEntries(recipientList);
            fillSelectionList(recipientList, false);
            formBuilder.resumePainting();
            showScreen(recipientList);
        }
        if (command == editBccCommand) {
            pendingAction = 9;
            recipientList = createSelectionList(model.getString(296), true, true, true, okCommand);
            selectedRecipients = draftTable;
            formBuilder.suspendPainting();
            formBuilder.clearEntries(recipientList);
            fillSelectionList(recipientList, false);
            formBuilder.resumePainting();
            showScreen(recipientList);
        }

        if (command == goBackCommand)
            navDepth--;

        selectedIndex = oldSelection;
    }

    public final void indexRecipients() {
        Vector addresses = (Vector) entryFields[1];
        // selectedRecipients and inboxTable refer to the same new table after this line. Recipients with
        // neither bit 30 nor bit 31 set therefore also show up in selectedRecipients.
        inboxTable = selectedRecipients = new Hashtable();
        outboxTable = new Hashtable();
        draftTable = new Hashtable();

        // each recipient goes to one of three tables by its flag bits,
        // keyed by contact id or by the raw number / mail address
        for (int i = 0; i < addresses.size(); i++) {
            String[] address = (String[]) addresses.elementAt(i);
            int flags = AppState.intAt(address, 2);
            boolean isNumber = ((flags & 1) == 0);
            short contactId = isNumber ? model.findContactByNumber(address[0]) : model.findContactByMail(address[0]);

            String[] addressEntry = isNumber ? model.newEntry(address[0], "", (byte) 0,
                    "", (short) 0, (byte) 0, "", (byte) 0) : model.newField(address[0], (byte) 0, (byte) 0);

            // Bit 30 is tested first and ends the iteration, so a recipient with both bit 30 and
            // bit 31 set lands only in draftTable.
            if ((flags & (1 << 30)) == (1 << 30)) {
                // A known contact is keyed by its id and stored as a one-element Vector. An
                // unknown one is keyed with a _NUM_ or _MAIL_ prefix so a number and a mail
                // address with the same text cannot collide, and its value is the bare address
                // string. Callers must therefore handle both value types, and a later recipient
                // with the same key replaces the earlier one.
                if (contactId != -1) {
                    Vector entry = new Vector();
                    entry.addElement(addressEntry);
                    draftTable.put("" + contactId, entry);
                } else
                    draftTable.put(isNumber ? "_NUM_" + address[0] : "_MAIL_" + address[0], address[0]);
                continue;
            }

            // 1 << 31 is the sign bit (Integer.MIN_VALUE), so this test is true exactly for
            // negative flag words.
            if ((flags & (1 << 31)) == (1 << 31)) {
                if (contactId != -1) {
                    Vector entry = new Vector();
                    entry.addElement(addressEntry);
                    outboxTable.put("" + contactId, entry);
                } else
                    outboxTable.put(isNumber ? "_NUM_" + address[0] : "_MAIL_" + address[0], address[0]);
            } else if (((flags & (1 << 31)) != (1 << 31)) && ((flags & (1 << 30)) != (1 << 30))) {
                if (contactId != -1) {
                    Vector entry = new Vector();
                    entry.addElement(addressEntry);
                    inboxTable.put("" + contactId, entry);
                } else
                    inboxTable.put(isNumber ? "_NUM_" + address[0] : "_MAIL_" + address[0], address[0]);
            }
        }
    }

    public final void setItem(Object form, int index, String text, Image image) {
        // An index past the end is appended at the end rather than at that index. Rows must
        // therefore be set in ascending order with no gaps.
        if (index > formBuilder.countEntries(form) - 1)
            formBuilder.appendEntry(form, text, image);
        else
            formBuilder.setEntry(form, index, text, image);
    }

    public final void populateFolderList(Object form) {
        setItem(form, 0, model.getString(35), largeIcons[11]);
        setItem(form, 1, model.getString(236), largeIcons[12]);
        headerCount = 2;
        appendFolderItems(form);
    }

    public final void appendFolderItems(Object form) {
        int row = headerCount;
        for (Enumeration e = model.folders.elements(); e.hasMoreElements(); ) {
            String[] folder = (String[]) e.nextElement();
            String title = folder[1];
            int unread = AppState.intAt(folder, 3);
            int total = AppState.intAt(folder, 2);
            Image image = unread > 0 ? largeIcons[10] : largeIcons[9];
            // The row reads as title (unread/total), for example "Work (3/12)". The icon switches
            // to largeIcons[10] whenever unread is above 0.
            setItem(form, row++, title + " " + "(" + unread + "/" + total + ")",
                    image);
        }
        // Existing rows are reused and only surplus rows are deleted. This leaves exactly
        // headerCount plus one row per folder.
        while (formBuilder.countEntries(form) > row)
            formBuilder.deleteEntry(form, formBuilder.countEntries(form) - 1);
    }

    public final Object createFolderList() {
        Object list = formBuilder.createSubMenu(model.getString(216), List.IMPLICIT);
        populateFolderList(list);
        // This preselects the first folder row, but only when at least one folder exists.
        if (formBuilder.countEntries(list) > headerCount)
            formBuilder.setSelectedEntryIndex(list, headerCount, true);
        formBuilder.setListSelectCommand(list, selectCommand);
        formBuilder.addItemCommand(list, searchCommand);
        formBuilder.addItemCommand(list, openCommand);
        formBuilder.addItemCommand(list, deleteCommand);
        formBuilder.addSeparator(list, 65);
        formBuilder.addItemCommand(list, checkMailCommand);
        formBuilder.addSeparator(list, 82);
        formBuilder.addItemCommand(list, showHelpCommand);
        formBuilder.addItemCommand(list, goBackCommand);
        return list;
    }

    public final void handleFolderListCommand(Command command) {
        // The first headerCount rows are fixed entries, so folder rows map to model.folders
        // indices starting at 0. With headerCount 2, the first row gives -2 and the second gives
        // -1.
        cursorRow = formBuilder.getSelectedEntryIndex(folderListScreen) - headerCount;
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            if (cursorRow < -1) {
                renameForm = createRenameForm();
                showScreen(renameForm);
            } else if (cursorRow < 0) {
                numberIndex = -1;
                selectedIndex = -1;
                composeMessage(0, (byte) -1, autoReply, false);
            } else {
                pageIndex = 0;
                model.sendRequest(1045, (short) 0, true, null);
            }
        }
        if (command == searchCommand) {
            searchScreen = buildSearchForm();
            showScreen(searchScreen);
        }
        if (command == openCommand) {
            if (cursorRow < 0)
                showAlert(model.getString(41), model.getString(156), AlertType.INFO);
            else {
                renameForm = createRenameForm();
                String[] folder = (String[]) model.folders.elementAt(cursorRow);
                formBuilder.setFieldText(folderNameField, folder[1]);
                showScreen(renameForm);
            }
        }
        if (command == checkMailCommand && !showNetworkBusy()) {
            alertScreen = createTextScreen(model.getString(406), 1026);
            showScreen(alertScreen);
            model.sendRequest(1044, (short) 0, true, null);
        }
        if (command == deleteCommand) {
            if (cursorRow < 0) {
                showAlert(model.getString(41), model.getString(156), AlertType.INFO);
                return;
            }
            showQuestion(16);
        }
    }

    public final Object createRenameForm() {
        Object form = formBuilder.createScreen(model.getString(69));
        folderNameField = formBuilder.createTextField(model.getString(330), "",
                255, TextField.ANY);
        formBuilder.appendItem(form, folderNameField);
        formBuilder.addItemCommand(form, saveCommand);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final void handleRenameCommand(Command command) {
        // The folder list row chosen before gives the folder: a header row makes a new folder.
        if (command == saveCommand) {
            formBuilder.suspendPainting();
            formBuilder.popScreens(1);
            alertScreen = createTextScreen(model.getString(406), 0);
            showScreen(alertScreen);
            formBuilder.resumePainting();
            model.renameFolder(cursorRow, formBuilder.getFieldText(folderNameField));
        }
    }

    public final void refreshScreen() {
        formBuilder.suspendPainting();
        if (filterScreen != null)
            fillPage(filterScreen, columnLabels, pageIndex);
        populateHomeList(homeList);
        formBuilder.resumePainting();
    }

    public final void showPage(int folderId, int page) {
        if (folderId != -1)
            columnLabels = (String[]) model.folders.elementAt(folderId);
        cursorRow = folderId;
        this.pageIndex = page;

        AppState.intAt(columnLabels, 2);
        // 20 messages per page
        int total = AppState.intAt(columnLabels, 2);
        // This is a ceiling division by 20. For example, 41 messages give 3 pages and 40 give 2.
        // An empty folder is bumped to 1 page so the caption reads 1/1 rather than 1/0.
        int pageCount = total % 20 == 0 ? total / 20 : (total / 20 + 1);
        if (pageCount == 0)
            pageCount = 1;

        String caption = "";

        if (AppState.intAt(columnLabels, 0) == -1)
            caption = model.getString(338) + " (" + model.getString(315) + " " + (page + 1) + "/" + pageCount
                    + ")";
        else {

            caption = columnLabels[1] + " (" + model.getString(315)
                    + " " + (page + 1) + "/" + pageCount + ")";
        }

        // Folder types 1 and 2 keep their first 40 messages, which is two pages, in firstCache and
        // secondCache. Type 1 is reloaded whenever its cache holds fewer than min(40, total)
        // entries. Type 2 is reloaded only when its cache is empty. After the request is sent this
        // call returns, leaving the wait screen up.
        if (AppState.intAt(columnLabels, 0) == 1 && AppState.intAt(columnLabels, 2) > 0
                && model.firstCache.size() < Math.min(40, AppState.intAt(columnLabels, 2))) {
            loadingPage = true;
            alertScreen = createTextScreen(model.getString(406), 0);
            // The wait screen loses abortCommand so it cannot be left while a page request is
            // pending.
            formBuilder.removeItemCommand(alertScreen, abortCommand);
            formBuilder.pushScreen(alertScreen);
            model.firstCache.removeAllElements();
            model.requestMessages(0, 40, AppState.intAt(columnLabels, 0));
            return;
        } else if (AppState.intAt(columnLabels, 0) == 2 && AppState.intAt(columnLabels, 2) > 0
                && model.secondCache.size() == 0) {
            loadingPage = true;
            alertScreen = createTextScreen(model.getString(406), 0);
            formBuilder.removeItemCommand(alertScreen, abortCommand);
            formBuilder.pushScreen(alertScreen);
            model.secondCache.removeAllElements();
            model.requestMessages(0, 40, AppState.intAt(columnLabels, 0));
            return;
        }

        // Pages 0 and 1 of the cached folder types are served from the cache, with no request.
        if ((AppState.intAt(columnLabels, 0) == 1 || AppState.intAt(columnLabels, 0) == 2)
                && page < 2) {
            formBuilder.suspendPainting();
            if (loadingPage) {
                loadingPage = false;
                formBuilder.popScreens(1);
            }
            if (formBuilder.peekScreen() == filterScreen) {
                fillPage(filterScreen, columnLabels, page);
                formBuilder.setScreenTitle(filterScreen, caption);
            } else {
                filterScreen = buildFolderScreen(caption, page, AppState.intAt(columnLabels, 0) == 2);
                showScreen(filterScreen);
            }
            formBuilder.setSelectedEntryIndex(filterScreen, 0, true);
            formBuilder.resumePainting();
        } else {
            if (loadingPage) {
                formBuilder.suspendPainting();
                loadingPage = false;
                formBuilder.popScreens(1);
                if (formBuilder.peekScreen() == filterScreen) {
                    fillPage(filterScreen, columnLabels, page);
                    formBuilder.setScreenTitle(filterScreen, caption);
                } else {
                    filterScreen = buildFolderScreen(caption, page, AppState.intAt(columnLabels, 0) == 2);
                    showScreen(filterScreen);
                }

                formBuilder.setSelectedEntryIndex(filterScreen, 0, true);
                formBuilder.resumePainting();
            } else {
                // Uncached pages take two calls. The first sets loadingPage, clears pageMessages
                // and requests 20 messages starting at page * 20, so page 3 asks for offset 60.
                // The next call sees loadingPage set, pops the wait screen with backTo(1) and
                // shows pageMessages.
                loadingPage = true;
                alertScreen = createTextScreen(model.getString(406), 1030);
                formBuilder.removeItemCommand(alertScreen, abortCommand);
                formBuilder.pushScreen(alertScreen);

                model.pageMessages.removeAllElements();
                model.requestMessages((short) (page * 20), 20, AppState.intAt(columnLabels, 0));
            }
        }
    }

    public final void fillPage(Object form, String[] folder, int page) {
        int total = AppState.intAt(folder, 2);
        int pageCount = total % 20 == 0 ? total / 20 : (total / 20 + 1);
        if (pageCount == 0)
            pageCount = 1;
        String caption = "";
        if (AppState.intAt(folder, 0) == -1)
            caption = model.getString(338) + " (" + model.getString(315) + " " + (page + 1) + "/" + pageCount + ")";
        else
            caption = folder[1] + " (" + model.getString(315) + " " + (page + 1) + "/" + pageCount + ")";
        formBuilder.setScreenTitle(form, caption);
        Vector entries = new Vector();
        total = AppState.intAt(folder, 2);
        int folderType = AppState.intAt(folder, 0);
        // Cache slices run from page * 20 up to the smaller of the cache size and (page + 1) * 20.
        // Page 1 of a 33-entry cache therefore shows entries 20 to 32. Every other case shows the
        // first 20 entries of pageMessages.
        if (folderType == 1 && page < 2 && model.firstCache.size() > 0)
            for (int i = page * 20; i < model.firstCache.size()
                    && i < (page + 1) * 20; i++)
                entries.addElement(model.firstCache.elementAt(i));
        else if (folderType == 2 && page < 2
                && model.secondCache.size() > 0)
            for (int i = page * 20; i < model.secondCache.size()
                    && i < (page + 1) * 20; i++)
                entries.addElement(model.secondCache.elementAt(i));
        else
            for (int i = 0; i < model.pageMessages.size() && i < 20; i++)
                entries.addElement(model.pageMessages.elementAt(i));
        fillRecordList(form, entries);
        // The next-page command appears only while later messages exist. With 45 messages, page 1
        // gets it because 40 < 45, and page 2 does not because 60 >= 45.
        if (page * 20 + 20 < total)
            formBuilder.addItemCommand(form, nextPageCommand);
        else
            formBuilder.removeItemCommand(form, nextPageCommand);
        if (page != 0)
            formBuilder.addItemCommand(form, prevPageCommand);
        else
            formBuilder.removeItemCommand(form, prevPageCommand);
        // The hotkeys are added only when there is more than one page, and they are never removed
        // here.
        if (page * 20 + 20 < total || page != 0) {
            formBuilder.addSeparator(form, 73);
            formBuilder.addSeparator(form, 69);
        }
    }

    // =========================================================================
    // Folder and record views, home list, item events
    // =========================================================================
    /*
     * Screens are held as untyped handles that are created and changed only through formBuilder.
     * Command handlers match commands by identity.
     */

    // ------------------------------------------------------------------
    // Folder view
    // ------------------------------------------------------------------
    public final Object buildFolderScreen(String title, int page, boolean replyOnly) {
        Object form = formBuilder.createSubMenu(title, List.IMPLICIT);
        fillPage(form, columnLabels, page);
        formBuilder.setListSelectCommand(form, selectCommand);
        // In reply-only mode the copy, toggle, mark and reply commands are left out. Archive,
        // delete and the remaining commands are always added.
        if (!replyOnly) {
            if (model.hasFlag(4096)) {
                formBuilder.addItemCommand(form, copyCommand);
                formBuilder.addItemCommand(form, moveToFolderCommand);
                formBuilder.addSeparator(form, 76);
            }
            formBuilder.addItemCommand(form, replyToSenderCommand);
            formBuilder.addItemCommand(form, replyToAllCommand);
            formBuilder.addItemCommand(form, copyOrMoveCommand);
        }
        formBuilder.addItemCommand(form, forwardMessageCommand);
        formBuilder.addItemCommand(form, deleteCommand);
        formBuilder.addSeparator(form, 70);
        formBuilder.addSeparator(form, 74);
        formBuilder.addItemCommand(form, checkMailCommand);
        formBuilder.addSeparator(form, 80);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    // ------------------------------------------------------------------
    // Selected record
    // ------------------------------------------------------------------
    public final Object[] getSelectedRecord() {
        // With no message list, itemIndex keeps whatever the caller set before the call. When the
        // list exists, this call replaces a preset itemIndex with the list's selection.
        if (filterScreen != null) {
            itemIndex = formBuilder.getSelectedEntryIndex(filterScreen);
        }
        // Paged folders (types 1 and 2, pages 0 and 1) hold 20 rows per page, so the vector
        // position is itemIndex + pageIndex * 20. For example, row 3 on page 1 reads element 23.
        // Every other folder, and any page from 2 up, reads pageMessages by itemIndex alone.
        int folderType = AppState.intAt(columnLabels, 0);
        if (folderType == 1 && pageIndex < 2) {
            Vector items = model.firstCache;
            // An empty source sets itemIndex to -1 and returns null. Callers check itemIndex >= 0
            // afterwards rather than testing the returned record.
            if (items.size() == 0) {
                itemIndex = -1;
                return null;
            }
            return (Object[]) items.elementAt(itemIndex + pageIndex * 20);
        }
        if (folderType == 2 && pageIndex < 2) {
            Vector items = model.secondCache;
            if (items.size() == 0) {
                itemIndex = -1;
                return null;
            }
            return (Object[]) items.elementAt(itemIndex + pageIndex * 20);
        }
        Vector items = model.pageMessages;
        if (items.size() == 0) {
            itemIndex = -1;
            return null;
        }
        return (Object[]) items.elementAt(itemIndex);
    }

    // ------------------------------------------------------------------
    // Folder commands
    // ------------------------------------------------------------------
    public final void handleFolderCommand(Command command) {
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            messageScreen = buildRecordScreen(getSelectedRecord());
            showScreen(messageScreen);
        }

        if (command == nextPageCommand && !showNetworkBusy()) {
            pageIndex++;
            model.sendRequest(1045, (short) 0, false, null);
        }

        if (command == prevPageCommand && !showNetworkBusy()) {
            pageIndex--;
            model.sendRequest(1045, (short) 0, false, null);
        }

        if (command == replyToSenderCommand) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                entryFields = model.copyRecord(currentRecord);
                model.makeDraft(entryFields, 1);
                composeMessage(1, (byte) 2, false, false);
            } else {
                showAlert(model.getString(41), model.getString(210), AlertType.INFO);
            }
        }

        if (command == copyOrMoveCommand && !showNetworkBusy()) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                folderPickerScreen = buildFolderPicker(false);
                showScreen(folderPickerScreen);
            } else {
                showAlert(model.getString(41), model.getString(210), AlertType.INFO);
            }
        }

        if (command == deleteCommand && !showNetworkBusy()) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                showQuestion(18);
            } else {
                showAlert(model.getString(41), model.getString(210), AlertType.INFO);
            }
        }

        if (command == replyToAllCommand) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                entryFields = model.copyRecord(currentRecord);
                model.makeDraft(entryFields, 4);
                composeMessage(4, (byte) 2, false, false);
            } else {
                showAlert(model.getString(41), model.getString(210), AlertType.INFO);
            }
        }

        if (command == forwardMessageCommand) {
            currentRecord = model.copyRecord(getSelectedRecord());
            if (itemIndex >= 0) {
                entryFields = model.copyRecord(currentRecord);
                model.makeDraft(entryFields, 2);
                composeMessage(2, (byte) 2, false, false);
            } else {
                showAlert(model.getString(41), model.getString(210), AlertType.INFO);
            }
        }

        if (command == checkMailCommand && !showNetworkBusy()) {
            alertScreen = createTextScreen(model.getString(406), 1026);
            showScreen(alertScreen);
            model.sendRequest(1044, (short) 0, true, null);
        }

        if ((command == copyCommand || command == moveToFolderCommand) && !showNetworkBusy()) {
            markSelectedRead(filterScreen, command == copyCommand);
        }

        if (command == composeCommand) {
            numberIndex = -1;
            selectedIndex = -1;
            composeMessage(0, (byte) -1, false, false);
        }
    }

    // ------------------------------------------------------------------
    // Folder picker
    // ------------------------------------------------------------------
    public final Object buildFolderPicker(boolean hideFolders) {
        Object form = formBuilder.createSubMenu(model.getString(9), List.IMPLICIT);
        this.hideFolders = hideFolders;
        int currentType = AppState.intAt(columnLabels, 0);
        for (int i = 0; i < model.folders.size(); i++) {
            String[] folder = (String[]) model.folders.elementAt(i);
            int type = AppState.intAt(folder, 0);
            // Folders of type 2 and folders of the current folder's type are never offered as
            // targets. handleFolderPickerCommand repeats these filters to map the selected row
            // back to a folder.
            if (type == 2) {
                continue;
            }
            if (type == currentType) {
                continue;
            }
            if (!hideFolders) {
                formBuilder.appendEntry(form, folder[1], largeIcons[9]);
            }
        }
        formBuilder.setListSelectCommand(form, selectCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final void handleFolderPickerCommand(Command command) {
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            // The back step and the wait screen are shown as one grouped update. The list's
            // selection is read after it has been popped.
            formBuilder.suspendPainting();
            formBuilder.popScreens(1);
            alertScreen = createTextScreen(model.getString(406), 0);
            showScreen(alertScreen);
            formBuilder.resumePainting();
            int targetIndex = formBuilder.getSelectedEntryIndex(folderPickerScreen);
            int currentType = AppState.intAt(columnLabels, 0);
            // This loop must apply the same filters as buildFolderPicker so that counter matches
            // the list row. For example, with folder types [0, 1, 2, 3] and a current type of 1,
            // the list shows types 0 and 3, and row 1 selects the type-3 folder.
            int counter = 0;
            String[] targetFolder = null;
            for (int i = 0; i < model.folders.size(); i++) {
                // leftover of a stripped debug message
                new StringBuffer().append("testing folder: ").append(i).toString();
                String[] folder = (String[]) model.folders.elementAt(i);
                int type = AppState.intAt(folder, 0);
                if (type == 2) {
                    continue;
                }
                if (type == currentType) {
                    continue;
                }
                // When folders are hidden, the picker list was built empty. counter then never
                // advances, targetFolder stays null and no move is made.
                if (!hideFolders) {
                    if (counter == targetIndex) {
                        targetFolder = folder;
                    }
                    counter++;
                }
            }
            if (targetFolder != null) {
                int type = AppState.intAt(targetFolder, 0);
                model.moveRecord((String) currentRecord[7], type);
            }
        }
        if (command == abortCommand) {
            formBuilder.popScreens(1);
        }
    }

    // ------------------------------------------------------------------
    // Record view
    // ------------------------------------------------------------------
    public final void showRecordPart(Object target, int partIndex) {
        formBuilder.suspendPainting();
        int partCount = ((Integer) currentRecord[5]).intValue();
        this.partIndex = partIndex;
        // Part numbers are shown 1-based, so index 0 of 3 parts reads "(1/3)". currentRecord must
        // be set before this call, because the count comes from its field 5.
        String header = model.getString(342) + " " + "(" + (partIndex + 1) + "/" + partCount + ")";
        formBuilder.setScreenTitle(target, header);
        formBuilder.clearItems(target);
        formBuilder.appendItem(target, model.getRecordAt(currentRecord, partIndex));
        // Both paging commands are removed before they are re-added, so that repeated calls do not
        // stack them. Next is added only before the last part, and previous only after the first.
        formBuilder.removeItemCommand(target, nextPartCommand);
        formBuilder.removeItemCommand(target, previousPartCommand);
        if (partCount > 0) {
            formBuilder.addSeparator(target, 73);
            if (partIndex < partCount - 1) {
                formBuilder.addItemCommand(target, nextPartCommand);
            }
            if (partIndex > 0) {
                formBuilder.addItemCommand(target, previousPartCommand);
            }
            formBuilder.addSeparator(target, 77);
        }
        formBuilder.resumePainting();
    }

    public final Object buildRecordScreen(Object[] record) {
        currentRecord = record;
        int flags = model.getRecordFlags(record);
        // A record flagged 8 but not yet flagged 1 gets flag 1 set and the store mode switched to
        // 5. The local flags value keeps the old bits; the 0x10 test further down does not depend
        // on bit 1.
        if ((flags & 8) == 8 && (flags & 1) != 1) {
            model.setRecordFlags(record, flags | 1, true);
            setStoreMode(5);
        }
        // The row for this record is redrawn at itemIndex, or the home list is rebuilt, so its
        // icon reflects the updated flags.
        if (filterScreen != null) {
            formBuilder.setRow(filterScreen, itemIndex, getRecordIcon(record), model.getRecordTitle(record),
                    model.formatDate(((Integer) record[12]).intValue(), true), (String) record[8], null);
        } else {
            populateHomeList(homeList);
        }
        Object form = formBuilder.createScreen(model.getString(342));
        showRecordPart(form, 0);
        if (model.hasFlag(4096)) {
            formBuilder.addItemCommand(form, forwardMessageCommand);
            formBuilder.addSeparator(form, 97);
        }
        if ((flags & 0x10) != 0) {
            formBuilder.addItemCommand(form, sendAgainCommand);
        } else {
            formBuilder.addItemCommand(form, replyToSenderCommand);
            formBuilder.addItemCommand(form, replyToAllCommand);
        }
        formBuilder.addItemCommand(form, messageDetailsCommand);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final Object buildDetailsScreen(Object[] record) {
        Object form = formBuilder.createScreen(model.getString(189));
        formBuilder.appendItem(form, model.describeRecord(record));
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final void handleRecordCommand(Command command) {
        // partIndex moves before the lookup. A part that is not yet held is requested by number
        // partIndex + 1 while the wait screen shows; for example, index 2 requests part 3.
        if (command == nextPartCommand) partIndex++;
        if (command == previousPartCommand) partIndex--;

        if (command == nextPartCommand || command == previousPartCommand) {
            String[] part = model.findRecord((String) currentRecord[7], partIndex);
            if (part == null) {
                alertScreen = createTextScreen(model.getString(406), 0);
                showScreen(alertScreen);
                model.loadRecordPart((String) currentRecord[7], partIndex + 1);
            } else {
                showRecordPart(messageScreen, partIndex);
            }
        }

        if (command == messageDetailsCommand) {
            detailsScreen = buildDetailsScreen(currentRecord);
            showScreen(detailsScreen);
        }

        if (command == forwardMessageCommand) {
            entryFields = model.copyRecord(currentRecord);
            model.makeDraft(entryFields, 2);
            composeMessage(2, (byte) 2, autoReply, false);
        }
        if (command == replyToSenderCommand) {
            entryFields = model.copyRecord(currentRecord);
            model.makeDraft(entryFields, 1);
            composeMessage(1, (byte) 2, autoReply, false);
        }
        if (command == replyToAllCommand) {
            entryFields = model.copyRecord(currentRecord);
            model.makeDraft(entryFields, 4);
            composeMessage(4, (byte) 2, autoReply, false);
        }
        if (command == sendAgainCommand && !showNetworkBusy()) {
            // This re-reads the selection rather than using currentRecord. A record whose field 13
            // is 2 is routed to replyRecord, and any other value to sendRecord.
            Object[] record = getSelectedRecord();
            if (itemIndex >= 0) {
                int type = ((Integer) record[13]).intValue();
                // leftover of a stripped debug message
                new StringBuffer().append("MessageTypeIs: ").append(type).toString();
                alertScreen = createTextScreen(model.getString(406), 1025);
                showScreen(alertScreen);
                if (type != 2) {
                    model.sendRecord(record);
                } else {
                    model.sendRecord(record);
                }
            } else {
                showAlert(model.getString(41), model.getString(210), AlertType.INFO);
            }
        }
        if (command == goBackCommand) {
            // Leaving the record screen drops the current record.
            currentRecord = null;
        }
    }

    public final Object buildSubjectForm(boolean editing) {
        Object form = formBuilder.createScreen(model.getString(223));
        textField = formBuilder.createTextField(model.getString(223), "", 255, TextField.ANY);
        formBuilder.appendItem(form, textField);
        if (!editing) {
            formBuilder.addItemCommand(form, nextCommand);
            formBuilder.addItemCommand(form, goBackCommand);
        } else {
            formBuilder.addItemCommand(form, okCommand);
            formBuilder.addItemCommand(form, abortCommand);
        }
        return form;
    }

    public final boolean canShowNotice() {
        // A notice is blocked on the folder list, the message list and the record screen. It is
        // also blocked on the wait screen, unless the wait was started with one of the listed key
        // codes.
        if (formBuilder.peekScreen() != folderListScreen
                && (formBuilder.peekScreen() != alertScreen || waitAction == 257 || waitAction == 260
                        || waitAction == 1543 || waitAction == 770 || waitAction == 256)
                && formBuilder.peekScreen() != filterScreen && formBuilder.peekScreen() != messageScreen) {
            return true;
        }
        return false;
    }

    public final boolean canShowPrompt() {
        Object screen = formBuilder.peekScreen();
        // A prompt is refused while any input screen or the wait screen is current.
        if (screen != searchScreen && screen != settingsForm && screen != editorScreen && screen != recipientList
                && screen != alertScreen) {
            return true;
        }
        return false;
    }

    public final Object buildComposeForm() {
        Object form = formBuilder.createScreen(model.getString(236));
        // The picker fields are kept in fields so that handleItemAction can recognise them by
        // identity. textField is shared with buildSubjectForm, so whichever screen was built last
        // owns it.
        firstPickerField = formBuilder.createInputItem(model.getString(37), "", 1, 6);
        formBuilder.appendItem(form, firstPickerField);
        secondPickerField = formBuilder.createInputItem(model.getString(25), "", 1, 6);
        formBuilder.appendItem(form, secondPickerField);
        thirdPickerField = formBuilder.createInputItem(model.getString(296), "", 1, 6);
        formBuilder.appendItem(form, thirdPickerField);
        textField = formBuilder.createTextField(model.getString(223), "", 255, TextField.ANY);
        formBuilder.appendItem(form, textField);
        valueField = formBuilder.createInputItem(model.getString(342), "", 5, 10);
        formBuilder.appendItem(form, valueField);
        formBuilder.addItemCommand(form, sendMessageCommand);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final void handleComposeCommand(Command command) {
        if (command == sendMessageCommand) {
            // entryFields must already hold a Vector at position 1. If that Vector is empty, an
            // alert is shown and nothing is sent.
            Vector recipients = (Vector) entryFields[1];
            if (recipients.size() == 0) {
                showAlert(model.getString(41), model.getString(97), AlertType.INFO);
            } else {
                // The text and value are read before goBack pops the compose screens.
                entryFields[8] = AppState.decodeText(formBuilder.getFieldText(textField));
                entryFields[9] = formBuilder.getDescription(valueField);
                // keeps item callbacks quiet while the compose screens are popped
                suppressEvents = true;
                formBuilder.popScreens(navDepth);
                suppressEvents = false;
                alertScreen = createTextScreen(model.getString(406), 0);
                showScreen(alertScreen);
                markAnswered();
                model.sendRecord(entryFields);
            }
            return;
        }

        if (command == goBackCommand && !formBuilder.isOnStack(settingsForm)) {
            // The compose data is dropped once the form is left (question 19 keeps it) and composeDepth is 0.
            navDepth--;
            if (composeDepth == 0) {
                entryFields = null;
            }
        }
    }

    /**
     * An existing row is overwritten in place, and any index at or past the end appends. Callers
     * must therefore fill indexes in increasing order with no gaps.
     */
    public final void insertItem(Object form, int index, String text, Image image) {
        if (formBuilder.countEntries(form) > index) {
            formBuilder.setEntry(form, index, text, image);
        } else {
            formBuilder.appendEntry(form, text, image);
        }
    }

    // ------------------------------------------------------------------
    // Communicator list
    // ------------------------------------------------------------------
    public final void populateHomeList(Object form) {
        formBuilder.suspendPainting();
        // Each index is reset to -1 first so that a section left out this time can never match a
        // selected row, since selections are 0 or higher.
        homeIndex = -1;
        messagesStartIndex = -1;
        messagesEndIndex = -1;
        folderStartIndex = -1;
        folderEndIndex = -1;
        folderHeaderIndex = -1;
        settingsIndex = -1;
        logoutIndex = -1;
        // Rows are laid out in this order: home, up to 2 stores, then (with feature 16) a
        // separator, the folder header and up to 2 recent items, then a separator, settings and
        // logout. For example, with 2 stores and 2 recent items, the rows are home 0, stores 1-2,
        // header 4, recent 5-6, settings 8 and logout 9, giving 10 rows.
        int index = 0;
        homeIndex = index;
        index++;
        insertItem(form, 0, model.getString(138), icons[1]);
        messagesStartIndex = 1;
        if (model.hasFlag(131073)) {
            Vector stores = model.getFilteredItems(false);
            int storeCount = stores.size();
            for (int i = 0; i < Math.min(storeCount, 2); i++) {
                String[][][] store = (String[][][]) stores.elementAt(i);
                insertItem(form, index++, model.getTitle(store), getStateIcon(store));
            }
        }
        // With no stores shown this becomes 0, which is below messagesStartIndex. That leaves an
        // empty range, so no row matches it.
        messagesEndIndex = index - 1;
        if (model.hasFlag(16)) {
            insertItem(form, index++, null, buttonIcons[2]);
            int active = 0;
            if (model.folders.size() > 0) {
                active = model.countFolders(model.folders, 0, 3);
            }
            int visible = 0;
            if (model.folders.size() > 0) {
                visible = model.countFolders(model.folders, 0, 2);
            }
            // Icon 10 marks the header when at least one folder counts as active, and icon 9 is
            // used otherwise. Both counts stay 0 when there are no folders.
            Image folderIcon = largeIcons[active > 0 ? 10 : 9];
            folderHeaderIndex = index;
            insertItem(form, index++, model.getString(216) + " " + "(" + active + "/" + visible + ")", folderIcon);
            folderStartIndex = index;
            Vector recent = model.firstCache;
            for (int j = 0; j < Math.min(recent.size(), 2); j++) {
                Object[] entry = (Object[]) recent.elementAt(j);
                insertItem(form, index++, model.getRecordTitle(entry), getRecordIcon(entry));
            }
            // With no recent items the end lands one below folderStartIndex, which leaves an empty
            // range.
            folderEndIndex = index - 1;
        }
        insertItem(form, index++, null, buttonIcons[2]);
        settingsIndex = index;
        insertItem(form, index++, model.getString(228), folderIcons[2]);
        logoutIndex = index;
        insertItem(form, index++, model.getString(277), splashImage);
        // Rows left over from a longer earlier layout are trimmed from the end, so the list size
        // always equals index.
        while (index < formBuilder.countEntries(form)) {
            formBuilder.deleteEntry(form, formBuilder.countEntries(form) - 1);
        }
        formBuilder.resumePainting();
    }

    public final Object buildHomeList() {
        Object form = formBuilder.createSubMenu("Communicator", List.IMPLICIT);
        populateHomeList(form);
        formBuilder.setListSelectCommand(form, selectCommand);
        if (model.hasFlag(32) && model.hasFlag(4096)) {
            formBuilder.addItemCommand(form, connectCommand);
            formBuilder.addSeparator(form, 97);
        }
        formBuilder.addItemCommand(form, refreshCommand);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, exitCommand2);
        return form;
    }

    public final void handleHomeCommand(Command command) {
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            int selected = formBuilder.getSelectedEntryIndex(homeList);
            if (selected == homeIndex) {
                contactList = buildContactList();
                showScreen(contactList);
            } else if (selected >= messagesStartIndex && selected <= messagesEndIndex) {
                Vector stores = model.getFilteredItems(false);
                // Store rows begin at row 1, so subtracting 1 gives the position in
                // getFolderList(false). The next line converts that position into an index in
                // items.
                selectedIndex = selected - 1;
                selectedIndex = model.items.indexOf(stores.elementAt(selectedIndex));
                fromHomeList = true;
                editForm = buildContactScreen((String[][][]) model.items.elementAt(selectedIndex));
                showScreen(editForm);
            } else if (selected == folderHeaderIndex) {
                if (model.hasFlag(2097153)) {
                    folderListScreen = createFolderList();
                    showScreen(folderListScreen);
                } else {
                    syncRequested = false;
                    syncCompleted = false;
                    alertScreen = createTextScreen(model.getString(406), 0);
                    showScreen(alertScreen);
                    // The back command is removed so the wait screen cannot be left while the sync
                    // runs. Both sync flags are cleared before the sync starts.
                    formBuilder.removeItemCommand(alertScreen, abortCommand);
                    formBuilder.repaint();
                    model.startSync();
                }
            } else if (selected >= folderStartIndex && selected <= folderEndIndex) {
                columnLabels = (String[]) model.folders.elementAt(0);
                // The recent rows map to an offset from folderStartIndex. getSelectedRecord keeps
                // this offset only while filterScreen is null.
                itemIndex = selected - folderStartIndex;
                messageScreen = buildRecordScreen(getSelectedRecord());
                showScreen(messageScreen);
            } else if (selected == settingsIndex) {
                serviceMenuScreen = buildServicesList();
                showScreen(serviceMenuScreen);
            } else if (selected == logoutIndex) {
                settingsList = buildSettingsList();
                showScreen(settingsList);
            }
        }
        if (command == connectCommand && !showNetworkBusy()) {
            // busy is cleared before the connection attempt starts.
            busy = false;
            alertScreen = createTextScreen(model.getString(406), 257);
            showScreen(alertScreen);
            model.endCallSetup();
        }
    }

    // ------------------------------------------------------------------
    // Search form
    // ------------------------------------------------------------------
    public final Object buildSearchForm() {
        Object form = formBuilder.createScreen(model.getString(338));
        searchField = formBuilder.createTextField(model.getString(338), "", 255, TextField.ANY);
        formBuilder.appendItem(form, searchField);
        formBuilder.addItemCommand(form, searchCommand);
        formBuilder.addSeparator(form, 8);
        formBuilder.addItemCommand(form, showHelpCommand);
        formBuilder.addItemCommand(form, goBackCommand);
        return form;
    }

    public final void handleSearchCommand(Command command) {
        if (command == searchCommand) {
            alertScreen = createTextScreen(model.getString(406), 1030);
            showScreen(alertScreen);
            formBuilder.suspendPainting();
            lastQuery = formBuilder.getFieldText(searchField);
            // pageMessages is emptied before completion is signalled, so that the results refill the
            // list from scratch.
            columnLabels = model.newFolderRow(-1, lastQuery, 0, 0);
            loadingPage = true;
            cursorRow = -1;
            pageIndex = 0;
            model.pageMessages.removeAllElements();
            model.sendRequest(1046, (short) 0, false, null);
        }
    }

    /**
     * Existing rows are overwritten and missing rows appended, then surplus rows are removed. An
     * empty vector therefore clears the list. The return value is always 0.
     */
    public final int fillRecordList(Object form, Vector messages) {
        int existing = formBuilder.countEntries(form);
        int length = messages.size();
        for (int i = 0; i < length; i++) {
            Object[] record = (Object[]) messages.elementAt(i);
            if (i >= existing) {
                formBuilder.appendRow(form, getRecordIcon(record), model.getRecordTitle(record),
                        model.formatDate(((Integer) record[12]).intValue(), true),
                        AppState.decodeText((String) record[8]), null);
            } else {
                formBuilder.setRow(form, i, getRecordIcon(record), model.getRecordTitle(record),
                        model.formatDate(((Integer) record[12]).intValue(), true),
                        AppState.decodeText((String) record[8]), null);
            }
        }
        while (formBuilder.countEntries(form) > messages.size()) {
            formBuilder.deleteEntry(form, formBuilder.countEntries(form) - 1);
        }
        return 0;
    }

    public final Image getRecordIcon(Object[] record) {
        int flags = model.getRecordFlags(record);
        // The icon is chosen in this order: flag 0x20, then type 2 in field 13, then flag 1.
        // Within each flag-1 branch, a non-empty field 10 outranks flag 2, which outranks flag 4.
        // The flag-1-set branch uses icons 14/1/2/0, and the unset branch uses 15/4/5/3.
        if ((flags & 0x20) != 0) {
            return largeIcons[6];
        }
        if (((Integer) record[13]).intValue() == 2) {
            return largeIcons[13];
        }
        if ((flags & 1) != 0) {
            if (((Vector) record[10]).size() > 0) {
                return largeIcons[14];
            }
            if ((flags & 2) != 0) {
                return largeIcons[1];
            }
            if ((flags & 4) != 0) {
                return largeIcons[2];
            }
            return largeIcons[0];
        }
        if (((Vector) record[10]).size() > 0) {
            return largeIcons[15];
        }
        if ((flags & 2) != 0) {
            return largeIcons[4];
        }
        if ((flags & 4) != 0) {
            return largeIcons[5];
        }
        return largeIcons[3];
    }

    public final void setStoreMode(int mode) {
        model.setMode(mode);
    }

    /**
     * For event 2, item is compared with the settings form and screen with its picker fields, so
     * the two parameters carry the reverse of what their names suggest.
     */
    public final boolean handleItemAction(int event, Object screen, Object item) {
        if (event == 2) {
            if (item == settingsForm) {
                // The selection is cleared while the picker list is built and filled, and is
                // restored on every exit from this branch.
                int savedIndex = selectedIndex;
                selectedIndex = -1;
                if (screen == firstPickerField) {
                    pendingAction = 7;
                    recipientList = createSelectionList(model.getString(37), true, true, true, null);
                    selectedRecipients = inboxTable;
                    formBuilder.suspendPainting();
                    formBuilder.clearEntries(recipientList);
                    fillSelectionList(recipientList, false);
                    showScreen(recipientList);
                    formBuilder.resumePainting();
                    selectedIndex = savedIndex;
                    return true;
                }
                if (screen == secondPickerField) {
                    pendingAction = 8;
                    recipientList = createSelectionList(model.getString(25), true, true, true, null);
                    selectedRecipients = outboxTable;
                    formBuilder.suspendPainting();
                    formBuilder.clearEntries(recipientList);
                    fillSelectionList(recipientList, false);
                    showScreen(recipientList);
                    formBuilder.resumePainting();
                    selectedIndex = savedIndex;
                    return true;
                }
                if (screen == thirdPickerField) {
                    pendingAction = 9;
                    recipientList = createSelectionList(model.getString(296), true, true, true, null);
                    selectedRecipients = draftTable;
                    formBuilder.suspendPainting();
                    formBuilder.clearEntries(recipientList);
                    fillSelectionList(recipientList, false);
                    showScreen(recipientList);
                    formBuilder.resumePainting();
                    selectedIndex = savedIndex;
                    return true;
                }
                selectedIndex = savedIndex;
            }
        } else if (event == 8) {
            // Changes on the search or settings form run action 19 unless suppressEvents is set
            // while compose screens are being popped.
            if ((screen == searchScreen || screen == settingsForm) && !suppressEvents) {
                showQuestion(19);
                return true;
            }
            if (screen == alertScreen) {
                // Event 8 on the wait screen turns the indicator off, and event 9 turns it back
                // on.
                formBuilder.spinnerEnabled = false;
            }
        } else if (event == 9 && screen == alertScreen) {
            formBuilder.spinnerEnabled = true;
        }
        return false;
    }
}
