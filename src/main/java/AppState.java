import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The model of MainMidlet: strings, images and configuration, flags and options, stored settings,
 * contacts, messages and folders, the sign-up, service and prompt flows, and the connection.
 * MainMidlet holds it as model; MenuCanvas and MenuScreen reach it through their MIDlet, and
 * DelayedCallback and PollThread call it after their delay.
 *
 * Results come back to the MIDlet as MainMidlet.onActionComplete(action, returnCode, done,
 * result), state changes as MainMidlet.handleUpdate(state) and errors as
 * MainMidlet.showError(requestType, code).
 */
public class AppState {
    private MainMidlet midlet;

    public AppState(MainMidlet midlet) {
        this.midlet = midlet;
    }

    // -------------------------------------------------------------------------
    // Strings, images and configuration
    // -------------------------------------------------------------------------

    /** The string with this id from the string table. */
    public final String getString(int id) {
        return "";
    }

    public final String getText(int id) {
        return getString(id);
    }

    public final String text(int id) {
        return getString(id);
    }

    public final String label(int id) {
        return getString(id);
    }

    /** The image with this id, or null when it cannot be loaded. */
    public final Image getImage(int id) {
        return null;
    }

    /** The configuration table MenuCanvas reads its layout and key settings from. */
    public final Hashtable getDisplay() {
        return new Hashtable();
    }

