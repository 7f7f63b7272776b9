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
    UiCanvas form;

    /**
     * The items of the notice screens that are built in place.
     */
    final Items items = new Items();

    /**
     * The record the last buildAction showed.
     */
    Object current;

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
        this.form = form;
    }

    /**
     * -32765: the activation code was sent by SMS; Next asks whether it arrived. After a cancel
     * (codeSent false) the text tells that a new code is on its way.
     */
    public void buildLogin(boolean codeSent, boolean a1) {
        form.createScreen(-32765, session.getString2(549));
        form.appendItem(-32765, session.getString2(codeSent ? 548 : 546));
        form.attachCommand(-32765, -125);
        form.attachCommand(-32765, -100);
        // the question -32764 that Next fills in
        form.createScreen(-32764, "");
    }

    /**
     * -32759: the invitation the service sent, its choices (-32621) and the accept command.
     */
    public void addAbout() {
        form.createScreen(-32759, session.getString2(70));
        form.appendItem(-32759, session.inviteText);
        form.createChoiceGroup(-32621, "", Choice.EXCLUSIVE);
        for (int i = 0; i < session.inviteChoices.length; i++) {
            form.appendChoice(-32621, session.inviteChoices[i], 127);
        }
        form.appendItem(-32759, form.screenById(-32621));
        form.attachCommand(-32759, midlet.inviteCommand);
        form.attachCommand(-32759, -124);
    }

    /**
     * -32767: the registration asks for the phone number the code is sent to.
     */
    public void addCache() {
        form.createScreen(-32767, session.getString2(549));
        form.appendItem(-32767, session.getString2(545));
        form.createTextField(-32655, session.getString2(544), "", 20, TextField.PHONENUMBER);
        form.appendItem(-32767, form.screenById(-32655));
        form.attachCommand(-32767, -125);
        form.attachCommand(-32767, -100);
    }

    public void addContact(Contact2 a0) {
    }

    /**
     * -32706: the payment methods, [m] = {title, info}.
     */
    public void addDetails(String[][] methods) {
        form.createList(-32706, session.getString2(302), List.IMPLICIT);
        for (int i = 0; i < methods.length; i++) {
            form.appendChoice(-32706, methods[i][0], 127);
        }
        midlet.itemsLoaded = true;
        form.attachCommand(-32706, -124);
        form.attachCommand(-32706, -99);
    }

    public void addDisplay(boolean a0) {
    }

    public void addEntry(Contact2 a0) {
    }

    public void addFieldList(String[] a0, String[][] a1, int[] a2) {
    }

    public void addFlags(int a0, boolean a1, boolean a2, boolean a3) {
    }

    public void addHelp(Object[] a0, boolean a1) {
    }

    /**
     * -32708: the payment history, one row a payment [id, time, method, option, state, text].
     */
    public void addInfo(String[][] payments) {
        form.createList(-32708, session.getString2(416), List.IMPLICIT);
        for (int i = 0; i < payments.length; i++) {
            form.appendChoice(-32708, payments[i][2] + " / " + payments[i][3] + ": " + payments[i][4], 127);
        }
        midlet.categoriesLoaded = true;
        form.attachCommand(-32708, -124);
        form.attachCommand(-32708, -99);
    }

    public void addInput(String a0, byte a1, int a2, int a3) {
    }

    public void addItem(Object a0) {
    }

    public void addKeys(Object[] a0, byte[][] a1, boolean a2) {
    }

    /**
     * Commands that answers and errors put on the wait screen.
     */
    private static final int[] WAIT_COMMANDS = { -127, -125, -124, -118, -101, -100, -58 };

    /**
     * -32684, the wait screen: text and Cancel; action is what Cancel stops (pendingAction). An
     * existing wait screen is reused, so the stack never holds a stale one.
     */
    public void addLocale(String text, int action) {
        midlet.pendingAction = action;
        if (form.isFree(-32684)) {
            form.createScreen(-32684, session.getString2(0));
        } else {
            form.clearItems(-32684);
            for (int i = 0; i < WAIT_COMMANDS.length; i++) {
                form.removeCommandFrom(-32684, WAIT_COMMANDS[i]);
            }
        }
        form.appendItem(-32684, text);
        form.attachCommand(-32684, -101);
    }

    /**
     * -32700: the service PIN (-32659). Asked for by a message (forMessage), Continue saves it and
     * goes on with the message.
     */
    public void addNoAccount(boolean forMessage) {
        midlet.settingKey = 131072;
        form.createScreen(-32700, session.getString2(372));
        form.appendItem(-32700, session.getString2(441));
        form.createTextField(-32659, session.getString2(372), session.pin, 8, TextField.NUMERIC | TextField.PASSWORD);
        form.appendItem(-32700, form.screenById(-32659));
        form.attachCommand(-32700, forMessage ? -126 : -127);
        form.attachCommand(-32700, -101);
    }

    /**
     * -32683, a question with Yes and No.
     */
    public void addNote(String a0, String a1, boolean a2) {
        form.createScreen(-32683, a0);
        form.appendItem(-32683, a1);
        form.attachCommand(-32683, -120);
        form.attachCommand(-32683, -119);
    }

    /**
     * -32705: the options of a payment method; -99 shows the method's info when it has one.
     */
    public void addPayment(String title, String[][][][][] options, boolean hasInfo) {
        form.createList(-32705, title, List.IMPLICIT);
        for (int i = 0; i < options.length; i++) {
            form.appendChoice(-32705, options[i][0][0][0][0], 127);
        }
        form.attachCommand(-32705, -124);
        if (hasInfo) {
            form.attachCommand(-32705, -99);
        }
    }

    /**
     * -32704: the input fields of a payment option ({kind}, {label}, values: a choice lists its
     * values, a text field starts with its default); their ids go to midlet.paymentFields. Input
     * type 'n' makes the text fields numeric.
     */
    public void addPaymentForm(String title, String text, String[][][] fields, byte type, boolean hasInfo) {
        form.createScreen(-32704, title);
        if (text.length() > 0) {
            form.appendItem(-32704, text);
        }
        for (int i = 0; i < fields.length; i++) {
            int id = form.nextFreeId();
            String kind = fields[i][0][0];
            String[] values = fields[i][2];
            if (kind.equals("choice")) {
                form.createChoiceGroup(id, fields[i][1][0], Choice.EXCLUSIVE);
                for (int j = 0; j < values.length; j++) {
                    form.appendChoice(id, values[j], 127);
                }
            } else {
                form.createTextField(id, fields[i][1][0], kind.equals("text") && values.length > 0 ? values[0] : "", 40,
                        kind.equals("number") ? TextField.DECIMAL : type == 'n' ? TextField.NUMERIC : TextField.ANY);
            }
            form.appendItem(-32704, form.screenById(id));
            midlet.paymentFields.addElement(new Integer(id));
        }
        form.attachCommand(-32704, -127);
        form.attachCommand(-32704, -124);
        if (hasInfo) {
            form.attachCommand(-32704, -99);
        }
    }

    /**
     * -32715: the free service mailbox names (-32620) and, as the last choice, a name of one's
     * own (-32646). After a name that was taken (taken) the names are the free alternatives.
     */
    public void addVectorItems(boolean taken, boolean a1, Vector names) {
        midlet.savedAccounts = names;
        form.createScreen(-32715, session.getString2(432));
        if (taken) {
            form.appendItem(-32715, session.getString2(320));
        }
        form.appendItem(-32715, session.getString2(6));
        form.createChoiceGroup(-32620, "", Choice.EXCLUSIVE);
        for (int i = 0; i < names.size(); i++) {
            form.appendChoice(-32620, ((String[]) names.elementAt(i))[0], 127);
        }
        form.appendChoice(-32620, session.getString2(419), 127);
        form.appendItem(-32715, form.screenById(-32620));
        form.createTextField(-32646, session.getString2(419), "", 32, TextField.ANY);
        form.appendItem(-32715, form.screenById(-32646));
        form.attachCommand(-32715, -127);
        form.attachCommand(-32715, -124);
    }

    /**
     * -32667: the server settings of an e-mail account, one row a field (MM.showAccountDetails);
     * the rows are edited on a copy, settingFields, until it is saved.
     */
    public void buildAccountDetails(String[] account, boolean edit) {
        midlet.settingFields = copyOf(account);
        form.createList(-32667, account[3], List.IMPLICIT);
        midlet.showAccountDetails(-32667, midlet.settingFields);
        form.attachCommand(-32667, -127);
        form.attachCommand(-32667, -101);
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
        String title = session.getString2(ACCOUNT_FIELDS[row]);
        int value = Util.intField(fields, 3 + row);
        if (row == 1 || row == 7 || row == 13) {
            int[] rows = row == 1 ? new int[] { 99, 440 } : row == 7 ? new int[] { 304, 142 } : new int[] { 304, 142, 151, 463 };
            form.createList(-32666, title, List.EXCLUSIVE);
            for (int i = 0; i < rows.length; i++) {
                form.appendChoice(-32666, session.getString2(rows[i]), 127);
            }
            form.selectIndex(-32666, row == 1 ? Math.min(value, 1) : row == 7 ? value == 0 ? 1 : 0 : (value + 1) % 4, true);
        } else {
            form.createTextBox(-32666, title, fields[3 + row], 64, row == 2 || row == 6 || row == 12 ? TextField.NUMERIC
                    : row == 4 || row == 10 ? TextField.PASSWORD : TextField.ANY);
        }
        form.attachCommand(-32666, -127);
        form.attachCommand(-32666, -101);
    }

    /**
     * -32670: the service mailbox and the external accounts (rows by MM.buildAccountList).
     */
    public void buildAccountList() {
        form.createList(-32670, session.getString2(350), List.IMPLICIT);
        midlet.buildAccountList(-32670);
        form.attachCommand(-32670, -106);
        form.attachCommand(-32670, -51);
        form.attachCommand(-32670, -52);
        form.attachCommand(-32670, -104);
        form.attachCommand(-32670, -68);
        form.attachCommand(-32670, -124);
        form.attachCommand(-32670, -99);
    }

    public void buildAction(Object[] a0) {
    }

    public void buildAddEmail() {
    }

    public void buildAddNumber() {
    }

    public void buildAddTwitter() {
    }

    public void buildAlertChoice() {
        buildChoice(-32690, 380, 467, -32618, texts(new int[] { 406, 407 }), session.alertMode, 8388609);
    }

    private String[] texts(int[] ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = session.getString2(ids[i]);
        }
        return texts;
    }

    /**
     * A setting screen: its text, a choice (id choice) of the rows with the current one picked,
     * OK and Cancel; key is the setting it changes.
     */
    private void buildChoice(int screen, int title, int text, int choice, String[] rows, int selected, int key) {
        midlet.settingKey = key;
        form.createScreen(screen, session.getString2(title));
        form.appendItem(screen, session.getString2(text));
        form.createChoiceGroup(choice, session.getString2(title), Choice.EXCLUSIVE);
        for (int i = 0; i < rows.length; i++) {
            form.appendChoice(choice, rows[i], 127);
        }
        form.selectIndex(choice, selected, true);
        form.appendItem(screen, form.screenById(choice));
        form.attachCommand(screen, -127);
        form.attachCommand(screen, -101);
    }

    /**
     * -32694: the connection mode, flag 129 (row 0: the connection stays open).
     */
    public void buildAutoUpdate() {
        buildChoice(-32694, 365, 48, -32623, texts(new int[] { 390, 394 }), session.hasFlag(129) ? 0 : 1, 129);
    }

    /**
     * -32688: the sender of e-mails: ask each time, the service mailbox or the e-mail account.
     */
    public void buildCallModeChoice() {
        buildChoice(-32688, 378, 242, -32616, new String[] { session.getString2(395), midlet.labelFor(1), midlet.labelFor(2) }, session.callMode, 258);
    }

    /**
     * -32707: one payment of the history [id, time, method, option, state, text].
     */
    public void buildCategory(String[] payment) {
        form.createScreen(-32707, payment[2]);
        form.appendItem(-32707, payment[3] + "\n" + payment[4] + "\n\n" + payment[5]);
        form.attachCommand(-32707, -124);
    }

    public void buildChatModeChoice() {
        buildChoice(-32699, 386, 219, -32626, texts(new int[] { 78, 86 }), session.chatMode, 262144);
    }

    public void buildCompose(int a0, byte a1, int a2, int a3) {
    }

    /**
     * -32701: the language.
     */
    public void buildConnectionChoice() {
        buildChoice(-32701, 439, 216, -32628, session.getLanguages(), session.connectionType, 1048576);
    }

    public void buildContactList() {
    }

    public void buildContactPicker(Contact2 a0, int a1, int a2) {
    }

    /**
     * -32710: credit: pay, the balance and usage, the payment history.
     */
    public void buildDownloads() {
        form.createList(-32710, session.getString2(484), List.IMPLICIT);
        form.appendChoice(-32710, session.getString2(302), 127);
        form.appendChoice(-32710, session.getString2(44), 127);
        form.appendChoice(-32710, session.getString2(416), 127);
        form.attachCommand(-32710, -124);
        form.attachCommand(-32710, -99);
    }

    /**
     * -32665: the address of a new e-mail account (-32654). On the first run Cancel goes on to
     * the main screen; from the add menu Back returns there.
     */
    public void buildEmailLookup(boolean firstRun) {
        form.createScreen(-32665, session.getString2(307));
        form.appendItem(-32665, session.getString2(326));
        form.createTextField(-32654, session.getString2(458), "", 64, TextField.EMAILADDR);
        form.appendItem(-32665, form.screenById(-32654));
        form.attachCommand(-32665, -125);
        form.attachCommand(-32665, firstRun ? -101 : -124);
    }

    /**
     * -32675: a short-post account: a new one asks for the name (-32640) and the password
     * (-32653), an existing one for a new password.
     */
    public void buildEnterpriseEntry(String[] account, boolean edit) {
        form.createScreen(-32675, session.getString2(120));
        if (edit) {
            form.appendItem(-32675, CommSession.displayName(account));
        } else {
            form.createTextField(-32640, session.getString2(45), "", 32, TextField.ANY);
            form.appendItem(-32675, form.screenById(-32640));
        }
        form.createTextField(-32653, session.getString2(489), "", 32, TextField.PASSWORD);
        form.appendItem(-32675, form.screenById(-32653));
        form.attachCommand(-32675, edit ? -127 : -125);
        form.attachCommand(-32675, -124);
    }

    public void buildFieldChoice(Contact2 a0, Vector a1, Vector a2) {
    }

    public void buildFieldEditor(Object[] a0, byte[][] a1, boolean a2) {
    }

    public void buildFieldPicker(Contact2 a0, boolean a1) {
    }

    public void buildFolder(String a0, int a1, boolean a2) {
    }

    public void buildFolderChoice(boolean a0) {
    }

    public void buildFolderName() {
    }

    public void buildFolders() {
    }

    public void buildGroupFields(int a0) {
    }

    public void buildGroupFlags() {
    }

    public void buildGroupOptions(Contact2 a0) {
    }

    /**
     * -32682: about the application and the account.
     */
    public void buildInfo() {
        midlet.settingKey = 33;
        form.createScreen(-32682, session.getString2(359));
        form.appendItem(-32682, session.getString2(0) + "\n" + session.getString2(420) + ": " + midlet.getAppProperty("MIDlet-Version") + "\n"
                + session.getString2(226) + ": " + session.accountName);
        form.attachCommand(-32682, -124);
    }

    /**
     * -32693: the interval of the check for new messages (-32649).
     */
    public void buildIntervalEntry() {
        midlet.settingKey = 257;
        form.createScreen(-32693, session.getString2(367));
        form.appendItem(-32693, session.getString2(137));
        form.createTextField(-32649, session.getString2(367), String.valueOf(AppSettings.intervalValue), 6, TextField.NUMERIC);
        form.appendItem(-32693, form.screenById(-32649));
        form.attachCommand(-32693, -127);
        form.attachCommand(-32693, -101);
    }

    public void buildLinkChoice() {
    }

    public void buildLinkEntry() {
    }

    /**
     * -32668: user name (-32653) and password (-32652) of an e-mail account whose provider is
     * known; -48 sets its servers up by hand instead.
     */
    public void buildLogin(String[] account, boolean edit) {
        midlet.settingFields = copyOf(account);
        form.createScreen(-32668, account[3]);
        form.appendItem(-32668, session.getString2(188));
        form.createTextField(-32653, session.getString2(45), account[4], 64, TextField.ANY);
        form.appendItem(-32668, form.screenById(-32653));
        form.createTextField(-32652, session.getString2(489), "", 64, TextField.PASSWORD);
        form.appendItem(-32668, form.screenById(-32652));
        form.attachCommand(-32668, -127);
        form.attachCommand(-32668, -48);
        form.attachCommand(-32668, -101);
    }

    /**
     * -32758, the main list: contacts, inbox, news, credit, settings (rows by refreshCommands).
     */
    public void buildMainScreen() {
        form.createList(-32758, session.getString2(0), List.IMPLICIT);
        midlet.refreshCommands(-32758);
        form.attachCommand(-32758, -91);
        form.attachCommand(-32758, -70);
        form.attachCommand(-32758, -68);
        midlet.updateBlockedCommand();
        midlet.updateUpdateCommand();
        form.attachCommand(-32758, -115);
        form.attachCommand(-32758, -99);
        form.attachCommand(-32758, -100);
    }

    public void buildMatches(Vector a0) {
    }

    public void buildMessageEditor(boolean a0) {
    }

    public void buildMoveTarget() {
    }

    public void buildNameEntry(String a0, String a1, boolean a2) {
    }

    public void buildNotice(Object[] a0) {
    }

    public void buildNumberEntry(String a0, String a1) {
    }

    /**
     * -32669: the kinds of account that can still be added (rows by MM.buildAddAccountMenu).
     */
    public void buildOptions(boolean a0) {
        form.createList(-32669, session.getString2(49), List.IMPLICIT);
        midlet.buildAddAccountMenu(-32669);
        form.attachCommand(-32669, -101);
        form.attachCommand(-32669, -99);
    }

    /**
     * -32763: the activation code from the SMS.
     */
    public void buildPinCheck() {
        form.createScreen(-32763, session.getString2(549));
        form.createTextField(-32651, session.getString2(543), "", 8, TextField.NUMERIC);
        form.appendItem(-32763, form.screenById(-32651));
        form.attachCommand(-32763, -127);
        form.attachCommand(-32763, -124);
    }

    public void buildPopup(boolean a0) {
    }

    /**
     * -32695: the number of the other phone calls are set up from (-32658), or ask each time.
     */
    public void buildRemoteCall() {
        buildChoice(-32695, 68, 334, -32627, texts(new int[] { 395, 396 }), session.askForNumber ? 0 : 1, 513);
        form.createTextField(-32658, session.getString2(544), session.remoteNumber, 20, TextField.PHONENUMBER);
        form.appendItem(-32695, form.screenById(-32658));
    }

    public void buildScrollView() {
    }

    public void buildSearch() {
    }

    /**
     * -32702: one row a setting (the rows of MM.nextCommandId).
     */
    public void buildSettings() {
        form.createList(-32702, session.getString2(392), List.IMPLICIT);
        refreshSettings(true);
        form.attachCommand(-32702, -124);
        form.attachCommand(-32702, -99);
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
        form.createTextField(-32645, session.getString2(377), session.signature, 100, TextField.ANY);
        form.appendItem(-32689, form.screenById(-32645));
    }

    public void buildTargetPicker() {
    }

    public void buildTemplateEditor(Object[] a0, byte[][] a1, boolean a2) {
    }

    /**
     * -32692: the colour themes; this build has its standard one.
     */
    public void buildThemeList() {
        midlet.settingKey = 262145;
        form.createList(-32692, session.getString2(369), List.IMPLICIT);
        form.appendChoice(-32692, session.getString2(389), 127);
        form.attachCommand(-32692, -124);
    }

    /**
     * -32696: a setting that is on or off (-32624, row 0 on); described settings show their
     * explanation.
     */
    public void buildToggle(int title, int on, int off, int key, boolean described) {
        buildChoice(-32696, title, described ? key == 18 ? 328 : key == 131073 ? 283 : key == 536870913 ? 244 : key == 8192 ? 287 : 388 : 550,
                -32624, texts(new int[] { on, off }), session.hasFlag(key) ? 0 : 1, key);
    }

    public void buildTransfer(boolean a0) {
    }

    public void buildTypePicker(Contact2 a0, int a1, int a2) {
    }

    public void buildVariantPicker(Contact2 a0, byte a1) {
    }

    /**
     * -32691: how long the phone vibrates for a new message (UiCanvas.vibrate): long or short.
     */
    public void buildVibrateChoice() {
        buildChoice(-32691, 382, 103, -32619, texts(new int[] { 399, 397 }), session.vibrateMode, 33554433);
    }

    public void buildWaitDialog() {
    }

    /**
     * Writes the rows of -32702 again, e.g. after the accounts changed.
     */
    public void refreshSettings(boolean a0) {
        form.clearAll(-32702);
        for (int i = 0, id; (id = midlet.nextCommandId(i)) != 0; i++) {
            String text = "";
            for (int j = 0; j < SETTING_LABELS.length; j += 2) {
                if (SETTING_LABELS[j] == id) {
                    text = session.getString2(SETTING_LABELS[j + 1]);
                }
            }
            for (int j = 0; j < TOGGLES.length; j++) {
                if (TOGGLES[j] == id) {
                    text = text + ": " + session.getString2(session.hasFlag(id) ? 425 : 255);
                }
            }
            form.appendChoice(-32702, text, 127);
        }
    }
}
