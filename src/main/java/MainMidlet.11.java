import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Screens are held as untyped handles that are created and changed only through formBuilder.
 * Command handlers match commands by identity.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    public FormBuilder formBuilder;
    public AppState model;
    public Object introScreen;
    public Object loginScreen;
    public Object registerScreen;
    public Object accountScreen;
    public Object contactScreen;
    public Object groupScreen;
    public Object historyScreen;
    public Object homeList;
    public Object overviewScreen;
    public Object helpScreen;
    public Object storeScreen;
    public Object pickerScreen;
    public Object infoScreen;
    public Object previewScreen;
    public Object statusScreen;
    public Object aboutScreen;
    public Object searchScreen;
    public Object folderListScreen;
    public Object messageScreen;
    public Object messageList;
    public Object folderPickerScreen;
    public Object editorScreen;
    public Object detailsScreen;
    public Object settingsForm;
    public Object optionsScreen;
    public Object logoutScreen;
    public Object waitScreen;
    public Object searchField;
    public Object textField;
    public Object valueField;
    public Object firstPickerField;
    public Object secondPickerField;
    public Object thirdPickerField;

    public Command okCommand;
    public Command backCommand;
    public Command backCommand2;
    public Command deleteCommand;
    public Command exitCommand2;
    public Command backCommand3;
    public Command confirmCommand2;
    public Command refreshCommand;
    public Command searchCommand;
    public Command selectCommand;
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
    public Command copyCommand;
    public Command toggleCommand;
    public Command newMessageCommand;
    public Command replyCommand;
    public Command printCommand;

    /**
     * A value of -1 means nothing is selected.
     */
    public int selectedIndex = -1;
    public int pendingIndex = -1;
    public int lastIndex = -1;
    public int itemIndex = -1;

    public boolean busy = false;
    public boolean suppressEvents = false;

    public Object[] currentRecord;
    public Object[] entryFields;

    public Image[] icons;
    public Image[] buttonIcons;
    public Image[] largeIcons;
    public Image[] mediumIcons;
    public Image splashImage;

    public int lastKeyCode = -1;
    public Vector records;
    public Hashtable activePickerTable;
    public Hashtable firstPickerTable;
    public Hashtable secondPickerTable;
    public Hashtable thirdPickerTable;
    public Vector outgoingRecords;
    private String[][][] selectedStore;
    private boolean fromHomeList = false;
    private byte pickerMode = 0;
    public int composeDepth;
    public int navDepth;

    public boolean autoReply = false;
    public boolean syncRequested = false;
    public boolean syncCompleted = false;

    public String[] selectedFolder;
    public int pageIndex = 0;
    public boolean searchActive;
    public boolean hideFolders;
    public int partIndex;

    /**
     * Home-list row positions are set by populateHomeList. A value of -1 means that row is not
     * shown.
     */
    public int homeIndex = -1;
    public int messagesStartIndex = -1;
    public int messagesEndIndex = -1;
    public int folderStartIndex = -1;
    public int folderEndIndex = -1;
    public int folderHeaderIndex = -1;
    public int settingsIndex = -1;
    public int logoutIndex = -1;
    public String lastQuery;

    // ------------------------------------------------------------------
    // Folder view
    // ------------------------------------------------------------------
    public final Object buildFolderScreen(String title, int navDepth, boolean replyOnly) {
        Object form = formBuilder.createList(title, 3);
        setupFolderList(form, selectedFolder, navDepth);
        formBuilder.setSelectCommand(form, selectCommand);
        // In reply-only mode the copy, toggle, mark and reply commands are left out. Archive,
        // delete and the remaining commands are always added.
        if (!replyOnly) {
            if (model.hasFeature(4096)) {
                formBuilder.addCommand(form, copyCommand);
                formBuilder.addCommand(form, toggleCommand);
                formBuilder.addCommandById(form, 76);
            }
            formBuilder.addCommand(form, markReadCommand);
            formBuilder.addCommand(form, markFlaggedCommand);
            formBuilder.addCommand(form, replyCommand);
        }
        formBuilder.addCommand(form, archiveCommand);
        formBuilder.addCommand(form, deleteCommand);
        formBuilder.addCommandById(form, 70);
        formBuilder.addCommandById(form, 74);
        formBuilder.addCommand(form, newMessageCommand);
        formBuilder.addCommandById(form, 80);
        formBuilder.addCommand(form, confirmCommand2);
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    // ------------------------------------------------------------------
    // Selected record
    // ------------------------------------------------------------------
    public final Object[] getSelectedRecord() {
        // With no message list, itemIndex keeps whatever the caller set before the call. When the
        // list exists, this call replaces a preset itemIndex with the list's selection.
        if (messageList != null) {
            itemIndex = formBuilder.getSelectedIndex(messageList);
        }
        // Paged folders (types 1 and 2, pages 0 and 1) hold 20 rows per page, so the vector
        // position is itemIndex + pageIndex * 20. For example, row 3 on page 1 reads element 23.
        // Every other folder, and any page from 2 up, reads draftItems by itemIndex alone.
        int folderType = AppState.classify(selectedFolder, 0);
        if (folderType == 1 && pageIndex < 2) {
            Vector items = model.recentItems;
            // An empty source sets itemIndex to -1 and returns null. Callers check itemIndex >= 0
            // afterwards rather than testing the returned record.
            if (items.size() == 0) {
                itemIndex = -1;
                return null;
            }
            return (Object[]) items.elementAt(itemIndex + pageIndex * 20);
        }
        if (folderType == 2 && pageIndex < 2) {
            Vector items = model.pendingItems;
            if (items.size() == 0) {
                itemIndex = -1;
                return null;
            }
            return (Object[]) items.elementAt(itemIndex + pageIndex * 20);
        }
        Vector items = model.draftItems;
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

        if (command == nextPageCommand && !isLocked()) {
            pageIndex++;
            model.onActionComplete(1045, (short) 0, false, null);
        }

        if (command == prevPageCommand && !isLocked()) {
            pageIndex--;
            model.onActionComplete(1045, (short) 0, false, null);
        }

        if (command == markReadCommand) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                entryFields = model.copyRecord(currentRecord);
                model.setRecordState(entryFields, 1);
                showMessage(1, (byte) 2, false, false);
            } else {
                showAlert(model.text(41), model.text(210), AlertType.INFO);
            }
        }

        if (command == replyCommand && !isLocked()) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                folderPickerScreen = buildFolderPicker(false);
                showScreen(folderPickerScreen);
            } else {
                showAlert(model.text(41), model.text(210), AlertType.INFO);
            }
        }

        if (command == deleteCommand && !isLocked()) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                performAction(18);
            } else {
                showAlert(model.text(41), model.text(210), AlertType.INFO);
            }
        }

        if (command == markFlaggedCommand) {
            currentRecord = getSelectedRecord();
            if (itemIndex >= 0) {
                entryFields = model.copyRecord(currentRecord);
                model.setRecordState(entryFields, 4);
                showMessage(4, (byte) 2, false, false);
            } else {
                showAlert(model.text(41), model.text(210), AlertType.INFO);
            }
        }

        if (command == archiveCommand) {
            currentRecord = model.copyRecord(getSelectedRecord());
            if (itemIndex >= 0) {
                entryFields = model.copyRecord(currentRecord);
                model.setRecordState(entryFields, 2);
                showMessage(2, (byte) 2, false, false);
            } else {
                showAlert(model.text(41), model.text(210), AlertType.INFO);
            }
        }

        if (command == newMessageCommand && !isLocked()) {
            waitScreen = createWaitScreen(model.text(406), 1026);
            showScreen(waitScreen);
            model.onActionComplete(1044, (short) 0, true, null);
        }

        if ((command == copyCommand || command == toggleCommand) && !isLocked()) {
            transferEntries(messageList, command == copyCommand);
        }

        if (command == resetCommand) {
            pendingIndex = -1;
            selectedIndex = -1;
            showMessage(0, (byte) -1, false, false);
        }
    }

    // ------------------------------------------------------------------
    // Folder picker
    // ------------------------------------------------------------------
    public final Object buildFolderPicker(boolean hideFolders) {
        Object form = formBuilder.createList(model.text(9), 3);
        this.hideFolders = hideFolders;
        int currentType = AppState.classify(selectedFolder, 0);
        for (int i = 0; i < model.folders.size(); i++) {
            String[] folder = (String[]) model.folders.elementAt(i);
            int type = AppState.classify(folder, 0);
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
                formBuilder.appendItem(form, folder[1], largeIcons[9]);
            }
        }
        formBuilder.setSelectCommand(form, selectCommand);
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    public final void handleFolderPickerCommand(Command command) {
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            // The back step and the wait screen are shown as one grouped update. The list's
            // selection is read after it has been popped.
            formBuilder.beginUpdate();
            formBuilder.goBack(1);
            waitScreen = createWaitScreen(model.text(406), 0);
            showScreen(waitScreen);
            formBuilder.endUpdate();
            int targetIndex = formBuilder.getSelectedIndex(folderPickerScreen);
            int currentType = AppState.classify(selectedFolder, 0);
            // This loop must apply the same filters as buildFolderPicker so that counter matches
            // the list row. For example, with folder types [0, 1, 2, 3] and a current type of 1,
            // the list shows types 0 and 3, and row 1 selects the type-3 folder.
            int counter = 0;
            String[] targetFolder = null;
            for (int i = 0; i < model.folders.size(); i++) {
                // leftover of a stripped debug message
                new StringBuffer().append("testing folder: ").append(i).toString();
                String[] folder = (String[]) model.folders.elementAt(i);
                int type = AppState.classify(folder, 0);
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
                int type = AppState.classify(targetFolder, 0);
                model.moveRecord((String) currentRecord[7], type);
            }
        }
        if (command == backCommand3) {
            formBuilder.goBack(1);
        }
    }

    // ------------------------------------------------------------------
    // Record view
    // ------------------------------------------------------------------
    public final void showRecordPart(Object target, int partIndex) {
        formBuilder.beginUpdate();
        int partCount = ((Integer) currentRecord[5]).intValue();
        this.partIndex = partIndex;
        // Part numbers are shown 1-based, so index 0 of 3 parts reads "(1/3)". currentRecord must
        // be set before this call, because the count comes from its field 5.
        String header = model.text(342) + " " + "(" + (partIndex + 1) + "/" + partCount + ")";
        formBuilder.setTitle(target, header);
        formBuilder.deleteAll(target);
        Object record = model.getRecordAt(currentRecord, partIndex);
        formBuilder.append(target, (Object) record);
        // Both paging commands are removed before they are re-added, so that repeated calls do not
        // stack them. Next is added only before the last part, and previous only after the first.
        formBuilder.removeCommand(target, nextItemCommand);
        formBuilder.removeCommand(target, prevItemCommand);
        if (partCount > 0) {
            formBuilder.addCommandById(target, 73);
            if (partIndex < partCount - 1) {
                formBuilder.addCommand(target, nextItemCommand);
            }
            if (partIndex > 0) {
                formBuilder.addCommand(target, prevItemCommand);
            }
            formBuilder.addCommandById(target, 77);
        }
        formBuilder.endUpdate();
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
        if (messageList != null) {
            formBuilder.setEntry(messageList, itemIndex, getRecordIcon(record), model.getRecordTitle(record),
                    model.formatDate((long) ((Integer) record[12]).intValue(), true), (String) record[8], null);
        } else {
            populateHomeList(homeList);
        }
        Object form = formBuilder.createForm(model.text(342));
        showRecordPart(form, 0);
        if (model.hasFeature(4096)) {
            formBuilder.addCommand(form, archiveCommand);
            formBuilder.addCommandById(form, 97);
        }
        if ((flags & 0x10) != 0) {
            formBuilder.addCommand(form, forwardCommand);
        } else {
            formBuilder.addCommand(form, markReadCommand);
            formBuilder.addCommand(form, markFlaggedCommand);
        }
        formBuilder.addCommand(form, printCommand);
        formBuilder.addCommand(form, confirmCommand2);
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    public final Object buildDetailsScreen(Object[] record) {
        Object form = formBuilder.createForm(model.text(189));
        formBuilder.append(form, (Object) model.describeRecord(record));
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    public final void handleRecordCommand(Command command) {
        // partIndex moves before the lookup. A part that is not yet held is requested by number
        // partIndex + 1 while the wait screen shows; for example, index 2 requests part 3.
        if (command == nextItemCommand) partIndex++;
        if (command == prevItemCommand) partIndex--;

        if (command == nextItemCommand || command == prevItemCommand) {
            String[] selected = model.findRecord((String) currentRecord[7], partIndex);
            if (selected == null) {
                waitScreen = createWaitScreen(model.text(406), 0);
                showScreen(waitScreen);
                model.loadRecordPart((String) currentRecord[7], partIndex + 1);
            } else {
                showRecordPart(messageScreen, partIndex);
            }
        }

        if (command == printCommand) {
            detailsScreen = buildDetailsScreen(currentRecord);
            showScreen(detailsScreen);
        }

        if (command == archiveCommand) {
            entryFields = model.copyRecord(currentRecord);
            model.setRecordState(entryFields, 2);
            showMessage(2, (byte) 2, autoReply, false);
        }
        if (command == markReadCommand) {
            entryFields = model.copyRecord(currentRecord);
            model.setRecordState(entryFields, 1);
            showMessage(1, (byte) 2, autoReply, false);
        }
        if (command == markFlaggedCommand) {
            entryFields = model.copyRecord(currentRecord);
            model.setRecordState(entryFields, 4);
            showMessage(4, (byte) 2, autoReply, false);
        }
        if (command == forwardCommand && !isLocked()) {
            // This re-reads the selection rather than using currentRecord. A record whose field 13
            // is 2 is routed to replyRecord, and any other value to sendRecord.
            Object[] deletion = getSelectedRecord();
            if (itemIndex >= 0) {
                int type = ((Integer) deletion[13]).intValue();
                // leftover of a stripped debug message
                new StringBuffer().append("MessageTypeIs: ").append(type).toString();
                waitScreen = createWaitScreen(model.text(406), 1025);
                showScreen(waitScreen);
                if (type != 2) {
                    model.sendRecord(deletion);
                } else {
                    model.replyRecord(deletion);
                }
            } else {
                showAlert(model.text(41), model.text(210), AlertType.INFO);
            }
        }
        if (command == backCommand2) {
            // Leaving the record screen drops the current record.
            currentRecord = null;
        }
    }

    public final Object buildTextScreen(boolean loginMode) {
        Object form = formBuilder.createForm(model.text(223));
        textField = formBuilder.createTextField(model.text(223), "", 255, 0);
        formBuilder.append(form, textField);
        if (!loginMode) {
            formBuilder.addCommand(form, backCommand);
            formBuilder.addCommand(form, backCommand2);
        } else {
            formBuilder.addCommand(form, okCommand);
            formBuilder.addCommand(form, backCommand3);
        }
        return form;
    }

    public final boolean canShowNotice() {
        // A notice is blocked on the folder list, the message list and the record screen. It is
        // also blocked on the wait screen, unless the wait was started with one of the listed key
        // codes.
        if (formBuilder.getCurrent() != folderListScreen
                && (formBuilder.getCurrent() != waitScreen || lastKeyCode == 257 || lastKeyCode == 260
                        || lastKeyCode == 1543 || lastKeyCode == 770 || lastKeyCode == 256)
                && formBuilder.getCurrent() != messageList && formBuilder.getCurrent() != messageScreen) {
            return true;
        }
        return false;
    }

    public final boolean canShowPrompt() {
        Object screen = formBuilder.getCurrent();
        // A prompt is refused while any input screen or the wait screen is current.
        if (screen != searchScreen && screen != settingsForm && screen != editorScreen && screen != pickerScreen
                && screen != waitScreen) {
            return true;
        }
        return false;
    }

    public final Object buildSettingsForm() {
        Object form = formBuilder.createForm(model.text(236));
        // The picker fields are kept in fields so that handleItemAction can recognise them by
        // identity. textField is shared with buildTextScreen, so whichever screen was built last
        // owns it.
        firstPickerField = formBuilder.createPickerField(model.text(37), "", 1, 6);
        formBuilder.append(form, firstPickerField);
        secondPickerField = formBuilder.createPickerField(model.text(25), "", 1, 6);
        formBuilder.append(form, secondPickerField);
        thirdPickerField = formBuilder.createPickerField(model.text(296), "", 1, 6);
        formBuilder.append(form, thirdPickerField);
        textField = formBuilder.createTextField(model.text(223), "", 255, 0);
        formBuilder.append(form, textField);
        valueField = formBuilder.createPickerField(model.text(342), "", 5, 10);
        formBuilder.append(form, valueField);
        formBuilder.addCommand(form, reviewCommand);
        formBuilder.addCommand(form, confirmCommand2);
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    public final void handleComposeCommand(Command command) {
        if (command == reviewCommand) {
            // entryFields must already hold a Vector at position 1. If that Vector is empty, an
            // alert is shown and nothing is sent.
            Vector steps = (Vector) entryFields[1];
            if (steps.size() == 0) {
                showAlert(model.text(41), model.text(97), AlertType.INFO);
            } else {
                // The text and value are read before goBack pops the compose screens.
                entryFields[8] = AppState.decodeText(formBuilder.getString(textField));
                entryFields[9] = formBuilder.getValue(valueField);
                // keeps item callbacks quiet while the compose screens are popped
                suppressEvents = true;
                formBuilder.goBack(navDepth);
                suppressEvents = false;
                waitScreen = createWaitScreen(model.text(406), 0);
                showScreen(waitScreen);
                clearComposeForm();
                model.sendRecord(entryFields);
            }
            return;
        }

        if (command == backCommand2) {
            // The compose data is dropped only when composeDepth is 0.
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
    public final void insertItem(Object oform, int index, String s, Image img) {
        if (formBuilder.size(oform) > index) {
            formBuilder.setItem(oform, index, s, img);
        } else {
            formBuilder.appendItem(oform, s, img);
        }
    }

    // ------------------------------------------------------------------
    // Communicator list
    // ------------------------------------------------------------------
    public final void populateHomeList(Object form) {
        formBuilder.beginUpdate();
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
        insertItem(form, 0, model.text(138), icons[1]);
        messagesStartIndex = 1;
        if (model.hasFeature(131073)) {
            Vector stores = model.getFolderList(false);
            int capacity = stores.size();
            for (int i = 0; i < Math.min(capacity, 2); i++) {
                String[][][] store = (String[][][]) stores.elementAt(i);
                insertItem(form, index++, model.getDisplayName(store), getStateIcon(store));
            }
        }
        // With no stores shown this becomes 0, which is below messagesStartIndex. That leaves an
        // empty range, so no row matches it.
        messagesEndIndex = index - 1;
        if (model.hasFeature(16)) {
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
            insertItem(form, index++, model.text(216) + " " + "(" + active + "/" + visible + ")", folderIcon);
            folderStartIndex = index;
            Vector recent = model.recentItems;
            for (int j = 0; j < Math.min(recent.size(), 2); j++) {
                Object[] entry = (Object[]) recent.elementAt(j);
                insertItem(form, index++, model.getSenderName(entry), getRecordIcon(entry));
            }
            // With no recent items the end lands one below folderStartIndex, which leaves an empty
            // range.
            folderEndIndex = index - 1;
        }
        insertItem(form, index++, null, buttonIcons[2]);
        settingsIndex = index;
        insertItem(form, index++, model.text(228), mediumIcons[2]);
        logoutIndex = index;
        insertItem(form, index++, model.text(277), splashImage);
        // Rows left over from a longer earlier layout are trimmed from the end, so the list size
        // always equals index.
        while (index < formBuilder.size(form)) {
            formBuilder.delete(form, formBuilder.size(form) - 1);
        }
        formBuilder.endUpdate();
    }

    public final Object buildCommunicatorForm() {
        Object form = formBuilder.createList("Communicator", 3);
        populateHomeList(form);
        formBuilder.setSelectCommand(form, selectCommand);
        if (model.hasFeature(32) && model.hasFeature(4096)) {
            formBuilder.addCommand(form, connectCommand);
            formBuilder.addCommandById(form, 97);
        }
        formBuilder.addCommand(form, refreshCommand);
        formBuilder.addCommand(form, confirmCommand2);
        formBuilder.addCommand(form, exitCommand2);
        return form;
    }

    public final void handleHomeCommand(Command command) {
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            int selected = formBuilder.getSelectedIndex(homeList);
            if (selected == homeIndex) {
                overviewScreen = buildProductForm();
                showScreen(overviewScreen);
            } else if (selected >= messagesStartIndex && selected <= messagesEndIndex) {
                Vector current = model.getFolderList(false);
                // Store rows begin at row 1, so subtracting 1 gives the position in
                // getFolderList(false). The next line converts that position into an index in
                // allFolders.
                selectedIndex = selected - 1;
                selectedIndex = model.allFolders.indexOf(current.elementAt(selectedIndex));
                fromHomeList = true;
                storeScreen = buildStoreScreen((String[][][]) model.allFolders.elementAt(selectedIndex));
                showScreen(storeScreen);
            } else if (selected == folderHeaderIndex) {
                if (model.hasFeature(2097153)) {
                    folderListScreen = buildSearchResultsForm();
                    showScreen(folderListScreen);
                } else {
                    syncRequested = false;
                    syncCompleted = false;
                    waitScreen = createWaitScreen(model.text(406), 0);
                    showScreen(waitScreen);
                    // The back command is removed so the wait screen cannot be left while the sync
                    // runs. Both sync flags are cleared before the sync starts.
                    formBuilder.removeCommand(waitScreen, backCommand3);
                    formBuilder.refresh(waitScreen);
                    model.startSync();
                }
            } else if (selected >= folderStartIndex && selected <= folderEndIndex) {
                selectedFolder = (String[]) model.folders.elementAt(0);
                // The recent rows map to an offset from folderStartIndex. getSelectedRecord keeps
                // this offset only while messageList is null.
                itemIndex = selected - folderStartIndex;
                messageScreen = buildRecordScreen(getSelectedRecord());
                showScreen(messageScreen);
            } else if (selected == settingsIndex) {
                optionsScreen = buildOptionsScreen();
                showScreen(optionsScreen);
            } else if (selected == logoutIndex) {
                logoutScreen = buildLogoutScreen();
                showScreen(logoutScreen);
            }
        }
        if (command == connectCommand && !isLocked()) {
            // busy is cleared before the connection attempt starts.
            busy = false;
            waitScreen = createWaitScreen(model.text(406), 257);
            showScreen(waitScreen);
            model.connect();
        }
    }

    // ------------------------------------------------------------------
    // Search form
    // ------------------------------------------------------------------
    public final Object buildSearchForm() {
        Object form = formBuilder.createForm(model.text(338));
        searchField = formBuilder.createTextField(model.text(338), "", 255, 0);
        formBuilder.append(form, searchField);
        formBuilder.addCommand(form, searchCommand);
        formBuilder.addCommandById(form, 8);
        formBuilder.addCommand(form, confirmCommand2);
        formBuilder.addCommand(form, backCommand2);
        return form;
    }

    public final void handleSearchCommand(Command command) {
        if (command == searchCommand) {
            waitScreen = createWaitScreen(model.text(406), 1030);
            showScreen(waitScreen);
            formBuilder.beginUpdate();
            lastQuery = formBuilder.getString(searchField);
            // draftItems is emptied before completion is signalled, so that the results refill the
            // list from scratch.
            selectedFolder = model.findItems(-1, lastQuery, 0, 0);
            searchActive = true;
            model.draftItems.removeAllElements();
            model.onActionComplete(1046, (short) 0, false, null);
        }
    }

    /**
     * Existing rows are overwritten and missing rows appended, then surplus rows are removed. An
     * empty vector therefore clears the list. The return value is always 0.
     */
    public final int fillRecordList(Object form, Vector vector) {
        int existing = formBuilder.size(form);
        int length = vector.size();
        for (int i = 0; i < length; i++) {
            Object[] record = (Object[]) vector.elementAt(i);
            if (i >= existing) {
                formBuilder.appendEntry(form, getRecordIcon(record), model.getRecordTitle(record),
                        model.formatDate((long) ((Integer) record[12]).intValue(), true),
                        AppState.decodeText((String) record[8]), null);
            } else {
                formBuilder.setEntry(form, i, getRecordIcon(record), model.getRecordTitle(record),
                        model.formatDate((long) ((Integer) record[12]).intValue(), true),
                        AppState.decodeText((String) record[8]), null);
            }
        }
        while (formBuilder.size(form) > vector.size()) {
            formBuilder.delete(form, formBuilder.size(form) - 1);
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

    public final void setStoreMode(int val) {
        model.setMode(val);
    }

    public static final void shutdownWithCode(int code) {
        AppState.stopWithCode(code);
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
                int currentIdx = selectedIndex;
                selectedIndex = -1;
                if (screen == firstPickerField) {
                    pickerMode = 7;
                    pickerScreen = createMainForm(model.text(37), true, true, true, null);
                    activePickerTable = firstPickerTable;
                    formBuilder.beginUpdate();
                    formBuilder.prepareScreen(pickerScreen);
                    fillItems(pickerScreen, false);
                    showScreen(pickerScreen);
                    formBuilder.endUpdate();
                    selectedIndex = currentIdx;
                    return true;
                }
                if (screen == secondPickerField) {
                    pickerMode = 8;
                    pickerScreen = createMainForm(model.text(25), true, true, true, null);
                    activePickerTable = secondPickerTable;
                    formBuilder.beginUpdate();
                    formBuilder.prepareScreen(pickerScreen);
                    fillItems(pickerScreen, false);
                    showScreen(pickerScreen);
                    formBuilder.endUpdate();
                    selectedIndex = currentIdx;
                    return true;
                }
                if (screen == thirdPickerField) {
                    pickerMode = 9;
                    pickerScreen = createMainForm(model.text(296), true, true, true, null);
                    activePickerTable = thirdPickerTable;
                    formBuilder.beginUpdate();
                    formBuilder.prepareScreen(pickerScreen);
                    fillItems(pickerScreen, false);
                    showScreen(pickerScreen);
                    formBuilder.endUpdate();
                    selectedIndex = currentIdx;
                    return true;
                }
                selectedIndex = currentIdx;
            }
        } else if (event == 8) {
            // Changes on the search or settings form run action 19 unless suppressEvents is set
            // while compose screens are being popped.
            if ((screen == searchScreen || screen == settingsForm) && !suppressEvents) {
                performAction(19);
                return true;
            }
            if (screen == waitScreen) {
                // Event 8 on the wait screen turns the indicator off, and event 9 turns it back
                // on.
                formBuilder.indicatorActive = false;
            }
        } else if (event == 9 && screen == waitScreen) {
            formBuilder.indicatorActive = true;
        }
        return false;
    }
}
