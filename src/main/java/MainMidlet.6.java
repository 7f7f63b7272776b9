import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds every screen as an untyped handle produced by the form builder, plus the shared commands
 * and images. Screens are told apart only by reference identity, so two fields holding the same
 * object answer to whichever check comes first in getHelpIndex.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    public FormBuilder fb;
    public AppState model;
    /**
     * Each screen field is null until its screen is built, and releaseScreens sets it back to null
     * once the form builder no longer holds it.
     */
    public Object startScreen;
    public Object welcomeScreen;
    public Object loadingScreen;
    public Object infoScreen;
    public Object inputScreen;
    public Object listScreen;
    public Object editScreen;
    public Object addContactScreen;
    public Object searchScreen;
    public Object reminderScreen;
    public Object noticeScreen;
    public Object updateScreen;
    public Object mainScreen;
    public Object composeScreen;
    public Object backupScreen;
    public Object browseScreen;
    public Object exportFormatScreen;
    public Object exportTargetScreen;
    public Object contextScreen;
    public Object filterScreen;
    public Object addressAlertScreen;
    public Object codeAlertScreen;
    public Object exportDoneScreen;
    public Object progressScreen;
    public Object importSourceScreen;
    public Object statusScreen;
    public Object viewScreen;
    public Object variantScreen;
    public Object confirmScreen;
    public Object resultScreen;
    public Object optionsScreen;
    public Object previewScreen;
    public Object historyScreen;
    public Object propertiesScreen;
    public Object selectionScreen;
    public Object keyScreen;
    public Object choiceScreen;
    public Object summaryScreen;
    public Object entryScreen;
    public Object deleteScreen;
    public Object clearScreen;
    public Object passwordScreen;
    public Object messageScreen;
    public Object reportScreen;
    public Object noteScreen;
    public Object sendScreen;
    public Object receiveScreen;
    public Object outboxScreen;
    public Object draftsScreen;
    public Object sentScreen;
    public Object inboxScreen;
    public Object messageDetailScreen;
    public Object categoryScreen;
    public Object folderScreen;
    public Object importPickerScreen;
    public Object contactsCategoryScreen;
    public Object creditsScreen;
    public Object modeScreen;
    public Object sortOrderScreen;
    public Object themeScreen;
    public Object settingsScreen;
    public Object attachmentScreen;
    public Object logScreen;
    public Object importStatusScreen;
    public Object optionalAddressScreen;
    public Object accountScreen;
    public Object profileScreen;
    public Object queueScreen;
    public Object archiveScreen;
    public Object syncScreen;
    public Object trashScreen;
    public Object templateScreen;
    public Object versionScreen;
    public Object waitScreen;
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
    public Image[] icons;
    public Image[] buttonIcons;
    public Image[] checkIcons;
    public Image[] largeIcons;
    public Image[] itemIcons;
    public Image[] folderIcons;
    public Image[] placeholderIcons;
    public Image[] stateIcons;
    public Image defaultIcon;
    public Image splashImage;
    /**
     * Stays -1 until createTextScreen records the key code it was given.
     */
    public int lastKeyCode = -1;
    /**
     * Read by getHelpIndex to choose among the topics of the import source and variant screens.
     */
    private byte pendingAction = 0;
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

    /**
     * Drops references to screens the form builder no longer holds.
     */
    public final void releaseScreens() {
        long l = 0L;
        // Each field is checked on its own, so one dead screen never clears another. reportScreen,
        // noteScreen, optionalAddressScreen, accountScreen and profileScreen are not checked here
        // and keep their references.
        if (!fb.isAlive(mainScreen)) {
            mainScreen = null;
        }
        if (!fb.isAlive(startScreen)) {
            startScreen = null;
        }
        if (!fb.isAlive(welcomeScreen)) {
            welcomeScreen = null;
        }
        if (!fb.isAlive(loadingScreen)) {
            loadingScreen = null;
        }
        if (!fb.isAlive(infoScreen)) {
            infoScreen = null;
        }
        if (!fb.isAlive(inputScreen)) {
            inputScreen = null;
        }
        if (!fb.isAlive(listScreen)) {
            listScreen = null;
        }
        if (!fb.isAlive(editScreen)) {
            editScreen = null;
        }
        if (!fb.isAlive(addContactScreen)) {
            addContactScreen = null;
        }
        if (!fb.isAlive(searchScreen)) {
            searchScreen = null;
        }
        if (!fb.isAlive(reminderScreen)) {
            reminderScreen = null;
        }
        if (!fb.isAlive(noticeScreen)) {
            noticeScreen = null;
        }
        if (!fb.isAlive(updateScreen)) {
            updateScreen = null;
        }
        if (!fb.isAlive(composeScreen)) {
            composeScreen = null;
        }
        if (!fb.isAlive(backupScreen)) {
            backupScreen = null;
        }
        if (!fb.isAlive(browseScreen)) {
            browseScreen = null;
        }
        if (!fb.isAlive(exportFormatScreen)) {
            exportFormatScreen = null;
        }
        if (!fb.isAlive(exportTargetScreen)) {
            exportTargetScreen = null;
        }
        if (!fb.isAlive(contextScreen)) {
            contextScreen = null;
        }
        if (!fb.isAlive(filterScreen)) {
            filterScreen = null;
        }
        if (!fb.isAlive(addressAlertScreen)) {
            addressAlertScreen = null;
        }
        if (!fb.isAlive(codeAlertScreen)) {
            codeAlertScreen = null;
        }
        if (!fb.isAlive(exportDoneScreen)) {
            exportDoneScreen = null;
        }
        if (!fb.isAlive(progressScreen)) {
            progressScreen = null;
        }
        if (!fb.isAlive(importSourceScreen)) {
            importSourceScreen = null;
        }
        if (!fb.isAlive(statusScreen)) {
            statusScreen = null;
        }
        if (!fb.isAlive(viewScreen)) {
            viewScreen = null;
        }
        if (!fb.isAlive(variantScreen)) {
            variantScreen = null;
        }
        if (!fb.isAlive(confirmScreen)) {
            confirmScreen = null;
        }
        if (!fb.isAlive(resultScreen)) {
            resultScreen = null;
        }
        if (!fb.isAlive(optionsScreen)) {
            optionsScreen = null;
        }
        if (!fb.isAlive(previewScreen)) {
            previewScreen = null;
        }
        if (!fb.isAlive(historyScreen)) {
            historyScreen = null;
        }
        if (!fb.isAlive(propertiesScreen)) {
            propertiesScreen = null;
        }
        if (!fb.isAlive(selectionScreen)) {
            selectionScreen = null;
        }
        if (!fb.isAlive(keyScreen)) {
            keyScreen = null;
        }
        if (!fb.isAlive(choiceScreen)) {
            choiceScreen = null;
        }
        if (!fb.isAlive(summaryScreen)) {
            summaryScreen = null;
        }
        if (!fb.isAlive(entryScreen)) {
            entryScreen = null;
        }
        if (!fb.isAlive(deleteScreen)) {
            deleteScreen = null;
        }
        if (!fb.isAlive(clearScreen)) {
            clearScreen = null;
        }
        if (!fb.isAlive(passwordScreen)) {
            passwordScreen = null;
        }
        if (!fb.isAlive(messageScreen)) {
            messageScreen = null;
        }
        if (!fb.isAlive(sendScreen)) {
            sendScreen = null;
        }
        if (!fb.isAlive(receiveScreen)) {
            receiveScreen = null;
        }
        if (!fb.isAlive(outboxScreen)) {
            outboxScreen = null;
        }
        if (!fb.isAlive(draftsScreen)) {
            draftsScreen = null;
        }
        if (!fb.isAlive(sentScreen)) {
            sentScreen = null;
        }
        if (!fb.isAlive(inboxScreen)) {
            inboxScreen = null;
        }
        if (!fb.isAlive(messageDetailScreen)) {
            messageDetailScreen = null;
        }
        if (!fb.isAlive(categoryScreen)) {
            categoryScreen = null;
        }
        if (!fb.isAlive(folderScreen)) {
            folderScreen = null;
        }
        if (!fb.isAlive(importPickerScreen)) {
            importPickerScreen = null;
        }
        if (!fb.isAlive(contactsCategoryScreen)) {
            contactsCategoryScreen = null;
        }
        if (!fb.isAlive(creditsScreen)) {
            creditsScreen = null;
        }
        if (!fb.isAlive(modeScreen)) {
            modeScreen = null;
        }
        if (!fb.isAlive(sortOrderScreen)) {
            sortOrderScreen = null;
        }
        if (!fb.isAlive(themeScreen)) {
            themeScreen = null;
        }
        if (!fb.isAlive(settingsScreen)) {
            settingsScreen = null;
        }
        if (!fb.isAlive(attachmentScreen)) {
            attachmentScreen = null;
        }
        if (!fb.isAlive(logScreen)) {
            logScreen = null;
        }
        if (!fb.isAlive(importStatusScreen)) {
            importStatusScreen = null;
        }
        if (!fb.isAlive(queueScreen)) {
            queueScreen = null;
        }
        if (!fb.isAlive(archiveScreen)) {
            archiveScreen = null;
        }
        if (!fb.isAlive(syncScreen)) {
            syncScreen = null;
        }
        if (!fb.isAlive(trashScreen)) {
            trashScreen = null;
        }
        if (!fb.isAlive(templateScreen)) {
            templateScreen = null;
        }
        if (!fb.isAlive(versionScreen)) {
            versionScreen = null;
        }
        if (!fb.isAlive(waitScreen)) {
            waitScreen = null;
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
        // The null check stops a null mainScreen from matching when nothing is current.
        if (mainScreen != null && fb.getCurrent() == mainScreen || force) {
            // The three flags are tested independently. When several are set, each screen is built
            // fresh and shown in turn, in this order.
            if (model.hasFlag(1024)) {
                noticeScreen = createNoticeScreen();
                showScreen(noticeScreen);
            }
            if (model.hasFlag(512)) {
                reminderScreen = createReminderScreen();
                showScreen(reminderScreen);
            }
            if (model.hasFlag(65537)) {
                updateScreen = createUpdateScreen();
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
            if (pendingAction == 4) {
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
        if (screen == backupScreen) {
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
        if (screen == addressAlertScreen) {
            return 5;
        }
        if (screen == codeAlertScreen) {
            return 4;
        }
        if (screen == filterScreen) {
            return 6;
        }
        if (screen == browseScreen) {
            return 7;
        }
        if (screen == previewScreen) {
            return 9;
        }
        if (screen == propertiesScreen) {
            return 12;
        }
        if (screen == selectionScreen) {
            return 14;
        }
        if (screen == sendScreen) {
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
        if (screen == folderScreen) {
            return 22;
        }
        if (screen == contactsCategoryScreen) {
            return 23;
        }
        if (screen == creditsScreen) {
            return 24;
        }
        if (screen == modeScreen) {
            return 26;
        }
        if (screen == sortOrderScreen) {
            return 27;
        }
        if (screen == versionScreen) {
            return 39;
        }
        if (screen == propertiesScreen) {
            return 41;
        }
        if (screen == mainScreen) {
            return 40;
        }
        if (screen == optionsScreen) {
            return 60;
        }
        if (screen == keyScreen) {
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
            if (screen == accountScreen) {
                return 59;
            }
            if (screen == choiceScreen) {
                int choice;
                // A selected index of -1 gives no topic. Indexes 1 to 3 give 48 to 50, and 0 or
                // any other index gives 51.
                switch (choice = AppState.selectedIndex(choiceValues, 0)) {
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
            if (screen == themeScreen) {
                // An eventCode with no case here does not return. It falls through to the checks
                // below and reaches -1 unless another field holds this screen.
                switch (eventCode) {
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
            if (screen == noteScreen) {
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
            if (screen == settingsScreen) {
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
        if (this.fb == null) {
            this.fb = new FormBuilder(this, this.model.getDisplay());
        }
        // Commands and images are rebuilt on every call, so the fields refer to new objects
        // afterwards.
        createCommands();
        loadImages();
    }

    /**
     * Creates every shared command. createTextScreen and createAboutScreen attach backCommand3 and
     * backCommand2, so this must run before either screen is built. Several calls discard their
     * result, so no field keeps those commands. Some labels repeat: string 57 for backCommand2 and
     * doneCommand, 308 for acceptCommand and cancelCommand, and 141 for downCommand and
     * openCommand. backCommand2 and doneCommand get identical arguments but are still two separate
     * objects.
     */
    public final void createCommands() {
        // Each call passes a label string id, then two integers that differ per command.
        this.selectCommand = this.fb.createCommand(this.model.getString(83), 1, 0);
        this.okCommand = this.fb.createCommand(this.model.getString(143), 4, 0);
        this.backCommand = this.fb.createCommand(this.model.getString(320), 4, 0);
        this.backCommand2 = this.fb.createCommand(this.model.getString(57), 2, 90);
        this.doneCommand = this.fb.createCommand(this.model.getString(57), 2, 90);
        this.acceptCommand = this.fb.createCommand(this.model.getString(308), 2, 5);
        this.refreshCommand2 = this.fb.createCommand(this.model.getString(23), 4, 90);
        this.addCommand = this.fb.createCommand(this.model.getString(120), 4, 0);
        this.cancelCommand = this.fb.createCommand(this.model.getString(308), 4, 5);
        this.exitCommand = this.fb.createCommand(this.model.getString(194), 4, 80);
        this.clearCommand = this.fb.createCommand(this.model.getString(277), 4, 90);
        this.fb.createCommand(this.model.getString(327), 4, 50);
        this.copyCommand2 = this.fb.createCommand(this.model.getString(228), 4, 80);
        this.importCommand = this.fb.createCommand(this.model.getString(187), 4, 10);
        this.cancelCommand2 = this.fb.createCommand(this.model.getString(15), 4, 15);
        this.fb.createCommand(this.model.getString(35), 4, 10);
        this.upCommand = this.fb.createCommand(this.model.getString(261), 4, 15);
        this.downCommand = this.fb.createCommand(this.model.getString(141), 4, 16);
        this.fb.createCommand(this.model.getString(373), 4, 20);
        this.fb.createCommand(this.model.getString(273), 4, 21);
        this.fb.createCommand(this.model.getString(364), 4, 25);
        this.openCommand = this.fb.createCommand(this.model.getString(141), 4, 20);
        this.renameCommand = this.fb.createCommand(this.model.getString(132), 4, 0);
        this.deleteCommand = this.fb.createCommand(this.model.getString(118), 4, 60);
        this.searchCommand = this.fb.createCommand(this.model.getString(338), 4, 6);
        this.backCommand3 = this.fb.createCommand(this.model.getString(280), 3, 10);
        this.exitCommand2 = this.fb.createCommand(this.model.getString(66), 7, 100);
        this.confirmCommand2 = this.fb.createCommand(this.model.getString(73), 5, 98);
        this.fb.createCommand(this.model.getString(174), 4, 18);
        this.fb.createCommand(this.model.getString(327), 4, 18);
        this.fb.createCommand(this.model.getString(173), 4, 7);
        this.moveCommand = this.fb.createCommand(this.model.getString(147), 4, 92);
        this.resetCommand = this.fb.createCommand(this.model.getString(236), 4, 5);
        this.reviewCommand = this.fb.createCommand(this.model.getString(276), 4, 0);
        this.forwardCommand = this.fb.createCommand(this.model.getString(347), 4, 18);
        this.markReadCommand = this.fb.createCommand(this.model.getString(162), 4, 10);
        this.markFlaggedCommand = this.fb.createCommand(this.model.getString(0), 4, 12);
        this.archiveCommand = this.fb.createCommand(this.model.getString(275), 4, 15);
        this.confirmCommand = this.fb.createCommand(this.model.getString(216), 4, 75);
        this.fb.createCommand(this.model.getString(115), 4, 20);
        this.fb.createCommand(this.model.getString(361), 4, 65);
        this.fb.createCommand(this.model.getString(232), 4, 66);
        this.replyCommand = this.fb.createCommand(this.model.getString(297), 4, 68);
        this.printCommand = this.fb.createCommand(this.model.getString(189), 4, 69);
        this.nextPageCommand = this.fb.createCommand(this.model.getString(355), 4, 70);
        this.prevPageCommand = this.fb.createCommand(this.model.getString(244), 4, 72);
        this.copyCommand = this.fb.createCommand(this.model.getString(170), 4, 74);
        this.moveToFolderCommand = this.fb.createCommand(this.model.getString(171), 4, 75);
        this.nextItemCommand = this.fb.createCommand(this.model.getString(392), 4, 79);
        this.prevItemCommand = this.fb.createCommand(this.model.getString(395), 4, 80);
        this.newMessageCommand = this.fb.createCommand(this.model.getString(181), 4, 82);
        this.newFolderCommand = this.fb.createCommand(this.model.getString(30), 4, 83);
        this.newContactCommand = this.fb.createCommand(this.model.getString(24), 4, 84);
        this.newMailCommand = this.fb.createCommand(this.model.getString(239), 4, 85);
        this.editRecipientsCommand = this.fb.createCommand(this.model.getString(103), 4, 86);
        this.newRecipientCommand = this.fb.createCommand(this.model.getString(49), 4, 87);
        this.clearTextCommand = this.fb.createCommand(this.model.getString(87), 4, 4);
        this.detailsCommand = this.fb.createCommand(this.model.getString(198), 4, 6);
        this.connectCommand = this.fb.createCommand(this.model.getString(190), 4, 68);
        this.attachCommand = this.fb.createCommand(this.model.getString(260), 4, 65);
        this.refreshCommand = this.fb.createCommand(this.model.getString(281), 4, 96);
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
     * Records keyCode in lastKeyCode before building the form, so the value is set even if
     * building fails afterwards.
     */
    public final Object createTextScreen(String text, int keyCode) {
        this.lastKeyCode = keyCode;

        Object form = this.fb.createForm(this.model.getString(185));

        // The form is initialized before any content is appended.
        this.fb.initForm(form);
        this.fb.append(form, (Object) text);

        // backCommand3 is null until createCommands has run, so this screen must not be built
        // before initScreens.
        this.fb.addCommand(form, this.backCommand3);

        return form;
    }

    /**
     * Builds the screen showing the MIDlet name, version and vendor.
     */
    public final Object createAboutScreen() {
        Object form = this.fb.createForm(this.model.getString(215));
        // The name, version and vendor each take their own line, then a blank line, string 329, a
        // blank line and string 160, and the text ends with two newlines. getAppProperty returns
        // null for an attribute missing from the descriptor or manifest, and StringBuffer.append
        // then writes the four characters "null" in its place.
        String text = new StringBuffer().append(getAppProperty("MIDlet-Name")).append("\n")
                .append(getAppProperty("MIDlet-Version")).append("\n")
                .append(getAppProperty("MIDlet-Vendor")).append("\n").append("\n").append(this.model.getString(329))
                .append("\n").append("\n").append(this.model.getString(160)).append("\n").append("\n").toString();
        this.fb.append(form, (Object) text);
        // backCommand2 is null until createCommands has run, so this screen must not be built
        // before initScreens.
        this.fb.addCommand(form, this.backCommand2);
        return form;
    }
}
