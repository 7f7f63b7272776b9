import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Builds the Messenger's screens on the UiCanvas, one builder a screen id.
 */
public final class InfoScreenBuilder {

    MessengerMidlet midlet;
    CommSession session;
    UiCanvas canvas;

    /**
     * The items of the notice screens that are built in place.
     */
    final Items items = new Items();

    /**
     * The record the last buildPost showed.
     */
    Object shownPost;

    /**
     * Field type id (Byte) to the variant type id (Byte) fixed for it on the template editor.
     */
    Hashtable fixedTypes = new Hashtable();

    static final class Items {
        Object inviteField;
        Object rateField;
    }

    public InfoScreenBuilder(MessengerMidlet midlet, CommSession session, UiCanvas form) {
        this.midlet = midlet;
        this.session = session;
        this.canvas = form;
    }

    /**
     * -32765: the activation code was sent by SMS; Next asks whether it arrived. After a cancel
     * (codeSent false) the text tells that a new code is on its way.
     */
    public void buildCodeSent(boolean codeSent, boolean aborted) {
        canvas.createScreen(-32765, session.getString(549));
        canvas.appendItem(-32765, session.getString(codeSent ? 548 : 546));
        canvas.attachCommand(-32765, -125);
        canvas.attachCommand(-32765, -100);
        // the question -32764 that Next fills in
        canvas.createScreen(-32764, "");
    }

    /**
     * -32759: the invitation the service sent, its choices (-32621) and the accept command.
     */
    public void buildInvitation() {
        canvas.createScreen(-32759, session.getString(279));
        canvas.appendItem(-32759, session.inviteText);
        canvas.createChoiceGroup(-32621, "", Choice.EXCLUSIVE);
        for (int i = 0; i < session.inviteChoices.length; i++) {
            canvas.appendChoice(-32621, session.inviteChoices[i], 127);
        }
        canvas.appendItem(-32759, canvas.screenById(-32621));
        canvas.attachCommand(-32759, midlet.inviteCommand);
        canvas.attachCommand(-32759, -124);
    }

    /**
     * -32767: the registration asks for the phone number the code is sent to.
     */
    public void buildRegistration() {
        canvas.createScreen(-32767, session.getString(549));
        canvas.appendItem(-32767, session.getString(545));
        canvas.createTextField(-32655, session.getString(544), "", 20, TextField.PHONENUMBER);
        canvas.appendItem(-32767, canvas.screenById(-32655));
        canvas.attachCommand(-32767, -125);
        canvas.attachCommand(-32767, -100);
    }

    /**
     * -32755: the numbers of a contact with several, to pick the one to call.
     */
    public void buildCallNumbers(ContactEntry contact) {
        canvas.createList(-32755, contact.getDisplayName(), List.IMPLICIT);
        Vector phones = contact.getFieldsByCategory((byte) 4, true);
        for (int i = 0; i < phones.size(); i++) {
            canvas.appendChoice(-32755, ContactEntry.getPhoneParts(ContactEntry.resolveReference((byte[][]) phones.elementAt(i)))[0], -117);
        }
        canvas.attachCommand(-32755, -124);
    }

    /**
     * -32706: the payment methods, [m] = {title, info}.
     */
    public void buildPaymentMethods(String[][] methods) {
        canvas.createList(-32706, session.getString(302), List.IMPLICIT);
        for (int i = 0; i < methods.length; i++) {
            canvas.appendChoice(-32706, methods[i][0], 127);
        }
        midlet.itemsLoaded = true;
        canvas.attachCommand(-32706, -124);
        canvas.attachCommand(-32706, -99);
    }

    /**
     * -32712, the drawn editor of an SMS or e-mail: the to, cc and bcc rows (event 2 opens the
     * picker), the subject and the text. The cc, bcc and subject rows show for e-mail only.
     */
    public void buildDrawnEditor(boolean mail) {
        canvas.createScreen(-32712, session.getString(223));
        canvas.appendItem(-32712, canvas.createTextArea(-32643, session.getString(211), "", 1, 3));
        Object cc = canvas.createTextArea(-32642, session.getString(235), "", 1, 3);
        Object bcc = canvas.createTextArea(-32641, session.getString(65), "", 1, 3);
        canvas.createTextField(-32647, session.getString(319), "", 100, TextField.ANY);
        if (mail) {
            canvas.appendItem(-32712, cc);
            canvas.appendItem(-32712, bcc);
            canvas.appendItem(-32712, canvas.screenById(-32647));
        }
        canvas.appendItem(-32712, canvas.createTextArea(-32644, session.getString(204), "", 5, 50));
        canvas.attachCommand(-32712, -90);
        canvas.attachCommand(-32712, -124);
    }

    /**
     * -32754, a contact: a group's action rows, then the visible details; the row selected when
     * it was left last (field 28) is selected again.
     */
    public void buildContact(ContactEntry contact) {
        canvas.createList(-32754, contact.getDisplayName(), List.IMPLICIT);
        midlet.addContactActions(-32754, contact);
        midlet.showNumbers(-32754, contact.getFields(true), contact.isGroup(), false, false);
        byte[][] last = contact.getFirstField((byte) 28, false);
        if (last != null && ContactEntry.decodeInt(last[2]) < canvas.itemCount(-32754)) {
            canvas.selectIndex(-32754, ContactEntry.decodeInt(last[2]), true);
        }
        int[] commands = { -111, -110, -104, session.getTopEntries(false).contains(contact) ? -72 : -71, -95, -59, -57, -99, -124 };
        for (int i = 0; i < commands.length; i++) {
            canvas.attachCommand(-32754, commands[i]);
        }
    }

    /**
     * -32685, the contact backups on the server: name and number of contacts; picking one asks
     * whether to restore it.
     */
    public void buildBackupList(String[] names, String[][] rows, int[] counts) {
        canvas.createList(-32685, session.getString(111), List.IMPLICIT);
        for (int i = 0; i < names.length; i++) {
            canvas.appendChoice(-32685, names[i] + " (" + counts[i] + " " + session.getString(258) + ")", 127);
        }
        canvas.attachCommand(-32685, -124);
    }

