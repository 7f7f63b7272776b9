import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {
    public DisplayHelper display;
    public AppCore core;
    public Object mainScreen;
    public Object menuScreen;
    public Object settingsScreen;
    public Object helpScreen;
    public Object noticeScreen;
    public Object numberChoiceScreen;
    public Object groupScreen;
    public Object statusScreen;
    public Object choiceScreen;
    public Object subjectField;
    public Object messageScreen;
    public Object progressScreen;
    public Object targetScreen;
    public Object numberField;
    public Object codeField;
    public Object bodyField;
    public Object toField;
    public Object ccField;
    public Object bccField;
    public Object choiceGroup;
    public Command selectCommand;
    public Command nextCommand;
    public Command backCommand;
    public Command doneCommand;
    public Command editCommand;
    public Command retryCommand;
    public Command laterCommand;
    public Command menuCommand;
    public Command sendCommand;
    public Command deleteCommand;
    public Command clearCommand;
    public Command exitCommand;
    public Command optionsCommand;
    public Command markCommand;
    public Command statusCommand;
    public Command noticeCommand;
    public Command choiceCommand;
    public Command toggleCommand;
    public Command saveCommand;
    public Command searchCommand;
    public int selectedGroupIndex = -1;
    public int selectedNumberIndex = -1;
    public int selectedEmailIndex = -1;
    public boolean awaitingInput = false;
    public boolean suppressEvents = false;
    public Object[] currentMessage;
    public Image[] contactIcons;
    public Image[] groupIcons;
    public Image[] menuIcons;
    public Image[] sourceIcons;
    public boolean waiting = false;
    public Hashtable selections;
    public Vector selectedAddresses;
    private String[][][] selectionGroup;
    private boolean firstFill = false;
    private boolean groupSelection = false;
    private byte selectionMode = 0;
    private short contactId = -1;
    public int editMode;
    public int screenDepth;
    public String[] labels;

    public final Object createOwnNumberBox() {
        TextBox box = display.createTextBox(core.getString(266), "", 40, 3);
        display.addCommand(box, saveCommand);
        display.addCommand(box, backCommand);
        return box;
    }

    public final Object createNoticeScreen() {
        Object form = display.createForm(core.getString(93));
        display.append(form, (Object) new StringBuffer().append(core.noticeText).append("\n").append("\n").toString());
        // The extra notice command exists only in notice mode 2.
        if (core.noticeMode == 2) {
            noticeCommand = display.createCommand(core.noticeCommandLabel, 4, 1);
            display.addCommand(form, noticeCommand);
        }
        display.addCommand(form, backCommand);
        return form;
    }

    public final Object createStatusScreen() {
        int textIndex = -1;
        // Status codes 1 to 3 pick a text. Any other code shows only the commands.
        switch (core.statusCode) {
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
        Object form = display.createForm(core.getString(80));
        if (textIndex >= 0) {
            display.append(form, (Object) new StringBuffer().append(core.getString(textIndex)).append("\n").append("\n").toString());
        }
        statusCommand = display.createCommand(core.statusCommandLabel, 4, 1);
        display.addCommand(form, statusCommand);
        display.addCommand(form, backCommand);
        return form;
    }

    public final Object createChoiceScreen() {
        Object form = display.createForm(core.choiceTitle);
        Object group = display.createChoiceGroup("", 1);
        if (core.choiceItems != null) {
            for (int i = 0; i < core.choiceItems.length; i++) {
                display.appendElement(group, core.choiceItems[i], null);
            }
        }
        // Preselect the entry matching the current value (the last match wins).
        int selected = -1;
        if (core.choiceValues != null) {
            for (int i = 0; i < core.choiceValues.length; i++) {
                if (core.choiceValue == core.choiceValues[i]) {
                    selected = i;
                }
            }
        }
        if (selected >= 0) {
            display.setSelected(group, selected, true);
        }
        display.append(form, (Object) core.choicePrompt);
        choiceGroup = group;
        display.append(form, choiceGroup);
        choiceCommand = display.createCommand(core.choiceCommandLabel, 4, 1);
        display.addCommand(form, choiceCommand);
        display.addCommand(form, backCommand);
        return form;
    }

    public final Object createMenuList() {
        // List type 3 is List.IMPLICIT. The nextCommand and exitCommand created here are reused by
        // createNumberForm, createResultForm and other builders, so this or createIntroForm must
        // run first.
        List list = new List(core.getString(389), 3);
        String[] items = core.getMenuItems();
        for (int i = 0; i < items.length; i++) {
            list.append(items[i], null);
        }
        nextCommand = new Command(core.getString(320), 4, 0);
        exitCommand = new Command(core.getString(66), 7, 100);
        list.addCommand(nextCommand);
        list.addCommand(exitCommand);
        list.setCommandListener(this);
        return list;
    }

    public final Object createIntroForm() {
        Form form = new Form(core.getString(390));
        Displayable displayable = form;
        form.append(core.getString(311));
        // selectCommand is likewise reused by the code and selection screens. Command type 4 is
        // Command.OK and 7 is Command.EXIT, and exit gets priority 100 so it sorts after the other
        // command.
        selectCommand = new Command(core.getString(143), 4, 0);
        exitCommand = new Command(core.getString(66), 7, 100);
        displayable.addCommand(selectCommand);
        displayable.addCommand(exitCommand);
        displayable.setCommandListener(this);
        return displayable;
    }

    public final Object createNumberForm() {
        Object form = display.createForm(core.getString(271));
        numberField = display.createTextField(core.getString(105), core.toDisplayString(core.ownNumber), 40, 3);
        display.append(form, (Object) core.getString(36));
        display.append(form, numberField);
        display.append(form, (Object) core.getString(159));
        display.addCommand(form, nextCommand);
        display.addCommand(form, exitCommand);
        return form;
    }

    public final Object createFailureForm(String text) {
        Object form = display.createForm(core.getString(271));
        display.append(form, (Object) core.getString(204));
        display.append(form, (Object) text);
        display.addCommand(form, retryCommand);
        display.addCommand(form, laterCommand);
        return form;
    }

    public final Object createMessageForm(String title, String text) {
        Object form = display.createForm(title);
        display.append(form, (Object) text);
        display.addCommand(form, retryCommand);
        display.addCommand(form, exitCommand);
        return form;
    }

    public final Object createResultForm(boolean succeeded, boolean aborted) {
        Object form = display.createForm(core.getString(55));
        int textIndex = 377;
        // Abort takes precedence over failure. Building a failure form also clears flag 2048 and
        // moves to state 1.
        if (aborted) {
            textIndex = 303;
        } else if (!succeeded) {
            textIndex = 109;
            core.setFlag(2048, false);
            setState(1);
        }
        display.append(form, (Object) core.getString(textIndex));
        display.addCommand(form, nextCommand);
        display.addCommand(form, menuCommand);
        display.addCommand(form, exitCommand);
        return form;
    }

    public final Object createInfoForm() {
        Object form = display.createForm(core.getString(55));
        display.append(form, (Object) core.getString(137));
        display.addCommand(form, retryCommand);
        display.addCommand(form, laterCommand);
        return form;
    }

    public final Object createCodeForm() {
        Object form = display.createForm(core.getString(17));
        codeField = display.createTextField(core.getString(101), "", 40, 2);
        display.append(form, (Object) core.getString(318));
        display.append(form, codeField);
        display.addCommand(form, selectCommand);
        display.addCommand(form, menuCommand);
        display.addCommand(form, exitCommand);
        return form;
    }

    public final void startWithNumber(String number) {
        awaitingInput = false;
        // An empty number shows an alert instead of sending. A null number throws.
        if (number.length() > 0) {
            progressScreen = createProgressScreen(core.getString(283), 256);
            display.setCurrent(progressScreen);
            waiting = true;
            groupSelection = false;
            Vector recipients = new Vector();
            // The single recipient is always processed with the "self" target.
            recipients.addElement(core.createContact(number, "", (byte) 0, "", (short) 0, (byte) 0, "", (byte) 3));
            core.processRecipients("self", recipients);
            return;
        }
        showAlert(core.getString(41), core.getString(331), AlertType.INFO);
    }

    public final void startWithContact(String[][][] contact, String target, boolean fromGroup, boolean takeAll) {
        awaitingInput = false;
        // While busy the call does nothing else, but awaitingInput has already been cleared.
        if (isBusy()) {
            return;
        }
        String[][] numbers;
        if ((numbers = core.getPhoneEntries(contact)).length > 0) {
            progressScreen = createProgressScreen(core.getString(283), 256);
            display.setCurrent(progressScreen);
            contactId = core.getContactId(contact);
            // The usage record is updated and contacts saved before any recipient is processed,
            // even when the number choice screen follows.
            core.updateRecord(core.getContactRecord(contact), 0, (short) 1);
            core.setDirty(true);
            saveContacts();
            setState(3);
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
                core.processRecipients(target, recipients);
                return;
            }
            if (numbers.length > 1) {
                // Several numbers: ask which one unless one was already picked.
                if (selectedNumberIndex < 0) {
                    numberChoiceScreen = createNumberChoiceScreen(contact);
                    show(numberChoiceScreen);
                    return;
                }
                Vector recipients = new Vector();
                // selectedNumberIndex must be below numbers.length. It is reset to -1 after use,
                // so the next contact with several numbers asks again.
                recipients.addElement(numbers[selectedNumberIndex]);
                core.processRecipients(target, recipients);
                selectedNumberIndex = -1;
                return;
            }
            if (numbers.length == 1) {
                Vector recipients = new Vector();
                recipients.addElement(numbers[0]);
                core.processRecipients(target, recipients);
            }
            return;
        }
        showAlert(core.getString(41), core.getString(110), AlertType.INFO);
    }

    public final void showRecipients(Vector recipients) {
        String to = "";
        String cc = "";
        String bcc = "";
        for (int i = 0; i < recipients.size(); i++) {
            String[] entry = (String[]) recipients.elementAt(i);
            int flags = AppCore.getIntField(entry, 2);
            // A blank name shows the bare address. Otherwise the name is followed by the address,
            // cut by AppCore.truncate to 20, in parentheses.
            String label = entry[1].trim().length() == 0 ? entry[0]
                    : new StringBuffer().append(entry[1]).append("(").append(AppCore.truncate(entry[0], 20)).append(")").toString();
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
        display.setText(toField, to);
        display.setText(ccField, cc);
        display.setText(bccField, bcc);
    }

    public final void applySelection() {
        Vector names = new Vector();
        Vector entries = new Vector();
        Vector contacts = new Vector();
        Vector types = new Vector();
        Enumeration keys = selections.keys();
        while (keys.hasMoreElements()) {
            String key;
            // Hand-typed entries use keys starting with "_NUM_" or "_MAIL_". A value equal to the
            // bare prefix is skipped.
            if ((key = (String) keys.nextElement()).startsWith("_NUM_") && !selections.get(key).equals("_NUM_")) {
                entries.addElement(core.createContact((String) selections.get(key), "", (byte) 0, "", (short) 0, (byte) 0, "", (byte) 0));
                names.addElement("");
                types.addElement("0");
                continue;
            }
            if (key.startsWith("_MAIL_") && !selections.get(key).equals("_MAIL_")) {
                entries.addElement(core.createEmailEntry((String) selections.get(key), (byte) 0, (byte) 0));
                names.addElement("");
                types.addElement("1");
                continue;
            }
            // Every other key is a contact id in decimal, narrowed to short. A non-numeric key
            // makes Integer.parseInt throw NumberFormatException.
            if (!key.startsWith("_NUM_") && !key.startsWith("_MAIL_")) {
                Vector chosen = (Vector) selections.get(key);
                String[][][] contact = core.findContact((short) Integer.parseInt(key));
                boolean group = false;
                String name = "";
                if (contact != null) {
                    contacts.addElement(contact);
                    if (core.isGroup(contact)) {
                        group = true;
                    } else {
                        name = core.getContactName(contact);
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
        switch (selectionMode) {
            case 1:
            case 2:
                display.refresh(1);
                selectionGroup = core.createGroup("", "", (byte) 1, core.getDefaultOwner(), (byte) 0, null);
                for (int i = 0; i < entries.size(); i++) {
                    ((String[]) entries.elementAt(i))[7] = (String) names.elementAt(i);
                    core.addEntry(selectionGroup, (String[]) entries.elementAt(i));
                }
                if (selectionMode == 2) {
                    // With askTarget set, selectionMode stays 2 and the group stays in
                    // selectionGroup while the target screen is open.
                    if (core.askTarget) {
                        targetScreen = createTargetScreen();
                        show(targetScreen);
                        return;
                    }
                    startWithContact(selectionGroup, core.targetName, true, true);
                    selectionMode = 0;
                    return;
                }
                startWithContact(selectionGroup, "self", true, true);
                selectionMode = 0;
                break;
            case 4:
            case 5:
                {
                    int size = contacts.size();
                    // Counts down from the last contact and marks field 1 of each record before
                    // the contacts are saved.
                    while (size-- > 0) {
                        core.updateRecord(core.getContactRecord((String[][][]) contacts.elementAt(size)), 1, (short) 1);
                    }
                    core.setDirty(true);
                    saveContacts();
                    setState(3);
                    Vector recipients = new Vector();
                    for (int i = 0; i < entries.size(); i++) {
                        String[] entry = (String[]) entries.elementAt(i);
                        String name = (String) names.elementAt(i);
                        int entryType;
                        if ((entryType = core.getEntryType(entry)) == 0) {
                            if (core.aliases != null && core.aliases.containsKey(entry[0])) {
                                name = (String) core.aliases.get(entry[0]);
                            }
                            recipients.addElement(core.createRecipient(entryType, entry[0], name, 0));
                        } else {
                            if (core.aliases != null && core.aliases.containsKey(entry[0])) {
                                name = (String) core.aliases.get(entry[0]);
                            }
                            recipients.addElement(core.createRecipient(entryType, entry[0], name, 0));
                        }
                        types.addElement(new StringBuffer().append("").append(entryType).toString());
                    }
                    String body = bodyField == null ? "" : display.getText(bodyField);
                    String[] sender = core.createRecipient(0, core.ownAddress, core.ownName, 0);
                    // messageType 2 maps to 1 and anything else to 2. The timestamp is whole
                    // seconds since the epoch.
                    Object[] message = core.createMessage(sender, recipients, core.messageType == 2 ? 1 : 2, 2, -1, 0, 0,
                            (int) (System.currentTimeMillis() / 1000L), 48, "", "", body, display.getValue(subjectField), new Vector());
                    if (selectionMode == 4 && core.messageType == 1) {
                        // suppressEvents is true only for the span of this refresh.
                        suppressEvents = true;
                        display.refresh(screenDepth);
                        suppressEvents = false;
                        progressScreen = createProgressScreen(core.getString(406), 0);
                        show(progressScreen);
                    }
                    if (core.messageType == 2) {
                        // In edit mode 2 the open message is kept, and only slots 1 and 9 are
                        // taken from the new one.
                        if (editMode == 2) {
                            currentMessage[1] = message[1];
                            currentMessage[9] = message[9];
                            messageScreen = createMessageScreen(currentMessage);
                        } else {
                            messageScreen = createMessageScreen(message);
                        }
                        show(messageScreen);
                        screenDepth++;
                        // Returns without resetting selectionMode, so the mode is still set while
                        // the message screen is shown.
                        return;
                    }
                    // Slot 8 is cleared before the message is stored (mode 4) or sent (mode 5).
                    message[8] = "";
                    if (selectionMode == 4) {
                        core.storeMessage(message);
                    } else if (selectionMode == 5) {
                        progressScreen = createProgressScreen(core.getString(406), 0);
                        show(progressScreen);
                        core.sendMessage(message);
                    }
                    selectionMode = 0;
                    return;
                }
            case 6:
                {
                    // selectedGroupIndex must be a valid index into core.groups. At -1, elementAt
                    // throws.
                    String[][][] group = (String[][][]) core.groups.elementAt(selectedGroupIndex);
                    for (int i = 0; i < entries.size(); i++) {
                        ((String[]) entries.elementAt(i))[7] = (String) names.elementAt(i);
                        core.addEntry(group, (String[]) entries.elementAt(i));
                    }
                    groupScreen = createGroupScreen(group);
                    setState(3);
                    display.refresh(3);
                    show(groupScreen);
                    selectionMode = 0;
                    return;
                }
            case 7:
            case 8:
            case 9:
                {
                    // Mode 7 edits the "to" field, 8 the "cc" field, 9 the "bcc" field.
                    int fieldFlag = 0;
                    switch (selectionMode) {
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
                    Vector recipients = (Vector) currentMessage[1];
                    // Drop the recipients already in the edited field before adding the new ones.
                    for (int i = recipients.size() - 1; i >= 0; i--) {
                        String[] entry = (String[]) recipients.elementAt(i);
                        if ((AppCore.getIntField(entry, 2) & 0x80000000) == Integer.MIN_VALUE && fieldFlag == Integer.MIN_VALUE) {
                            recipients.removeElementAt(i);
                        } else if ((AppCore.getIntField(entry, 2) & 0x40000000) == 1073741824 && fieldFlag == 1073741824) {
                            recipients.removeElementAt(i);
                        } else if ((AppCore.getIntField(entry, 2) & 0x40000000) != 1073741824
                                && (AppCore.getIntField(entry, 2) & 0x80000000) != Integer.MIN_VALUE && fieldFlag == 0) {
                            recipients.removeElementAt(i);
                        }
                    }
                    for (int i = 0; i < entries.size(); i++) {
                        String[] entry = (String[]) entries.elementAt(i);
                        String name = (String) names.elementAt(i);
                        int entryType;
                        if ((entryType = core.getEntryType(entry)) == 0) {
                            if (core.aliases != null && core.aliases.containsKey(entry[0])) {
                                name = (String) core.aliases.get(entry[0]);
                            }
                            // The field bit is ORed into the entry type. For example, type 1 in cc
                            // mode gives 1 | 0x80000000 = -2147483647, which showRecipients then
                            // lists under cc.
                            recipients.addElement(core.createRecipient(entryType | fieldFlag, entry[0], name, 0));
                        } else {
                            if (core.aliases != null && core.aliases.containsKey(entry[0])) {
                                name = (String) core.aliases.get(entry[0]);
                            }
                            recipients.addElement(core.createRecipient(entryType | fieldFlag, entry[0], name, 0));
                        }
                        types.addElement(new StringBuffer().append("").append(entryType | fieldFlag).toString());
                    }
                    currentMessage[1] = recipients;
                    display.beginUpdate();
                    showRecipients(recipients);
                    display.refresh(1);
                    display.endUpdate();
                    return;
                }
            default:
                break;
        }
    }

    public final Object createSourceMenu(boolean hideContacts, boolean preselect) {
        Object list = display.createList(core.getString(202), 3);
        if (!hideContacts && core.hasFlag(32)) {
            // menuIcons and sourceIcons need at least four elements.
            display.appendElement(list, core.getString(87), menuIcons[3]);
        }
        if (core.hasFlag(16)) {
            display.appendElement(list, core.getString(45), sourceIcons[3]);
            display.appendElement(list, core.getString(402), sourceIcons[3]);
            display.appendElement(list, core.getString(206), sourceIcons[3]);
        }
        // Both branches select the string 402 entry: it sits at index 2 when the contacts entry
        // comes first, else at index 1. Preselection needs flag 16 so that entry exists.
        if (core.hasFlag(16) && preselect) {
            if (!hideContacts && core.hasFlag(32)) {
                display.setSelected(list, 2, true);
            } else {
                display.setSelected(list, 1, true);
            }
        }
        display.setSelectCommand(list, selectCommand);
        display.addCommand(list, optionsCommand);
        display.addCommand(list, backCommand);
        return list;
    }

    public final Object createGroupList(String title) {
        Object list = display.createList(title, 3);
        fillContactList(list, core.groups, false);
        if (core.groups.size() == 0) {
            display.appendElement(list, core.getString(44), groupIcons[2]);
        }
        display.addCommand(list, backCommand);
        display.addCommand(list, selectCommand);
        return list;
    }

    public final void fillSelectionList(Object list, boolean expandSelected) {
        boolean includeEmails = (selectionMode == 4 || selectionMode == 7 || selectionMode == 8 || selectionMode == 9)
                && core.messageType == 2;
        // Entries typed in by hand come first.
        Enumeration keys = selections.keys();
        while (keys.hasMoreElements()) {
            String key;
            String number;
            if ((key = (String) keys.nextElement()).startsWith("_NUM_")
                    && !(number = (String) selections.get(key)).equals("_NUM_")) {
                display.appendElement(list, number, contactIcons[4]);
                // selectedAddresses is reset only in createSelectionList, so every refill appends
                // these addresses again.
                selectedAddresses.addElement(number);
            }
            String mail;
            if (key.startsWith("_MAIL_") && !(mail = (String) selections.get(key)).equals("_MAIL_")) {
                display.appendElement(list, mail, contactIcons[4]);
                selectedAddresses.addElement(mail);
            }
        }
        for (int i = 0; i < core.groups.size(); i++) {
            String[][][] contact = (String[][][]) core.groups.elementAt(i);
            if (i == selectedGroupIndex) {
                if (expandSelected) {
                    boolean hasSelection = false;
                    Vector chosen = new Vector();
                    String[][] numbers = core.getPhoneEntries(contact);
                    String[][] emails = core.getEmailEntries(contact);
                    // Emails are taken only in modes 4, 7, 8 and 9 with messageType 2. A group
                    // contributes all its numbers and emails. A single contact contributes only
                    // the entry at selectedEmailIndex or selectedNumberIndex, and none when that
                    // index is -1.
                    if (includeEmails && emails.length > 0) {
                        if (core.isGroup(contact)) {
                            for (int j = 0; j < emails.length; j++) {
                                chosen.addElement(emails[j]);
                            }
                        } else if (selectedEmailIndex >= 0) {
                            chosen.addElement(emails[selectedEmailIndex]);
                        }
                    }
                    if (numbers.length > 0) {
                        if (core.isGroup(contact)) {
                            for (int j = 0; j < numbers.length; j++) {
                                chosen.addElement(numbers[j]);
                            }
                        } else if (selectedNumberIndex >= 0) {
                            chosen.addElement(numbers[selectedNumberIndex]);
                        }
                    }
                    if (chosen.size() > 0) {
                        // The key is the contact id as a decimal string, the form applySelection
                        // parses back.
                        selections.put(new StringBuffer().append("").append(core.getContactId(contact)).toString(), chosen);
                        hasSelection = true;
                    }
                    display.appendElement(list, core.getContactName(contact), getContactIcon(contact, hasSelection));
                    display.setSelected(list, i, true);
                } else {
                    // With expandSelected false, the selected contact gets no row in the list.
                    firstFill = false;
                }
            } else if (selections.containsKey(new StringBuffer().append("").append(core.getContactId(contact)).toString())) {
                display.appendElement(list, core.getContactName(contact), getContactIcon(contact, true));
            } else {
                display.appendElement(list, core.getContactName(contact), getContactIcon(contact, false));
            }
        }
        // An empty group list gets one placeholder row.
        if (core.groups.size() == 0) {
            display.appendElement(list, core.getString(44), groupIcons[2]);
        }
    }

    public final Object createSelectionList(String title, boolean searchable, boolean clearable, boolean expandSelected, Command command) {
        Object list = display.createList(title, 3);
        // New selections and selectedAddresses discard earlier marks. firstFill is set before
        // filling so fillSelectionList sees it.
        selections = new Hashtable();
        selectedAddresses = new Vector();
        firstFill = true;
        display.resetList(list);
        fillSelectionList(list, expandSelected);
        display.addCommand(list, markCommand);
        // Back is added only alongside a caller's command. Otherwise Done alone closes the list.
        if (command != null) {
            display.addCommand(list, command);
            display.addCommand(list, backCommand);
        } else {
            display.addCommand(list, doneCommand);
        }
        if (searchable) {
            display.configure(list, 9);
            display.addCommand(list, searchCommand);
        }
        if (clearable) {
            display.addCommand(list, clearCommand);
        }
        display.addCommand(list, optionsCommand);
        display.setSelectCommand(list, toggleCommand);
        display.configure(list, 98);
        return list;
    }
}
