import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Command handling is split into handlers that each test for their own commands. The integer
 * indices default to -1, meaning nothing is selected.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    public FormBuilder formBuilder;
    public AppState model;
    public Object loginScreen;
    public Object registerScreen;
    public Object theCard2;
    public Object settingsScreen;
    public Object addressScreen;
    public Object composeScreen;
    public Object currentItem2;
    public Object codeScreen;
    public Object confirmForm;
    public Object attachForm;
    public Object screenBuffer;
    public Object choiceScreen;
    public Object aboutItem;
    public Object composeForm;
    public Object bonusScreen;
    public Object activeAlert;
    public Object optionsList;
    public Object filterScreen;
    public Object renameForm;
    public Object fontScreen;
    public Object conversationForm;
    public Object searchForm;
    public Object confirmScreen;
    public Object alertForm;
    public Object alertScreen;
    public Object nameInput2;
    public Object fontInput;
    public Object addressInput;
    public Object folderChoice;
    public Command okCommand;
    public Command backCommand;
    public Command backCommand2;
    public Command openCommand;
    public Command renameCommand;
    public Command deleteCommand;
    public Command backCommand3;
    public Command confirmCommand2;
    public Command refreshCommand;
    public Command searchCommand;
    public Command selectCommand;
    public Command editRecipientsCommand;
    public Command newRecipientCommand;
    public Command newFolderCommand;
    public Command newContactCommand;
    public Command newMailCommand;
    public Command attachCommand;
    public Command reviewCommand;
    public Command nextPageCommand;
    public Command prevPageCommand;
    public Command newMessageCommand;
    public int selectedIndex = -1;
    public int pendingIndex = -1;
    public int messengerIndex = -1;
    public int itemIndex = -1;
    public int headerCount = -1;
    public int cursorRow = -1;
    public boolean suppressEvents = false;

    public Object[] currentRecord;
    public Object[] entryFields;
    public Image[] icons;
    public Image[] largeIcons;

    public boolean[] featureFlags = new boolean[73];
    public Hashtable activeTable, inboxTable, outboxTable, draftTable;
    private String[][][] currentMessageBody;
    private byte pendingAction = 0;
    public Vector entryList;
    public int depth, navDepth;
    public boolean autoReply = false;
    public String[] columnLabels;
    public int pageIndex = 0;
    public boolean loadingPage;


    public final Object buildListForm(boolean showHint, boolean showFolders, Vector folders) {
        Object f = formBuilder.createForm(model.getString(56));
        // Choice entries are added in the same order as folders, so a choice index below the last
        // entry is also an index into entryList.
        entryList = folders;
        if (showHint)
            formBuilder.append(f, model.getString(411) + "\n");
        if (showFolders) {
            folderChoice = formBuilder.createChoiceGroup(model.getString(409), 1);
            for (int i = 0; i < folders.size(); i++) {
                String[] folder = (String[]) folders.elementAt(i);
                formBuilder.appendElement(folderChoice, folder[0], null);
            }
            formBuilder.appendElement(folderChoice, model.getString(336), null);
            formBuilder.append(f, folderChoice);
        } else
            folderChoice = null;
        addressInput = formBuilder.createTextField(model.getString(330), "", 255, 0);
        formBuilder.append(f, addressInput);
        formBuilder.append(f, model.getString(418));
        formBuilder.addCommand(f, okCommand);
        formBuilder.addCommand(f, confirmCommand2);
        formBuilder.addCommand(f, backCommand2);
        return f;
    }

    public final void handleMainCommand(Command k) {
        if (k == okCommand) {
            String[] selAddress = null;
            // the last choice entry means "type an address"
            if (folderChoice == null || formBuilder.getSelectedIndex(folderChoice) == formBuilder.size(folderChoice) - 1) {
                String address = formBuilder.getText(addressInput);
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
                selAddress = model.createAddress(0, address + model.getString(418), "", 0);
            } else
                selAddress = (String[]) entryList.elementAt(formBuilder.getSelectedIndex(folderChoice));
            // The stack is unwound and the wait screen shown inside one update. This happens
            // before submitAddress, so the wait screen is already current when the request starts.
            formBuilder.beginUpdate();
            formBuilder.backTo(1);
            alertScreen = createTextScreen(model.getString(406), 0);
            formBuilder.setCurrent(alertScreen);
            formBuilder.endUpdate();
            model.submitAddress(selAddress);
        }
        if (k == backCommand2)
            formBuilder.backTo(1);
    }

    public final String getSubjectText(Object[] curMsg) {
        String subject = (String) curMsg[9];
        // Subjects are cut to 15 characters for display.
        return AppState.truncate(subject, 15);
    }

    public final void showMessage(int msgType, byte type, boolean allAuth, boolean showCC) {
        if (showNetworkError())
            return;
        model.messageType = type;
        // navDepth starts at 1 and is increased once per screen pushed here. The edit and view
        // handlers keep it in step, and backCommand2 lowers it.
        navDepth = 1;
        depth = msgType;
        autoReply = allAuth;

        new StringBuffer().append("new message with type: ").append(type).toString();

        if (type < 0) {
            optionsList = createCategoryForm(true, showCC);
            showScreen(optionsList);
            return;
        }

        Vector toAddresses = new Vector();
        Vector ccAddresses = new Vector();

        // A type other than 1 needs feature 4097 enabled. Without it the timer form is shown and
        // no message is prepared.
        if (model.messageType != 1 && !model.isEnabled(4097)) {
            alertForm = buildTimerForm(true);
            showScreen(alertForm);
            return;
        }

        // A draft already held in entryFields is kept. A new message is built only when there is
        // none.
        if (entryFields == null) {
            Vector recipients = new Vector();
            if (selectedIndex >= 0) {
                String[][][] alias = (String[][][]) model.threads.elementAt(selectedIndex);
                String[][] originalRecipients = model.getRecipients(alias);
                String[][] explicitRecipients = model.getExplicitRecipients(alias);

                // When allAuth is set on a group thread, every original recipient is added.
                // Otherwise a single recipient is added, and messengerIndex takes precedence over
                // pendingIndex. With no thread selected, no thread recipient is added.
                if (allAuth && model.isGroupThread(alias))
                    for (int i = 0; i < originalRecipients.length; i++)
                        recipients.addElement(model.createAddress(0, originalRecipients[i][0], model.getThreadName(alias), 0));
                else {
                    if (messengerIndex >= 0)
                        recipients.addElement(model.createAddress(1, explicitRecipients[messengerIndex][0], model.getThreadName(alias), 0));
                    else if (pendingIndex >= 0)
                        recipients.addElement(model.createAddress(0, originalRecipients[pendingIndex][0], model.getThreadName(alias), 0));
                }
            }
            if (model.accountMode == 1 && model.ownAddress != "")
                recipients.addElement(model.createAddress(1 | 0x40000000, model.ownAddress, model.ownAddress, 0));
            entryFields = model.createMessage(model.createAddress(1, model.accountLogin, model.accountName, 0), recipients,
                    (model.messageType == 1 ? 2 : 1), 2, 0, 0, 1,
                    (int) (System.currentTimeMillis() / 1000), 48, "", "", "", "", new Vector());
        }

        indexEntries();
        if (model.messageType == 2) {

            if (depth == 1 || depth == 4)
                entryFields[8] = model.getString(263) + " " + (String) entryFields[8];

            else if (depth == 2)
                entryFields[8] = model.getString(388) + " "
                        + (String) entryFields[8];
            confirmScreen = buildSettingsForm();
            formBuilder.setText(fontInput, (String) entryFields[8]);
            updateSummaryFields((Vector) entryFields[1]);
            if (((String) entryFields[6]) != "") {
                formBuilder.append(confirmScreen, model.getString(259));
            }
            showScreen(confirmScreen);
        } else {
            composeForm = createInputBox(model.messageType, backCommand, backCommand2);
            showScreen(composeForm);
        }

        navDepth++;
    }

    public final void updateFlags() {
        // Depths 1 and 4 set flag value 2 and depth 2 sets flag value 4. Other depths change no
        // flag, but the store modes below are set in every case.
        if (depth == 1 || depth == 4) {
            Object[] record = currentRecord;
            int flags = model.getFlags(record);
            flags |= 2;
            model.setFlags(record, flags, true);
            if (filterScreen != null) {
                formBuilder.beginUpdate();
                formBuilder.clear(filterScreen);
                fillPage(filterScreen, columnLabels, pageIndex);
                formBuilder.endUpdate();
            }
        }
        if (depth == 2) {
            Object[] record = currentRecord;
            int flags = model.getFlags(record);
            flags |= 4;
            model.setFlags(record, flags, true);
            if (filterScreen != null) {
                formBuilder.beginUpdate();
                formBuilder.clear(filterScreen);
                fillPage(filterScreen, columnLabels, pageIndex);
                formBuilder.endUpdate();
            }
        }
        setStoreMode(5);
        setStoreMode(6);
    }

    public final void saveEntry(Object mgs, boolean marked) {
        Object[] curMsg = getSelectedRecord();
        if (itemIndex >= 0) {
            int flags = model.getFlags(curMsg);
            // Bit value 1 is cleared first so that it ends up set exactly when marked is true.
            flags = flags & ~1;
            if (marked)
                flags |= 1;
            model.setFlags(curMsg, flags, true);

            formBuilder.setRow(filterScreen, itemIndex,
                    getRecordIcon(curMsg),
                    model.getSender(curMsg),
                    model.formatDate((long) ((Integer) curMsg[12]).intValue(), true),
                    (String) curMsg[8],
                    null);
        } else {
            showAlert(model.getString(41), model.getString(210), AlertType.INFO);
        }
    }

    public final Object createInputBox(int activity, Command mainCommand, Command otherCommand) {
        int maxSize;
        // Activity 1 limits the text to 480 characters. Every other activity allows 20048.
        if (activity == 1) {
            maxSize = 480;
        } else {
            maxSize = 20048;
        }

        TextBox inputField = formBuilder.createTextBox(model.getString(342), "", maxSize, 0);
        formBuilder.addCommand(inputField, confirmCommand2);
        formBuilder.addCommand(inputField, otherCommand);
        formBuilder.addCommand(inputField, mainCommand);
        return inputField;
    }

    public final void handleEditCommand(Command k) {
        if (k == backCommand) {
            byte type = model.messageType;
            // Here backCommand stores the typed text and moves forward to the next screen,
            // increasing navDepth. Depths other than 1, 2 and 4 choose their form by message type.
            if (depth == 1 || depth == 4) {
                entryFields[9] = formBuilder.getBoxText(composeForm);
                indexEntries();
                conversationForm = buildMessageForm(entryFields);
                showScreen(conversationForm);
                navDepth++;
            } else if (depth == 2) {
                pendingAction = 4;
                confirmForm = createMainForm(model.getString(37), true, true,
                        true, backCommand);

                showScreen(confirmForm);
                navDepth++;
            } else {
                pendingAction = 4;
                if (type == 1) {
                    confirmForm = createMainForm(model.getString(68), true, false, true, reviewCommand);
                    formBuilder.addCommand(confirmForm, attachCommand);
                } else
                    confirmForm = createMainForm(model.getString(37), true, true, true,
                            backCommand);

                showScreen(confirmForm);
                navDepth++;
            }
        }
        if (k == backCommand2)
            navDepth--;
    }

    public final void addRow(Object form, Object[] mgs) {
        String title = model.getSummary(mgs);
        formBuilder.append(form, title);
    }

    public final Object buildMessageForm(final Object[] mgs) {
        entryFields = mgs;

        // Only the table activeTable currently refers to survives as inboxTable. outboxTable and
        // draftTable always start empty here, even right after indexEntries has filled them.
        inboxTable = activeTable;
        outboxTable = new Hashtable();
        draftTable = new Hashtable();

        Object newForm = formBuilder.createForm(model.getString(342));
        addRow(newForm, mgs);

        formBuilder.addCommand(newForm, reviewCommand);
        formBuilder.addCommand(newForm, newFolderCommand);
        formBuilder.addCommand(newForm, newContactCommand);
        formBuilder.addCommand(newForm, newMailCommand);
        formBuilder.addCommand(newForm, editRecipientsCommand);
        formBuilder.addCommand(newForm, newRecipientCommand);
        formBuilder.addHotkey(newForm, 86);
        formBuilder.addCommand(newForm, confirmCommand2);
        formBuilder.addCommand(newForm, backCommand2);

        return newForm;
    }

    public final void handleViewCommand(Command k) {
        int oldSelection = selectedIndex;
        // While a command runs here, selectedIndex reads -1. The previous value is put back at the
        // end of the method.
        selectedIndex = -1;

        if (k == reviewCommand) {
            Vector addresses = (Vector) entryFields[1];
            // A message with no recipients is never sent; an alert is shown instead.
            if (addresses.size() == 0) {
                showAlert(model.getString(41), model.getString(97), AlertType.INFO);
            } else {
                // suppressEvents is raised only while the stack unwinds to navDepth.
                suppressEvents = true;
                formBuilder.backTo(navDepth);
                suppressEvents = false;
                alertScreen = createTextScreen(model.getString(406), 0);
                showScreen(alertScreen);
                // The flags are marked and the store modes set before sendMessage is called, with
                // the wait screen already current.
                updateFlags();
                model.sendMessage(entryFields);
            }
        }
        if (k == editRecipientsCommand) {
            fontScreen = buildLoginForm(true);
            formBuilder.setText(fontInput, (String) entryFields[8]);
            showScreen(fontScreen);
        }
        if (k == newRecipientCommand) {
            bonusScreen = createInputBox(model.messageType, okCommand, backCommand3);
            formBuilder.setBoxText(bonusScreen, (String) entryFields[9]);
            showScreen(bonusScreen);
        }
        if (k == newFolderCommand) {
            pendingAction = 7;
            confirmForm = createMainForm(model.getString(37), true, true, true, null);
            // pendingAction and activeTable must both be set before fillItems, which fills the
            // form from activeTable. Actions 7, 8 and 9 pair with inboxTable, outboxTable and
            // draftTable respectively.
            activeTable = inboxTable;
            formBuilder.beginUpdate();
            formBuilder.clear(confirmForm);
            fillItems(confirmForm, false);
            showScreen(confirmForm);
            formBuilder.endUpdate();
        }
        if (k == newContactCommand) {
            pendingAction = 8;
            confirmForm = createMainForm(model.getString(25), true, true, true, okCommand);
            activeTable = outboxTable;
            formBuilder.beginUpdate();
            formBuilder.clear(confirmForm);
            fillItems(confirmForm, false);
            formBuilder.endUpdate();
            showScreen(confirmForm);
        }
        if (k == newMailCommand) {
            pendingAction = 9;
            confirmForm = createMainForm(model.getString(296), true, true, true, okCommand);
            activeTable = draftTable;
            formBuilder.beginUpdate();
            formBuilder.clear(confirmForm);
            fillItems(confirmForm, false);
            formBuilder.endUpdate();
            showScreen(confirmForm);
        }

        if (k == backCommand2)
            navDepth--;

        selectedIndex = oldSelection;
    }

    public final void indexEntries() {
        Vector addresses = (Vector) entryFields[1];
        // activeTable and inboxTable refer to the same new table after this line. Recipients with
        // neither bit 30 nor bit 31 set therefore also show up in activeTable.
        inboxTable = activeTable = new Hashtable();
        outboxTable = new Hashtable();
        draftTable = new Hashtable();

        // each recipient goes to one of three tables by its flag bits,
        // keyed by contact id or by the raw number / mail address
        for (int i = 0; i < addresses.size(); i++) {
            String[] address = (String[]) addresses.elementAt(i);
            int flags = AppState.intAt(address, 2);
            boolean isNumber = ((flags & 1) == 0);
            short contactId = isNumber ? model.findContactByNumber(address[0]) : model.findContactByMail(address[0]);

            String[] artificalAddress = isNumber ? model.createNumberContact(address[0], "", (byte) 0,
                    "", (short) 0, (byte) 0, "", (byte) 0) : model.createMailContact(address[0], (byte) 0, (byte) 0);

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
                    entry.addElement(artificalAddress);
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
                    entry.addElement(artificalAddress);
                    outboxTable.put("" + contactId, entry);
                } else
                    outboxTable.put(isNumber ? "_NUM_" + address[0] : "_MAIL_" + address[0], address[0]);
            } else if (((flags & (1 << 31)) != (1 << 31)) && ((flags & (1 << 30)) != (1 << 30))) {
                if (contactId != -1) {
                    Vector entry = new Vector();
                    entry.addElement(artificalAddress);
                    inboxTable.put("" + contactId, entry);
                } else
                    inboxTable.put(isNumber ? "_NUM_" + address[0] : "_MAIL_" + address[0], address[0]);
            }
        }
    }

    public final void setItem(Object form, int index, String text, Image image) {
        // An index past the end is appended at the end rather than at that index. Rows must
        // therefore be set in ascending order with no gaps.
        if (index > formBuilder.size(form) - 1)
            formBuilder.appendElement(form, text, image);
        else
            formBuilder.setElement(form, index, text, image);
    }

    public final void populateMenu(Object form) {
        setItem(form, 0, model.getString(35), largeIcons[11]);
        setItem(form, 1, model.getString(236), largeIcons[12]);
        headerCount = 2;
        appendFolderItems(form);
    }

    public final void appendFolderItems(Object form) {
        int itemNumber = headerCount;
        for (Enumeration e = model.folders.elements(); e.hasMoreElements(); ) {
            String[] folderData = (String[]) e.nextElement();
            String title = folderData[1];
            int unread = AppState.intAt(folderData, 3);
            int total = AppState.intAt(folderData, 2);
            Image image = unread > 0 ? largeIcons[10] : largeIcons[9];
            // The row reads as title (unread/total), for example "Work (3/12)". The icon switches
            // to largeIcons[10] whenever unread is above 0.
            setItem(form, itemNumber++, title + " " + "(" + unread + "/" + total + ")",
                    image);
        }
        // Existing rows are reused and only surplus rows are deleted. This leaves exactly
        // headerCount plus one row per folder.
        while (formBuilder.size(form) > itemNumber)
            formBuilder.deleteElement(form, formBuilder.size(form) - 1);
    }

    public final Object createFolderList() {
        Object newScreen = formBuilder.createList(model.getString(216), 3);
        populateMenu(newScreen);
        // This preselects the first folder row, but only when at least one folder exists.
        if (formBuilder.size(newScreen) > headerCount)
            formBuilder.setSelected(newScreen, headerCount, true);
        formBuilder.setSelectCommand(newScreen, selectCommand);
        formBuilder.addCommand(newScreen, searchCommand);
        formBuilder.addCommand(newScreen, openCommand);
        formBuilder.addCommand(newScreen, deleteCommand);
        formBuilder.addHotkey(newScreen, 65);
        formBuilder.addCommand(newScreen, newMessageCommand);
        formBuilder.addHotkey(newScreen, 82);
        formBuilder.addCommand(newScreen, confirmCommand2);
        formBuilder.addCommand(newScreen, backCommand2);
        return newScreen;
    }

    public final void handleListCommand(Command command) {
        // The first headerCount rows are fixed entries, so folder rows map to model.folders
        // indices starting at 0. With headerCount 2, the first row gives -2 and the second gives
        // -1.
        cursorRow = formBuilder.getSelectedIndex(activeAlert) - headerCount;
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            if (cursorRow < -1) {
                renameForm = createRenameForm();
                showScreen(renameForm);
            } else if (cursorRow < 0)
                showMessage(0, (byte) -1, autoReply, false);
            else {
                pageIndex = 0;
                model.sendRequest(1045, (short) 0, true, null);
            }
        }
        if (command == searchCommand) {
            searchForm = buildSearchForm();
            showScreen(searchForm);
        }
        if (command == openCommand) {
            if (cursorRow < 0)
                showAlert(model.getString(41), model.getString(156), AlertType.INFO);
            else {
                renameForm = createRenameForm();
                String[] folder = (String[]) model.folders.elementAt(cursorRow);
                formBuilder.setText(nameInput2, folder[1]);
                showScreen(renameForm);
            }
        }
        if (command == newMessageCommand && !showNetworkError()) {
            alertScreen = createTextScreen(model.getString(406), 1026);
            showScreen(alertScreen);
            model.sendRequest(1044, (short) 0, true, null);
        }
        if (command == deleteCommand) {
            if (cursorRow < 0) {
                showAlert(model.getString(41), model.getString(156), AlertType.INFO);
                return;
            }
            showHelpEntry(16);
        }
    }

    public final Object createRenameForm() {
        Object form = formBuilder.createForm(model.getString(69));
        nameInput2 = formBuilder.createTextField(model.getString(330), "",
                255, 0);
        formBuilder.append(form, nameInput2);
        formBuilder.addCommand(form, renameCommand);
        formBuilder.addCommand(form, confirmCommand2);
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    public final void refreshScreen() {
        formBuilder.beginUpdate();
        if (filterScreen != null)
            fillPage(filterScreen, columnLabels, pageIndex);
        fillCommunicatorList(currentItem2);
        formBuilder.endUpdate();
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
        int countPages = total % 20 == 0 ? total / 20 : (total / 20 + 1);
        if (countPages == 0)
            countPages = 1;

        String caption = "";

        if (AppState.intAt(columnLabels, 0) == -1)
            caption = model.getString(338) + " (" + model.getString(315) + " " + (page + 1) + "/" + countPages
                    + ")";
        else {

            caption = columnLabels[1] + " (" + model.getString(315)
                    + " " + (page + 1) + "/" + countPages + ")";
        }

        // Folder types 1 and 2 keep their first 40 messages, which is two pages, in firstCache and
        // secondCache. Type 1 is reloaded whenever its cache holds fewer than min(40, total)
        // entries. Type 2 is reloaded only when its cache is empty. After the request is sent this
        // call returns, leaving the wait screen up.
        if (AppState.intAt(columnLabels, 0) == 1 && AppState.intAt(columnLabels, 2) > 0
                && model.firstCache.size() < Math.min(40, AppState.intAt(columnLabels, 2))) {
            loadingPage = true;
            alertScreen = createTextScreen(model.getString(406), 0);
            // The wait screen loses backCommand3 so it cannot be left while a page request is
            // pending.
            formBuilder.removeCommand(alertScreen, backCommand3);
            formBuilder.setCurrent(alertScreen);
            model.firstCache.removeAllElements();
            model.requestMessages(0, 40, AppState.intAt(columnLabels, 0));
            return;
        } else if (AppState.intAt(columnLabels, 0) == 2 && AppState.intAt(columnLabels, 2) > 0
                && model.secondCache.size() == 0) {
            loadingPage = true;
            alertScreen = createTextScreen(model.getString(406), 0);
            formBuilder.removeCommand(alertScreen, backCommand3);
            formBuilder.setCurrent(alertScreen);
            model.secondCache.removeAllElements();
            model.requestMessages(0, 40, AppState.intAt(columnLabels, 0));
            return;
        }

        // Pages 0 and 1 of the cached folder types are served from the cache, with no request.
        if ((AppState.intAt(columnLabels, 0) == 1 || AppState.intAt(columnLabels, 0) == 2)
                && page < 2) {
            formBuilder.beginUpdate();
            if (loadingPage) {
                loadingPage = false;
                formBuilder.backTo(1);
            }
            if (formBuilder.getCurrent() == filterScreen) {
                fillPage(filterScreen, columnLabels, page);
                formBuilder.setTitle(filterScreen, caption);
            } else {
                filterScreen = createMessageForm(caption, page, AppState.intAt(columnLabels, 0) == 2);
                showScreen(filterScreen);
            }
            formBuilder.setSelected(filterScreen, 0, true);
            formBuilder.endUpdate();
        } else {
            if (loadingPage) {
                formBuilder.beginUpdate();
                loadingPage = false;
                formBuilder.backTo(1);
                if (formBuilder.getCurrent() == filterScreen) {
                    fillPage(filterScreen, columnLabels, page);
                    formBuilder.setTitle(filterScreen, caption);
                    formBuilder.endUpdate();
                } else {
                    filterScreen = createMessageForm(caption, page, AppState.intAt(columnLabels, 0) == 2);
                    showScreen(filterScreen);
                }

                formBuilder.setSelected(filterScreen, 0, true);
                formBuilder.endUpdate();
            } else {
                // Uncached pages take two calls. The first sets loadingPage, clears pageMessages
                // and requests 20 messages starting at page * 20, so page 3 asks for offset 60.
                // The next call sees loadingPage set, pops the wait screen with backTo(1) and
                // shows pageMessages.
                loadingPage = true;
                alertScreen = createTextScreen(model.getString(406), 1030);
                formBuilder.removeCommand(alertScreen, backCommand3);
                formBuilder.setCurrent(alertScreen);

                model.pageMessages.removeAllElements();
                model.requestMessages((short) (page * 20), 20, AppState.intAt(columnLabels, 0));
            }
        }
    }

    public final void fillPage(Object form, String[] folder, int page) {
        int total = AppState.intAt(folder, 2);
        int countPages = total % 20 == 0 ? total / 20 : (total / 20 + 1);
        String caption = "";
        if (AppState.intAt(folder, 0) == -1)
            caption = model.getString(338) + " (" + model.getString(315) + " " + (page + 1) + "/" + countPages + ")";
        else
            caption = folder[1] + " (" + model.getString(315) + " " + (page + 1) + "/" + countPages + ")";
        formBuilder.setTitle(form, caption);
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
        refreshItems(form, entries);
        // The next-page command appears only while later messages exist. With 45 messages, page 1
        // gets it because 40 < 45, and page 2 does not because 60 >= 45.
        if (page * 20 + 20 < total)
            formBuilder.addCommand(form, nextPageCommand);
        else
            formBuilder.removeCommand(form, nextPageCommand);
        if (page != 0)
            formBuilder.addCommand(form, prevPageCommand);
        else
            formBuilder.removeCommand(form, prevPageCommand);
        // The hotkeys are added only when there is more than one page, and they are never removed
        // here.
        if (page * 20 + 20 < total || page != 0) {
            formBuilder.addHotkey(form, 73);
            formBuilder.addHotkey(form, 69);
        }
    }

}