    /**
     * -32721 (a new message) and -32726 (reaching a number): call (not with noCall), SMS, e-mail,
     * message, post.
     */
    public void buildChannels(int id, boolean noCall, boolean a2, boolean a3) {
        canvas.createList(id, session.getString(noCall ? 223 : 130), List.IMPLICIT);
        if (!noCall) {
            canvas.appendChoice(id, session.getString(64), -117);
        }
        canvas.appendChoice(id, session.getString(201), -97);
        canvas.appendChoice(id, session.getString(458), -90);
        canvas.appendChoice(id, session.getString(204), -97);
        canvas.appendChoice(id, session.getString(62), -76);
        canvas.attachCommand(id, -124);
    }

    /**
     * -32716, the SMS or e-mail being written as text, with a command for each part (native forms).
     */
    public void buildMessageParts(Object[] message, boolean mail) {
        canvas.createScreen(-32716, session.getString(223));
        midlet.showMessageBody(-32716, message, !mail);
        canvas.attachCommand(-32716, -90);
        canvas.attachCommand(-32716, -66);
        if (mail) {
            canvas.attachCommand(-32716, -65);
            canvas.attachCommand(-32716, -64);
            canvas.attachCommand(-32716, -63);
        }
        canvas.attachCommand(-32716, -62);
        canvas.attachCommand(-32716, -124);
    }

    /**
     * -32708: the payment history, one row a payment [id, time, method, option, state, text].
     */
    public void buildPaymentHistory(String[][] payments) {
        canvas.createList(-32708, session.getString(416), List.IMPLICIT);
        for (int i = 0; i < payments.length; i++) {
            canvas.appendChoice(-32708, payments[i][2] + " / " + payments[i][3] + ": " + payments[i][4], 127);
        }
        midlet.categoriesLoaded = true;
        canvas.attachCommand(-32708, -124);
        canvas.attachCommand(-32708, -99);
    }

