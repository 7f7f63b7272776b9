import java.util.Hashtable;
import java.util.Vector;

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

    public void addAbout() {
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

    public void addDetails(String[][] a0) {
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

    public void addInfo(String[][] a0) {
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

    public void addNoAccount(boolean a0) {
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

    public void addPayment(String a0, String[][][][][] a1, boolean a2) {
    }

    public void addPaymentForm(String a0, String a1, String[][][] a2, byte a3, boolean a4) {
    }

    public void addVectorItems(boolean a0, boolean a1, Vector a2) {
    }

    public void buildAccountDetails(String[] a0, boolean a1) {
    }

    public void buildAccountField(int a0, int a1, String[] a2) {
    }

    public void buildAccountList() {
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
    }

    public void buildAutoUpdate() {
    }

    public void buildCallModeChoice() {
    }

    public void buildCategory(String[] a0) {
    }

    public void buildChatModeChoice() {
    }

    public void buildCompose(int a0, byte a1, int a2, int a3) {
    }

    public void buildConnectionChoice() {
    }

    public void buildContactList() {
    }

    public void buildContactPicker(Contact2 a0, int a1, int a2) {
    }

    public void buildDownloads() {
    }

    public void buildEmailLookup(boolean a0) {
    }

    public void buildEnterpriseEntry(String[] a0, boolean a1) {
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

    public void buildInfo() {
    }

    public void buildIntervalEntry() {
    }

    public void buildLinkChoice() {
    }

    public void buildLinkEntry() {
    }

    public void buildLogin(String[] a0, boolean a1) {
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

    public void buildOptions(boolean a0) {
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

    public void buildRemoteCall() {
    }

    public void buildScrollView() {
    }

    public void buildSearch() {
    }

    public void buildSettings() {
    }

    public void buildSignatureEntry() {
    }

    public void buildTargetPicker() {
    }

    public void buildTemplateEditor(Object[] a0, byte[][] a1, boolean a2) {
    }

    public void buildThemeList() {
    }

    public void buildToggle(int a0, int a1, int a2, int a3, boolean a4) {
    }

    public void buildTransfer(boolean a0) {
    }

    public void buildTypePicker(Contact2 a0, int a1, int a2) {
    }

    public void buildVariantPicker(Contact2 a0, byte a1) {
    }

    public void buildVibrateChoice() {
    }

    public void buildWaitDialog() {
    }

    public void refreshSettings(boolean a0) {
    }
}
