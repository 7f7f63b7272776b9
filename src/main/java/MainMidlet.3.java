import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    public FormBuilder formBuilder;
    public AppState model;
    public Object startScreen;
    public Object introScreen;
    public Object accountScreen;
    public Object loginScreen;
    public Object confirmScreen;
    public Object registerScreen;
    public Object registerConfirmScreen;
    public Object codeScreen;
    public Object auxiliaryScreen;
    public Object firstPromptScreen;
    public Object secondPromptScreen;
    public Object choicePromptScreen;
    public Object mainScreen;
    public Object secondaryScreen;
    public Object tertiaryScreen;
    public Object profileScreen;
    public Object optionEditScreen;
    public Object historyScreen;
    public Object inboxScreen;
    public Object contactsScreen;
    public Object settingsScreen;
    public Object composeScreen;
    public Object valueEditScreen;
    public Object pendingScreen;
    public Object searchScreen;
    public Object statusScreen;
    public Object toolsScreen;
    public Object serviceMenuScreen;
    public Object categoryListScreen;
    public Object categoryScreen;
    public Object groupListScreen;
    public Object itemListScreen;
    public Object itemDetailScreen;
    public Object resultScreen;
    public Object activeAlert;
    public Object loginField;
    public Object codeField;
    public Object composeField;
    public Object valueField;
    public Object choiceField;
    public Command okCmd;
    public Command nextCmd;
    public Command backCmd;
    public Command acceptCmd;
    public Command declineCmd;
    public Command exitCmd;
    public Command menuCmd;
    public Command optionsCmd;
    public Command sendCmd;
    public Command cancelCmd;
    public Command infoCmd;
    public Command firstPromptAcceptCmd;
    public Command secondPromptAcceptCmd;
    public Command choicePromptAcceptCmd;
    public Command openCmd;
    public int codeValue = -1;
    public int cursorGroup = -1;
    public int cursorIndex = -1;
    public Vector pendingValues;
    public Object[] pendingData;
    public Image[] smiles;
    public int lastCommand = -1;
    public boolean primaryEnabled = false;
    public boolean buttonsActivated = false;

    /** Shows the screen that belongs to a state change reported by the model. */
    public final void handleUpdate(int i) {
        new StringBuffer().append("handle updateR in Midlet. (state: 0x").append(Integer.toHexString(i)).append(")")
                .toString();
        switch (i) {
            case 1:
                // The form builder is created lazily. Cases 4, 32 and 64 set the display directly
                // and never need it.
                if (formBuilder == null) {
                    createFormBuilder();
                }
                loginScreen = buildLoginScreen();
                formBuilder.setScreen(loginScreen);
                return;
            case 2:
                if (formBuilder == null) {
                    createFormBuilder();
                }
                registerScreen = buildRegisterScreen(!model.hasFlag(2048), model.hasFlag(128));
                formBuilder.setScreen(registerScreen);
                return;
            case 4:
                introScreen = buildIntroScreen();
                display.setCurrent((Displayable) introScreen);
                return;
            case 16:
                if (formBuilder == null) {
                    createFormBuilder();
                }
                activeAlert = buildWaitScreen(model.getString(406), 1520);
                formBuilder.setScreen(activeAlert);
                model.setStatus(model.currentState, true);
                return;
            case 32:
                startScreen = buildStartScreen();
                display.setCurrent((Displayable) startScreen);
                return;
            case 64:
                {
                    lastCommand = 1283;
                    Form form = new Form(model.getString(185));
                    Displayable displayable = form;
                    form.append(model.getString(29));
                    cancelCmd = new Command(model.getString(280), 3, 10);
                    displayable.addCommand(cancelCmd);
                    displayable.setCommandListener(this);
                    activeAlert = displayable;
                    display.setCurrent(displayable);
                    model.setMode(0, false);
                    return;
                }
            case 128:
                if (formBuilder == null) {
                    createFormBuilder();
                }
                // Inside one begin/end update, the top screen is popped and replaced by the
                // confirm screen, so it is never stacked on top of the previous one.
                formBuilder.beginUpdate();
                formBuilder.goBack(1);
                confirmScreen = buildConfirmScreen(model.pendingConfirmation);
                formBuilder.setScreen(confirmScreen);
                formBuilder.endUpdate();
                return;
            case 256:
                if (formBuilder == null) {
                    createFormBuilder();
                }
                // The stored account is shown only when both name and key are non-empty. Otherwise
                // a wait screen is shown while the account is requested.
                if (model.accountName.length() != 0 && model.accountKey.length() != 0) {
                    formBuilder.goBack(1);
                    accountScreen = buildAccountScreen(model.accountName, model.accountKey);
                    formBuilder.setScreen(accountScreen);
                    return;
                }
                activeAlert = buildWaitScreen(model.getString(406), 1288);
                formBuilder.setScreen(activeAlert);
                model.requestAccount();
                return;
            // Falls through into case 512, so state 2048 runs prepareExit and then closes the app
            // as well.
            case 2048:
                model.prepareExit();
            case 512:
                closeApp();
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
        Object o;
        // The source screen is the one the form builder shows when it exists, otherwise the
        // displayable the platform passed in. It is captured once, so screens rebuilt by a handler
        // below are never mistaken for the source of this command.
        if ((o = formBuilder == null ? displayable : formBuilder.currentScreen()) == mainScreen) {
            handleMainCommand(command);
        }
        // Every handler receives every command and ignores screens that are not its own.
        // handleSetupCommand also checks exitCmd on any screen, so exit works everywhere.
        handleSetupCommand(command, o);
        handleDialogCommand(command, o);
        handleFormCommand(command, o);
        handleListCommand(command, o);
        handleMenuCommand(command, o);
    }

    /**
     * Handles list screens. codeValue holds the chosen group and cursorGroup the chosen item. Each
     * is -1 while unset, and both feed the info lookups below.
     */
    public final void handleListCommand(Command command, Object o) {
        if (o == serviceMenuScreen) {
            int index = formBuilder.indexOf(serviceMenuScreen);
            // Service menu selections are dropped while the app is busy.
            if ((command == List.SELECT_COMMAND || command == okCmd) && !isBusy()) {
                switch (index) {
                    case 0:
                        // A new selection starts with no pending values and both cursors at -1.
                        pendingValues = new Vector<>();
                        cursorGroup = -1;
                        codeValue = -1;
                        showNextLevel();
                        break;
                    case 1:
                        activeAlert = buildWaitScreen(model.getString(406), 512);
                        showScreen(activeAlert);
                        model.requestItems();
                        break;
                    case 2:
                        activeAlert = buildWaitScreen(model.getString(406), 513);
                        showScreen(activeAlert);
                        model.requestMoreItems();
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Category and group lists react only once primaryEnabled or buttonsActivated is set.
        // Until then their commands do nothing.
        if (o == categoryListScreen && primaryEnabled) {
            int index = formBuilder.indexOf(categoryListScreen);
            if (command == List.SELECT_COMMAND || command == openCmd) {
                categoryScreen = buildCategoryScreen(model.categories[index]);
                showScreen(categoryScreen);
            }
            return;
        }
        if (o == groupListScreen && buttonsActivated) {
            int index = formBuilder.indexOf(groupListScreen);
            if (command == List.SELECT_COMMAND || command == okCmd) {
                codeValue = index;
                showNextLevel();
            }
            return;
        }
        if (o == itemListScreen) {
            int index = formBuilder.indexOf(itemListScreen);
            if (command == List.SELECT_COMMAND || command == okCmd) {
                cursorGroup = index;
                showNextLevel();
            }
            if (command == infoCmd) {
                // Requires codeValue to be a valid group index, which the group list sets before
                // this screen is reached.
                showAlert(model.getString(73), model.groupInfo[codeValue][2], AlertType.INFO);
                command = null;
            }
            // Going back from the item list clears the chosen group.
            if (command == backCmd) {
                codeValue = -1;
            }
            return;
        }
        if (o == itemDetailScreen) {
            if (command == okCmd) {
                submitSelection();
            }
            if (command == infoCmd) {
                // Needs both codeValue and cursorGroup set, which holds once an item was chosen
                // from the item list.
                showAlert(model.getString(73), model.itemInfo[codeValue][cursorGroup][2][0][0][0], AlertType.INFO);
                command = null;
            }
            if (command == backCmd) {
                // Going back from item detail drops the chosen item and any values collected for
                // it.
                cursorGroup = -1;
                pendingValues = new Vector<>();
                return;
            }
        } else if (o == resultScreen && command == okCmd) {
            // Pops screens until the group list is on top again.
            while (formBuilder.currentScreen() != groupListScreen) {
                formBuilder.goBack(1);
            }
        }
    }

    /**
     * Handles form screens. Most screens delegate to their own handler and return.
     */
    public final void handleFormCommand(Command command, Object o) {
        if (o == historyScreen) {
            handleHistoryCommand(command);
            return;
        }
        if (o == statusScreen) {
            handleStatusCommand(command);
            return;
        }
        if (o == searchScreen) {
            handleSearchCommand(command);
            return;
        }
        if (o == toolsScreen) {
            handleToolsCommand(command);
            return;
        }
        if (o == inboxScreen) {
            handleInboxCommand(command);
            return;
        }
        if (o == settingsScreen) {
            handleSettingsCommand(command);
            return;
        }
        if (o == profileScreen) {
            handleProfileCommand(command);
            return;
        }
        if (o == contactsScreen) {
            handleContactsCommand(command);
            return;
        }
        if (o == composeScreen) {
            if (command == sendCmd) {
                String s;
                // An empty message shows an alert and leaves the compose screen open.
                if ((s = formBuilder.getText(composeField)).length() > 0) {
                    // The compose screen is swapped for a cancellable wait screen in one batch.
                    formBuilder.beginUpdate();
                    formBuilder.goBack(1);
                    activeAlert = buildWaitScreen(model.getString(406), 0);
                    formBuilder.setScreen(activeAlert);
                    formBuilder.addCommand(activeAlert, cancelCmd);
                    // A negative cursorIndex posts the text without a recipient. Otherwise the
                    // first field of the recipient at that index is the target.
                    if (cursorIndex < 0) {
                        model.postText(s);
                    } else {
                        String[] ss = (String[]) model.recipients.elementAt(cursorIndex);
                        model.submitText(AppState.getField(ss, 0), s);
                    }
                    formBuilder.endUpdate();
                } else {
                    showAlert(model.getString(41), model.getString(383), AlertType.INFO);
                }
                return;
            }
        } else {
            if (o == pendingScreen) {
                handlePendingCommand(command);
                return;
            }
            if (o == valueEditScreen) {
                if (command == okCmd) {
                    // The value editor writes slot 8 of pendingData and the option editor writes
                    // slot 9. Each then adds the row to the pending screen.
                    pendingData[8] = AppState.toValue(formBuilder.getText(valueField));
                    formBuilder.beginUpdate();
                    formBuilder.selectItem(pendingScreen);
                    addRow(pendingScreen, pendingData);
                    formBuilder.endUpdate();
                }
                // The editor closes on any command, with or without saving.
                formBuilder.goBack(1);
                return;
            }
            if (o == optionEditScreen) {
                if (command == okCmd) {
                    pendingData[9] = formBuilder.getSelectedValue(optionEditScreen);
                    formBuilder.beginUpdate();
                    formBuilder.selectItem(pendingScreen);
                    addRow(pendingScreen, pendingData);
                    formBuilder.endUpdate();
                }
                formBuilder.goBack(1);
            }
        }
    }

    /**
     * Handles the sign-up and start flow screens, the three prompts and the exit command.
     */
    public final void handleSetupCommand(Command command, Object o) {
        if (o == startScreen) {
            if (command == nextCmd) {
                model.start(0);
            }
        } else if (o == introScreen) {
            if (command == okCmd) {
                model.confirmStart();
                model.setStatus(129, false);
                requestUpdate(1);
            }
        } else if (o == loginScreen) {
            if (command == nextCmd) {
                String s;
                // A login needs at least four characters; anything shorter stays on this screen
                // with an alert.
                if ((s = formBuilder.getText(loginField)).length() > 3) {
                    activeAlert = buildWaitScreen(model.getString(406), 1284);
                    formBuilder.setScreen(activeAlert);
                    // The login text goes out with an empty second argument.
                    model.submitText(formBuilder.getText(loginField), "");
                } else {
                    showAlert(model.getString(41), model.getString(250), AlertType.INFO);
                }
            }
        } else if (o == confirmScreen) {
            if (command == acceptCmd) {
                activeAlert = buildWaitScreen(model.getString(406), 1285);
                formBuilder.setScreen(activeAlert);
                model.confirmPending();
            }
            if (command == declineCmd) {
                formBuilder.goBack(1);
            }
        } else if (o == registerScreen) {
            if (command == nextCmd) {
                registerConfirmScreen = buildRegisterConfirmScreen();
                formBuilder.setScreen(registerConfirmScreen);
            }
        } else if (o == registerConfirmScreen) {
            if (command == declineCmd) {
                activeAlert = buildWaitScreen(model.getString(406), 1286);
                formBuilder.setScreen(activeAlert);
                model.declinePending();
            }
            if (command == acceptCmd) {
                codeScreen = buildCodeScreen();
                formBuilder.setScreen(codeScreen);
            }
        } else if (o == accountScreen) {
            if (command == acceptCmd) {
                model.useAccount();
            }
        } else if (o == codeScreen && command == okCmd) {
            String s;
            // pad a non-empty code with leading zeros to four characters
            for (s = formBuilder.getText(codeField); s.length() > 0 && s.length() < 4; s = new StringBuffer().append("0").append(s)
                    .toString()) {}
            // Padding lifts entries of one to three characters to four, so only an empty field
            // reaches the alert. The model receives the field text as typed, not the padded copy.
            if (s.length() >= 4) {
                activeAlert = buildWaitScreen(model.getString(406), 1287);
                formBuilder.setScreen(activeAlert);
                model.submitCode(formBuilder.getText(codeField));
            } else {
                showAlert(model.getString(41), model.getString(339), AlertType.INFO);
            }
        }
        // These prompt checks sit outside the else-if chain above. Any command from a prompt
        // clears its status bit and requests update 1, whether or not it was the accept command.
        if (o == firstPromptScreen) {
            model.setStatus(512, false);
            if (firstPromptAcceptCmd != null && command == firstPromptAcceptCmd) {
                activeAlert = buildWaitScreen(model.getString(406), 0);
                formBuilder.setScreen(activeAlert);
                model.acceptFirstPrompt();
            }
            requestUpdate(1);
        }
        if (o == secondPromptScreen) {
            model.setStatus(1024, false);
            if (secondPromptAcceptCmd != null && command == secondPromptAcceptCmd) {
                activeAlert = buildWaitScreen(model.getString(406), 0);
                formBuilder.setScreen(activeAlert);
                model.acceptSecondPrompt();
            }
            requestUpdate(1);
        }
        if (o == choicePromptScreen) {
            model.setStatus(65537, false);
            if (choicePromptAcceptCmd != null && command == choicePromptAcceptCmd) {
                activeAlert = buildWaitScreen(model.getString(406), 0);
                formBuilder.setScreen(activeAlert);
                // A null choiceCodes array sends -1 as the choice code. Otherwise the selected
                // index of choiceField picks the code.
                model.acceptChoicePrompt(model.promptTarget, model.choiceCodes != null ? model.choiceCodes[formBuilder.indexOf(choiceField)] : (byte) -1);
            }
            requestUpdate(1);
        }
        if (command == exitCmd) {
            model.quit();
        }
    }
}