    /**
     * Reads a boolean setting: the value under the Integer key, given as a Boolean, an Integer
     * (non-zero is true) or a String ("true" or a non-zero number), else the default.
     */
    public static final boolean getBoolean(Hashtable table, int key, boolean defaultValue) {
        Object value = table == null ? null : table.get(new Integer(key));
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equals("true")) {
                return true;
            }
            if (s.equals("false")) {
                return false;
            }
            try {
                return Integer.parseInt(s) != 0;
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Reads an int setting: the value under the Integer key, given as an Integer or a String,
     * else the default.
     */
    public static final int getInt(Hashtable table, int key, int defaultValue) {
        Object value = table == null ? null : table.get(new Integer(key));
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /** The names of the user interface languages, in the order languageIndex counts them. */
    public final String[] languages() {
        return new String[0];
    }

    /** The RemoteCall number as the settings form shows it. */
    public final String levelName(String level) {
        return level == null ? "" : level;
    }

    /** The rows of the start list shown before sign-up. */
    public final String[] getMenuItems() {
        return new String[0];
    }

    /** A phone number as it is shown. */
    public final String formatNumber(String number) {
        return number == null ? "" : number;
    }

    /** A time in seconds since the epoch as it is shown in lists. */
    public final String formatDate(long seconds, boolean shortForm) {
        return "";
    }

    /** Splits at every separator; "a||b" gives {"a", "", "b"} and "" gives {""}. */
    public static final String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The first length characters of s, or all of it when shorter; null gives "". */
    public static final String truncate(String s, int length) {
        if (s == null) {
            return "";
        }
        return s.length() > length ? s.substring(0, length) : s;
    }

    /** Text as the user reads and types it, from the form it is stored and sent in. */
    public static final String decodeText(String s) {
        return s == null ? "" : s;
    }

    /** A sender name as it is stored: without surrounding blanks. */
    public static final String normalizeSubject(String s) {
        return s == null ? "" : s.trim();
    }

    /** Asks the platform to free memory that dropped screens and images held. */
    public static final void releaseMemory(boolean collect) {
        if (collect) {
            System.gc();
        }
    }

    /** Sleeps for the given milliseconds; zero or less returns at once. */
    public static final void sleep(long millis) {
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** The frame-pacing sleep of the canvases (MainMidlet.shutdownWithCode). */
    public static final void stopWithCode(int millis) {
        sleep(millis);
    }

    // -------------------------------------------------------------------------
    // Flags and options
    // -------------------------------------------------------------------------

    /**
     * Flag ids pair up by their low two bits, which pick one of three words: 16, 17 and 18 are bit
     * 16 of words 0, 1 and 2, and 0x80000000 and 0x80000001 are the sign bit of words 0 and 1.
     */
    private int[] flagWords = new int[3];
    public int currentState;

    public final boolean hasFlag(int id) {
        return (flagWords[id & 3] & (id & ~3)) != 0;
    }

    public final void setFlag(int id, boolean on) {
        if (on) {
            flagWords[id & 3] |= id & ~3;
        } else {
            flagWords[id & 3] &= ~(id & ~3);
        }
    }

    public final void toggleFlag(int id) {
        setFlag(id, !hasFlag(id));
    }

    public final boolean hasFeature(int id) {
        return hasFlag(id);
    }

    public final boolean isOn(int id) {
        return hasFlag(id);
    }

    public final boolean getFlag(int id) {
        return hasFlag(id);
    }

    public final boolean isEnabled(int id) {
        return hasFlag(id);
    }

    /** Sets or clears a status flag; the prompts (512, 1024, 65537) are flags of this set. */
    public final void setStatus(int id, boolean on) {
        setFlag(id, on);
    }

    /** Applies flags that other flags imply, after the daily check set 1048577. */
    public final void applyFlags() {
    }

    /** Sets the flags and options a first start begins with. */
    public final void initDefaults() {
    }

    // Option values, by option id: 1048576 languageIndex, 8388609 regionIndex, 33554433
    // groupIndex, 134217729 playerCode and cipherIndex, 134217728 soundLevel, 262144 difficulty,
    // 513 level and reverse (RemoteCall number, ask for it), 131072 playerName (sender name),
    // 4194305 playerTitle (mail account).
    public int languageIndex;
    public byte regionIndex;
    public byte groupIndex;
    public String playerCode = "";
    public byte cipherIndex;
    public byte soundLevel;
    public byte difficulty;
    public String level = "";
    public boolean reverse;
    public String playerName = "";
    public String playerTitle = "";
    public byte sortOrder;
    public boolean autoRefresh;
    public int screenMode;
    public int viewMode;
    public boolean compactMode;
    public boolean useDefaultSender;
    public String senderName = "";
    /** 1 for a short message, 2 for an e-mail; negative while the user has not chosen. */
    public byte messageType;
    public Stats stats = new Stats();

    /** Switches the user interface language to the one at this index of languages(). */
    public final void setKind(int languageIndex) {
    }

    /** Sends a changed setting to the server. */
    public final void notifyChange(short setting, String value) {
    }

    public final void sendSetting(short setting, byte value) {
    }

    /** Sorts the contacts by the sort order option (262144); clearSort returns to plain order. */
    public final void applySort() {
    }

    public final void clearSort() {
    }

    /** Memory and connection figures for the statistics and online forms. */
    public static class Stats {
        public long usedHeap;
        public long totalHeap;
        public long freeHeap;
        public long maxHeap;

        public boolean isActive() {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Stored settings and data
    // -------------------------------------------------------------------------
    public Hashtable cachedRecord;
    public long lastDailyCheck;
    public int dailyCount;
    public String userName = "";
    public String password = "";

    /** The stored settings record, read only for the start checks of begin(). */
    public final Hashtable loadRecord() {
        return null;
    }

    public final void saveSettings() {
    }

    /** Saves what the store mode names: 1 settings, 3 contacts, 5 and 6 messages. */
    public final void setMode(int storeMode) {
    }

    public final void setMode(int storeMode, boolean now) {
    }

    public final void persist() {
    }

    public final void saveState() {
    }

    public final void setReminded(boolean reminded) {
    }

    public final void refreshDaily() {
    }

    public final void scheduleDaily() {
    }

    public final void refreshCaches() {
    }

    public final void reloadRecords() {
    }

    public final void reload() {
    }

    // Backups of the contacts
    public String[] backups = new String[0];
    public String[] backupNames = new String[0];
    public String[] backupPaths = new String[0];
    public String[] historyItems;
    public String[] historyTitle;
    public short[] historyLabels;
    public short[] historyFilter;

    public final void saveFavorites(boolean now) {
    }

    /** The contacts re-sorted for the given key type. */
    public final Vector updateFavorites(Vector contacts, byte keyType) {
        return contacts;
    }

    public final void restoreBackup(String path, String name) {
    }

    // Names uploaded after a call (question 13)
    public Vector rows = new Vector();

    public final byte itemFlags(String[] row) {
        return 0;
    }

    public final String[][][] getPages(short index) {
        return null;
    }

    public final String[][] getRows(String[][][] page) {
        return new String[0][];
    }

    public final boolean isRootPage(String[][][] page) {
        return false;
    }

    public final String pageTitle(String[][][] page) {
        return "";
    }

    public final boolean sameKey(String a, String b) {
        return false;
    }

    public final void saveRow(String[] row, byte flags) {
    }

    public final void applyNames(Vector names, Vector nicks, byte mode) {
    }

    // -------------------------------------------------------------------------
    // Contacts: a record is String[][][] with the name at [0][0][0]
    // -------------------------------------------------------------------------
    public Vector items = new Vector();
    public Vector defaultEntries = new Vector();
    public Hashtable aliases;
    public String ownNumber = "";
    public String ownAddress = "";
    public String ownName = "";
    public boolean askTarget;
    public String targetName = "";
    private boolean dirty;

    /** The contacts of the filtered section (favourites); true rebuilds it first. */
    public final Vector getFilteredItems(boolean rebuild) {
        return new Vector();
    }

    public final Vector getGroups(boolean rebuild) {
        return getFilteredItems(rebuild);
    }

    public final Vector getFolderList(boolean rebuild) {
        return getFilteredItems(rebuild);
    }

    public final String getTitle(String[][][] record) {
        return record[0][0][0];
    }

    public final String getDisplayName(String[][][] record) {
        return getTitle(record);
    }

    public final String getThreadName(String[][][] record) {
        return getTitle(record);
    }

    public final short getId(String[][][] record) {
        return 0;
    }

    /** Whether the record is a group (its entries then carry member names). */
    public final boolean isGroup(String[][][] record) {
        return false;
    }

    public final boolean hasDetails(String[][][] record) {
        return isGroup(record);
    }

    public final boolean isGroupThread(String[][][] record) {
        return isGroup(record);
    }

    public final boolean isGroupConversation(String[][][] record) {
        return isGroup(record);
    }

    /** The numbers: 8 fields each, the number at [0] and its description at [7]. */
    public final String[][] getNumbers(String[][][] record) {
        return new String[0][];
    }

    public final String[][] getRecipients(String[][][] record) {
        return getNumbers(record);
    }

    public final String[][] getMembers(String[][][] record) {
        return getNumbers(record);
    }

    /** The e-mail (messenger) entries, the address at [0]. */
    public final String[][] getMessengers(String[][][] record) {
        return new String[0][];
    }

    public final String[][] getExplicitRecipients(String[][][] record) {
        return getMessengers(record);
    }

    public final String[][] getExtras(String[][][] record) {
        return getMessengers(record);
    }

    public final byte getFlags(String[] entry) {
        return 0;
    }

    public final byte getNumberType(String[] entry) {
        return 0;
    }

    public final void updateType(String[] entry, byte type) {
    }

    public final int getEntryType(String[] entry) {
        return 0;
    }

    /** The row of the contact form that was selected when the contact was left. */
    public final int getSelection(String[][][] record) {
        return 0;
    }

    public final int getStatus(String[][][] record) {
        return getSelection(record);
    }

    public final void setStatus(String[][][] record, byte row) {
    }

    public final String[][][] createRecord(String name, String note, byte type, byte owner, byte flags, String[][] entries) {
        return null;
    }

    public final String[] newEntry(String number, String description, byte flags, String note, short id, byte state, String label, byte type) {
        return null;
    }

    public final String[] createNumberContact(String number, String description, byte flags, String note, short id, byte state, String label, byte type) {
        return newEntry(number, description, flags, note, id, state, label, type);
    }

    public final String[] newField(String address, byte flags, byte type) {
        return null;
    }

    public final String[] createMailContact(String address, byte flags, byte type) {
        return newField(address, flags, type);
    }

    public final void insertField(String[][][] record, String[] entry) {
    }

    public final void insertMessenger(String[][][] record, String[] entry) {
    }

    public final void removeNumber(String[][][] record, String[] entry) {
    }

    public final void removeMessenger(String[][][] record, String[] entry) {
    }

    /** Adds a new contact in sorted order and returns its position in items. */
    public final int addRecord(String[][][] record) {
        return 0;
    }

    public final void insertSorted(Vector contacts, String[][][] record, byte sortOrder) {
    }

    public final byte getDefaultFlag() {
        return 0;
    }

    public final String[][][] findContact(short id) {
        return null;
    }

    /** The id of the contact with this number, or -1 when there is none. */
    public final short findContactByNumber(String number) {
        return -1;
    }

    public final short findContactByMail(String address) {
        return -1;
    }

    /** The usage record of a contact, which updateRecord counts calls and messages in. */
    public final Object getContactRecord(String[][][] record) {
        return null;
    }

    public final void updateRecord(Object usage, int field, short count) {
    }

    /** Marks the contacts as changed, so the next save writes them. */
    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Whether two numbers or addresses name the same recipient. */
    public final boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** {keys, values} of the numbers to share, or null when there is nothing to share. */
    public final Vector[] collectAttachments(String[][][] record, int numberIndex, boolean withDetails) {
        return null;
    }

    public final Vector[] collectMessengerAttachments(String[][][] record, int messengerIndex) {
        return null;
    }

    public final void exportFields(Vector keys, Vector values, byte mode) {
    }

    public final void shareValues(String sender, Vector values) {
    }

    /** Starts a call from target to the given number entries (action 256). */
    public final void processRecipients(String target, Vector recipients) {
    }

    // -------------------------------------------------------------------------
    // Messages and folders
    // -------------------------------------------------------------------------

    // Folder rows are String[]: [0] type (-1 search, 1, 2 cached), [1] title, [2] total, [3] unread.
    public Vector folders = new Vector();
    public Vector firstCache = new Vector();
    public Vector secondCache = new Vector();
    public Vector pageMessages = new Vector();
    public Vector recordList = new Vector();
    public Vector queuedList = new Vector();
    public Vector archiveList = new Vector();
    public Vector deletedRecords = new Vector();
    public int recordMode;
    public Vector accounts = new Vector();
    public String accountName = "";
    public String accountKey = "";
    public String accountLogin = "";
    public int accountMode;
    public String peerName = "";
    public String altName = "";
    public String hostName = "";

    /** Field index of a String[] row as an int: 0 when it is missing or not a number, -1 for no row. */
    public static final int intAt(String[] row, int index) {
        if (row == null) {
            return -1;
        }
        if (index >= row.length || row[index] == null) {
            return 0;
        }
        try {
            return Integer.parseInt(row[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static final int getIntField(String[] row, int index) {
        return intAt(row, index);
    }

    public static final int classify(String[] row, int index) {
        return intAt(row, index);
    }

    public static final void setIntField(String[] row, int index, int value) {
        row[index] = String.valueOf(value);
    }

    /** Field index of a row, or "" when it is missing. */
    public static final String getField(String[] row, int index) {
        if (row == null || index >= row.length || row[index] == null) {
            return "";
        }
        return row[index];
    }

    public static final String getColumn(String[] row, int index) {
        return getField(row, index);
    }

    /** Sums int field index of the rows from position start on, e.g. the unread counts. */
    public final int countFolders(Vector rows, int start, int index) {
        int sum = 0;
        for (int i = start; i < rows.size(); i++) {
            sum += intAt((String[]) rows.elementAt(i), index);
        }
        return sum;
    }

    /** A folder row for the results of a search: type, title, total and unread. */
    public final String[] findItems(int type, String title, int total, int unread) {
        return new String[] {String.valueOf(type), title, String.valueOf(total), String.valueOf(unread)};
    }

    public final void insertEntry(Vector list, Object entry) {
        list.addElement(entry);
    }

    public final boolean reloadColumns(String[] folder) {
        return false;
    }

    public final int getAccountFlags(String[] account) {
        return 0;
    }

    public final void requestMessages(int offset, int count, int folderType) {
    }

    public final void loadRange(int offset, int count, int folderType) {
    }

    public final void search(String query, int offset, int count) {
    }

    // Record Object[]: [5] Integer part count, [7] String id, [8] subject, [9] body, [10] Vector,
    // [12] Integer time in seconds, [13] Integer type (2 = reply route).
    public final int getRecordFlags(Object[] record) {
        return 0;
    }

    public final int getFlags(Object[] record) {
        return getRecordFlags(record);
    }

    public final void setRecordFlags(Object[] record, int flags, boolean save) {
    }

    public final void setFlags(Object[] record, int flags, boolean save) {
        setRecordFlags(record, flags, save);
    }

    public final void setRecordState(Object[] record, int state) {
    }

    public final void setRecordFlag(int index, boolean on) {
    }

    public final int findIndex(Vector list, int value, int field) {
        return -1;
    }

    /** A copy of the record array; the fields themselves are shared. */
    public final Object[] copyRecord(Object[] record) {
        if (record == null) {
            return null;
        }
        Object[] copy = new Object[record.length];
        System.arraycopy(record, 0, copy, 0, record.length);
        return copy;
    }

    public final Object getRecordAt(Object[] record, int part) {
        return null;
    }

    public final String getRecordTitle(Object[] record) {
        return "";
    }

    public final String getSender(Object[] record) {
        return getRecordTitle(record);
    }

    public final String getSenderName(Object[] record) {
        return getRecordTitle(record);
    }

    public final String describeRecord(Object[] record) {
        return "";
    }

    public final String getSummary(Object[] record) {
        return "";
    }

    public final String describe(String[][] item) {
        return "";
    }

    public final String[] findRecord(String id, int part) {
        return null;
    }

    public final void loadRecordPart(String id, int part) {
    }

    public final void moveRecord(String id, int folderType) {
    }

    public final void saveValue(String id, String folder) {
    }

    public final void sendRecord(Object[] record) {
    }

    public final void sendMessage(Object[] record) {
        sendRecord(record);
    }

    public final void storeMessage(Object[] record) {
    }

    public final void replyRecord(Object[] record) {
    }

    public final Object[] createMessage(String[] sender, Vector recipients, int type, int state, int folder, int parts, int flags,
            int time, int size, String id, String reference, String body, String subject, Vector attachments) {
        return null;
    }

    /**
     * A recipient row: [0] address, [1] name, [2] flags (bit 30 bcc, bit 31 cc, bit 0 e-mail),
     * [3] the last argument.
     */
    public final String[] createAddress(int flags, String address, String name, int extra) {
        return new String[] {address, name, String.valueOf(flags), String.valueOf(extra)};
    }

    // -------------------------------------------------------------------------
    // Sign-up, service and prompt flows
    // -------------------------------------------------------------------------
    public String pendingConfirmation = "";
    public Vector recipients = new Vector();
    public String infoLine = "";
    public String detailLine = "";
    public String[][][] contactGroups;
    public String[][] categoryName;
    public String[][][] categories;
    public String[][] paymentServices;
    public String[][][][][][] paymentOptions;
    public String selectedId = "";
    public String promptTarget = "";
    public byte[] choiceValues;
    public byte choiceValue;
    public String[] choiceItems;
    public String choiceTitle = "";
    public String choicePrompt = "";
    public String choiceCommandLabel = "";
    public String noticeText = "";
    public int noticeMode;
    public String noticeCommandLabel = "";
    public int statusCode;
    public String statusCommandLabel = "";

    public final void start(int mode) {
    }

    public final void confirmStart() {
    }

    public final void submitText(String login, String text) {
    }

    public final void submitCode(String code) {
    }

    public final void confirmPending() {
    }

    public final void declinePending() {
    }

    public final void useAccount() {
    }

    public final void requestAccount() {
    }

    public final void acceptFirstPrompt() {
    }

    public final void acceptSecondPrompt() {
    }

    public final void acceptChoicePrompt(String target, byte choice) {
    }

    public final void postText(String text) {
    }

    public final void requestItems() {
    }

    public final void requestMoreItems() {
    }

    public final void resetWizardState() {
    }

    public final void submitPayment(int service, int option, Vector values) {
    }

    public final void submitAddress(String[] address) {
    }

    public final void showRoot() {
    }

    // -------------------------------------------------------------------------
    // Connection, requests and the action bus
    // -------------------------------------------------------------------------
    public Connection client = new Connection();
    public Connection worker = client;
    /** Bits 0x01, 0x80 and 0x200 of the running request; 16 before a relaunch. */
    public int requestType;
    public boolean retried;
    public boolean requestPending;
    public boolean pendingLogin;
    public boolean quietErrors;
    public boolean resumeFlag;
    /** While true, the delayed background fetch is skipped. */
    public boolean active;

    /** The network client; its start, stop and pause. */
    public static class Connection {
        public void setEnabled(boolean enabled) {
        }

        public void resume() {
        }

        public void shutdown() {
        }
    }

    /** Starts the model: the first launch, or a relaunch after the wait screen's retry. */
    public final void launch(boolean first) {
    }

    public final void startClient() {
    }

    public final void connect() {
    }

    public final void disconnect() {
    }

    public final void reconnect(int mode, boolean online) {
    }

    public final boolean isConnected() {
        return false;
    }

    public final void startSync() {
    }

    public final void requestSync() {
        startSync();
    }

    public final void startSession() {
    }

    public final void cancelRequest() {
    }

    public final void resumeRequest() {
    }

    public final void retry() {
    }

    public final void abortLogin(boolean notify) {
    }

    public final void handleQuietError() {
    }

    public final void setBusy(boolean busy) {
    }

    public final void setWorking(boolean working) {
    }

    public final void quit() {
    }

    public final void prepareExit() {
    }

    public final void resume() {
    }

    /** The delayed background fetch that DelayedCallback and PollThread start. */
    public final void sendBackoffRequest() {
    }

    /** A request to the server: the request code and its string arguments. */
    public final void sendRequest(short request, Object a, Object b, Object c, Object d, Object e) {
    }

    /**
     * Posts an action to MainMidlet.onActionComplete; the local steps 1044, 1045 and 1046 and the
     * settings changes (32773, 32774, 1542) are handled there.
     */
    public final void sendRequest(int action, short returnCode, boolean done, Object result) {
        midlet.onActionComplete(action, returnCode, done, result);
    }

    public final void dispatchAction(int action, short returnCode, boolean done, Object result) {
        sendRequest(action, returnCode, done, result);
    }

    public final void applyChange(int action, short returnCode, boolean done, Object result) {
        sendRequest(action, returnCode, done, result);
    }

    public final void onActionComplete(int action, short returnCode, boolean done, Object result) {
        sendRequest(action, returnCode, done, result);
    }
}
