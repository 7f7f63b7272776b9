import java.util.Hashtable;
import java.util.Vector;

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

    public void buildLogin(boolean a0, boolean a1) {
    }

    public void addAbout() {
    }

    public void addCache() {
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

    public void addLocale(String a0, int a1) {
    }

    public void addNoAccount(boolean a0) {
    }

    public void addNote(String a0, String a1, boolean a2) {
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

    public void buildMainScreen() {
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

    public void buildPinCheck() {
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
