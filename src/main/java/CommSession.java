import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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

    /**
     * The start state that midlet.updateR shows now, 0 when none is pending.
     */
    private int stage;
    private boolean termsAccepted;
    private boolean loggedIn;
    /**
     * The phone number the account was registered with.
     */
    private String number = "";
    private String termsId = "";
    boolean notified;
    String inviteText = "";
    String[] inviteChoices = new String[0];
    private int requests;
    private int cancelledRequest;

    public CommSession(MessengerMidlet midlet) {
        this.midlet = midlet;
        connection = new PacketLink(midlet.getAppProperty("Server-URL"));
        connectionType = -1;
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
     * Line n of the language's string table is string n; a backslash and n stand for a line
     * break. A line the table of language n (/messenger-n.txt) leaves empty is read from
     * /messenger.txt.
     */
    public String getString2(int id) {
        if (strings == null) {
            strings = readLines("/messenger.txt");
            String[] own = connectionType > 0 ? readLines("/messenger-" + connectionType + ".txt") : new String[0];
            for (int i = 0; i < own.length && i < strings.length; i++) {
                if (own[i].length() > 0) {
                    strings[i] = own[i];
                }
            }
        }
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    public String getString(int id) {
        return getString2(id);
    }

    public String text(int id) {
        return getString2(id);
    }

    static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = CommSession.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) >= 0) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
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
        return value == null ? def : value.trim().equals("true");
    }

    /**
     * The display configuration: the suite setting UI-Config holds key=value pairs separated by
     * ';' (e.g. "1=-1;2=-1;5003=gfx").
     */
    public Hashtable loadSettings() {
        Hashtable config = new Hashtable();
        String setting = midlet.getAppProperty("UI-Config");
        String[] pairs = Util.split(setting == null ? "" : setting, ';');
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                try {
                    config.put(new Integer(Integer.parseInt(pairs[i].substring(0, eq).trim())), pairs[i].substring(eq + 1).trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        return config;
    }

    /**
     * Image id n is the resource /n.png; null when there is none.
     */
    public Image loadImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resource 14 holds the image records (byte key, short length, PNG bytes) of the icons listed
     * in /icons.txt; resource 18 the command records (byte id, short label string, byte type,
     * short priority) of /commands.txt.
     */
    public InputStream openResource(int id, boolean binary) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (id == 14) {
                byte[] icon = readBytes("/icon.png");
                String[] keys = readLines("/icons.txt");
                for (int i = 0; i < keys.length; i++) {
                    if (keys[i].trim().length() > 0) {
                        out.writeByte(Integer.parseInt(keys[i].trim()));
                        out.writeShort(icon.length);
                        out.write(icon);
                    }
                }
            } else if (id == 18) {
                String[] records = readLines("/commands.txt");
                for (int i = 0; i < records.length; i++) {
                    String[] f = Util.split(records[i].trim(), ' ');
                    if (f.length == 4) {
                        out.writeByte(Integer.parseInt(f[0]));
                        out.writeShort(Integer.parseInt(f[1]));
                        out.writeByte(Integer.parseInt(f[2]));
                        out.writeShort(Integer.parseInt(f[3]));
                    }
                }
            }
        } catch (IOException e) {
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static byte[] readBytes(String name) throws IOException {
        InputStream in = CommSession.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            bytes.write(c);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * The names of the languages in /languages.txt; language 0 reads /messenger.txt, language n
     * /messenger-n.txt.
     */
    public String[] getLanguages() {
        if (connectionNames.length == 0) {
            connectionNames = readLines("/languages.txt");
        }
        return connectionNames;
    }

    /**
     * Reads the string table of the language again.
     */
    public void resetLanguage() {
        strings = null;
    }

    public void setConnection(int index) {
        connectionType = index;
        strings = null;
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

    /**
     * Stores one kind of data in its record store: 1 settings, 3 contacts, 7 external accounts.
     */
    public void save(int what) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (what) {
                case 1:
                    writeSettings(out);
                    break;
                case 3:
                    out.writeInt(CONTACTS_VERSION);
                    Contact2.writeContacts(out);
                    break;
                case 7:
                    out.writeShort(accounts.size());
                    for (int i = 0; i < accounts.size(); i++) {
                        out.write(encodeRow((String[]) accounts.elementAt(i)));
                    }
                    break;
                default:
                    return;
            }
            out.close();
            store("messenger" + what, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static final int CONTACTS_VERSION = 12;

    private static synchronized void store(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    private static synchronized DataInputStream fetch(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() > 0) {
                    return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        return null;
    }

    private void writeSettings(DataOutputStream out) throws IOException {
        out.writeInt(flags.size());
        for (Enumeration e = flags.keys(); e.hasMoreElements();) {
            out.writeInt(((Integer) e.nextElement()).intValue());
        }
        out.writeInt(connectionType);
        out.writeBoolean(termsAccepted);
        out.writeUTF(number);
        out.writeUTF(accountId);
        out.writeUTF(secretKey);
        out.writeLong(timestamp);
        out.writeInt(dailyCount);
        out.writeInt(lastRatePrompt);
        out.writeByte(messageType);
        out.writeUTF(label);
        out.writeUTF(accountName);
        out.writeUTF(pin);
        out.writeUTF(remoteNumber);
        out.writeBoolean(askForNumber);
        out.writeUTF(signature);
        out.writeByte(signatureMode);
        out.writeByte(callMode);
        out.writeByte(chatMode);
        out.writeByte(alertMode);
        out.writeByte(vibrateMode);
        out.writeInt(newsLayout);
        out.writeInt(AppSettings.intervalValue);
        out.writeBoolean(PacketLink.binaryMode);
        // the notices the service sent, until they are answered
        out.writeByte(rateType);
        out.writeUTF(rateLink);
        out.writeByte(suggestMode);
        out.writeUTF(suggestText);
        out.writeUTF(suggestNumber);
        out.writeInt(inviteId);
        out.writeUTF(inviteText);
        out.writeShort(inviteChoices.length);
        for (int i = 0; i < inviteChoices.length; i++) {
            out.writeUTF(inviteChoices[i]);
        }
    }

    private void readSettings(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            setFlag(in.readInt(), true);
        }
        connectionType = in.readInt();
        termsAccepted = in.readBoolean();
        number = in.readUTF();
        accountId = in.readUTF();
        secretKey = in.readUTF();
        timestamp = in.readLong();
        dailyCount = in.readInt();
        lastRatePrompt = in.readInt();
        messageType = in.readByte();
        label = in.readUTF();
        accountName = in.readUTF();
        pin = in.readUTF();
        remoteNumber = in.readUTF();
        askForNumber = in.readBoolean();
        signature = in.readUTF();
        signatureMode = in.readByte();
        callMode = in.readByte();
        chatMode = in.readByte();
        alertMode = in.readByte();
        vibrateMode = in.readByte();
        newsLayout = in.readInt();
        AppSettings.intervalValue = in.readInt();
        PacketLink.binaryMode = in.readBoolean();
        rateType = in.readByte();
        rateLink = in.readUTF();
        suggestMode = in.readByte();
        suggestText = in.readUTF();
        suggestNumber = in.readUTF();
        inviteId = in.readInt();
        inviteText = in.readUTF();
        inviteChoices = new String[in.readShort()];
        inviteCodes = new byte[inviteChoices.length];
        for (int i = 0; i < inviteChoices.length; i++) {
            inviteChoices[i] = in.readUTF();
            inviteCodes[i] = (byte) i;
        }
    }

    /**
     * Reads what the last run saved; the contacts start empty on the first run.
     */
    private void load() {
        try {
            DataInputStream in = fetch("messenger1");
            if (in != null) {
                readSettings(in);
            }
        } catch (IOException e) {
        }
        try {
            DataInputStream in = fetch("messenger7");
            for (int n = in == null ? 0 : in.readShort(); n > 0; n--) {
                accounts.addElement(readCommand(in));
            }
        } catch (IOException e) {
        }
        Contact2.initialize();
        try {
            DataInputStream in = fetch("messenger3");
            if (in != null) {
                Contact2.readContacts(in, in.readInt());
            }
        } catch (IOException e) {
            Contact2.initialize();
        }
    }

    public void saveProfile() {
    }

    /**
     * Keeps a setting whose value the session holds already (278 the signature, 1 the language).
     */
    public void saveSetting(short key, String value) {
        save(1);
    }

    /**
     * Applies the stored preferences: the connection mode of flag 129.
     */
    public void updatePrefs() {
        PacketLink.binaryMode = hasFlag(129);
    }

    /**
     * Keeps the message caches at 40 entries each.
     */
    public void trimLongStrings() {
        Vector[] caches = { inboxItems, outboxItems, folderItems, newsItems, searchResults };
        for (int i = 0; i < caches.length; i++) {
            if (caches[i].size() > 40) {
                caches[i].setSize(40);
            }
        }
    }

    /**
     * A login failed while the defaults were pending: the activation starts over.
     */
    public void initDefaults() {
        defaultsPending = false;
        secretKey = "";
        save(1);
        nextStage(false);
    }

    // ================================================================ C. contacts

    public Vector getTopEntries(boolean refresh) {
        return new Vector();
    }

    public static int sortKey(Contact2 contact) {
        return 0;
    }

    /**
     * An empty contact list gets the user's own entry: the account name and its number.
     */
    public void addInfoEntry() {
        Contact2 own = Contact2.createContact();
        own.addField(own.createField((byte) 11, Contact2.encodeThreeStrings(accountName.length() > 0 ? accountName : number, "", "")), false);
        own.addField(own.createField((byte) 13, Contact2.encodeFieldEntry(number, "", (byte) 0, (byte) 0, "0")), false);
        Contact2.addContact(own, true);
        save(3);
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

    /**
     * The folder list, answered as event 28683.
     */
    public void loadFolders() {
        transmit(28683, new String[0], 28683, 0);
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

    /**
     * The list of contact backups: 0 for the backup list -32685 (event 1539), 1 for the restore
     * offer of the first start (event 1541).
     */
    public void requestData(int kind) {
        transmit(1539, new String[0], kind == 0 ? 1539 : 1541, 0);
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

    /**
     * Set while the account list waits for its refresh (1047); the answer then rebuilds the list
     * and closes the wait screen.
     */
    private boolean refreshing;

    /**
     * Whether an external account of this kind exists; enabledOnly counts only the active ones
     * (status 0).
     */
    public boolean hasAccount(int kind, boolean enabledOnly) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] account = (String[]) accounts.elementAt(i);
            if (Util.intField(account, 1) == kind && (!enabledOnly || Util.intField(account, 2) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether every kind of account is there (the service mailbox, an e-mail and a short-post
     * account), so the add menu has nothing left to offer.
     */
    public boolean hasAccount() {
        return hasFlag(2097153) && (hasAccount(2, false) || hasAccount(4, false)) && hasAccount(16, false);
    }

    public int accountCount(int kind) {
        int count = 0;
        for (int i = 0; i < accounts.size(); i++) {
            if (Util.intFieldAt(accounts, i, 1) == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first account of this kind, or null.
     */
    public String[] getAccount(int kind) {
        for (int i = 0; i < accounts.size(); i++) {
            if (Util.intFieldAt(accounts, i, 1) == kind) {
                return (String[]) accounts.elementAt(i);
            }
        }
        return null;
    }

    /**
     * The icon of an account's status: active, switched off by the user, not set up.
     */
    public static int accountIcon(int status) {
        return status == 0 ? -120 : status == 5 ? -119 : -117;
    }

    /**
     * The address an account is shown with; a short-post handle with its '@'.
     */
    public static String displayName(String[] account) {
        return Util.intField(account, 1) == 16 ? "@" + account[3] : account[3];
    }

    /**
     * An account row of 17 columns as the server takes it: id, kind, status, then the values.
     */
    public static String[] buildRequest(short id, int kind, int status, String[] values) {
        String[] row = new String[17];
        for (int i = 3; i < row.length; i++) {
            row[i] = i - 3 < values.length ? values[i - 3] : "";
        }
        row[0] = String.valueOf(id);
        row[1] = String.valueOf(kind);
        row[2] = String.valueOf(status);
        return row;
    }

    /**
     * Sets the standard ports of the chosen protocol and security: incoming POP3 110 (995 with
     * SSL), IMAP 143 (993 with SSL); outgoing 25, 465 with SSL (3), 587 with TLS or STARTTLS.
     */
    public static void normalizeAccount(String[] account) {
        boolean ssl = Util.intField(account, 10) != 0;
        Util.setInt(account, 9, Util.intField(account, 4) == 0 ? ssl ? 995 : 110 : ssl ? 993 : 143);
        int security = Util.intField(account, 16);
        Util.setInt(account, 15, security == 0 ? 25 : security == 3 ? 465 : 587);
    }

    public String accountTitle(int kind) {
        return getString2(kind == 16 ? 120 : kind == 2 || kind == 4 ? 307 : 432);
    }

    /**
     * The status of an account as the info alert shows it.
     */
    public String describeAccount(String[] account) {
        int status = Util.intField(account, 2);
        return getString2(status == 0 ? 400 : status == 5 ? 255 : 408);
    }

    /**
     * Takes a service mailbox (1032): a suggested row or a new name with the mailbox domain.
     */
    public void addAccount(String[] account) {
        transmit(1032, new String[] { account[0] }, 1032, -1);
    }

    /**
     * Saves an external account (2306); its row comes back as the server keeps it.
     */
    public void sendAccount(String[] account) {
        transmit(2306, account, 2306, 0);
    }

    /**
     * Looks up an e-mail address or adds a short-post account (2305).
     */
    public void lookup(String[] request) {
        transmit(2305, request, 2305, 0);
    }

    public void deleteAccount(String[] account) {
        transmit(2308, new String[] { account[0] }, 2308, -1);
    }

    /**
     * 1031 the free service mailbox names, 1047 the accounts.
     */
    public void sendCommand(int code) {
        transmit(code, new String[0], code, 0);
    }

    /**
     * The backup list again (the first-run restore step 1542 sends 0).
     */
    public void sendCommand(short code, Object a, Object b, Object c, Object d) {
        requestData(code);
    }

    public void setRefreshing(boolean on) {
        refreshing = on;
    }

    /**
     * An account row as answer() encodes it for the events 2305 and 2306: the column count, then
     * the columns.
     */
    public String[] readCommand(DataInputStream in) throws java.io.IOException {
        String[] row = new String[in.readShort()];
        for (int i = 0; i < row.length; i++) {
            row[i] = in.readUTF();
        }
        return row;
    }

    private static byte[] encodeRow(String[] row) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(row.length);
            for (int i = 0; i < row.length; i++) {
                out.writeUTF(row[i]);
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    private int accountIndex(String[] account) {
        for (int i = 0; i < accounts.size(); i++) {
            if (((String[]) accounts.elementAt(i))[0].equals(account[0])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps an account row the server answered: it replaces the row of the same id or is added.
     */
    public void upsertItem(String[] account) {
        int index = accountIndex(account);
        if (index < 0) {
            accounts.addElement(account);
        } else {
            accounts.setElementAt(account, index);
        }
        save(7);
    }

    public void removeItem(String[] account) {
        int index = accountIndex(account);
        if (index >= 0) {
            accounts.removeElementAt(index);
        }
        save(7);
    }

    public boolean hasItem(int kind, boolean enabledOnly) {
        return hasAccount(kind, enabledOnly);
    }

    /**
     * Whether the add menu was opened by a job rather than from the account list: it then closes
     * once an account is added.
     */
    public boolean isSupported() {
        return midlet.screen.isFree(-32670) || !midlet.screen.isCurrentStack(-32670);
    }

    /**
     * The first run of an account: no folders, messages or accounts are known yet.
     */
    public void resetAccount() {
        folders.removeAllElements();
        inboxItems.removeAllElements();
        outboxItems.removeAllElements();
        folderItems.removeAllElements();
        newsItems.removeAllElements();
        searchResults.removeAllElements();
        accounts.removeAllElements();
    }

    /**
     * Whether the device keeps its connection open (flag 129); the first run starts without.
     */
    public void setRegistered(boolean registered) {
        setFlag(129, registered);
    }

    // ================================================================ F. payment

    /**
     * The payment methods with their options and fields (519).
     */
    public void requestPaymentMethods() {
        transmit(519, new String[0], 519, 0);
    }

    /**
     * Submits a payment (520): method, option, then one value a field (a choice as its index).
     * The service answers it unpaid; the answer fills the result screen -32703.
     */
    public void submitRecord(int type, int option, Vector values) {
        String[] args = new String[2 + values.size()];
        args[0] = String.valueOf(type);
        args[1] = String.valueOf(option);
        for (int i = 0; i < values.size(); i++) {
            args[2 + i] = values.elementAt(i).toString();
        }
        midlet.screen.createScreen(-32703, "");
        transmit(520, args, 520, 0);
    }

    /**
     * The balance and the usage (512) for the information screen -32709.
     */
    public void downloadCategories() {
        midlet.screen.createScreen(-32709, "");
        transmit(512, new String[0], 512, 0);
    }

    /**
     * The payment history (513).
     */
    public void downloadItems() {
        transmit(513, new String[0], 513, 0);
    }

    // ================================================================ G. lifecycle and connection

    /**
     * The connection was lost while offline: a new login is needed, which -127 on the error
     * screen starts (fetchTags, updateTags).
     */
    public void restartLogin() {
        loggedIn = false;
        refreshing = false;
    }

    /**
     * The connection was lost while online: the session goes offline; going online (-50, dialog
     * 14) signs in again.
     */
    public void reset() {
        offline = true;
        refreshing = false;
        midlet.setOnline(false);
    }

    /**
     * Ends a reconnection: the answer is event 1290, online or not.
     */
    public void reconnect(boolean on) {
        reconnecting = false;
        midlet.setOnline(on);
        request(1290, (short) 0, on, new Boolean(on));
    }

    /**
     * Before the session restarts in another connection mode: the answers of the old one are
     * dropped.
     */
    public void checkReady() {
        cancelledRequest = requests;
    }

    public void shutdown() {
        save(1);
        midlet.exitApp();
    }

    /**
     * The session runs: the folder list for the main screen's inbox row is fetched when missing.
     */
    public void startSession() {
        if (loggedIn && folders.size() == 0) {
            loadFolders();
        }
    }

    /**
     * The daily update of the balance, kept without showing it.
     */
    public void syncBalance() {
        if (loggedIn) {
            transmit(512, new String[0], 0, -1);
        }
    }

    /**
     * The daily update of the service mailbox and the external accounts.
     */
    public void syncSettings() {
        if (loggedIn) {
            transmit(1047, new String[0], 1047, -1);
        }
    }

    /**
     * Whether the new-message alert was given today.
     */
    public void setNotifyFlag(boolean on) {
        notified = on;
    }

    /**
     * The start asks for an update; the service offers none, so the start goes on.
     */
    public void fetchUpdates(boolean now) {
        updateAvailable = false;
        nextStage(false);
    }

    /**
     * The service has no update to offer (its protocol has no update request): the wait screen
     * says so.
     */
    public void checkUpdates(boolean now) {
        updateAvailable = false;
        midlet.screen.clearItems(-32684);
        midlet.screen.removeCommandFrom(-32684, -101);
        midlet.screen.appendItem(-32684, getString2(424));
        midlet.screen.attachCommand(-32684, -124);
    }

    public void sendStatus(long time, byte a, byte b) {
        statusBytes[0] = a;
        statusBytes[1] = b;
        nextStage(false);
    }

    /**
     * Restarts the session (a new login) after a change of the connection mode: mode 1 answers
     * as event 28675, mode 2 as 28676, mode 0 as 28689.
     */
    public void setScreenMode(int mode, boolean binary, boolean b) {
        PacketLink.binaryMode = binary;
        transmit(1288, new String[] { accountId, secretKey, termsId }, mode == 1 ? 28675 : mode == 2 ? 28676 : 28689, -1);
    }

    /**
     * Applies and keeps a setting the session uses itself: 273 the connection mode.
     */
    public void sendSetting(short key, byte value) {
        if (key == 273) {
            PacketLink.binaryMode = value != 0;
        }
        save(1);
    }

    /**
     * Goes offline: calls, messages and folders are refused until the user goes online.
     */
    public void changeTheme() {
        midlet.setOnline(false);
    }

    /**
     * Goes online: a new login, answered as event 1290.
     */
    public void sync() {
        midlet.composer.addLocale(getString2(347), 0);
        midlet.screen.removeCommandFrom(-32684, -101);
        midlet.screen.pushScreen(-32684);
        fetchTags();
        updateTags(tagSet, hasFlag(129), true);
    }

    /**
     * The rate prompt -32761 is accepted (1291).
     */
    public void acceptNotice() {
        transmit(1291, new String[0], 1291, 0);
    }

    /**
     * The suggest prompt -32760 is accepted (1293), with the number typed there in mode 2.
     */
    public void acceptUpdate() {
        Object field = midlet.composer.items.inviteField;
        String typed = field instanceof TextField ? ((TextField) field).getString() : field instanceof FormItem ? ((FormItem) field).text : "";
        transmit(1293, new String[] { suggestMode == 2 ? typed : "" }, 1293, 0);
    }

    /**
     * The invitation -32759 is answered (1295) with the code of the picked choice.
     */
    public void answerInvite(int id, byte code) {
        transmit(1295, new String[] { String.valueOf(id), String.valueOf(code) }, 1295, 0);
    }

    /**
     * A reconnection starts: a lost connection now ends it (reconnect(false)).
     */
    public void fetchTags() {
        reconnecting = true;
    }

    /**
     * Signs in again in the connection mode given; the answer is event 1290.
     */
    public void updateTags(String[] tags, boolean autoUpdate, boolean now) {
        PacketLink.binaryMode = autoUpdate;
        transmit(1288, new String[] { accountId, secretKey, termsId }, 1290, -1);
    }

    /**
     * The chat view setting is how the short posts are shown: 0 list, 1 text.
     */
    public void applyChatMode() {
        newsLayout = chatMode;
        save(1);
    }

    // ================================================================ the start sequence

    /**
     * Shows the first screen of this run: after loading the stored data on the first call, the
     * next start state.
     */
    public void updateR(boolean first) {
        if (first) {
            load();
        }
        nextStage(first);
    }

    /**
     * Picks the next start state from what is done: the language, the disclaimer, the
     * registration (a code is then sent by SMS), the code check, the login, then the main screen.
     * A cancelled login (loginState 16) goes on offline.
     */
    public void nextStage(boolean first) {
        int state;
        if (connectionType < 0) {
            state = 32;
        } else if (!termsAccepted) {
            state = 4;
        } else if (number.length() == 0) {
            state = 1;
        } else if (secretKey.length() == 0) {
            state = 2;
        } else if (loggedIn || loginState == 16) {
            offline = !loggedIn;
            blocked = offline;
            state = 512;
        } else if (first) {
            state = 16;
        } else {
            state = 256;
        }
        stage = state;
        loginState |= state;
        midlet.updateR(state);
        if (state == 16) {
            sendLogin();
        }
    }

    /**
     * The language picked on the first start.
     */
    public void connect(int language) {
        Object list = midlet.display.getCurrent();
        setConnection(list instanceof List ? Math.max(((List) list).getSelectedIndex(), language) : language);
        save(1);
        nextStage(false);
    }

    /**
     * Ends the link of the current step; at the disclaimer it is the user's acceptance.
     */
    public void disconnect() {
        if (stage == 4) {
            termsAccepted = true;
            save(1);
            nextStage(false);
        }
    }

    public void register(String phoneNumber, String name) {
        number = phoneNumber;
        setFlag(2048, false);
        transmit(1284, new String[] { phoneNumber, name }, 1284, 1281);
    }

    /**
     * Asks for a new code by SMS.
     */
    public void requestCode() {
        transmit(1285, new String[] { number }, 1285, 1281);
    }

    /**
     * The code did not arrive: the server drops it and sends a new one.
     */
    public void cancelAccount() {
        setFlag(2048, true);
        transmit(1286, new String[] { number }, 1286, 1281);
    }

    public void verifyPin(String code) {
        transmit(1287, new String[] { number, code }, 1287, 1281);
    }

    public void sendLogin() {
        transmit(1288, new String[] { accountId, secretKey, termsId }, 1289, 1285);
    }

    /**
     * The terms of the notice -32768 are accepted: log in again with their id.
     */
    public void acceptTerms() {
        note = "";
        noticeText = "";
        midlet.updateR(256);
    }

    /**
     * A login the server refused until its terms are accepted: the notice shows them.
     */
    private void showTerms(String[] row) {
        termsId = row[1];
        note = row[2];
        noticeText = row[3];
        midlet.updateR(256);
    }

    // ================================================================ requests

    /**
     * Sends a request on a thread of its own and posts its answer as event: success when the
     * status is 0, the data made from the rows by answer. A failure is reported as errorType with
     * the status (a lost connection as -21846); errorType -1 posts it as an unsuccessful event.
     */
    private void transmit(final int code, final String[] args, final int event, final int errorType) {
        final int serial = ++requests;
        new Thread() {
            public void run() {
                String[][] rows;
                int status;
                try {
                    synchronized (connection) {
                        rows = connection.send(code, args);
                        status = connection.status;
                    }
                } catch (IOException e) {
                    if (serial > cancelledRequest) {
                        midlet.reportError((short) 0, (short) -21846);
                    }
                    return;
                }
                if (serial <= cancelledRequest) {
                    return;
                }
                if (event == 1289 && status == 9) {
                    showTerms(rows[0]);
                    return;
                }
                if (status != 0 && errorType >= 0) {
                    midlet.reportError((short) errorType, (short) status);
                    return;
                }
                Object data = answer(event, status, rows);
                if (event != 0) {
                    request(event, (short) status, status == 0, data);
                }
            }
        }.start();
    }

    /**
     * Takes what an answer carries into the session and returns the event's data.
     */
    private Object answer(int event, int status, String[][] rows) {
        switch (event) {
            case 1287:
                // [account id, secret, number, name]
                accountId = rows[0][0];
                secretKey = rows[0][1];
                accountName = rows[0][3];
                save(1);
                return null;
            case 1289:
                for (int i = 0; i < rows.length; i++) {
                    takeLoginRow(rows[i]);
                }
                loggedIn = true;
                return null;
            case 1047:
                // the service mailbox row (its column 3 is "10") goes to the event, the external
                // accounts (kind 2, 4 or 16) into accounts
                Vector mailbox = new Vector();
                accounts.removeAllElements();
                for (int i = 0; i < rows.length; i++) {
                    if (Util.intField(rows[i], 1) == 0) {
                        mailbox.addElement(rows[i]);
                    } else {
                        accounts.addElement(rows[i]);
                    }
                }
                save(7);
                accountUrl = mailbox.size() > 0 ? ((String[]) mailbox.elementAt(0))[0] : "";
                if (refreshing && midlet.screen.isCurrentStack(-32670)) {
                    // the refresh of the account list: the list is rebuilt, its wait screen closed
                    refreshing = false;
                    label = accountUrl;
                    setFlag(2097153, mailbox.size() > 0);
                    midlet.refreshAccounts();
                    request(2307, (short) 0, true, null);
                }
                return mailbox;
            case 1539:
            case 1541:
                // [backup id, name, time, count] a backup
                backupIds = new String[rows.length];
                backupNames = new String[rows.length];
                fieldValues = new String[rows.length];
                fieldLabels = new String[rows.length][];
                fieldKinds = new int[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    backupIds[i] = rows[i][0];
                    backupNames[i] = rows[i][1];
                    fieldValues[i] = rows[i][1];
                    fieldLabels[i] = rows[i];
                    fieldKinds[i] = Util.intField(rows[i], 3);
                }
                backupFiles = backupIds;
                return null;
            default:
                Object data = answerContacts(event, status, rows);
                if (data == UNHANDLED) {
                    data = answerMessages(event, status, rows);
                }
                if (data == UNHANDLED) {
                    data = answerAccounts(event, status, rows);
                }
                return data == UNHANDLED ? rowVector(rows) : data;
        }
    }

    /**
     * What an answer method returns for an event it does not take.
     */
    private static final Object UNHANDLED = new Object();

    private static Vector rowVector(String[][] rows) {
        Vector data = new Vector();
        for (int i = 0; i < rows.length; i++) {
            data.addElement(rows[i]);
        }
        return data;
    }

    /**
     * The answers of the contact jobs: backups, restore, the phone-book import.
     */
    private Object answerContacts(int event, int status, String[][] rows) {
        switch (event) {
            default:
                return UNHANDLED;
        }
    }

    /**
     * The answers of the message jobs: calls, sending, folders, pages, parts, polling, news.
     */
    private Object answerMessages(int event, int status, String[][] rows) {
        switch (event) {
            default:
                return UNHANDLED;
        }
    }

    /**
     * The answers of the account jobs: the service mailbox, external accounts, payments, notices.
     */
    private Object answerAccounts(int event, int status, String[][] rows) {
        switch (event) {
            case 1032:
                // [address, 0, 0, 10] the new mailbox; on NAME_TAKEN the free names
                if (status == 0) {
                    label = rows[0][0];
                    accountUrl = label;
                    setFlag(2097153, true);
                    save(1);
                }
                return rowVector(rows);
            case 2305:
            case 2306:
                return status == 0 ? encodeRow(rows[0]) : null;
            case 512:
                // [balance, amount, currency], [usage, messages sent, calls, payment attempts]
                cacheKey = rows[0][1] + " " + rows[0][2];
                backup = getString2(497) + " " + rows[1][1] + "\n  " + getString2(417) + " " + rows[1][2] + "\n  " + getString2(418) + " "
                        + rows[1][3];
                return null;
            case 513:
                gridData = rows;
                categories = rows;
                return null;
            case 519:
                takePayments(rows);
                return null;
            case 520:
                // [unpaid, payment id, text]
                errorText = rows[0][2];
                return null;
            case 1290:
            case 28675:
            case 28676:
            case 28689:
                // a new login: online again (1290), in the new connection mode (28675), or on
                // with the start (28676, 28689)
                reconnecting = false;
                if (status == 0) {
                    for (int i = 0; i < rows.length; i++) {
                        takeLoginRow(rows[i]);
                    }
                    loggedIn = true;
                    offline = false;
                }
                return event == 1290 ? new Boolean(status == 0) : null;
            default:
                return UNHANDLED;
        }
    }

    /**
     * The payment methods of 519: ["method", m, title, info], then each of its options ["option",
     * m, o, title, info, type, text], each followed by its fields ["field", m, o, f, kind, label,
     * values ...].
     */
    private void takePayments(String[][] rows) {
        Vector methods = new Vector();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0].equals("method")) {
                methods.addElement(new Object[] { rows[i], new Vector() });
            } else if (rows[i][0].equals("option")) {
                ((Vector) ((Object[]) methods.lastElement())[1]).addElement(new Object[] { rows[i], new Vector() });
            } else if (rows[i][0].equals("field")) {
                Vector options = (Vector) ((Object[]) methods.lastElement())[1];
                ((Vector) ((Object[]) options.lastElement())[1]).addElement(rows[i]);
            }
        }
        paymentInfo = new String[methods.size()][];
        detailData = new String[methods.size()][];
        paymentObj = new String[methods.size()][][][][][];
        for (int m = 0; m < methods.size(); m++) {
            String[] method = (String[]) ((Object[]) methods.elementAt(m))[0];
            paymentInfo[m] = new String[] { method[2], "", method[3] };
            detailData[m] = new String[] { method[2], method[3] };
            Vector options = (Vector) ((Object[]) methods.elementAt(m))[1];
            paymentObj[m] = new String[options.size()][][][][];
            for (int o = 0; o < options.size(); o++) {
                String[] option = (String[]) ((Object[]) options.elementAt(o))[0];
                Vector fields = (Vector) ((Object[]) options.elementAt(o))[1];
                // a field: {kind}, {label}, its values
                String[][][] form = new String[fields.size()][][];
                for (int f = 0; f < form.length; f++) {
                    String[] field = (String[]) fields.elementAt(f);
                    String[] values = new String[field.length - 6];
                    System.arraycopy(field, 6, values, 0, values.length);
                    form[f] = new String[][] { { field[4] }, { field[5] }, values };
                }
                // [0] title, [2] info, [3] input type, [4] text, [5] the fields
                paymentObj[m][o] = new String[][][][] { wrap(option[3]), wrap(""), wrap(option[4]), wrap(option[5]), wrap(option[6]), form };
            }
        }
    }

    private static String[][][] wrap(String s) {
        return new String[][][] { { { s } } };
    }

    /**
     * One row of the login answer: the session, or a notice the service sends once.
     */
    private void takeLoginRow(String[] row) {
        if (row[0].equals("session")) {
            // [session, token, account id, number, name, mailbox]
            connection.token = row[1];
            accountName = row[4];
            label = row[5];
            accountUrl = label;
            setFlag(2097153, label.length() > 0);
        } else if (row[0].equals("rate")) {
            rateType = (byte) Util.intField(row, 1);
            rateLink = row[2];
            setFlag(512, true);
        } else if (row[0].equals("suggest")) {
            suggestMode = (byte) Util.intField(row, 1);
            suggestText = row[2];
            suggestNumber = row[3];
            setFlag(1024, true);
        } else if (row[0].equals("invite")) {
            // [invite, id, text, choice 0, choice 1 ...]
            inviteId = Util.intField(row, 1);
            inviteText = row[2];
            inviteChoices = new String[row.length - 3];
            inviteCodes = new byte[row.length - 3];
            for (int i = 0; i < inviteChoices.length; i++) {
                inviteChoices[i] = row[3 + i];
                inviteCodes[i] = (byte) i;
            }
            setFlag(65537, true);
        }
    }

    /**
     * Drops the answer of the running request.
     */
    public void abortRequest() {
        cancelledRequest = requests;
    }

    /**
     * Cancel on a failed login (the only screen with -118): the start goes on offline, as a
     * cancelled login wait does.
     */
    public void cancelRequest() {
        cancelledRequest = requests;
        if (!loggedIn) {
            loginState = 16;
            updateR(false);
        }
    }

    /**
     * A network request whose answer arrives as event code: 1047 the service mailbox and the
     * external accounts.
     */
    public void request(int code) {
        transmit(code, new String[0], code, 0);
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
