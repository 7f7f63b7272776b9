import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The Messenger's model: strings, settings and flags, the stored contacts, folders, messages and
 * accounts, and the requests to the service. Answers reach the screens as FrameDispatcher events.
 */
public final class CommSession {

    MessengerMidlet midlet;
    FrameDispatcher controller;
    PacketLink connection;

    // ---------------------------------------------------------------- strings, config, images

    private String[] strings;
    Hashtable settingsData;
    byte rateType;
    String rateLink = "";
    String suggestText = "";
    byte suggestMode;
    String suggestNumber = "";

    // ---------------------------------------------------------------- flags and stored values

    private Hashtable flags = new Hashtable();
    int loginState;
    long timestamp;
    int dailyCount;
    int lastRatePrompt;
    int pendingFlag;
    byte displayState;
    byte messageType;
    String label = "";
    String accountName = "";
    String accountId = "";
    String secretKey = "";
    String copyAddress = "";
    byte suppressPay;
    String targetAccount = "";
    boolean askTarget;
    boolean blocked;
    boolean offline;
    boolean closing;
    boolean reconnecting;
    boolean defaultsPending;
    boolean updateAvailable;
    String updateMessage = "";
    String note = "";
    String noticeText = "";
    String pin = "";
    String remoteNumber = "";
    boolean askForNumber;
    String signature = "";
    byte signatureMode;
    byte callMode;
    byte chatMode;
    byte alertMode;
    byte vibrateMode;
    int connectionType;
    String[] connectionNames = new String[0];
    Object cachedImages;
    int newsLayout;
    int viewMode;
    byte[] statusBytes = new byte[2];
    boolean syncPending;
    String[] tagSet = new String[0];
    String accountType = "";
    boolean anonymous;
    String nickname = "";
    String accountUrl = "";
    int inviteId;
    byte[] inviteCodes;
    boolean dirty;

    // ---------------------------------------------------------------- contacts

    Hashtable contactNames;
    Vector pendingFields = new Vector();

    // ---------------------------------------------------------------- folders and messages

    Vector folders = new Vector();
    Vector inboxItems = new Vector();
    Vector outboxItems = new Vector();
    Vector folderItems = new Vector();
    Vector newsItems = new Vector();
    Vector searchResults = new Vector();
    Vector pendingNotices = new Vector();

    // ---------------------------------------------------------------- accounts, backups, payment

    Vector accounts = new Vector();
    String[] backupIds = new String[0];
    String[] backupFiles = new String[0];
    String[] backupNames = new String[0];
    String[] fieldValues = new String[0];
    String[][] fieldLabels = new String[0][];
    int[] fieldKinds = new int[0];
    String[][] paymentInfo = new String[0][];
    String[][][][][][] paymentObj = new String[0][][][][][];
    String[][] detailData = new String[0][];
    String[][] gridData = new String[0][];
    String[][] categories = new String[0][];
    String cacheKey = "";
    String backup = "";
    String errorText = "";
    Watchdog watchdog = new Watchdog();

    public CommSession(MessengerMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Watches a call set-up while the session polls for its outcome.
     */
    static final class Watchdog {
        boolean active;

        void setActive(boolean active) {
            this.active = active;
        }

        void check() {
        }
    }

    // ================================================================ A. strings, config, images

    /**
     * Line n of the string table /messenger.txt is string n.
     */
    public String getString2(int id) {
        if (strings == null) {
            strings = readLines("/messenger.txt");
        }
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    public String getString(int id) {
        return getString2(id);
    }

    public String text(int id) {
        return getString2(id);
    }

    private String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) >= 0) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            lines.addElement(line.toString());
            reader.close();
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String getString(Hashtable config, int key, String def) {
        Object value = config == null ? null : config.get(new Integer(key));
        return value == null ? def : value.toString();
    }