    /**
     * -32733, the recipient picker: mode is what finishing does (showSearchResults), filter the
     * kinds of address offered (4 numbers, 8 e-mail, 0x10 post handles), options the commands (0x10
     * call, 0x40 send, else OK; 0x20 invite; 2 search) and rules (4 at least one, 0x80 no add rows,
     * 0x100 one only). It lists the contacts with such an address, none picked yet.
     */
    public void buildRecipientPicker(String title, byte mode, int filter, int options) {
        midlet.recipientMode = mode;
        midlet.recipientFilter = filter;
        midlet.recipientOptions = options;
        midlet.recipientContacts = new Vector();
        Vector contacts = ContactEntry.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry contact = (ContactEntry) contacts.elementAt(i);
            if ((filter & 0x1c) == 0 || midlet.selectableFields(contact).size() > 0) {
                midlet.recipientContacts.addElement(contact);
            }
        }
        midlet.recipients = new Hashtable();
        canvas.createList(-32733, title, List.IMPLICIT);
        midlet.showRecipients(-32733);
        canvas.attachCommand(-32733, (options & 0x10) != 0 ? -60 : (options & 0x40) != 0 ? -90 : -127);
        if ((options & 0x20) != 0) {
            canvas.attachCommand(-32733, -67);
        }
        if ((options & 2) != 0) {
            canvas.attachCommand(-32733, -102);
        }
        canvas.attachCommand(-32733, -124);
    }

    public void addItem(Object a0) {
    }

    /**
     * -32737, a detail of the own contact the service needs, asked for at the start.
     */
    public void buildRequiredDetail(Object[] type, byte[][] entry, boolean a2) {
        editor(-32737, type, entry);
        canvas.appendItem(-32737, session.getString(188));
    }

    /**
     * Commands that answers and errors put on the wait screen.
     */
    private static final int[] WAIT_COMMANDS = { -127, -125, -124, -118, -101, -100, -58 };

    /**
     * -32684, the wait screen: text and Cancel; action is what Cancel stops (pendingAction). An
     * existing wait screen is reused, so the stack never holds a stale one.
     */
    public void buildWaitScreen(String text, int action) {
        midlet.pendingAction = action;
        if (canvas.isFree(-32684)) {
            canvas.createScreen(-32684, session.getString(0));
        } else {
            canvas.clearItems(-32684);
            for (int i = 0; i < WAIT_COMMANDS.length; i++) {
                canvas.removeCommandFrom(-32684, WAIT_COMMANDS[i]);
            }
        }
        canvas.appendItem(-32684, text);
        canvas.attachCommand(-32684, -101);
    }

    /**
     * -32700: the service PIN (-32659). Asked for by a message (forMessage), Continue saves it and
     * goes on with the message.
     */
    public void buildPinEntry(boolean forMessage) {
        midlet.settingKey = 131072;
        canvas.createScreen(-32700, session.getString(372));
        canvas.appendItem(-32700, session.getString(441));
        canvas.createTextField(-32659, session.getString(372), session.pin, 8, TextField.NUMERIC | TextField.PASSWORD);
        canvas.appendItem(-32700, canvas.screenById(-32659));
        canvas.attachCommand(-32700, forMessage ? -126 : -127);
        canvas.attachCommand(-32700, -101);
    }

    /**
     * -32683, a question with Yes and No.
     */
    public void buildQuestion(String a0, String a1, boolean a2) {
        canvas.createScreen(-32683, a0);
        canvas.appendItem(-32683, a1);
        canvas.attachCommand(-32683, -120);
        canvas.attachCommand(-32683, -119);
    }

    /**
     * -32705: the options of a payment method; -99 shows the method's info when it has one.
     */
    public void buildPaymentOptions(String title, String[][][][][] options, boolean hasInfo) {
        canvas.createList(-32705, title, List.IMPLICIT);
        for (int i = 0; i < options.length; i++) {
            canvas.appendChoice(-32705, options[i][0][0][0][0], 127);
        }
        canvas.attachCommand(-32705, -124);
        if (hasInfo) {
            canvas.attachCommand(-32705, -99);
        }
    }

    /**
     * -32704: the input fields of a payment option ({kind}, {label}, values: a choice lists its
     * values, a text field starts with its default); their ids go to midlet.paymentFields. Input
     * type 'n' makes the text fields numeric.
     */
    public void addPaymentForm(String title, String text, String[][][] fields, byte type, boolean hasInfo) {
        canvas.createScreen(-32704, title);
        if (text.length() > 0) {
            canvas.appendItem(-32704, text);
        }
        for (int i = 0; i < fields.length; i++) {
            int id = canvas.nextFreeId();
            String kind = fields[i][0][0];
            String[] values = fields[i][2];
            if (kind.equals("choice")) {
                canvas.createChoiceGroup(id, fields[i][1][0], Choice.EXCLUSIVE);
                for (int j = 0; j < values.length; j++) {
                    canvas.appendChoice(id, values[j], 127);
                }
            } else {
                canvas.createTextField(id, fields[i][1][0], kind.equals("text") && values.length > 0 ? values[0] : "", 40,
                        kind.equals("number") ? TextField.DECIMAL : type == 'n' ? TextField.NUMERIC : TextField.ANY);
            }
            canvas.appendItem(-32704, canvas.screenById(id));
            midlet.paymentFields.addElement(new Integer(id));
        }
        canvas.attachCommand(-32704, -127);
        canvas.attachCommand(-32704, -124);
        if (hasInfo) {
            canvas.attachCommand(-32704, -99);
        }
    }

    /**
     * -32715: the free service mailbox names (-32620) and, as the last choice, a name of one's
     * own (-32646). After a name that was taken (taken) the names are the free alternatives.
     */
    public void buildMailboxNames(boolean taken, boolean a1, Vector names) {
        midlet.savedAccounts = names;
        canvas.createScreen(-32715, session.getString(432));
        if (taken) {
            canvas.appendItem(-32715, session.getString(320));
        }
        canvas.appendItem(-32715, session.getString(6));
        canvas.createChoiceGroup(-32620, "", Choice.EXCLUSIVE);
        for (int i = 0; i < names.size(); i++) {
            canvas.appendChoice(-32620, ((String[]) names.elementAt(i))[0], 127);
        }
        canvas.appendChoice(-32620, session.getString(419), 127);
        canvas.appendItem(-32715, canvas.screenById(-32620));
        canvas.createTextField(-32646, session.getString(419), "", 32, TextField.ANY);
        canvas.appendItem(-32715, canvas.screenById(-32646));
        canvas.attachCommand(-32715, -127);
        canvas.attachCommand(-32715, -124);
    }

    /**
     * -32667: the server settings of an e-mail account, one row a field (MM.showAccountDetails);
     * the rows are edited on a copy, settingFields, until it is saved.
     */
    public void buildAccountDetails(String[] account, boolean edit) {
        midlet.settingFields = copyOf(account);
        canvas.createList(-32667, account[3], List.IMPLICIT);
        midlet.showAccountDetails(-32667, midlet.settingFields);
        canvas.attachCommand(-32667, -127);
        canvas.attachCommand(-32667, -101);
    }

    private static String[] copyOf(String[] row) {
        String[] copy = new String[row.length];
        System.arraycopy(row, 0, copy, 0, row.length);
        return copy;
    }

    /**
     * The labels of the rows of -32667, row n showing account column 3 + n.
     */
    private static final int[] ACCOUNT_FIELDS = { 458, 179, 385, 45, 489, 361, 391, 161, 410, 490, 443, 230, 150, 431 };

    /**
     * -32666: one field of -32667: the protocol (row 1) and the securities (rows 7, 13) as a
     * choice in the order handleTextKey stores them, the others as text (rows 2, 6, 12 numbers).
     */
    public void buildAccountField(int screenId, int row, String[] fields) {
        midlet.editFieldIndex = row;
        String title = session.getString(ACCOUNT_FIELDS[row]);
        int value = Util.intField(fields, 3 + row);
        if (row == 1 || row == 7 || row == 13) {
            int[] rows = row == 1 ? new int[] { 99, 440 } : row == 7 ? new int[] { 304, 142 } : new int[] { 304, 142, 151, 463 };
            canvas.createList(-32666, title, List.EXCLUSIVE);
            for (int i = 0; i < rows.length; i++) {
                canvas.appendChoice(-32666, session.getString(rows[i]), 127);
            }
            canvas.selectIndex(-32666, row == 1 ? Math.min(value, 1) : row == 7 ? value == 0 ? 1 : 0 : (value + 1) % 4, true);
        } else {
            canvas.createTextBox(-32666, title, fields[3 + row], 64, row == 2 || row == 6 || row == 12 ? TextField.NUMERIC
                    : row == 4 || row == 10 ? TextField.PASSWORD : TextField.ANY);
        }
        canvas.attachCommand(-32666, -127);
        canvas.attachCommand(-32666, -101);
    }

    /**
     * -32670: the service mailbox and the external accounts (rows by MM.buildAccountList).
     */
    public void buildAccountList() {
        canvas.createList(-32670, session.getString(350), List.IMPLICIT);
        midlet.buildAccountList(-32670);
        canvas.attachCommand(-32670, -106);
        canvas.attachCommand(-32670, -51);
        canvas.attachCommand(-32670, -52);
        canvas.attachCommand(-32670, -104);
        canvas.attachCommand(-32670, -68);
        canvas.attachCommand(-32670, -124);
        canvas.attachCommand(-32670, -99);
    }

    /**
     * -32671, one post of the timeline: author, time and text; it can be answered.
     */
    public void buildPost(Object[] post) {
        shownPost = post;
        String[] sender = (String[]) post[3];
        canvas.createScreen(-32671, session.getString(526));
        canvas.appendItem(-32671, (sender[1].length() > 0 ? sender[1] + " (" + sender[0] + ")" : sender[0]) + "\n"
                + CommSession.formatTimestamp(((Integer) post[2]).intValue(), false) + "\n\n" + post[4]);
        canvas.attachCommand(-32671, -69);
        canvas.attachCommand(-32671, -124);
    }

    /**
     * -32730, an e-mail address for the picker.
     */
    public void buildAddEmail() {
        addressEntry(-32730, 412, -32654, TextField.EMAILADDR);
    }

    private void addressEntry(int id, int title, int field, int constraints) {
        canvas.createScreen(id, session.getString(title));
        canvas.createTextField(field, session.getString(title), "", 100, constraints);
        canvas.appendItem(id, canvas.screenById(field));
        canvas.attachCommand(id, -127);
        canvas.attachCommand(id, -124);
    }

    /**
     * -32731, a number for the picker.
     */
    public void buildAddNumber() {
        addressEntry(-32731, 80, -32661, TextField.PHONENUMBER);
    }

    /**
     * -32729, a post handle for the picker.
     */
    public void buildAddTwitter() {
        addressEntry(-32729, 245, -32639, TextField.ANY);
    }

    public void buildAlertChoice() {
        buildChoice(-32690, 380, 467, -32618, texts(new int[] { 406, 407 }), session.alertMode, 8388609);
    }

    private String[] texts(int[] ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = session.getString(ids[i]);
        }
        return texts;
    }

    /**
     * A setting screen: its text, a choice (id choice) of the rows with the current one picked,
     * OK and Cancel; key is the setting it changes.
     */
    private void buildChoice(int screen, int title, int text, int choice, String[] rows, int selected, int key) {
        midlet.settingKey = key;
        canvas.createScreen(screen, session.getString(title));
        canvas.appendItem(screen, session.getString(text));
        canvas.createChoiceGroup(choice, session.getString(title), Choice.EXCLUSIVE);
        for (int i = 0; i < rows.length; i++) {
            canvas.appendChoice(choice, rows[i], 127);
        }
        canvas.selectIndex(choice, selected, true);
        canvas.appendItem(screen, canvas.screenById(choice));
        canvas.attachCommand(screen, -127);
        canvas.attachCommand(screen, -101);
    }

    /**
     * -32694: the connection mode, flag 129 (row 0: the connection stays open).
     */
    public void buildConnectionModeChoice() {
        buildChoice(-32694, 365, 48, -32623, texts(new int[] { 390, 394 }), session.hasFlag(129) ? 0 : 1, 129);
    }

    /**
     * -32688: the sender of e-mails: ask each time, the service mailbox or the e-mail account.
     */
    public void buildCallModeChoice() {
        buildChoice(-32688, 378, 242, -32616, new String[] { session.getString(395), midlet.labelFor(1), midlet.labelFor(2) }, session.callMode, 258);
    }

    /**
     * -32707: one payment of the history [id, time, method, option, state, text].
     */
    public void buildPayment(String[] payment) {
        canvas.createScreen(-32707, payment[2]);
        canvas.appendItem(-32707, payment[3] + "\n" + payment[4] + "\n\n" + payment[5]);
        canvas.attachCommand(-32707, -124);
    }

    public void buildChatModeChoice() {
        buildChoice(-32699, 386, 219, -32626, texts(new int[] { 78, 86 }), session.chatMode, 262144);
    }

    /**
     * The text of a message (-32725; -32724 for the text of an SMS or e-mail): a text box with the
     * commands given; with Send the picked recipients can be seen again (-61).
     */
    public void buildCompose(int id, byte type, int ok, int back) {
        canvas.createTextBox(id, session.getString(type == 3 ? 62 : 204), "", 1000, TextField.ANY);
        canvas.attachCommand(id, ok);
        if (ok == -90) {
            canvas.attachCommand(id, -61);
        }
        canvas.attachCommand(id, back);
    }

    /**
     * -32701: the language.
     */
    public void buildLanguageChoice() {
        buildChoice(-32701, 439, 216, -32628, session.getLanguages(), session.languageIndex, 1048576);
    }

    /**
     * -32756, the contacts: four header rows (call a number, conference call, new message, new
     * contact), the favourites when flag 131073 is set, then every contact (rows by rebuildList).
     */
    public void buildContactList() {
        canvas.createList(-32756, session.getString(258), List.IMPLICIT);
        midlet.headerCount = 4;
        midlet.rebuildList(false);
        int[] commands = { -102, -73, -104, -93, -99, -124 };
        for (int i = 0; i < commands.length; i++) {
            canvas.attachCommand(-32756, commands[i]);
        }
    }

    /**
     * -32740: the kind of number a typed number is saved as in existing contacts.
     */
    public void buildNumberKindPicker(ContactEntry contact, int ok, int back) {
        phoneTypes(-32740, contact, ok, back);
    }

    /**
     * -32710: credit: pay, the balance and usage, the payment history.
     */
    public void buildCreditMenu() {
        canvas.createList(-32710, session.getString(484), List.IMPLICIT);
        canvas.appendChoice(-32710, session.getString(302), 127);
        canvas.appendChoice(-32710, session.getString(44), 127);
        canvas.appendChoice(-32710, session.getString(416), 127);
        canvas.attachCommand(-32710, -124);
        canvas.attachCommand(-32710, -99);
    }

    /**
     * -32665: the address of a new e-mail account (-32654). On the first run Cancel goes on to
     * the main screen; from the add menu Back returns there.
     */
    public void buildEmailLookup(boolean firstRun) {
        canvas.createScreen(-32665, session.getString(307));
        canvas.appendItem(-32665, session.getString(326));
        canvas.createTextField(-32654, session.getString(458), "", 64, TextField.EMAILADDR);
        canvas.appendItem(-32665, canvas.screenById(-32654));
        canvas.attachCommand(-32665, -125);
        canvas.attachCommand(-32665, firstRun ? -101 : -124);
    }

    /**
     * -32675: a short-post account: a new one asks for the name (-32640) and the password
     * (-32653), an existing one for a new password.
     */
    public void buildPostAccountEntry(String[] account, boolean edit) {
        canvas.createScreen(-32675, session.getString(120));
        if (edit) {
            canvas.appendItem(-32675, CommSession.displayName(account));
        } else {
            canvas.createTextField(-32640, session.getString(45), "", 32, TextField.ANY);
            canvas.appendItem(-32675, canvas.screenById(-32640));
        }
        canvas.createTextField(-32653, session.getString(489), "", 32, TextField.PASSWORD);
        canvas.appendItem(-32675, canvas.screenById(-32653));
        canvas.attachCommand(-32675, edit ? -127 : -125);
        canvas.attachCommand(-32675, -124);
    }

    /**
     * -32728, the numbers and addresses of one contact to mark on the picker; checked ones are
     * marked.
     */
    public void buildFieldChoice(ContactEntry contact, Vector fields, Vector checked) {
        canvas.createList(-32728, contact.getDisplayName(), List.MULTIPLE);
        boolean[] marks = new boolean[fields.size()];
        for (int i = 0; i < marks.length; i++) {
            canvas.appendChoice(-32728, MessengerMidlet.fieldValue(ContactEntry.resolveReference((byte[][]) fields.elementAt(i))), 127);
            marks[i] = checked.contains(fields.elementAt(i));
        }
        canvas.setSelectedFlags(-32728, marks);
        canvas.attachCommand(-32728, -127);
        canvas.attachCommand(-32728, -101);
    }

    /**
     * -32739, the editor of a contact's detail (entry gives its value); from the own contact's
     * pickers it is -32738.
     */
    public void buildFieldEditor(Object[] type, byte[][] entry, boolean a2) {
        editor(canvas.topId() == -32742 || canvas.topId() == -32741 ? -32738 : -32739, type, entry);
    }

    /**
     * The boxes buildRecord reads for the kind of the detail (definition byte 1), filled from
     * entry when given: a number and its kind, a choice, a date, the three name parts, a title and
     * text, or one text. A text that may be longer than 150 characters gets a text box of its own.
     */
    private void editor(int id, Object[] type, byte[][] entry) {
        String title = (String) type[0];
        byte kind = ((byte[]) type[4])[1];
        int max = ((Short) type[2]).shortValue();
        byte[] value = entry == null ? null : entry[2];
        if (kind == 3 && max > 150) {
            canvas.createTextBox(id, title, value == null ? "" : ContactEntry.decodeString(value), max, TextField.ANY);
        } else {
            canvas.createScreen(id, title);
        }
        if (kind == 4) {
            String[] parts = value == null ? new String[] { "", "", "", "\0" } : ContactEntry.decodePhone(value);
            field(id, -32632, title, parts[0], max, TextField.PHONENUMBER);
            choice(id, -32614, session.getString(179), Util.split(session.getString(104), '|'), parts[3].charAt(0));
        } else if (kind == 6) {
            String[] rows = Util.split((String) type[1], '\t');
            String[] labels = new String[rows.length - 1];
            int selected = 0;
            for (int i = 1; i < rows.length; i++) {
                labels[i - 1] = Util.split(rows[i], '|')[0];
                selected = value != null && Util.split(rows[i], '|')[1].equals(ContactEntry.decodeString(value)) ? i - 1 : selected;
            }
            choice(id, -32614, title, labels, selected);
        } else if (kind == 8) {
            String[] date = value == null ? new String[] { "", "", "" } : ContactEntry.formatDate(ContactEntry.decodeDate(value));
            String[] labels = Util.split(session.getString(108), '|');
            field(id, -32635, labels[0], date[0], 4, TextField.NUMERIC);
            field(id, -32634, labels[1], date[1], 2, TextField.NUMERIC);
            field(id, -32633, labels[2], date[2], 2, TextField.NUMERIC);
        } else if (kind == 13) {
            String[] name = value == null ? new String[] { "", "", "" } : ContactEntry.decodeName(value);
            field(id, -32638, session.getString(96), name[0], max, TextField.ANY);
            field(id, -32637, session.getString(98), name[1], max, TextField.ANY);
            field(id, -32636, session.getString(100), name[2], max, TextField.ANY);
        } else if (kind == 14) {
            String[] text = value == null ? new String[] { "", "" } : ContactEntry.decodeCustomText(value);
            field(id, -32638, title, text[0], max, TextField.ANY);
            if (canvas.formMode) {
                field(id, -32637, "", text[1], max, TextField.ANY);
            } else {
                canvas.appendItem(id, canvas.createTextArea(-32637, "", text[1], 4, max));
            }
        } else if (!(kind == 3 && max > 150)) {
            int constraints = kind == 5 ? TextField.EMAILADDR : kind == 2 ? TextField.DECIMAL : kind == 3 ? TextField.ANY : TextField.NUMERIC;
            field(id, -32632, title, value == null ? "" : ContactEntry.getFieldDisplayValue(entry), max, constraints);
        }
        canvas.attachCommand(id, -105);
        canvas.attachCommand(id, -124);
    }

    private void field(int screenId, int id, String label, String text, int max, int constraints) {
        canvas.createTextField(id, label, text, max, constraints);
        canvas.appendItem(screenId, canvas.screenById(id));
    }

    private void choice(int screenId, int id, String label, String[] rows, int selected) {
        canvas.createChoiceGroup(id, label, Choice.EXCLUSIVE);
        for (int i = 0; i < rows.length; i++) {
            canvas.appendChoice(id, rows[i], 127);
        }
        canvas.selectIndex(id, Math.min(selected, rows.length - 1), true);
        canvas.appendItem(screenId, canvas.screenById(id));
    }

    /**
     * -32747 (-32742 for the own contact): the kinds of detail the contact can still take, in the
     * order the dispatcher counts them: the groups (phone number, e-mail), then the single types.
     * Right after a contact is made the back command is Done.
     */
    public void buildFieldPicker(ContactEntry contact, boolean created) {
        int id = contact == ContactEntry.getOwnContact() ? -32742 : -32747;
        canvas.createList(id, session.getString(10), List.IMPLICIT);
        Object[][] groups = ContactEntry.getGroupTypes();
        for (int i = 0; i < groups.length; i++) {
            if (ContactEntry.canTakeAny(contact, ContactEntry.getFieldTypesByGroup(((byte[]) groups[i][2])[0]))) {
                canvas.appendChoice(id, (String) groups[i][0], 127);
            }
        }
        Object[][] types = ContactEntry.getFieldTypes();
        for (int i = 0; i < types.length; i++) {
            if ((((Short) types[i][3]).shortValue() & 1) != 0 && ((byte[]) types[i][4])[2] == 0 && ContactEntry.canTakeField(contact, types[i])) {
                canvas.appendChoice(id, (String) types[i][0], 127);
            }
        }
        canvas.attachCommand(id, created ? -121 : -124);
    }

    /**
     * -32720, a page of a folder (the sent folder can send again).
     */
    public void buildFolder(String title, int page, boolean sent) {
        canvas.createList(-32720, title, List.IMPLICIT);
        midlet.showList(-32720, midlet.currentFolder, page);
        int[] commands = { -88, -87, -86, -81, -104, -103, -89, -77, -76, -91, -68, -124 };
        for (int i = 0; i < commands.length; i++) {
            if (sent || commands[i] != -89) {
                canvas.attachCommand(-32720, commands[i]);
            }
        }
    }

    /**
     * -32719, the folders a message can move to: not the sent folder, not its own.
     */
    public void buildFolderChoice(boolean a0) {
        canvas.createList(-32719, session.getString(35), List.IMPLICIT);
        int current = Util.intField(midlet.currentFolder, 0);
        for (int i = 0; i < session.folders.size(); i++) {
            String[] folder = (String[]) session.folders.elementAt(i);
            int id = Util.intField(folder, 0);
            if (id != 2 && id != current && !midlet.folderLocked) {
                canvas.appendChoice(-32719, folder[1], -100);
            }
        }
        canvas.attachCommand(-32719, -101);
    }

    /**
     * -32718, the name of a new folder, or of the folder renamed.
     */
    public void buildFolderName() {
        canvas.createScreen(-32718, session.getString(midlet.folderIndex < 0 ? 257 : 12));
        canvas.createTextField(-32648, session.getString(483), "", 40, TextField.ANY);
        canvas.appendItem(-32718, canvas.screenById(-32648));
        canvas.attachCommand(-32718, -105);
        canvas.attachCommand(-32718, -124);
    }

    /**
     * -32723, the folders: a new folder, a new message, then each folder with its counts.
     */
    public void buildFolders() {
        canvas.createList(-32723, session.getString(203), List.IMPLICIT);
        midlet.showFolders(-32723);
        canvas.attachCommand(-32723, -102);
        canvas.attachCommand(-32723, -106);
        canvas.attachCommand(-32723, -104);
        canvas.attachCommand(-32723, -68);
        canvas.attachCommand(-32723, -124);
    }

    /**
     * -32687, the own details: the own contact's visible fields.
     */
    public void buildOwnDetails(int selected) {
        fixedTypes.clear();
        canvas.createList(-32687, session.getString(112), List.IMPLICIT);
        midlet.refreshOwnContact();
        canvas.selectIndex(-32687, selected, true);
        int[] commands = { -111, -110, -104, -92, -94, -124 };
        for (int i = 0; i < commands.length; i++) {
            canvas.attachCommand(-32687, commands[i]);
        }
    }

    /**
     * -32686, the own details shared with others: one mark (flag 0x4000) a visible type the own
     * contact may hold.
     */
    public void buildSharedDetails() {
        canvas.createScreen(-32686, session.getString(20));
        canvas.createChoiceGroup(-32613, session.getString(20), Choice.MULTIPLE);
        Object[][] types = ContactEntry.getFieldTypes();
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < types.length; i++) {
            short flags = ((Short) types[i][3]).shortValue();
            if ((flags & 1) != 0 && (flags & 8) == 0 && ((byte[]) types[i][4])[4] > 0) {
                canvas.appendChoice(-32613, (String) types[i][0], 127);
                marks.append((flags & 0x4000) != 0 ? '1' : '0');
            }
        }
        boolean[] checked = new boolean[marks.length()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = marks.charAt(i) == '1';
        }
        canvas.setSelectedFlags(-32613, checked);
        canvas.appendItem(-32686, canvas.screenById(-32613));
        canvas.attachCommand(-32686, -127);
        canvas.attachCommand(-32686, -124);
    }

    /**
     * -32743, what can be done with the own details.
     */
    public void buildOwnDetailsInfo(ContactEntry contact) {
        canvas.createScreen(-32743, session.getString(22));
        canvas.appendItem(-32743, session.getString(469));
        canvas.attachCommand(-32743, -124);
    }

    /**
     * -32682: about the application and the account.
     */
    public void buildInfo() {
        midlet.settingKey = 33;
        canvas.createScreen(-32682, session.getString(359));
        canvas.appendItem(-32682, session.getString(0) + "\n" + session.getString(420) + ": " + midlet.getAppProperty("MIDlet-Version") + "\n"
                + session.getString(226) + ": " + session.accountName);
        canvas.attachCommand(-32682, -124);
    }

    /**
     * -32693: the interval of the check for new messages (-32649).
     */
    public void buildIntervalEntry() {
        midlet.settingKey = 257;
        canvas.createScreen(-32693, session.getString(367));
        canvas.appendItem(-32693, session.getString(137));
        canvas.createTextField(-32649, session.getString(367), String.valueOf(AppSettings.intervalValue), 6, TextField.NUMERIC);
        canvas.appendItem(-32693, canvas.screenById(-32649));
        canvas.attachCommand(-32693, -127);
        canvas.attachCommand(-32693, -101);
    }

    /**
     * -32679, after a call to a typed number: keep it as a new contact or with a contact?
     */
    public void buildLinkChoice() {
        canvas.createScreen(-32679, session.getString(341));
        canvas.appendItem(-32679, session.getString(206));
        canvas.createChoiceGroup(-32622, null, Choice.EXCLUSIVE);
        canvas.appendChoice(-32622, session.getString(110), 127);
        canvas.appendChoice(-32622, session.getString(265), 127);
        canvas.appendItem(-32679, canvas.screenById(-32622));
        canvas.attachCommand(-32679, -120);
        canvas.attachCommand(-32679, -119);
    }

    /**
     * -32678, a number to call.
     */
    public void buildDialEntry() {
        canvas.createTextBox(-32678, session.getString(121), "", 30, TextField.PHONENUMBER);
        canvas.attachCommand(-32678, -60);
        canvas.attachCommand(-32678, -124);
    }

    /**
     * -32668: user name (-32653) and password (-32652) of an e-mail account whose provider is
     * known; -48 sets its servers up by hand instead.
     */
    public void buildLogin(String[] account, boolean edit) {
        midlet.settingFields = copyOf(account);
        canvas.createScreen(-32668, account[3]);
        canvas.appendItem(-32668, session.getString(188));
        canvas.createTextField(-32653, session.getString(45), account[4], 64, TextField.ANY);
        canvas.appendItem(-32668, canvas.screenById(-32653));
        canvas.createTextField(-32652, session.getString(489), "", 64, TextField.PASSWORD);
        canvas.appendItem(-32668, canvas.screenById(-32652));
        canvas.attachCommand(-32668, -127);
        canvas.attachCommand(-32668, -48);
        canvas.attachCommand(-32668, -101);
    }

    /**
     * -32758, the main list: contacts, inbox, news, credit, settings (rows by refreshCommands).
     */
    public void buildMainScreen() {
        canvas.createList(-32758, session.getString(0), List.IMPLICIT);
        midlet.refreshCommands(-32758);
        canvas.attachCommand(-32758, -91);
        canvas.attachCommand(-32758, -70);
        canvas.attachCommand(-32758, -68);
        midlet.updateBlockedCommand();
        midlet.updateUpdateCommand();
        canvas.attachCommand(-32758, -115);
        canvas.attachCommand(-32758, -99);
        canvas.attachCommand(-32758, -100);
    }

    /**
     * -32757, the contacts a search found; picking one selects it in the list below.
     */
    public void buildMatches(Vector contacts) {
        canvas.createList(-32757, session.getString(189), List.IMPLICIT);
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry contact = (ContactEntry) contacts.elementAt(i);
            canvas.appendChoice(-32757, contact.getDisplayName(), MessengerMidlet.entryColor(contact));
        }
        canvas.attachCommand(-32757, -124);
    }

    /**
     * -32717, the subject of an e-mail.
     */
    public void buildSubjectEntry(boolean a0) {
        canvas.createScreen(-32717, session.getString(319));
        canvas.createTextField(-32647, session.getString(319), "", 100, TextField.ANY);
        canvas.appendItem(-32717, canvas.screenById(-32647));
        canvas.attachCommand(-32717, -127);
        canvas.attachCommand(-32717, -101);
    }

    /**
     * -32674, the text of a new post.
     */
    public void buildPostEntry() {
        canvas.createTextBox(-32674, session.getString(62), "", 1000, TextField.ANY);
        canvas.attachCommand(-32674, -90);
        canvas.attachCommand(-32674, -124);
    }

    /**
     * -32751, a new contact: first name, last name, nickname and whether it is a contact or a
     * group; without newContact -32748, the name of the group made from a call.
     */
    public void buildNameEntry(String title, String text, boolean newContact) {
        int id = newContact ? -32751 : -32748;
        canvas.createScreen(id, title);
        field(id, -32638, session.getString(96), text, 40, TextField.ANY);
        field(id, -32637, session.getString(98), "", 40, TextField.ANY);
        field(id, -32636, session.getString(100), "", 40, TextField.ANY);
        if (newContact) {
            choice(id, -32630, session.getString(179), Util.split(session.getString(102), '|'), 0);
        }
        canvas.attachCommand(id, -105);
        canvas.attachCommand(id, -124);
    }

    /**
     * -32722, the reader: the message becomes the selected one and is marked read; its parts are
     * shown by showPageRow. -32713 takes its details.
     */
    public void buildReader(Object[] message) {
        midlet.selectedMessage = message;
        canvas.createScreen(-32722, session.getString(204));
        canvas.createScreen(-32713, session.getString(77));
        int[] commands = { -88, -87, -86, -80, -75, -74, -124 };
        for (int i = 0; i < commands.length; i++) {
            if (((Integer) message[5]).intValue() > 1 || (commands[i] != -75 && commands[i] != -74)) {
                canvas.attachCommand(-32722, commands[i]);
            }
        }
        int sequence = CommSession.getRecordSequence(message);
        if ((sequence & 1) == 0) {
            session.recordSent(message, sequence | 1, true);
            midlet.refreshFolder();
        }
        midlet.showMessagePart(-32722, 0);
    }

    /**
     * -32732, the search: the start of a name; Search lists the contacts it fits.
     */
    public void buildNameSearch(String title, String text) {
        canvas.createTextBox(-32732, title, text, 40, TextField.ANY);
        canvas.attachCommand(-32732, -102);
        canvas.attachCommand(-32732, -124);
    }

    /**
     * -32669: the kinds of account that can still be added (rows by MM.buildAddAccountMenu).
     */
    public void buildAccountKinds(boolean a0) {
        canvas.createList(-32669, session.getString(49), List.IMPLICIT);
        midlet.buildAddAccountMenu(-32669);
        canvas.attachCommand(-32669, -101);
        canvas.attachCommand(-32669, -99);
    }

    /**
     * -32763: the activation code from the SMS.
     */
    public void buildCodeEntry() {
        canvas.createScreen(-32763, session.getString(549));
        canvas.createTextField(-32651, session.getString(543), "", 8, TextField.NUMERIC);
        canvas.appendItem(-32763, canvas.screenById(-32651));
        canvas.attachCommand(-32763, -127);
        canvas.attachCommand(-32763, -124);
    }

    public void buildPopup(boolean a0) {
    }

    /**
     * -32695: the number of the other phone calls are set up from (-32658), or ask each time.
     */
    public void buildRemoteCall() {
        buildChoice(-32695, 68, 334, -32627, texts(new int[] { 395, 396 }), session.askForNumber ? 0 : 1, 513);
        canvas.createTextField(-32658, session.getString(544), session.remoteNumber, 20, TextField.PHONENUMBER);
        canvas.appendItem(-32695, canvas.screenById(-32658));
    }

    /**
     * -32736, the overview: every contact with its numbers and addresses.
     */
    public void buildOverview() {
        canvas.createList(-32736, session.getString(21), List.IMPLICIT);
        Vector contacts = ContactEntry.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry contact = (ContactEntry) contacts.elementAt(i);
            canvas.appendChoice(-32736, contact.getDisplayName(), MessengerMidlet.entryColor(contact));
            midlet.showNumbers(-32736, VectorUtil.concatenate(contact.getFieldsByCategory((byte) 4, true), contact.getFieldsByCategory((byte) 5, true)),
                    contact.isGroup(), false, false);
        }
        canvas.attachCommand(-32736, -124);
    }

    /**
     * -32714, words to search the messages for.
     */
    public void buildSearch() {
        canvas.createScreen(-32714, session.getString(189));
        canvas.createTextField(-32650, session.getString(502), "", 100, TextField.ANY);
        canvas.appendItem(-32714, canvas.screenById(-32650));
        canvas.attachCommand(-32714, -102);
        canvas.attachCommand(-32714, -124);
    }

    /**
     * -32702: one row a setting (the rows of MM.nextCommandId).
     */
    public void buildSettings() {
        canvas.createList(-32702, session.getString(392), List.IMPLICIT);
        refreshSettings(true);
        canvas.attachCommand(-32702, -124);
        canvas.attachCommand(-32702, -99);
    }

    /**
     * Setting id and the string of its row.
     */
    private static final int[] SETTING_LABELS = { 4096, 540, 4194305, 350, -2147483647, 352, 2097152, 336, 4194304, 83, 8388608, 55,
            536870912, 357, 34, 384, 1048576, 439, 33, 359, 17, 358, 131073, 85, 18, 5, 65, 363, 129, 365, 257, 367, 262145, 369,
            1073741824, 370, 8192, 28, 513, 68, Integer.MIN_VALUE, 371, 131072, 372, 134217729, 377, 258, 378, 8388609, 380,
            536870913, 116, 33554433, 382, 262144, 386, 514, 381 };

    /**
     * The settings that are on or off; their rows show the state.
     */
    private static final int[] TOGGLES = { 4096, 536870912, 34, 17, 131073, 18, 65, 1073741824, 8192, Integer.MIN_VALUE, 536870913 };

    /**
     * -32689: the signature (-32645) and whether it is added (-32617).
     */
    public void buildSignatureEntry() {
        buildChoice(-32689, 377, 308, -32617, texts(new int[] { 255, 425 }), session.signatureMode, 134217729);
        canvas.createTextField(-32645, session.getString(377), session.signature, 100, TextField.ANY);
        canvas.appendItem(-32689, canvas.screenById(-32645));
    }

    /**
     * -32680, the number of the phone that is called instead of the own one (-127), or that
     * calls through (-57).
     */
    public void buildRemoteNumberEntry() {
        canvas.createScreen(-32680, session.getString(68));
        canvas.appendItem(-32680, session.getString(334));
        canvas.createTextField(-32661, session.getString(544), session.remoteNumber, 30, TextField.PHONENUMBER);
        canvas.appendItem(-32680, canvas.screenById(-32661));
        canvas.attachCommand(-32680, -127);
        canvas.attachCommand(-32680, -57);
        canvas.attachCommand(-32680, -124);
    }

    /**
     * -32738, the editor of an own detail.
     */
    public void buildOwnDetailEditor(Object[] type, byte[][] entry, boolean a2) {
        editor(-32738, type, entry);
    }

    /**
     * -32692: the colour themes; this build has its standard one.
     */
    public void buildThemeList() {
        midlet.settingKey = 262145;
        canvas.createList(-32692, session.getString(369), List.IMPLICIT);
        canvas.appendChoice(-32692, session.getString(389), 127);
        canvas.attachCommand(-32692, -124);
    }

    /**
     * -32696: a setting that is on or off (-32624, row 0 on); described settings show their
     * explanation.
     */
    public void buildToggle(int title, int on, int off, int key, boolean described) {
        buildChoice(-32696, title, described ? key == 18 ? 328 : key == 131073 ? 283 : key == 536870913 ? 244 : key == 8192 ? 287 : 388 : 550,
                -32624, texts(new int[] { on, off }), session.hasFlag(key) ? 0 : 1, key);
    }

    /**
     * -32672, the post timeline: one row a post, or (textView) the posts as text; the choice is kept
     * as newsLayout.
     */
    public void buildTimeline(boolean textView) {
        session.newsLayout = textView ? 1 : 0;
        if (textView) {
            canvas.createScreen(-32672, session.getString(526));
        } else {
            canvas.createList(-32672, session.getString(526), List.IMPLICIT);
            canvas.attachCommand(-32672, -69);
        }
        midlet.showNews(-32672);
        canvas.attachCommand(-32672, textView ? -55 : -54);
        canvas.attachCommand(-32672, -70);
        canvas.attachCommand(-32672, -68);
        canvas.attachCommand(-32672, -124);
    }

    /**
     * -32745: the kind of number a typed number is saved as in a new contact.
     */
    public void buildTypePicker(ContactEntry contact, int ok, int back) {
        phoneTypes(-32745, contact, ok, back);
    }

    private void phoneTypes(int id, ContactEntry contact, int ok, int back) {
        canvas.createList(id, session.getString(179), List.IMPLICIT);
        Vector types = ContactEntry.getFieldTypesFor(contact, (byte) 4);
        for (int i = 0; i < types.size(); i++) {
            canvas.appendChoice(id, (String) ((Object[]) types.elementAt(i))[0], -120);
        }
        canvas.attachCommand(id, ok);
        canvas.attachCommand(id, back);
    }

    /**
     * -32746 (-32741 for the own contact): the types of one group (private, business) the contact
     * can still take.
     */
    public void buildVariantPicker(ContactEntry contact, byte group) {
        int id = contact == ContactEntry.getOwnContact() ? -32741 : -32746;
        canvas.createList(id, session.getString(179), List.IMPLICIT);
        Vector types = ContactEntry.getFieldTypesByGroup(group);
        for (int i = 0; i < types.size(); i++) {
            Object[] type = (Object[]) types.elementAt(i);
            if ((((Short) type[3]).shortValue() & 1) != 0 && ContactEntry.canTakeField(contact, type)) {
                canvas.appendChoice(id, (String) type[0], 127);
            }
        }
        canvas.attachCommand(id, -124);
    }

    /**
     * -32691: how long the phone vibrates for a new message (UiCanvas.vibrate): long or short.
     */
    public void buildVibrateChoice() {
        buildChoice(-32691, 382, 103, -32619, texts(new int[] { 399, 397 }), session.vibrateMode, 33554433);
    }

    /**
     * -32711, the sender of an e-mail: the service mailbox or the e-mail account.
     */
    public void buildMailSenderChoice() {
        canvas.createScreen(-32711, session.getString(410));
        canvas.createChoiceGroup(-32615, null, Choice.EXCLUSIVE);
        canvas.appendChoice(-32615, session.label, 127);
        canvas.appendChoice(-32615, midlet.labelFor(2), 127);
        canvas.appendItem(-32711, canvas.screenById(-32615));
        canvas.attachCommand(-32711, -125);
        canvas.attachCommand(-32711, -124);
    }

    /**
     * Writes the rows of -32702 again, e.g. after the accounts changed.
     */
    public void refreshSettings(boolean a0) {
        canvas.clearAll(-32702);
        for (int i = 0, id; (id = midlet.settingAtRow(i)) != 0; i++) {
            String text = "";
            for (int j = 0; j < SETTING_LABELS.length; j += 2) {
                if (SETTING_LABELS[j] == id) {
                    text = session.getString(SETTING_LABELS[j + 1]);
                }
            }
            for (int j = 0; j < TOGGLES.length; j++) {
                if (TOGGLES[j] == id) {
                    text = text + ": " + session.getString(session.hasFlag(id) ? 425 : 255);
                }
            }
            canvas.appendChoice(-32702, text, 127);
        }
    }
}
