import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * The model of MainMidlet: strings, images and configuration, flags and options, stored settings,
 * contacts, messages and folders, the sign-up, service and prompt flows, and the connection.
 * MainMidlet holds it as model; MenuCanvas and MenuScreen reach it through their MIDlet, and
 * DelayedCallback and PollThread call it after their delay.
 *
 * Results come back to the MIDlet as MainMidlet.onActionComplete(action, returnCode, done,
 * result), state changes as MainMidlet.handleUpdate(state) and errors as
 * MainMidlet.showError(requestType, code). Requests go to the service through PacketLink, each on
 * a thread of its own (transmit); actions are delivered by the worker.
 */
public class AppState {
    private MainMidlet midlet;
    private PacketLink connection;

    public AppState(MainMidlet midlet) {
        this.midlet = midlet;
        connection = new PacketLink(midlet.getAppProperty("Server-URL"));
    }

    // -------------------------------------------------------------------------
    // Strings, images and configuration
    // -------------------------------------------------------------------------

    private String[] strings;

    /**
     * The string with this id: line id of the language's string table (/main.txt, language n
     * /main-n.txt), a backslash and n standing for a line break. A line the table of language n
     * leaves empty is read from /main.txt.
     */
    public final String getString(int id) {
        if (strings == null) {
            String[] lines = CommSession.readLines("/main.txt");
            String[] own = languageIndex > 0 ? CommSession.readLines("/main-" + languageIndex + ".txt") : new String[0];
            for (int i = 0; i < own.length && i < lines.length; i++) {
                if (own[i].length() > 0) {
                    lines[i] = own[i];
                }
            }
            strings = lines;
        }
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    /** The image with this id (the resource /main/id.png), or null when it cannot be loaded. */
    public final Image getImage(int id) {
        try {
            return Image.createImage("/main/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The configuration table MenuCanvas reads its layout and key settings from: the suite setting
     * Main-Config holds key=value pairs separated by ';' (e.g. "1=-1;2=-1"), keys as Integer.
     */
    public final Hashtable getConfig() {
        Hashtable config = new Hashtable();
        String setting = midlet.getAppProperty("Main-Config");
        String[] pairs = Util.split(setting == null ? "" : setting, ';');
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            try {
                config.put(new Integer(Integer.parseInt(pairs[i].substring(0, eq).trim())), pairs[i].substring(eq + 1).trim());
            } catch (RuntimeException e) {
                // not a key=value pair
            }
        }
        return config;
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

    private String[] languageNames;

    /** The names of the user interface languages (/languages.txt), in the order languageIndex counts them. */
    public final String[] languages() {
        if (languageNames == null) {
            languageNames = CommSession.readLines("/languages.txt");
        }
        return languageNames;
    }

    /** The RemoteCall number as the settings form shows it. */
    public final String remoteNumberText(String level) {
        return level == null ? "" : level;
    }

    /** A phone number as it is shown. */
    public final String formatNumber(String number) {
        return number == null ? "" : number;
    }

    /**
     * A time in seconds since the epoch as it is shown in lists: the date in the date format of
     * option 8388609 (dateFormat: dd.mm.yyyy, mm/dd/yyyy or yyyy-mm-dd) and the time, to the
     * minute in the short form, else to the second.
     */
    public final String formatDate(long seconds, boolean shortForm) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(seconds * 1000));
        String d = twoDigits(c.get(Calendar.DAY_OF_MONTH));
        String m = twoDigits(c.get(Calendar.MONTH) + 1);
        String y = String.valueOf(c.get(Calendar.YEAR));
        String date = dateFormat == 1 ? m + "/" + d + "/" + y : dateFormat == 2 ? y + "-" + m + "-" + d : d + "." + m + "." + y;
        String time = twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
        return date + " " + (shortForm ? time : time + ":" + twoDigits(c.get(Calendar.SECOND)));
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }



    /** Text as the user reads and types it, from the form it is stored and sent in. */
    public static final String decodeText(String s) {
        return s == null ? "" : s;
    }

    /** A sender name as it is stored: without surrounding blanks. */
    public static final String normalizeSenderName(String s) {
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

    /**
     * Brings what follows from the flags in line: the online state of option 129 and with it the
     * automatic check for new messages.
     */
    public final void applyFlags() {
        AppInfo.online = hasFlag(129);
        schedulePoll();
    }

    /**
     * Sets the flags and options a first start begins with: calls (32) and messages (16) on, a
     * check for new messages every 15 minutes; the first-run reset follows once begin has shown its
     * wait screen.
     */
    public final void initDefaults() {
        setFlag(32, true);
        setFlag(16, true);
        AppInfo.checkInterval = 15;
        resetPending = true;
    }

    // Option values, by option id: 1048576 languageIndex, 8388609 dateFormat, 33554433
    // announceMode, 134217729 signature and signatureMode, 134217728 contactOrder, 262144 messageOrder,
    // 513 remoteNumber and askForNumber (RemoteCall number, ask for it), 131072 fromName (sender name),
    // 4194305 mailAccount (mail account).
    public int languageIndex;
    public byte dateFormat;
    public byte announceMode;
    public String signature = "";
    public byte signatureMode;
    public byte contactOrder;
    public byte messageOrder;
    public String remoteNumber = "";
    public boolean askForNumber;
    public String fromName = "";
    public String mailAccount = "";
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
    public final void setLanguage(int languageIndex) {
        this.languageIndex = languageIndex;
        strings = null;
    }

    /**
     * Keeps a changed setting in the stored settings record (loadRecord); the service protocol has
     * no request for settings.
     */
    public final void notifyChange(short setting, String value) {
        Hashtable record = loadRecord();
        record.put(new Integer(setting), value);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeValue(new DataOutputStream(bytes), record);
        } catch (IOException e) {
        }
        CommSession.store("main2", bytes.toByteArray());
    }

    public final void sendSetting(short setting, byte value) {
        notifyChange(setting, String.valueOf(value));
    }

    /**
     * Sorts the message lists by the order of option 262144 (messageOrder: newest first, oldest
     * first, by sender); clearSort returns them to the service's order, newest first.
     */
    public final void applySort() {
        sortMessages(messageOrder);
    }

    public final void clearSort() {
        sortMessages(0);
    }

    private void sortMessages(int order) {
        Vector[] lists = { recordList, queuedList, archiveList, firstCache, secondCache, pageMessages };
        for (int l = 0; l < lists.length; l++) {
            Vector v = lists[l];
            for (int i = 1; i < v.size(); i++) {
                Object[] record = (Object[]) v.elementAt(i);
                int j = i;
                while (j > 0 && before(record, (Object[]) v.elementAt(j - 1), order)) {
                    j--;
                }
                v.removeElementAt(i);
                v.insertElementAt(record, j);
            }
        }
    }

    /** Whether message a goes before message b in this order; equal senders go newest first. */
    private boolean before(Object[] a, Object[] b, int order) {
        int ta = a[12] instanceof Integer ? ((Integer) a[12]).intValue() : 0;
        int tb = b[12] instanceof Integer ? ((Integer) b[12]).intValue() : 0;
        if (order == 2) {
            int c = getRecordTitle(a).toLowerCase().compareTo(getRecordTitle(b).toLowerCase());
            if (c != 0) {
                return c < 0;
            }
        }
        return order == 1 ? ta < tb : ta > tb;
    }

    /**
     * The traffic figures of the statistics form, in bytes of request and answer bodies: sentThisRun
     * sent and receivedThisRun received in this run, sentInAll sent and receivedInAll received in all runs.
     */
    public class Stats {
        public long sentThisRun;
        public long receivedThisRun;
        public long sentInAll;
        public long receivedInAll;

        /** Whether a session with the service is open. */
        public boolean isActive() {
            return loggedIn;
        }

        void count(long sent, long received) {
            sentThisRun += sent;
            receivedThisRun += received;
            sentInAll += sent;
            receivedInAll += received;
        }
    }

    // -------------------------------------------------------------------------
    // Stored settings and data
    // -------------------------------------------------------------------------
    public Hashtable cachedRecord;
    public long lastDailyCheck;
    public int dailyCount;
    /** The account id and the secret the service gave at the end of the sign-up. */
    public String userName = "";
    public String password = "";
    private boolean reminded;
    private Timer daily;

    /**
     * The stored settings record: the settings kept by notifyChange, keys as Integer; empty when
     * there are none.
     */
    public final Hashtable loadRecord() {
        Object record = stored("main2");
        return record instanceof Hashtable ? (Hashtable) record : new Hashtable();
    }

    public final void saveSettings() {
        save(1);
    }

    /**
     * Saves what the store mode names in its record store "main" + mode: 1 settings, 3 contacts,
     * 4 folders, 5 messages, 6 deleted messages; less than 0 saves all of them. Mode 0 is the
     * restore from the settings: it asks for the list of contact backups (action 1539).
     */
    public final void setMode(int storeMode) {
        if (storeMode == 0) {
            viewMode = 0;
            transmit(1539, new String[0], 1539, CONTACT_REQUEST);
            return;
        }
        save(storeMode);
    }

    /** As setMode(storeMode), at once or on a thread of its own; a save that ends a quit closes the MIDlet. */
    public final void setMode(final int storeMode, boolean now) {
        if (now) {
            save(storeMode);
            return;
        }
        new Thread() {
            public void run() {
                save(storeMode);
                if (quitting) {
                    midlet.handleUpdate(512);
                }
            }
        }.start();
    }

    /** Whether today's reminder was given. */
    public final void setReminded(boolean reminded) {
        this.reminded = reminded;
    }

    /** The daily update of the service mailbox (flag 2097153 and selectedId), kept without showing it. */
    public final void refreshDaily() {
        if (loggedIn) {
            transmit(1047, new String[0], 1047, null);
        }
    }

    /** Runs the daily check again when a day has passed, while the MIDlet runs. */
    public final void scheduleDaily() {
        if (daily != null) {
            daily.cancel();
        }
        daily = new Timer();
        daily.schedule(new TimerTask() {
            public void run() {
                midlet.checkDaily();
            }
        }, 86400001L);
    }

    /** Keeps the message caches at 40 entries each. */
    public final void refreshCaches() {
        Vector[] caches = { firstCache, secondCache, pageMessages };
        for (int i = 0; i < caches.length; i++) {
            if (caches[i].size() > 40) {
                caches[i].setSize(40);
            }
        }
    }

    private synchronized void save(int mode) {
        for (int m = mode <= 0 ? 1 : mode; m <= (mode <= 0 ? 6 : mode); m++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                switch (m) {
                    case 1:
                        writeSettings(out);
                        break;
                    case 3:
                        writeValue(out, items);
                        break;
                    case 4:
                        writeValue(out, folders);
                        break;
                    case 5:
                        writeValue(out, new Object[] { recordList, queuedList, archiveList, firstCache, secondCache });
                        break;
                    case 6:
                        writeValue(out, deletedRecords);
                        break;
                    default:
                        continue;
                }
            } catch (Exception e) {
                // a list changed while it was written: the next save writes it
                continue;
            }
            CommSession.store("main" + m, bytes.toByteArray());
        }
    }

    /** Reads what the last run saved. */
    private void load() {
        DataInputStream in = CommSession.fetch("main1");
        try {
            if (in != null) {
                readSettings(in);
            }
        } catch (IOException e) {
        }
        items = (Vector) stored("main3", items);
        folders = (Vector) stored("main4", folders);
        Object[] lists = (Object[]) stored("main5", new Object[] { recordList, queuedList, archiveList, firstCache, secondCache });
        recordList = (Vector) lists[0];
        queuedList = (Vector) lists[1];
        archiveList = (Vector) lists[2];
        firstCache = (Vector) lists[3];
        secondCache = (Vector) lists[4];
        deletedRecords = (Vector) stored("main6", deletedRecords);
        applyFlags();
    }

    private void writeSettings(DataOutputStream out) throws IOException {
        for (int i = 0; i < flagWords.length; i++) {
            out.writeInt(flagWords[i]);
        }
        out.writeBoolean(languageChosen);
        out.writeBoolean(introAccepted);
        out.writeUTF(userName);
        out.writeUTF(password);
        out.writeUTF(ownNumber);
        out.writeUTF(accountName);
        out.writeUTF(accountLogin);
        out.writeUTF(ownAddress);
        out.writeUTF(selectedId);
        out.writeLong(lastDailyCheck);
        out.writeInt(dailyCount);
        out.writeBoolean(reminded);
        out.writeInt(languageIndex);
        out.writeByte(dateFormat);
        out.writeByte(announceMode);
        out.writeUTF(signature);
        out.writeByte(signatureMode);
        out.writeByte(contactOrder);
        out.writeByte(messageOrder);
        out.writeUTF(remoteNumber);
        out.writeBoolean(askForNumber);
        out.writeUTF(fromName);
        out.writeUTF(mailAccount);
        out.writeByte(sortOrder);
        out.writeBoolean(autoRefresh);
        out.writeInt(screenMode);
        out.writeInt(viewMode);
        out.writeBoolean(compactMode);
        out.writeBoolean(useDefaultSender);
        out.writeUTF(senderName);
        out.writeByte(messageType);
        out.writeInt(AppInfo.checkInterval);
        out.writeLong(stats.sentInAll);
        out.writeLong(stats.receivedInAll);
        boolean[] hints = midlet.featureFlags;
        for (int i = 0; i < hints.length; i++) {
            out.writeBoolean(hints[i]);
        }
        // the server's notices, kept until they are answered
        writeValue(out, new Object[] { new Integer(statusCode), statusCommandLabel, noticeText, new Integer(noticeMode), noticeCommandLabel,
                noticeNumber, promptTarget, choiceTitle, choicePrompt, choiceItems, choiceValues, choiceCommandLabel });
    }

    private void readSettings(DataInputStream in) throws IOException {
        for (int i = 0; i < flagWords.length; i++) {
            flagWords[i] = in.readInt();
        }
        languageChosen = in.readBoolean();
        introAccepted = in.readBoolean();
        userName = in.readUTF();
        password = in.readUTF();
        ownNumber = in.readUTF();
        accountName = in.readUTF();
        accountLogin = in.readUTF();
        ownAddress = in.readUTF();
        selectedId = in.readUTF();
        lastDailyCheck = in.readLong();
        dailyCount = in.readInt();
        reminded = in.readBoolean();
        languageIndex = in.readInt();
        dateFormat = in.readByte();
        announceMode = in.readByte();
        signature = in.readUTF();
        signatureMode = in.readByte();
        contactOrder = in.readByte();
        messageOrder = in.readByte();
        remoteNumber = in.readUTF();
        askForNumber = in.readBoolean();
        fromName = in.readUTF();
        mailAccount = in.readUTF();
        sortOrder = in.readByte();
        autoRefresh = in.readBoolean();
        screenMode = in.readInt();
        viewMode = in.readInt();
        compactMode = in.readBoolean();
        useDefaultSender = in.readBoolean();
        senderName = in.readUTF();
        messageType = in.readByte();
        AppInfo.checkInterval = in.readInt();
        stats.sentInAll = in.readLong();
        stats.receivedInAll = in.readLong();
        boolean[] hints = midlet.featureFlags;
        for (int i = 0; i < hints.length; i++) {
            hints[i] = in.readBoolean();
        }
        Object[] notices = (Object[]) readValue(in);
        statusCode = ((Integer) notices[0]).intValue();
        statusCommandLabel = (String) notices[1];
        noticeText = (String) notices[2];
        noticeMode = ((Integer) notices[3]).intValue();
        noticeCommandLabel = (String) notices[4];
        noticeNumber = (String) notices[5];
        promptTarget = (String) notices[6];
        choiceTitle = (String) notices[7];
        choicePrompt = (String) notices[8];
        choiceItems = (String[]) notices[9];
        choiceValues = (byte[]) notices[10];
        choiceCommandLabel = (String) notices[11];
    }

    /** The value stored in the record store, or def when there is none. */
    private static Object stored(String name, Object def) {
        try {
            DataInputStream in = CommSession.fetch(name);
            if (in != null) {
                return readValue(in);
            }
        } catch (Exception e) {
        }
        return def;
    }

    private static Object stored(String name) {
        return stored(name, null);
    }

    /**
     * Writes a value the stores hold: null, String, Integer, Short, Long, Boolean, byte[], Vector,
     * Hashtable, and arrays of them (String[], String[][], String[][][] and Object[] keep their
     * type).
     */
    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v instanceof String) {
            out.writeByte(1);
            out.writeUTF((String) v);
        } else if (v instanceof Integer) {
            out.writeByte(2);
            out.writeInt(((Integer) v).intValue());
        } else if (v instanceof Short) {
            out.writeByte(3);
            out.writeShort(((Short) v).shortValue());
        } else if (v instanceof Long) {
            out.writeByte(4);
            out.writeLong(((Long) v).longValue());
        } else if (v instanceof Boolean) {
            out.writeByte(5);
            out.writeBoolean(((Boolean) v).booleanValue());
        } else if (v instanceof byte[]) {
            out.writeByte(6);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else if (v instanceof Vector) {
            Vector vector = (Vector) v;
            out.writeByte(7);
            out.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++) {
                writeValue(out, vector.elementAt(i));
            }
        } else if (v instanceof Hashtable) {
            Hashtable table = (Hashtable) v;
            out.writeByte(8);
            out.writeInt(table.size());
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                writeValue(out, key);
                writeValue(out, table.get(key));
            }
        } else if (v instanceof Object[]) {
            Object[] array = (Object[]) v;
            out.writeByte(v instanceof String[][][] ? 12 : v instanceof String[][] ? 11 : v instanceof String[] ? 10 : 9);
            out.writeInt(array.length);
            for (int i = 0; i < array.length; i++) {
                writeValue(out, array[i]);
            }
        } else {
            out.writeByte(0);
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case 1:
                return in.readUTF();
            case 2:
                return new Integer(in.readInt());
            case 3:
                return new Short(in.readShort());
            case 4:
                return new Long(in.readLong());
            case 5:
                return new Boolean(in.readBoolean());
            case 6:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            case 7:
                Vector vector = new Vector();
                for (int n = in.readInt(); n > 0; n--) {
                    vector.addElement(readValue(in));
                }
                return vector;
            case 8:
                Hashtable table = new Hashtable();
                for (int n = in.readInt(); n > 0; n--) {
                    table.put(readValue(in), readValue(in));
                }
                return table;
            case 9:
            case 10:
            case 11:
            case 12:
                int n = in.readInt();
                Object[] array = type == 12 ? new String[n][][] : type == 11 ? new String[n][] : type == 10 ? new String[n] : new Object[n];
                for (int i = 0; i < n; i++) {
                    array[i] = readValue(in);
                }
                return array;
            default:
                return null;
        }
    }

    /** Imports the phone book now (question 15): see readPhoneBook. */
    public final void importPhoneBook() {
        scanning = true;
        readPhoneBook();
        scanning = false;
    }

    /**
     * Syncs the contacts with the phone book on a thread of its own (option 8388608, question 12):
     * reported as action 32769, done, or not done with 1282 (the phone book could not be read) or
     * 1283 (cancelled by stopPhoneBookSync).
     */
    public final void syncPhoneBook() {
        scanning = true;
        new Thread() {
            public void run() {
                short result = readPhoneBook();
                scanning = false;
                sendRequest(32769, result, result == 0, null);
            }
        }.start();
    }

    private boolean scanning;

    /**
     * Reads the phone book (the PIM contact list) into the contacts: an entry with the name of a
     * contact (case ignored) gives it the numbers and addresses it lacks, the others become
     * contacts (named by their first number or address when they have no name) while there are
     * fewer than 500. Returns 0, 1282 when the phone book could not be read, or 1283 when the scan
     * was stopped (scanning cleared) before anything was taken.
     */
    private short readPhoneBook() {
        Vector scanned = new Vector();
        try {
            ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration e = list.items(); e.hasMoreElements() && scanning;) {
                Contact c = (Contact) e.nextElement();
                String name = c.countValues(Contact.FORMATTED_NAME) > 0 ? c.getString(Contact.FORMATTED_NAME, 0).trim() : "";
                String[][][] record = createRecord(name, "", (byte) 0, getDefaultFlag(), (byte) 0, null);
                for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                    int attributes = c.getAttributes(Contact.TEL, i);
                    byte type = (byte) ((attributes & Contact.ATTR_MOBILE) != 0 ? 0 : (attributes & Contact.ATTR_WORK) != 0 ? 2 : 1);
                    insertField(record, newEntry(c.getString(Contact.TEL, i), "", (byte) 0, "", (short) 0, (byte) 0, "", type));
                }
                for (int i = 0; i < c.countValues(Contact.EMAIL); i++) {
                    insertMessenger(record, newField(c.getString(Contact.EMAIL, i), (byte) 0, (byte) 0));
                }
                if (name.length() == 0) {
                    String[][] numbers = getNumbers(record);
                    String[][] mails = getMessengers(record);
                    record[0][0][0] = numbers.length > 0 ? numbers[0][0] : mails.length > 0 ? mails[0][0] : "";
                }
                scanned.addElement(record);
            }
            list.close();
        } catch (Exception e) {
            return 1282;
        }
        if (!scanning) {
            return 1283;
        }
        Vector added = new Vector();
        for (int i = 0; i < scanned.size(); i++) {
            String[][][] record = (String[][][]) scanned.elementAt(i);
            String[][][] same = named(items, getTitle(record));
            if (same == null) {
                same = named(added, getTitle(record));
            }
            if (same != null) {
                take(same, record);
            } else if (items.size() < 500 && getTitle(record).length() > 0) {
                addRecord(record);
                added.addElement(record);
            }
        }
        return 0;
    }

    /** The contact (not a group) of the list with this name, case ignored, or null. */
    private String[][][] named(Vector list, String name) {
        for (int i = 0; i < list.size(); i++) {
            String[][][] record = (String[][][]) list.elementAt(i);
            if (!isGroup(record) && getTitle(record).toLowerCase().equals(name.toLowerCase())) {
                return record;
            }
        }
        return null;
    }

    /** Gives the contact the numbers and addresses of from that it lacks. */
    private void take(String[][][] contact, String[][][] from) {
        String[][] numbers = getNumbers(from);
        for (int i = 0; i < numbers.length; i++) {
            if (find(getNumbers(contact), numbers[i][0]) == null) {
                insertField(contact, numbers[i]);
            }
        }
        String[][] mails = getMessengers(from);
        for (int i = 0; i < mails.length; i++) {
            if (find(getMessengers(contact), mails[i][0]) == null) {
                insertMessenger(contact, mails[i]);
            }
        }
    }

    /** The entry with this number or address, or null. */
    private String[] find(String[][] entries, String value) {
        for (int i = 0; i < entries.length; i++) {
            if (sameText(entries[i][0], value)) {
                return entries[i];
            }
        }
        return null;
    }

    /** Uploads the contacts into the backup just opened (action 1537), one record a contact. */
    public final void uploadBackup() {
        String[] args = new String[items.size() + 1];
        args[0] = backupId;
        for (int i = 0; i < items.size(); i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                writeValue(new DataOutputStream(bytes), items.elementAt(i));
            } catch (IOException e) {
            }
            byte[] data = bytes.toByteArray();
            StringBuffer record = new StringBuffer(BACKUP_TAG);
            for (int j = 0; j < data.length; j++) {
                record.append((char) (data[j] & 0xff));
            }
            args[i + 1] = record.toString();
        }
        transmit(1537, args, 1537, CONTACT_REQUEST);
    }

    /**
     * Marks the records this MIDlet puts in a backup; the backups are shared with the Messenger,
     * whose records a restore here leaves out. Its first character makes the count the Messenger
     * reads first negative, so the Messenger takes no contact from them.
     */
    private static final String BACKUP_TAG = "\u00ffMain:";
    private String backupId = "";

    // Backups of the contacts: backups and backupPaths hold the ids, historyItems the ids of the
    // first-run offer, historyTitle the names, historyLabels and historyFilter the record counts.
    public String[] backups = new String[0];
    public String[] backupNames = new String[0];
    public String[] backupPaths = new String[0];
    public String[] historyItems;
    public String[] historyTitle;
    public short[] historyLabels;
    public short[] historyFilter;

    /** Keeps the contacts: the favourites lose the contacts that are gone; now saves them at once. */
    public final void saveContacts(boolean now) {
        for (int i = favorites == null ? -1 : favorites.size() - 1; i >= 0; i--) {
            if (!items.contains(favorites.elementAt(i))) {
                favorites.removeElementAt(i);
            }
        }
        if (now) {
            save(3);
        }
    }

    /**
     * The contacts re-sorted for the key type: 0 by name, 1 most used first (calls and messages),
     * 2 recently used first; ties keep the name order.
     */
    public final Vector sortContacts(Vector contacts, byte keyType) {
        Vector byName = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            insertSorted(byName, (String[][][]) contacts.elementAt(i), sortOrder);
        }
        Vector sorted = new Vector();
        for (int i = 0; i < byName.size(); i++) {
            String[][][] record = (String[][][]) byName.elementAt(i);
            int at = sorted.size();
            while (at > 0 && usage((String[][][]) sorted.elementAt(at - 1), keyType) < usage(record, keyType)) {
                at--;
            }
            sorted.insertElementAt(record, at);
        }
        return sorted;
    }

    /** The sort key of a contact: 1 its calls and messages, 2 its last use; 0 for the name order. */
    private static long usage(String[][][] record, byte keyType) {
        String[] header = record[0][0];
        if (keyType == 1) {
            return intAt(header, 7) + intAt(header, 8);
        }
        return keyType == 2 ? Long.parseLong(header[9]) : 0;
    }

    /** Replaces the contacts by those of the backup with this id (action 1540). */
    public final void restoreBackup(String path, String name) {
        transmit(1540, new String[] { path }, 1540, CONTACT_REQUEST);
    }

    // The entries of the last call (action 256), which question 13 calls again
    public Vector rows = new Vector();

    // Question 13 stamps the numbers of the contact called (its "pages") that were called again.
    public final String[][] getRows(String[][][] page) {
        return page == null ? new String[0][] : getNumbers(page);
    }

    /** Keeps a number of a contact, stamped with the time it was called again, with the flags of that call. */
    public final void saveRow(String[] row, byte flags) {
        row[1] = String.valueOf(flags);
        save(3);
    }

    /**
     * Calls the numbers with their names (question 13: mode 0 a conference, 1 one number),
     * answered as action 256; the entries of this call carry its time.
     */
    public final void callNumbers(Vector names, Vector nicks, byte mode) {
        String now = String.valueOf(System.currentTimeMillis());
        Vector called = new Vector();
        String[] args = new String[names.size() + 1];
        args[0] = String.valueOf(mode);
        for (int i = 0; i < names.size(); i++) {
            args[i + 1] = (String) names.elementAt(i);
            called.addElement(newEntry(args[i + 1], (String) nicks.elementAt(i), (byte) 0, "", (short) 0, (byte) 0, now, (byte) 0));
        }
        accounts = called;
        rows = called;
        transmit(1543, args, 256, CONTACT_REQUEST);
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

    /**
     * The favourites, the section above the contact list (option 131073): the groups, in list
     * order. They are kept while the lists show them; true takes them from the contacts again.
     */
    public final Vector getFilteredItems(boolean rebuild) {
        if (rebuild || favorites == null) {
            favorites = new Vector();
            for (int i = 0; i < items.size(); i++) {
                if (isGroup((String[][][]) items.elementAt(i))) {
                    favorites.addElement(items.elementAt(i));
                }
            }
        }
        return favorites;
    }

    private Vector favorites;

    public final String getTitle(String[][][] record) {
        return record[0][0][0];
    }

    // A record is {header, numbers, e-mails}: the header {name, note, type (1 group), owner,
    // flags, id, selected row, calls, messages, last use in ms}.
    public final short getId(String[][][] record) {
        return (short) intAt(record[0][0], 5);
    }

    /** Whether the record is a group (its entries then carry member names). */
    public final boolean isGroup(String[][][] record) {
        return intAt(record[0][0], 2) == 1;
    }

    /** The numbers: 8 fields each, the number at [0] and its description at [7]. */
    public final String[][] getNumbers(String[][][] record) {
        return record[1];
    }

    /** The e-mail (messenger) entries, the address at [0]. */
    public final String[][] getMessengers(String[][][] record) {
        return record[2];
    }

    // A number entry: {number, flags, note, id, state, time of the last call question in ms,
    // type (0 mobile, 1 home, 2 work, 3 other), description}; an e-mail entry: {address, flags,
    // type}.
    public final byte getFlags(String[] entry) {
        return (byte) intAt(entry, 1);
    }

    public final byte getNumberType(String[] entry) {
        return (byte) intAt(entry, 6);
    }

    public final void updateType(String[] entry, byte type) {
        entry[6] = String.valueOf(type);
    }

    /** 0 for a number entry (8 fields), 1 for an e-mail entry. */
    public final int getEntryType(String[] entry) {
        return entry.length == 8 ? 0 : 1;
    }

    /** The row of the contact form that was selected when the contact was left. */
    public final int getSelection(String[][][] record) {
        return intAt(record[0][0], 6);
    }

    public final void setStatus(String[][][] record, byte row) {
        record[0][0][6] = String.valueOf(row);
    }

    /** A new contact (type 0) or group (type 1) with a new id, outside the list; entries are its numbers. */
    public final String[][][] createRecord(String name, String note, byte type, byte owner, byte flags, String[][] entries) {
        for (int i = 0; i < items.size(); i++) {
            lastId = Math.max(lastId, getId((String[][][]) items.elementAt(i)));
        }
        String[] header = { name, note, String.valueOf(type), String.valueOf(owner), String.valueOf(flags), String.valueOf(++lastId), "0", "0",
                "0", "0" };
        return new String[][][] { { header }, entries == null ? new String[0][] : entries, new String[0][] };
    }

    private int lastId;

    public final String[] newEntry(String number, String description, byte flags, String note, short id, byte state, String label, byte type) {
        return new String[] { number, String.valueOf(flags), note, String.valueOf(id), String.valueOf(state), label, String.valueOf(type),
                description };
    }

    /** An e-mail entry: the address at [0]. */
    public final String[] newField(String address, byte flags, byte type) {
        return new String[] { address, String.valueOf(flags), String.valueOf(type) };
    }

    public final void insertField(String[][][] record, String[] entry) {
        record[1] = with(record[1], entry, true);
    }

    public final void insertMessenger(String[][][] record, String[] entry) {
        record[2] = with(record[2], entry, true);
    }

    public final void removeNumber(String[][][] record, String[] entry) {
        record[1] = with(record[1], entry, false);
    }

    public final void removeMessenger(String[][][] record, String[] entry) {
        record[2] = with(record[2], entry, false);
    }

    /** The entries with entry added at the end, or without it. */
    private static String[][] with(String[][] entries, String[] entry, boolean add) {
        Vector v = new Vector();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != entry) {
                v.addElement(entries[i]);
            }
        }
        if (add) {
            v.addElement(entry);
        }
        String[][] result = new String[v.size()][];
        v.copyInto(result);
        return result;
    }

    /** Adds a new contact in sorted order and returns its position in items. */
    public final int addRecord(String[][][] record) {
        insertSorted(items, record, sortOrder);
        return items.indexOf(record);
    }

    /** Inserts the record by name, case ignored. */
    public final void insertSorted(Vector contacts, String[][][] record, byte sortOrder) {
        String name = getTitle(record).toLowerCase();
        int at = 0;
        while (at < contacts.size() && getTitle((String[][][]) contacts.elementAt(at)).toLowerCase().compareTo(name) <= 0) {
            at++;
        }
        contacts.insertElementAt(record, at);
    }

    public final byte getDefaultFlag() {
        return 0;
    }

    public final String[][][] findContact(short id) {
        for (int i = 0; i < items.size(); i++) {
            if (getId((String[][][]) items.elementAt(i)) == id) {
                return (String[][][]) items.elementAt(i);
            }
        }
        return null;
    }

    /** The id of the contact with this number, or -1 when there is none. */
    public final short findContactByNumber(String number) {
        for (int i = 0; i < items.size(); i++) {
            String[][][] record = (String[][][]) items.elementAt(i);
            String[][] numbers = getNumbers(record);
            for (int j = 0; j < numbers.length && !isGroup(record); j++) {
                if (CommSession.matchesTail(numbers[j][0], number)) {
                    return getId(record);
                }
            }
        }
        return -1;
    }

    /** The id of the contact with this e-mail address, or -1 when there is none. */
    public final short findContactByMail(String address) {
        for (int i = 0; i < items.size(); i++) {
            String[][][] record = (String[][][]) items.elementAt(i);
            if (!isGroup(record) && find(getMessengers(record), address) != null) {
                return getId(record);
            }
        }
        return -1;
    }

    /** The usage record of a contact, which updateRecord counts calls and messages in. */
    public final Object getContactRecord(String[][][] record) {
        return record[0][0];
    }

    /** Counts calls (field 0) or messages (field 1) of a contact and keeps the time of this use. */
    public final void updateRecord(Object usage, int field, short count) {
        String[] header = (String[]) usage;
        header[7 + field] = String.valueOf(intAt(header, 7 + field) + count);
        header[9] = String.valueOf(System.currentTimeMillis());
    }

    /** Marks the contacts as changed, so the next save writes them. */
    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Whether two numbers or addresses name the same recipient. */
    public final boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * {numbers, names} of the number at numberIndex, with withDetails every number of a group's
     * members; null when the record has none of them.
     */
    public final Vector[] collectAttachments(String[][][] record, int numberIndex, boolean withDetails) {
        return collect(record, getNumbers(record), numberIndex, withDetails && isGroup(record));
    }

    /** {addresses, names} of the e-mail entry at messengerIndex, or null when there is none. */
    public final Vector[] collectMessengerAttachments(String[][][] record, int messengerIndex) {
        return collect(record, getMessengers(record), messengerIndex, false);
    }

    /** The entry at index, or all of them (a group's members, named by their description). */
    private Vector[] collect(String[][][] record, String[][] entries, int index, boolean all) {
        Vector keys = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < entries.length; i++) {
            if (all || i == index) {
                keys.addElement(entries[i][0]);
                values.addElement(all ? entries[i][7] : getTitle(record));
            }
        }
        return keys.isEmpty() ? null : new Vector[] { keys, values };
    }

    /** Calls the numbers through another phone (sender, or "self"), answered as action 260. */
    public final void callThroughPhone(String sender, Vector values) {
        String[] args = new String[values.size() + 1];
        args[0] = sender;
        for (int i = 0; i < values.size(); i++) {
            args[i + 1] = (String) values.elementAt(i);
        }
        transmit(260, args, 260, CONTACT_REQUEST);
    }

    /**
     * Sets up a call from target ("self" = the own phone, or another number) to the numbers of the
     * entries (action 256 with the service's note); the entries are kept as the last call.
     */
    public final void setUpCall(String target, Vector recipients) {
        String[] args = new String[recipients.size() + 1];
        args[0] = target;
        for (int i = 0; i < recipients.size(); i++) {
            args[i + 1] = ((String[]) recipients.elementAt(i))[0];
        }
        peerName = target;
        accounts = recipients;
        rows = recipients;
        defaultEntries = recipients;
        transmit(256, args, 256, CONTACT_REQUEST);
    }

    // -------------------------------------------------------------------------
    // Messages and folders
    // -------------------------------------------------------------------------

    // Folder rows are String[]: [0] id (1 inbox and 2 sent, cached; -1 a search), [1] title, [2] total, [3] unread.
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

    /** Sums int field index of the rows from position start on, e.g. the unread counts. */
    public final int countFolders(Vector rows, int start, int index) {
        int sum = 0;
        for (int i = start; i < rows.size(); i++) {
            sum += intAt((String[]) rows.elementAt(i), index);
        }
        return sum;
    }

    // The state of the message requests: the row of the last search and its query, the further parts
    // of the messages read (by "id/part"), the message a move or delete takes away and the folder
    // a move takes it to, the folder a delete names, the pages a new-mail check loads and its count.
    private String[] searchRow = new String[0];
    private String searchQuery = "";
    private Hashtable parts = new Hashtable();
    private String removedId = "";
    private int movedTo;
    private String folderId = "";
    private String[] rangeArgs = { "1", "0", "40" };
    private int newCount;
    /** Set while a new-mail check (loadRange) runs: it ends with actions 32780 and 1042. */
    private boolean checking;
    private DelayedCallback poll;
    /** The error type of the message requests: MainMidlet shows their failures with Back. */
    private static final byte[] MESSAGE_REQUEST = new byte[0];

    /** A folder row for the results of a search: type, title, total and unread. */
    public final String[] newFolderRow(int type, String title, int total, int unread) {
        String[] row = new String[] {String.valueOf(type), title, String.valueOf(total), String.valueOf(unread)};
        if (type == -1) {
            searchRow = row;
        }
        return row;
    }

    public final void insertEntry(Vector list, Object entry) {
        list.addElement(entry);
    }

    /** The row of folders with this id, or null. */
    private String[] folderRow(int id) {
        for (int i = 0; i < folders.size(); i++) {
            if (intAt((String[]) folders.elementAt(i), 0) == id) {
                return (String[]) folders.elementAt(i);
            }
        }
        return null;
    }

    /** Adds to the total and unread count of a folder row (none: nothing). */
    private static void count(String[] folder, int total, int unread) {
        if (folder != null) {
            setIntField(folder, 2, Math.max(0, intAt(folder, 2) + total));
            setIntField(folder, 3, Math.max(0, intAt(folder, 3) + unread));
        }
    }

    /**
     * The folders as the service lists them (28683 rows, or the rows held with one added or one
     * taken away), for action 32779: rows already held are updated in place, so the lists keep
     * showing the same row.
     */
    private Vector folderVector(String[][] rows, String[] added, String removed) {
        Vector v = new Vector();
        for (int i = 0; rows != null && i < rows.length; i++) {
            String[] held = folderRow(intAt(rows[i], 0));
            if (held != null && held.length == rows[i].length) {
                System.arraycopy(rows[i], 0, held, 0, held.length);
            }
            v.addElement(held != null && held.length == rows[i].length ? held : rows[i]);
        }
        for (int i = 0; rows == null && i < folders.size(); i++) {
            if (!((String[]) folders.elementAt(i))[0].equals(removed)) {
                v.addElement(folders.elementAt(i));
            }
        }
        if (added != null) {
            v.addElement(added);
        }
        return v;
    }

    /**
     * Drops the message a move or delete took away from the lists of the folder shown (and from
     * the search's counts); false: the list can be shown again at once.
     */
    public final boolean dropRemoved(String[] folder) {
        Vector[] lists = { firstCache, secondCache, pageMessages };
        for (int i = 0; i < lists.length; i++) {
            for (int j = lists[i].size() - 1; j >= 0; j--) {
                Object[] record = (Object[]) lists[i].elementAt(j);
                if (removedId.equals(record[7])) {
                    lists[i].removeElementAt(j);
                    if (folder == searchRow && i == 2) {
                        count(searchRow, -1, (getRecordFlags(record) & 1) == 0 ? -1 : 0);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks for a page of a folder (1034), or of the last search when the folder is -1 (1035):
     * the first 40 of folders 1 and 2 fill firstCache / secondCache, any other page pageMessages;
     * the folder's counts follow the answer, then action 1045 shows the page.
     */
    public final void requestMessages(int offset, int count, int folder) {
        String[] range = { String.valueOf(folder), String.valueOf(offset), String.valueOf(count) };
        if (folder == -1) {
            transmit(1035, new String[] { searchQuery, range[1], range[2], "" }, 1045, MESSAGE_REQUEST);
        } else {
            transmit(1034, range, (folder == 1 || folder == 2) && offset == 0 && count == 40 ? -1045 : 1045, MESSAGE_REQUEST);
        }
    }

    /**
     * Checks for new messages (1042), then loads the folder counts (28683, action 32779) and the
     * messages of the range (1034; the first 40 of the inbox go to firstCache): action 32780 ends
     * the check and action 1042 tells how many messages are new.
     */
    public final void loadRange(int offset, int count, int folder) {
        checking = true;
        rangeArgs = new String[] { String.valueOf(folder), String.valueOf(offset), String.valueOf(count) };
        transmit(1042, new String[0], 1042, MESSAGE_REQUEST);
    }

    /** Searches the messages of all folders (1035): the hits fill pageMessages, then action 1045 shows them. */
    public final void search(String query, int offset, int count) {
        searchQuery = query;
        requestMessages(offset, count, -1);
    }

    // Record Object[]: [0] sender (a createAddress row), [1] Vector of recipient rows, [2] Integer
    // flags (1 read, 2 replied, 4 forwarded, 8 received, 0x10 sent), [3] Integer how a draft
    // answers [11] (1 reply, 2 forward, 4 reply to all), [4] Integer folder id, [5] Integer part
    // count, [6] note of what is not sent, [7] String id ("" for a draft), [8] subject, [9] text of
    // part 0, [10] Vector attachments, [11] id of the message a draft answers, [12] Integer time in
    // seconds, [13] Integer type (1 e-mail, 2 SMS draft, 4 SMS or type-1 message, 3 post).
    public final int getRecordFlags(Object[] record) {
        return ((Integer) record[2]).intValue();
    }

    /**
     * Sets the flags of a record; with save, a change of the bits the service keeps (1 read, 2
     * replied, 4 forwarded) goes to it (1036). Reading or unreading changes its folder's unread count.
     */
    public final void setRecordFlags(Object[] record, int flags, boolean save) {
        int old = getRecordFlags(record);
        record[2] = new Integer(flags);
        if (((old ^ flags) & 1) != 0) {
            count(folderRow(((Integer) record[4]).intValue()), 0, (flags & 1) != 0 ? -1 : 1);
        }
        if (save && ((String) record[7]).length() > 0 && ((old ^ flags) & 7) != 0) {
            transmit(1036, new String[] { (String) record[7], String.valueOf(flags & 7) }, 0, null);
        }
    }

    /**
     * Makes a copy of a message the draft that answers it: mode 1 a reply to its sender, 4 a reply
     * to the sender and the other recipients (not the bcc ones, not this account), 2 a forward
     * with the text and no recipients. The draft has no id of its own.
     */
    public final void makeDraft(Object[] record, int mode) {
        Vector to = new Vector();
        if (mode != 2) {
            String[] sender = (String[]) record[0];
            to.addElement(createAddress(intAt(sender, 2) & 1, sender[0], sender[1], 0));
            for (int i = 0; mode == 4 && i < ((Vector) record[1]).size(); i++) {
                String[] r = (String[]) ((Vector) record[1]).elementAt(i);
                if ((intAt(r, 2) & 0x40000000) == 0 && !r[0].equals(accountLogin) && !r[0].equalsIgnoreCase(ownAddress)) {
                    to.addElement(createAddress(intAt(r, 2), r[0], r[1], 0));
                }
            }
            record[9] = "";
        }
        record[1] = to;
        record[2] = new Integer(1);
        record[3] = new Integer(mode);
        record[11] = record[7];
        record[7] = "";
        record[10] = new Vector();
    }

    /** Deletes the folder at this index of folders (28682; with force also the messages it holds): action 32778. */
    public final void deleteFolder(int index, boolean force) {
        folderId = ((String[]) folders.elementAt(index))[0];
        transmit(28682, new String[] { folderId, force ? "1" : "0" }, 32778, MESSAGE_REQUEST);
    }

    /** Creates a folder with this name (index below 0, 28680: action 32776) or renames the folder at this index of folders (28681: action 32777). */
    public final void renameFolder(int index, String name) {
        if (index < 0) {
            transmit(28680, new String[] { name }, 32776, MESSAGE_REQUEST);
        } else {
            transmit(28681, new String[] { ((String[]) folders.elementAt(index))[0], name }, 32777, MESSAGE_REQUEST);
        }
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

    /** The text of a part as the reader shows it; the first part begins with the subject. */
    public final Object getRecordAt(Object[] record, int part) {
        if (part == 0) {
            return ((String) record[8]).length() > 0 ? record[8] + "\n\n" + record[9] : record[9];
        }
        Object text = parts.get(record[7] + "/" + part);
        return text == null ? "" : text;
    }

    /** Who a list row names: the first recipient of a sent message, else the sender. */
    public final String getRecordTitle(Object[] record) {
        String[] who = (String[]) record[0];
        if ((getRecordFlags(record) & 0x10) != 0 && ((Vector) record[1]).size() > 0) {
            who = (String[]) ((Vector) record[1]).elementAt(0);
        }
        return who[1].length() > 0 ? who[1] : who[0];
    }

    /** The details of a message: sender, recipients, date and subject, a line each. */
    public final String describeRecord(Object[] record) {
        String[] from = (String[]) record[0];
        return getString(150) + ": " + (from[1].length() > 0 ? from[1] + " <" + from[0] + ">" : from[0]) + "\n" + recipients(record)
                + getString(151) + ": " + formatDate(((Integer) record[12]).intValue(), false) + "\n" + getString(223) + ": " + record[8];
    }

    /** A message as the review form shows it: recipients, subject, then the text. */
    public final String getSummary(Object[] record) {
        return recipients(record) + getString(223) + ": " + record[8] + "\n\n" + record[9];
    }

    /** The To, Cc and Bcc lines of a message (each only when it has recipients there). */
    private String recipients(Object[] record) {
        String[] lines = { "", "", "" };
        Vector to = (Vector) record[1];
        for (int i = 0; i < to.size(); i++) {
            String[] r = (String[]) to.elementAt(i);
            int role = (intAt(r, 2) & 0x40000000) != 0 ? 2 : intAt(r, 2) < 0 ? 1 : 0;
            lines[role] += (lines[role].length() > 0 ? "; " : "") + (r[1].length() > 0 ? r[1] + " <" + r[0] + ">" : r[0]);
        }
        String text = "";
        int[] labels = { 37, 25, 296 };
        for (int i = 0; i < 3; i++) {
            text += lines[i].length() > 0 ? getString(labels[i]) + ": " + lines[i] + "\n" : "";
        }
        return text;
    }

    /**
     * The row of an entry of the payment history (contactGroups), laid out as MainMidlet.buildSummaryForm
     * reads it: {{date}, {the service's text}, {account}, {method, option}, {amount}, {state}}, the
     * state a char 1 paid, 2 done, 3 refused, 4 cancelled.
     */
    public final String describe(String[][] item) {
        int state = item[5][0].charAt(0);
        return item[0][0] + " " + item[3][0] + ": " + getString(state == 1 ? 208 : state == 2 ? 293 : state == 3 ? 393 : 167);
    }

    /** Part part of the message with this id as [id, part, text] when it is held, else null; part 0 is the record's own text. */
    public final String[] findRecord(String id, int part) {
        String text = part == 0 ? "" : (String) parts.get(id + "/" + part);
        return text == null ? null : new String[] { id, String.valueOf(part), text };
    }

    /** Loads a further part of a message (1043): entry part of the reader holds the service's part part - 1; action 1043. */
    public final void loadRecordPart(String id, int part) {
        transmit(1043, new String[] { id, String.valueOf(part - 1) }, 1043, MESSAGE_REQUEST);
    }

    /** Moves a message to the folder with this id (1041): action 1041. */
    public final void moveRecord(String id, int folder) {
        removedId = id;
        movedTo = folder;
        transmit(1041, new String[] { id, String.valueOf(folder) }, 1041, MESSAGE_REQUEST);
    }

    /** Deletes a message of the folder (1040): action 1040. */
    public final void deleteRecord(String id, String folder) {
        removedId = id;
        movedTo = 0;
        transmit(1040, new String[] { id }, 1040, MESSAGE_REQUEST);
    }

    /**
     * Sends a message (1025). A draft goes as an e-mail, or as an SMS when composed as one, and a
     * reply goes the way of the message it answers: action 1033. A message of the lists goes
     * again as it was: action 1025. The answer carries the sent message.
     */
    public final void sendRecord(Object[] record) {
        int type = ((Integer) record[13]).intValue();
        boolean reply = ((String) record[11]).length() > 0 && ((Integer) record[3]).intValue() != 2;
        boolean again = ((String) record[7]).length() > 0;
        send(record, again || reply ? (type == 1 ? 5 : type == 2 ? 4 : type) : messageType == 1 ? 4 : 5, again ? 1025 : 1033);
    }

    /** Sends a short message (1025 as an SMS): action 1028 tells how each recipient was reached. */
    public final void storeMessage(Object[] record) {
        send(record, 4, 1028);
    }

    /** 1025 with [type, from (the service mailbox), subject, text, refId, refMode, then address, name, role per recipient]. */
    private void send(Object[] record, int type, int action) {
        Vector to = (Vector) record[1];
        String ref = (String) record[11];
        String[] args = new String[6 + 3 * to.size()];
        args[0] = String.valueOf(type);
        args[1] = "";
        args[2] = (String) record[8];
        args[3] = (String) record[9];
        args[4] = ref;
        args[5] = ref.length() == 0 ? "" : ((Integer) record[3]).intValue() == 2 ? "forward" : "reply";
        for (int i = 0; i < to.size(); i++) {
            String[] r = (String[]) to.elementAt(i);
            args[6 + 3 * i] = r[0];
            args[7 + 3 * i] = r[1];
            args[8 + 3 * i] = (intAt(r, 2) & 0x40000000) != 0 ? "bcc" : intAt(r, 2) < 0 ? "cc" : "to";
        }
        transmit(1025, args, action, AppInfo.SEND_REQUEST);
    }

    /** A message record (see the layout above); reference and state say which message a draft answers and how. */
    public final Object[] createMessage(String[] sender, Vector recipients, int type, int state, int folder, int parts, int flags,
            int time, int size, String id, String reference, String body, String subject, Vector attachments) {
        return new Object[] { sender, recipients, new Integer(flags), new Integer(state), new Integer(folder), new Integer(parts), "", id,
            subject, body, attachments, reference, new Integer(time), new Integer(type) };
    }

    /** A message row of the service (PROTOCOL.md) as a record; those of the sent folder are flagged sent, the others received. */
    private Object[] toRecord(String[] row) {
        int type = intAt(row, 2);
        int mail = type == 5 ? 1 : 0;
        Vector to = new Vector();
        for (int i = 10; i + 2 < row.length; i += 3) {
            to.addElement(createAddress(mail | (row[i + 2].equals("cc") ? 0x80000000 : row[i + 2].equals("bcc") ? 0x40000000 : 0), row[i],
                    row[i + 1], 0));
        }
        return createMessage(createAddress(mail, row[5], row[6], 0), to, type == 5 ? 1 : type == 3 ? 3 : 4, 0, intAt(row, 1),
                Math.max(1, intAt(row, 8)), (intAt(row, 3) & 7) | (intAt(row, 1) == 2 ? 0x10 : 8), intAt(row, 4), 0, row[0], "", row[9],
                row[7], new Vector());
    }

    /** The record with this id in the lists held, or null. */
    private Object[] held(String id) {
        Vector[] lists = { firstCache, secondCache, pageMessages };
        for (int i = 0; i < lists.length; i++) {
            for (int j = 0; j < lists[i].size(); j++) {
                if (id.equals(((Object[]) lists[i].elementAt(j))[7])) {
                    return (Object[]) lists[i].elementAt(j);
                }
            }
        }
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
    private String noticeNumber = "";
    public int statusCode;
    public String statusCommandLabel = "";

    /** The language picked on the start list (mode: the index taken when the list has no selection). */
    public final void start(int mode) {
        Object list = midlet.display.getCurrent();
        setLanguage(list instanceof List ? Math.max(((List) list).getSelectedIndex(), mode) : mode);
        languageChosen = true;
        save(1);
        next(false);
    }

    /** The introduction is accepted; the MIDlet goes on to the number form itself. */
    public final void confirmStart() {
        introAccepted = true;
        save(1);
    }

    /** Registers the phone number login under the name text (1284): the service sends a code by SMS. */
    public final void submitText(String login, String text) {
        setFlag(2048, false);
        setWorking(true);
        transmit(1284, new String[] { login, text }, 1284, AppInfo.SEND_REQUEST);
    }

    /** Checks the code from the SMS (1287); a match ends the registration with the account. */
    public final void submitCode(String code) {
        setWorking(true);
        transmit(1287, new String[] { ownNumber, code }, 1287, AppInfo.INIT_REQUEST);
    }

    /** The number has an account and the user takes it over on this phone: a new code is sent (1285). */
    public final void confirmPending() {
        setWorking(true);
        transmit(1285, new String[] { ownNumber }, 1285, AppInfo.INIT_REQUEST);
    }

    /** The user gives up the pending registration: the service drops it (1286). */
    public final void declinePending() {
        setFlag(2048, true);
        setWorking(true);
        transmit(1286, new String[] { ownNumber }, 1286, AppInfo.INIT_REQUEST);
    }

    /** Logs in with the stored account, accepting the terms the account state showed. */
    public final void useAccount() {
        accountKey = "";
        requestAccount();
    }

    /** Logs in with the stored account (1288), answered as action 1289; then the home list shows. */
    public final void requestAccount() {
        setWorking(true);
        transmit(1288, new String[] { userName, password, termsId }, 1289, AppInfo.LOGIN_REQUEST);
    }

    /** The notices that follow the session row of a login answer: the prompts refreshMainScreen shows. */
    private void takeNotices(String[][] rows) {
        for (int i = 1; i < rows.length; i++) {
            String[] row = rows[i];
            if (row[0].equals("rate")) {
                // [rate, type, link]: the type picks the text of the status screen
                statusCode = intAt(row, 1);
                statusCommandLabel = getString(143);
                setFlag(512, true);
            } else if (row[0].equals("suggest")) {
                // [suggest, mode, text, number]: mode 2 sends the suggestion to the number
                noticeMode = intAt(row, 1);
                noticeText = row[2];
                noticeNumber = row[3];
                noticeCommandLabel = getString(173);
                setFlag(1024, true);
            } else if (row[0].equals("invite")) {
                // [invite, id, text, choice 0, choice 1 ...]
                promptTarget = row[1];
                choiceTitle = getString(80);
                choicePrompt = row[2];
                choiceItems = new String[row.length - 3];
                choiceValues = new byte[choiceItems.length];
                for (int c = 0; c < choiceItems.length; c++) {
                    choiceItems[c] = row[3 + c];
                    choiceValues[c] = (byte) c;
                }
                choiceCommandLabel = getString(173);
                setFlag(65537, true);
            }
        }
    }

    /** The rate prompt is accepted (1291). */
    public final void acceptFirstPrompt() {
        transmit(1291, new String[0], 1291, AppInfo.INIT_REQUEST);
    }

    /** The suggest prompt is accepted (1293): in mode 2 the service sends the suggestion to its number. */
    public final void acceptSecondPrompt() {
        transmit(1293, new String[] { noticeMode == 2 ? noticeNumber : "" }, 1293, AppInfo.INIT_REQUEST);
    }

    /** The answer to the invitation target (1295): the chosen code, -1 for none. */
    public final void acceptChoicePrompt(String target, byte choice) {
        transmit(1295, new String[] { target, String.valueOf(choice) }, 1295, AppInfo.INIT_REQUEST);
    }

    public final void postText(String text) {
    }

    /** The account information (512): the balance in infoLine, the last payment in detailLine. */
    public final void requestAccountInfo() {
        transmit(512, new String[0], 512, AppInfo.INIT_REQUEST);
    }

    /** The payment history (513) in contactGroups. */
    public final void requestPaymentHistory() {
        transmit(513, new String[0], 513, AppInfo.INIT_REQUEST);
    }

    /** A new payment starts from the list of payment methods (519). */
    public final void startPayment() {
        paymentServices = new String[0][];
        paymentOptions = new String[0][][][][][];
        categoryName = paymentServices;
        transmit(519, new String[0], 519, AppInfo.INIT_REQUEST);
    }

    /** Submits option option of payment method service with the values of its input fields (520). */
    public final void submitPayment(int service, int option, Vector values) {
        String[] args = new String[2 + values.size()];
        args[0] = String.valueOf(service);
        args[1] = String.valueOf(option);
        for (int i = 0; i < values.size(); i++) {
            args[2 + i] = String.valueOf(values.elementAt(i));
        }
        transmit(520, args, 520, AppInfo.INIT_REQUEST);
    }

    /**
     * Takes the payment methods of a 519 answer: paymentServices[m] = {title, "", info};
     * paymentOptions[m][o] = {{{{title}}}, {}, {{{info}}}, {{{type}}}, {{{text}}}, fields}, where
     * each field is {{label}, {}, {kind}, {preselected index as a char}, values}, kind 0 a text,
     * 13 a number, 11 a choice among the values, 10 a line of text (the option's text).
     */
    private void takePayments(String[][] rows) {
        Vector methods = new Vector();
        Vector options = new Vector();
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            if (row[0].equals("method")) {
                // [method, m, title, info]
                methods.addElement(new String[] { row[2], "", row[3] });
                options.addElement(new Vector());
            } else if (row[0].equals("option")) {
                // [option, m, o, title, info, type, text]
                Vector fields = new Vector();
                if (row[6].length() > 0) {
                    fields.addElement(new String[][] { { row[6] }, {}, { "10" }, { "\0" }, {} });
                }
                ((Vector) options.elementAt(intAt(row, 1))).addElement(new Object[] { new String[][][][] { { { { row[3] } } }, {},
                        { { { row[4] } } }, { { { row[5].length() > 0 ? row[5] : "0" } } }, { { { row[6] } } }, null }, fields });
            } else if (row[0].equals("field")) {
                // [field, m, o, f, kind, label, values ...]
                Vector option = (Vector) options.elementAt(intAt(row, 1));
                String[] values = new String[row.length - 6];
                System.arraycopy(row, 6, values, 0, values.length);
                String kind = row[4].equals("choice") ? "11" : row[4].equals("number") ? "13" : "0";
                ((Vector) ((Object[]) option.elementAt(intAt(row, 2)))[1]).addElement(new String[][] { { row[5] }, {}, { kind }, { "\0" }, values });
            }
        }
        paymentServices = new String[methods.size()][];
        methods.copyInto(paymentServices);
        paymentOptions = new String[methods.size()][][][][][];
        for (int m = 0; m < paymentOptions.length; m++) {
            Vector option = (Vector) options.elementAt(m);
            paymentOptions[m] = new String[option.size()][][][][];
            for (int o = 0; o < option.size(); o++) {
                Object[] entry = (Object[]) option.elementAt(o);
                String[][][][] meta = (String[][][][]) entry[0];
                meta[5] = new String[((Vector) entry[1]).size()][][];
                ((Vector) entry[1]).copyInto(meta[5]);
                paymentOptions[m][o] = meta;
            }
        }
        categoryName = paymentServices;
    }

    /**
     * Gives the account the service mailbox at address[0] (1032): action 1032, or, when the
     * address is taken, action 1032 not done with the free addresses the service proposes.
     */
    public final void submitAddress(String[] address) {
        transmit(1032, new String[] { address[0] }, 1032, MESSAGE_REQUEST);
    }

    // -------------------------------------------------------------------------
    // Connection, requests and the action bus
    // -------------------------------------------------------------------------
    public Connection client = new Connection();
    public Worker worker = new Worker();
    /** Bits 0x01, 0x80 and 0x200 of the running request; 16 before a relaunch. */
    public int requestType;
    public boolean retried;
    public boolean requestPending;
    public boolean pendingLogin;
    public boolean quietErrors;
    public boolean resumeFlag;
    /** While true, the delayed background fetch is skipped. */
    public boolean active;

    // The start: what the sign-up has done, and what this run did.
    private boolean languageChosen;
    private boolean introAccepted;
    private boolean resetPending;
    private boolean quitting;
    private boolean loggedIn;
    private String termsId = "";
    // The requests: a serial number each; answers of requests up to cancelled are dropped.
    private int requests;
    private int cancelled;
    private int lastCode;
    private String[] lastArgs;
    private int lastAction;
    private byte[] lastType;

    /** The network client; its start, stop and pause. */
    public static class Connection {
        public void setEnabled(boolean enabled) {
        }

        public void resume() {
        }
    }

    /**
     * Delivers the posted actions to MainMidlet.onActionComplete, each on a thread of its own,
     * taken from the queue in the order they were posted.
     */
    public class Worker implements Runnable {
        private Vector queue = new Vector();
        private boolean stopped;

        synchronized void post(Object[] action) {
            if (!stopped) {
                queue.addElement(action);
                new Thread(this).start();
            }
        }

        public void run() {
            Object[] posted;
            synchronized (this) {
                if (queue.isEmpty()) {
                    return;
                }
                posted = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                midlet.onActionComplete(((Integer) posted[0]).intValue(), ((Short) posted[1]).shortValue(), ((Boolean) posted[2]).booleanValue(), posted[3]);
            } catch (RuntimeException e) {
                // a failing action is dropped
            }
        }

        /** Stops the actions and the daily check when the MIDlet ends. */
        public synchronized void shutdown() {
            stopped = true;
            queue.removeAllElements();
            if (daily != null) {
                daily.cancel();
            }
            if (poll != null) {
                poll.cancel();
            }
        }
    }

    /**
     * Starts the model: the first launch reads what the last run saved and shows the first start
     * state; the relaunch of the login wait screen's Cancel (requestType 16) goes on offline.
     */
    public final void launch(boolean first) {
        if (first) {
            load();
        } else if ((requestType & 16) != 0) {
            requestType = 0;
            abortLogin(false);
            return;
        }
        next(first);
    }

    /**
     * Shows the start state that is due: the language list, the introduction, the phone number of
     * the sign-up; with an account, a wait screen while it logs in (first launch) or the account
     * state.
     */
    private void next(boolean first) {
        if (!languageChosen) {
            midlet.handleUpdate(32);
        } else if (!introAccepted) {
            midlet.handleUpdate(4);
        } else if (password.length() == 0) {
            midlet.handleUpdate(1);
        } else if (first) {
            midlet.handleUpdate(16);
            pendingLogin = true;
            requestAccount();
        } else {
            midlet.handleUpdate(256);
        }
    }

    /**
     * Shows the home list; on the first run (initDefaults) the stores of an earlier account are
     * emptied and the folders loaded, reported as action 32779 with the folder rows and action
     * 32769 (not done: 1284 offline, 1281 refused, 1282 lost connection), or, when the service
     * keeps backups of the contacts, action 1541 that offers them.
     */
    private void begin() {
        midlet.begin();
        if (resetPending) {
            resetPending = false;
            items.removeAllElements();
            folders.removeAllElements();
            recordList.removeAllElements();
            queuedList.removeAllElements();
            archiveList.removeAllElements();
            deletedRecords.removeAllElements();
            firstCache.removeAllElements();
            secondCache.removeAllElements();
            save(0);
            if (loggedIn) {
                transmit(28683, new String[0], 32769, null);
            } else {
                sendRequest(32769, (short) 1284, false, null);
            }
        }
    }

    public final void startClient() {
    }

    /** Ends the call set-up being watched: the screen tells that it has ended (action 257). */
    public final void endCallSetup() {
        sendRequest(257, (short) 0, true, null);
    }

    /** Ends the link kept open between requests (PacketLink.binaryMode); the session stays. */
    public final void disconnect() {
        PacketLink.binaryMode = false;
    }

    /**
     * Logs in again with online as the new online state; answered as action 32771 (mode 1) or
     * 32772 (mode 2), done when the service took the login.
     */
    public final void reconnect(int mode, boolean online) {
        AppInfo.online = online;
        transmit(1288, new String[] { userName, password, termsId }, mode == 1 ? 32771 : 32772, null);
    }

    /** Whether a session with the service is open. */
    public final boolean isConnected() {
        return loggedIn;
    }

    /**
     * Looks for the account's service mailbox (1047): with one, action 1031 gets the account
     * rows; without, the service proposes free mailbox addresses (1031) and action 1031 gets them.
     */
    public final void startSync() {
        transmit(1047, new String[0], -1031, MESSAGE_REQUEST);
    }

    /** Loads the folders with their counts (28683): action 32779. */
    public final void requestSync() {
        transmit(28683, new String[0], 32779, MESSAGE_REQUEST);
    }

    /** Backs the contacts up: opens a new backup on the service (action 1536), then reload uploads them. */
    public final void startBackup() {
        transmit(1536, new String[] { "" }, 1536, CONTACT_REQUEST);
    }

    /** Drops the answer of the running request and reports it cancelled, which MainMidlet does not show. */
    public final void cancelRequest() {
        cancelled = requests;
        midlet.showError(AppInfo.CANCELLED_REQUEST, (short) 0);
    }

    /** Stops the sync with the phone book (syncPhoneBook) before it takes anything. */
    public final void stopPhoneBookSync() {
        scanning = false;
    }

    /** Sends the last request again, once, two seconds after its connection was lost. */
    public final void retry() {
        retried = true;
        new Thread() {
            public void run() {
                AppState.sleep(2000);
                transmit(lastCode, lastArgs, lastAction, lastType);
            }
        }.start();
    }

    /** Gives up the login of the start: its answer is dropped and the home list shows offline. */
    public final void abortLogin(boolean notify) {
        pendingLogin = false;
        cancelled = requests;
        setWorking(false);
        begin();
    }

    public final void handleQuietError() {
    }

    /**
     * The reload of the settings list (option -2147483647): the folders are loaded again as on the
     * first run, answered as actions 32779 and 32769.
     */
    public final void reloadFolders(boolean busy) {
        if (!busy) {
            return;
        }
        if (loggedIn) {
            transmit(28683, new String[0], 32769, null);
        } else {
            sendRequest(32769, (short) 1284, false, null);
        }
    }

    /** Whether a sign-up or login request runs; meanwhile the network counts as busy (requestPending). */
    public final void setWorking(boolean working) {
        requestPending = working;
    }

    /** Leaves from a start screen: the exit form shows while everything is saved, then the MIDlet closes. */
    public final void quit() {
        quitting = true;
        midlet.handleUpdate(64);
    }

    /** Saves everything before the MIDlet closes. */
    public final void prepareExit() {
        save(0);
    }

    public final void resume() {
    }

    /**
     * The automatic check for new messages that DelayedCallback starts (1042, answered as action
     * 1042 with the count), every AppInfo.checkInterval minutes (option 257) while online with messages
     * on; 0 turns it off. With new messages the folders and the inbox are loaded again.
     */
    public final void checkNewMessages() {
        if (loggedIn && !checking) {
            transmit(1042, new String[0], 1042, null);
        }
        schedulePoll();
    }

    /** Starts the wait for the next automatic check again, with the interval as it is now. */
    private void schedulePoll() {
        if (poll != null) {
            poll.cancel();
        }
        poll = AppInfo.checkInterval > 0 && AppInfo.online && hasFlag(16) && !worker.stopped ? new DelayedCallback(AppInfo.checkInterval * 60, this) : null;
    }

    /**
     * A request to the server: the request code and its string arguments. Request 0 is the one the
     * accepted restore offer of the first start sends (action 1542): the list of backups again.
     */
    public final void requestBackupList(short request, Object a, Object b, Object c, Object d, Object e) {
        transmit(1539, new String[0], 1539, CONTACT_REQUEST);
    }

    /**
     * Sends a request on a thread of its own; a successful answer goes to answer(action, rows). A
     * failure is reported as MainMidlet.showError(errorType, status), a lost connection as -21846;
     * without errorType the action is posted not done, with return code 1281 (refused) or 1282
     * (lost connection).
     */
    private void transmit(final int code, final String[] args, final int action, final byte[] errorType) {
        final int serial = ++requests;
        if (errorType != null && args != lastArgs) {
            // the request retry sends again after a lost connection
            lastCode = code;
            lastArgs = args;
            lastAction = action;
            lastType = errorType;
            retried = false;
            requestType = 0x200;
        }
        new Thread() {
            public void run() {
                String[][] rows = null;
                int status;
                try {
                    synchronized (connection) {
                        rows = connection.send(code, args);
                        status = connection.status;
                    }
                } catch (IOException e) {
                    status = -21846;
                }
                stats.count(4 + size(args) + size(new String[] { connection.token }), rows == null ? 0 : 6 + size(rows));
                if (serial <= cancelled || action == 1289 && refused(status, rows)) {
                    return;
                }
                if (status != 0 && rows != null && refusedMessage(action, status, rows)) {
                    return;
                }
                if (status == 0) {
                    answer(action, rows);
                } else if (errorType != null) {
                    midlet.showError(errorType, (short) status);
                } else {
                    sendRequest(action, (short) (rows == null ? 1282 : 1281), false, null);
                }
            }
        }.start();
    }

    /**
     * The login answers the start handles itself: terms to accept first (the account state shows
     * them with the account) and an account the service does not know (the sign-up starts again).
     */
    private boolean refused(int status, String[][] rows) {
        if (status == 9) {
            // [terms, terms id, title, text]
            termsId = rows[0][1];
            accountKey = rows[0][2] + "\n\n" + rows[0][3] + "\n\n" + getString(3);
        } else if (status == 10) {
            password = "";
            save(1);
        } else {
            return false;
        }
        pendingLogin = false;
        setWorking(false);
        midlet.handleUpdate(status == 9 ? 256 : 1);
        return true;
    }

    /** Takes what a successful answer carries into the model and posts its action. */
    private void answer(int action, String[][] rows) {
        switch (action) {
            case 1284:
                // [number as the service keeps it, "1" when it has an account, that account's name]
                ownNumber = rows[0][0];
                setFlag(128, "1".equals(rows[0][1]));
                pendingConfirmation = rows[0][2].equals(rows[0][0]) ? rows[0][0] : rows[0][2] + " (" + rows[0][0] + ")";
                save(1);
                sendRequest(1284, (short) 0, true, null);
                midlet.handleUpdate(hasFlag(128) ? 128 : 2);
                return;
            case 1285:
                sendRequest(1285, (short) 0, true, null);
                midlet.handleUpdate(2);
                return;
            case 1287:
                // [account id, secret, number, name]
                userName = rows[0][0];
                password = rows[0][1];
                ownNumber = rows[0][2];
                accountName = rows[0][3];
                accountKey = "";
                save(1);
                sendRequest(1287, (short) 0, true, null);
                midlet.handleUpdate(256);
                return;
            case 1289:
            case 32771:
            case 32772:
                // [session, token, account id, number, name, mailbox], then the notices
                connection.token = rows[0][1];
                loggedIn = true;
                schedulePoll();
                accountLogin = rows[0][3];
                accountName = rows[0][4];
                ownAddress = rows[0][5];
                selectedId = rows[0][5];
                setFlag(2097153, ownAddress.length() > 0);
                termsId = "";
                takeNotices(rows);
                save(1);
                if (action == 1289) {
                    pendingLogin = false;
                    sendRequest(1289, (short) 0, true, null);
                    begin();
                } else {
                    PacketLink.binaryMode = AppInfo.online;
                    schedulePoll();
                    sendRequest(action, (short) 0, true, null);
                }
                return;
            case 1047:
                // the service mailbox row [address, 0, 0, 10] and the external accounts
                for (int i = 0; i < rows.length; i++) {
                    if (intAt(rows[i], 3) == 10) {
                        setFlag(2097153, true);
                        selectedId = rows[i][0];
                        save(1);
                    }
                }
                return;
            case 32769:
                sendRequest(32779, (short) 0, true, rowVector(rows));
                // with backups on the service, their offer (action 1541) comes instead of 32769
                transmit(1539, new String[0], 1541, null);
                return;
            default:
                if (!answerContacts(action, rows) && !answerMessages(action, rows) && !answerSettings(action, rows)) {
                    sendRequest(action, (short) 0, true, rowVector(rows));
                }
        }
    }

    /** The answers to contact and call requests; false for an action it does not take. */
    private boolean answerContacts(int action, String[][] rows) {
        switch (action) {
            case 256:
                // [call id, note]
                sendRequest(256, (short) 0, true, rows[0][1]);
                return true;
            case 260:
                sendRequest(260, (short) 0, true, CommSession.callThrough(rows[0]));
                return true;
            case 1536:
                // [backup id, name]: the backup opened, which reload fills
                backupId = rows[0][0];
                break;
            case 1539:
            case 1541:
                // [backup id, name, time, count] a backup, newest first
                backups = new String[rows.length];
                backupNames = new String[rows.length];
                historyLabels = new short[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    backups[i] = rows[i][0];
                    backupNames[i] = rows[i][1];
                    historyLabels[i] = (short) intAt(rows[i], 3);
                }
                backupPaths = backups;
                historyItems = backups;
                historyTitle = backupNames;
                historyFilter = historyLabels;
                if (action == 1541 && rows.length == 0) {
                    sendRequest(32769, (short) 0, true, null);
                    return true;
                }
                break;
            case 1540:
                // [record] each, as reload made them: this MIDlet's records replace the contacts
                Vector restored = new Vector();
                for (int i = 0; i < rows.length; i++) {
                    String record = rows[i][0];
                    if (record.startsWith(BACKUP_TAG)) {
                        byte[] data = new byte[record.length() - BACKUP_TAG.length()];
                        for (int j = 0; j < data.length; j++) {
                            data[j] = (byte) record.charAt(BACKUP_TAG.length() + j);
                        }
                        try {
                            restored.addElement((String[][][]) readValue(new DataInputStream(new ByteArrayInputStream(data))));
                        } catch (Exception e) {
                            // not a record of this MIDlet
                        }
                    }
                }
                items = restored;
                favorites = null;
                save(3);
                break;
            case 1537:
                break;
            default:
                return false;
        }
        sendRequest(action, (short) 0, true, null);
        return true;
    }

    /** The contact, call and backup requests: their errors are shown with their code. */
    private static final byte[] CONTACT_REQUEST = new byte[0];

    /** The answers to message and folder requests; false for an action it does not take. */
    private boolean answerMessages(int action, String[][] rows) {
        switch (action) {
            case 0:
                // a state kept (1036): nothing to show
                return true;
            case -1031:
                // the account rows (1047): the service mailbox row is [address, 0, 0, 10]
                for (int i = 0; i < rows.length; i++) {
                    if (intAt(rows[i], 3) == 10) {
                        deliver(1031, (short) 0, true, rowVector(rows));
                        return true;
                    }
                }
                transmit(1031, new String[0], 1031, MESSAGE_REQUEST);
                return true;
            case 1032:
                // [address, 0, 0, 10]: the new mailbox
                ownAddress = selectedId = rows[0][0];
                setFlag(2097153, true);
                save(1);
                deliver(1032, (short) 0, true, null);
                return true;
            case 1042:
                // [new count, inbox unread]: with new messages (or asked for) the folders and pages
                // follow; new messages are announced as option 33554433 says (sound, or sound and
                // vibration as far as option 34 allows)
                newCount = intAt(rows[0], 0);
                if (newCount > 0 && announceMode > 0) {
                    AlertType.INFO.playSound(midlet.display);
                    if (announceMode == 2 && midlet.formBuilder != null) {
                        midlet.formBuilder.vibrate();
                    }
                }
                if (checking || newCount > 0) {
                    transmit(28683, new String[0], -32779, checking ? MESSAGE_REQUEST : null);
                }
                return true;
            case 32779:
            case -32779:
                deliver(32779, (short) 0, true, folderVector(rows, null, null));
                if (action == -32779) {
                    transmit(1034, rangeArgs, -1044, checking ? MESSAGE_REQUEST : null);
                }
                return true;
            case 32776:
            case 32777:
            case 32778:
                // the new or renamed folder row; nothing for a deleted one
                if (action == 32777) {
                    folderVector(rows, null, null);
                }
                deliver(32779, (short) 0, true, folderVector(null, action == 32776 ? rows[0] : null, action == 32778 ? folderId : null));
                deliver(action, (short) 0, true, null);
                return true;
            case 1045:
            case -1045:
            case -1044:
                // the folder row (or the search row), then its messages
                String[] head = rows[0];
                String[] row = intAt(head, 0) == -1 ? searchRow : folderRow(intAt(head, 0));
                if (row != null) {
                    row[2] = head[2];
                    row[3] = head[3];
                }
                Vector list = action == 1045 ? pageMessages : intAt(head, 0) == 1 ? firstCache : intAt(head, 0) == 2 ? secondCache
                        : pageMessages;
                list.removeAllElements();
                for (int i = 1; i < rows.length; i++) {
                    list.addElement(toRecord(rows[i]));
                }
                if (action != -1044) {
                    deliver(1045, (short) 0, true, null);
                    return true;
                }
                if (checking) {
                    checking = false;
                    deliver(32780, (short) 0, true, null);
                }
                deliver(1042, (short) 0, true, new Integer(newCount));
                return true;
            case 1043:
                // [id, part, text]
                parts.put(rows[0][0] + "/" + rows[0][1], rows[0][2]);
                deliver(1043, (short) 0, true, null);
                return true;
            case 1040:
            case 1041:
                Object[] record = held(removedId);
                if (record != null) {
                    int unread = (getRecordFlags(record) & 1) == 0 ? 1 : 0;
                    count(folderRow(((Integer) record[4]).intValue()), -1, -unread);
                    if (action == 1041) {
                        count(folderRow(movedTo), 1, unread);
                    }
                }
                if (movedTo == 1 || movedTo == 2) {
                    (movedTo == 1 ? firstCache : secondCache).removeAllElements();
                }
                deliver(32779, (short) 0, true, folderVector(null, null, null));
                deliver(action, (short) 0, true, null);
                return true;
            case 1025:
            case 1028:
            case 1033:
                // the sent message, then [address, result, copy id] a recipient: 0 delivered, 1 handed on, 2 unknown
                Object[] sent = toRecord(rows[0]);
                short[] states = new short[rows.length - 1];
                int reached = 0;
                for (int i = 1; i < rows.length; i++) {
                    states[i - 1] = (short) (intAt(rows[i], 1) <= 1 ? 768 : intAt(rows[i], 1));
                    reached += intAt(rows[i], 1) <= 1 ? 1 : 0;
                }
                secondCache.removeAllElements();
                deliver(action, (short) 0, true, action != 1028 ? sent
                        : new Object[] { states, new Short((short) reached), new Short((short) states.length), rows[0][0], sent });
                requestSync();
                return true;
            default:
                return false;
        }
    }

    /**
     * The refusals the message requests answer themselves: a mailbox address that is taken (action
     * 1032 not done, with the proposed addresses) and a folder that is not empty (action 32778,
     * return code 1283).
     */
    private boolean refusedMessage(int action, int status, String[][] rows) {
        if (action == 1032 && status == 6) {
            deliver(1032, (short) 0, false, rowVector(rows));
        } else if (action == 32778 && status == 1283) {
            deliver(32778, (short) 1283, false, null);
        } else {
            return false;
        }
        return true;
    }

    /** Runs an action in MainMidlet at once, on this thread, so the actions of one answer keep their order. */
    private void deliver(int action, short returnCode, boolean done, Object result) {
        try {
            midlet.onActionComplete(action, returnCode, done, result);
        } catch (RuntimeException e) {
            // a failing action is dropped, as the worker drops it
        }
    }

    /** The answers to settings, online, store and notice requests; false for an action it does not take. */
    private boolean answerSettings(int action, String[][] rows) {
        switch (action) {
            case 512:
                // [balance, amount, currency], [usage, ...], and [last, time, method, option, state]
                // once a payment was tried
                infoLine = (rows[0][1] + " " + rows[0][2]).trim();
                detailLine = rows.length > 2 ? formatDate(Long.parseLong(rows[2][1]), true) + "\n  " + rows[2][2] + ", " + rows[2][3] : getString(44);
                break;
            case 513:
                // [payment id, time, method, option, "unpaid", text, account, amount] each, newest first
                contactGroups = new String[rows.length][][];
                for (int i = 0; i < rows.length; i++) {
                    contactGroups[i] = new String[][] { { formatDate(Long.parseLong(rows[i][1]), true) }, { rows[i][5] }, { rows[i][6] },
                            { rows[i][2] + ", " + rows[i][3] }, { rows[i][7] }, { "\3" } };
                }
                break;
            case 519:
                takePayments(rows);
                break;
            case 520:
                // [unpaid, payment id, text]: the refusal
                hostName = rows[0][2];
                break;
            default:
                return false;
        }
        sendRequest(action, (short) 0, true, null);
        return true;
    }

    private static Vector rowVector(String[][] rows) {
        Vector data = new Vector();
        for (int i = 0; i < rows.length; i++) {
            data.addElement(rows[i]);
        }
        return data;
    }

    /** The bytes the rows take in a body: a count, then each string as written by writeUTF. */
    private static int size(String[][] rows) {
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            n += 2 + size(rows[i]);
        }
        return n;
    }

    private static int size(String[] strings) {
        int n = 0;
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i] == null ? "" : strings[i];
            n += 2;
            for (int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                n += c > 0 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
            }
        }
        return n;
    }

    /**
     * Posts an action to MainMidlet.onActionComplete through the worker; the local steps 1044,
     * 1045 and 1046 and the settings changes (32773, 32774, 1542) are handled there.
     */
    public final void sendRequest(int action, short returnCode, boolean done, Object result) {
        worker.post(new Object[] { new Integer(action), new Short(returnCode), new Boolean(done), result });
    }

}