    public static int getInt(Hashtable config, int key, int def) {
        try {
            return Integer.parseInt(getString(config, key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(Hashtable config, int key, boolean def) {
        String value = getString(config, key, null);
        return value == null ? def : value.trim().equals("true") || value.trim().equals("1");
    }

    public Hashtable loadSettings() {
        return new Hashtable();
    }

    public Image loadImage(int id) {
        return null;
    }

    public InputStream openResource(int id, boolean binary) {
        return null;
    }

    public String[] getLanguages() {
        return new String[0];
    }

    public void resetLanguage() {
    }

    public void setConnection(int index) {
    }

    // ================================================================ B. flags and persistence

    public boolean hasFlag(int id) {
        return flags.containsKey(new Integer(id));
    }

    public void setFlag(int id, boolean on) {
        if (on) {
            flags.put(new Integer(id), Boolean.TRUE);
        } else {
            flags.remove(new Integer(id));
        }
    }

    public void toggleSetting(int id) {
        setFlag(id, !hasFlag(id));
    }

    public void save(int what) {
    }

    public void saveProfile() {
    }

    public void saveSetting(short key, String value) {
    }

    public void updatePrefs() {
    }

    public void trimLongStrings() {
    }

    public void initDefaults() {
    }

    // ================================================================ C. contacts

    public Vector getTopEntries(boolean refresh) {
        return new Vector();
    }

    public static int sortKey(Contact2 contact) {
        return 0;
    }

    public void addInfoEntry() {
    }

    public static byte[][] findContactField(byte category, String value) {
        return null;
    }

    public static byte[][] findFieldByValue(byte type, String value) {
        return null;
    }

    public static int detectVersion(byte[][] field) {
        return 0;
    }

    public static boolean matchesTail(String a, String b) {
        return false;
    }

    public void updateEntries(String recipient, Vector fields) {
    }

    public void downloadUpdate() {
    }

    public void clearLoadingFlag() {
    }

    public static boolean isLoading(CommSession owner) {
        return false;
    }

    public static void clearLoading(CommSession owner, boolean on) {
    }

    public static Contact2 toContactRecord(CommSession owner, javax.microedition.pim.Contact contact, javax.microedition.pim.ContactList list) {
        return null;
    }

    public static int findIndex(CommSession owner, Vector contacts, Contact2 record) {
        return -1;
    }

    public static Contact2 mergeRecords(CommSession owner, Contact2 existing, Contact2 record) {
        return null;
    }

    public static Contact2 lookupRecord(CommSession owner, Vector records, Contact2 record) {
        return null;
    }

    public static boolean mergeAll(CommSession owner, Vector contacts, Vector scanned, byte sortFlags) {
        return false;
    }

    public static Vector concatVectors(Vector a, Vector b) {
        return VectorUtil.concatenate(a, b);
    }

    // ================================================================ D. folders and messages

    public static Object[] createRecord(String[] sender, Vector recipients, int a, int b, int c, int d, int e, int time, int f,
            String g, String h, String subject, String text, Vector parts) {
        return null;
    }

    public static String[] newTagRow(int kind, String address, String name, int flags) {
        return new String[] { address, name, String.valueOf(flags) };
    }

    public static int getRecordSequence(Object[] record) {
        return 0;
    }

    public void recordSent(Object[] record, int sequence, boolean save) {
    }

    public String getDisplayName(Object[] record) {
        return "";
    }

    public String getSenderName(Object[] record) {
        return "";
    }

    public String formatMessage(Object[] record, boolean sms) {
        return "";
    }

    public String getMessagePart(Object[] record, int part) {
        return "";
    }

    public static String formatTimestamp(long seconds, boolean shortForm) {
        return "";
    }

    public String noticeDetails(Object[] record) {
        return "";
    }

    public static String formatEntry(Object[] record) {
        return "";
    }

    public static boolean needsConfirm(Object[] record, String word) {
        return false;
    }

    public int countFlagged(boolean news) {
        return 0;
    }

    public void requestMessages(int offset, int count, int folder) {
    }

    public void loadFolders() {
    }

    public void sendBulkFetch() {
    }

    public void reloadList() {
    }

    public void sendQuery(String query, int offset, int count) {
    }

    public static String[] makeQuery(int kind, String query, int offset, int count) {
        return null;
    }

    public static void insertSorted(Vector rows, String[] row) {
        rows.addElement(row);
    }

    public boolean tryRequestMore(String[] folder) {
        return false;
    }

    public Object[] pageOf(String id, int page) {
        return null;
    }

    public void fetchPage(String id, int page) {
    }

    public void requestChunk2(int part) {
    }

    public void loadChunk(int part) {
    }

    public void createFolder(String name) {
    }

    public void renameFolder(int id, String name) {
    }

    public void deleteFolder(int id, boolean force) {
    }

    public void moveNotice(String id, int folder) {
    }

    public void payNotice(String id, int folder) {
    }

    public void openThread(int mode, Object[] record) {
    }

    public Object[] createReply(Object[] record) {
        return null;
    }

    public void prepareReply(Object[] record, int mode) {
    }

    public void send(Object[] record) {
    }

    public void sendProfile(Object[] record) {
    }

    public void submitMessage(Object[] record) {
    }

    public void submitPost(Object[] record) {
    }

    public void submitInvite(Object[] record) {
    }

    public void sendMessage(String caller, Vector numbers) {
    }

    public void call(Vector numbers, Vector names, byte mode) {
    }

    public void sendTransfer(Object[] transfer) {
    }

    public static Object[] makeTransfer(String id, int kind, int flags, String[] sender, String text) {
        return null;
    }

    public void requestHistory() {
    }

    public void requestData(int kind) {
    }

    public void restore(String file, String name) {
    }

    public void startFlagging() {
    }

    public void startSync() {
    }

    public void setupHistoryPolling() {
    }

    public void beginPolling() {
    }

    // ================================================================ E. accounts

    public boolean hasAccount(int kind, boolean enabledOnly) {
        return false;
    }

    public boolean hasAccount() {
        return false;
    }

    public int accountCount(int kind) {
        return 0;
    }

    public String[] getAccount(int kind) {
        return null;
    }

    public static int accountIcon(int status) {
        return 127;
    }

    public static String displayName(String[] account) {
        return "";
    }

    public static String[] buildRequest(short kind, int a, int b, String[] values) {
        return null;
    }

    public static void normalizeAccount(String[] account) {
    }

    public String accountTitle(int kind) {
        return "";
    }

    public String describeAccount(String[] account) {
        return "";
    }

    public void addAccount(String[] account) {
    }

    public void sendAccount(String[] account) {
    }

    public void lookup(String[] request) {
    }

    public void deleteAccount(String[] account) {
    }

    public void sendCommand(int code) {
    }

    public void sendCommand(short code, Object a, Object b, Object c, Object d) {
    }

    public void setRefreshing(boolean on) {
    }

    public String[] readCommand(DataInputStream in) throws java.io.IOException {
        return null;
    }

    public void upsertItem(String[] account) {
    }

    public void removeItem(String[] account) {
    }

    public boolean hasItem(int kind, boolean enabledOnly) {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    public void register(String code, String name) {
    }

    public void requestCode() {
    }

    public void cancelAccount() {
    }

    public void verifyPin(String pin) {
    }

    public void sendLogin() {
    }

    public void resetAccount() {
    }

    public void setRegistered(boolean registered) {
    }

    // ================================================================ F. payment

    public void requestPaymentMethods() {
    }

    public void submitRecord(int type, int option, Vector values) {
    }

    public void downloadCategories() {
    }

    public void downloadItems() {
    }

    // ================================================================ G. lifecycle and connection

    public void updateR(boolean first) {
    }

    public void nextStage(boolean first) {
    }

    public void restartLogin() {
    }

    public void reset() {
    }

    public void reconnect(boolean on) {
    }

    public void abortRequest() {
    }

    public void cancelRequest() {
    }

    public void connect(int language) {
    }

    public void disconnect() {
    }

    public void checkReady() {
    }

    public void shutdown() {
    }

    public void startSession() {
    }

    public void syncBalance() {
    }

    public void syncSettings() {
    }

    public void setNotifyFlag(boolean on) {
    }

    public void fetchUpdates(boolean now) {
    }

    public void checkUpdates(boolean now) {
    }

    public void sendStatus(long time, byte a, byte b) {
    }

    public void setScreenMode(int mode, boolean a, boolean b) {
    }

    public void sendSetting(short key, byte value) {
    }

    public void changeTheme() {
    }

    public void sync() {
    }

    public void acceptTerms() {
    }

    public void acceptNotice() {
    }

    public void acceptUpdate() {
    }

    public void answerInvite(int id, byte code) {
    }

    public void fetchTags() {
    }

    public void updateTags(String[] tags, boolean autoUpdate, boolean now) {
    }

    public void applyChatMode() {
    }

    /**
     * A network request whose answer arrives as event code.
     */
    public void request(int code) {
    }

    /**
     * Posts a local event to the screens.
     */
    public void request(int code, short status, boolean success, Object data) {
        if (controller != null) {
            controller.enqueue(code, status, success, data, Thread.NORM_PRIORITY);
        }
    }
}
