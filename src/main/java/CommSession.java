import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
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
    int languageIndex;
    String[] languageNames = new String[0];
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
    private Vector topEntries;
    /**
     * Set while the phone-book import runs; clearing it stops the import.
     */
    private boolean loading;
    /**
     * The backup the contacts are being uploaded into.
     */
    private String backupId = "";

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
     * The start state that midlet.showStartState shows now, 0 when none is pending.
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
        languageIndex = -1;
    }

    /**
     * Watches a call set-up while the session polls for its outcome.
     */
    final class Watchdog {
        boolean active;

        void setActive(boolean active) {
            this.active = active;
        }

        /**
         * The watch ends: polling goes back to its interval.
         */
        void check() {
            if (active) {
                active = false;
                setupHistoryPolling();
            }
        }
    }

    // ================================================================ strings, config, images

    /**
     * Line n of the language's string table is string n; a backslash and n stand for a line
     * break. A line the table of language n (/messenger-n.txt) leaves empty is read from
     * /messenger.txt.
     */
    public String getString(int id) {
        if (strings == null) {
            strings = readLines("/messenger.txt");
            String[] own = languageIndex > 0 ? readLines("/messenger-" + languageIndex + ".txt") : new String[0];
            for (int i = 0; i < own.length && i < strings.length; i++) {
                if (own[i].length() > 0) {
                    strings[i] = own[i];
                }
            }
        }
        return id >= 0 && id < strings.length ? strings[id] : "";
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
                    String[] columns = Util.split(records[i].trim(), ' ');
                    if (columns.length == 4) {
                        out.writeByte(Integer.parseInt(columns[0]));
                        out.writeShort(Integer.parseInt(columns[1]));
                        out.writeByte(Integer.parseInt(columns[2]));
                        out.writeShort(Integer.parseInt(columns[3]));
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
        if (languageNames.length == 0) {
            languageNames = readLines("/languages.txt");
        }
        return languageNames;
    }

    /**
     * Reads the string table of the language again.
     */
    public void resetLanguage() {
        strings = null;
    }

    public void setLanguage(int index) {
        languageIndex = index;
        strings = null;
    }

    // ================================================================ flags and persistence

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
                    // the definitions and the own contact, then the contact list
                    out.writeInt(CONTACTS_VERSION);
                    ContactEntry.writeContacts(out);
                    ContactEntry.writeContactRange(ContactEntry.getContacts(), out, 0, ContactEntry.getContacts().size());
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

    private static final int CONTACTS_VERSION = 16;

    /**
     * Stores data as the one record of the record store name (both MIDlets' models use it).
     */
    static synchronized void store(String name, byte[] data) {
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

    /**
     * The one record of the record store name, or null.
     */
    static synchronized DataInputStream fetch(String name) {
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
        out.writeInt(languageIndex);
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
        languageIndex = in.readInt();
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
                accounts.addElement(readRow(in));
            }
        } catch (IOException e) {
        }
        ContactEntry.initialize();
        try {
            DataInputStream in = fetch("messenger3");
            if (in != null) {
                int version = in.readInt();
                ContactEntry.readContacts(in, version);
                ContactEntry.readContactList(in, version);
            }
        } catch (IOException e) {
            ContactEntry.initialize();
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
    public void trimCaches() {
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

    // ================================================================ contacts

    /**
     * The favourites: the contacts with calls or messages counted (fields 25 and 26), the most
     * used first, at most TOP_COUNT; none while they are not shown (setting 131073). They are
     * worked out again on refresh; in between the same list is returned, so rows can be matched
     * with it after a change.
     */
    public Vector getTopEntries(boolean refresh) {
        if (refresh || topEntries == null) {
            Vector top = new Vector();
            Vector contacts = ContactEntry.getContacts();
            for (int i = 0; i < contacts.size(); i++) {
                ContactEntry contact = (ContactEntry) contacts.elementAt(i);
                int key = sortKey(contact);
                int at = 0;
                while (at < top.size() && sortKey((ContactEntry) top.elementAt(at)) >= key) {
                    at++;
                }
                if (key > 0 && at < TOP_COUNT) {
                    top.insertElementAt(contact, at);
                }
            }
            if (top.size() > TOP_COUNT) {
                top.setSize(TOP_COUNT);
            }
            topEntries = top;
        }
        return hasFlag(131073) ? topEntries : new Vector();
    }

    private static final int TOP_COUNT = 5;

    /**
     * Ten points a call (field 25), one a message (field 26).
     */
    public static int sortKey(ContactEntry contact) {
        return 10 * counter(contact, (byte) 25) + counter(contact, (byte) 26);
    }

    private static int counter(ContactEntry contact, byte type) {
        byte[][] field = contact.getFirstField(type, false);
        return field == null ? 0 : ContactEntry.decodeInt(field[2]);
    }

    /**
     * An empty contact list gets the user's own entry: the account name and its number.
     */
    public void addInfoEntry() {
        ContactEntry own = ContactEntry.createContact();
        own.addField(own.createField((byte) 11, ContactEntry.encodeName(accountName.length() > 0 ? accountName : number, "", "")), false);
        own.addField(own.createField((byte) 13, ContactEntry.encodePhone(number, "", (byte) 0, (byte) 0, "0")), false);
        ContactEntry.addContact(own, true);
        save(3);
    }

    /**
     * A reference to the phone (category 4) or e-mail field (5) of a contact that holds value;
     * null when none does.
     */
    public static byte[][] findContactField(byte category, String value) {
        return findReference(category, true, value);
    }

    /**
     * A reference to the field of type id type (31, a short-post name) that holds value, or null.
     */
    public static byte[][] findFieldByValue(byte type, String value) {
        return findReference(type, false, value);
    }

    private static byte[][] findReference(byte kind, boolean category, String value) {
        Vector contacts = ContactEntry.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry contact = (ContactEntry) contacts.elementAt(i);
            Vector fields = category ? contact.getFieldsByCategory(kind, false) : contact.getFieldsOfType(kind, false);
            for (int j = 0; j < fields.size(); j++) {
                byte[][] field = (byte[][]) fields.elementAt(j);
                if (kind == 4 ? matchesTail(ContactEntry.getPhoneParts(field)[0], value) : ContactEntry.decodeString(field[2]).equalsIgnoreCase(value)) {
                    return ContactEntry.makeReference(contact, field);
                }
            }
        }
        return null;
    }

    /**
     * The kind of address a field (or the field it refers to) holds: 0 phone, 1 e-mail, 2 short
     * post.
     */
    public static int addressKind(byte[][] field) {
        byte type = ContactEntry.getTypeOf(field, true);
        return type == 4 ? 0 : type == 5 ? 1 : 2;
    }

    /**
     * Whether two phone numbers reach the same line: the digits of the shorter one, without its
     * leading zeros (the national prefix), end the digits of the other, so "0151 2345678" matches
     * "+49 151 2345678".
     */
    public static boolean matchesTail(String a, String b) {
        String shorter = digits(a);
        String longer = digits(b);
        if (shorter.length() > longer.length()) {
            String swap = shorter;
            shorter = longer;
            longer = swap;
        }
        while (shorter.startsWith("0")) {
            shorter = shorter.substring(1);
        }
        return shorter.length() > 0 && longer.endsWith(shorter);
    }

    private static String digits(String number) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                digits.append(number.charAt(i));
            }
        }
        return digits.toString();
    }

    /**
     * Sets up a call from recipient ("self" = the own phone, or another number) to the numbers of
     * the phone fields (256); the fields stay in pendingFields.
     */
    public void updateEntries(String recipient, Vector fields) {
        pendingFields = new Vector();
        String[] args = new String[fields.size() + 1];
        args[0] = recipient;
        for (int i = 0; i < fields.size(); i++) {
            byte[][] field = ContactEntry.resolveReference((byte[][]) fields.elementAt(i));
            pendingFields.addElement(field);
            args[i + 1] = ContactEntry.getPhoneParts(field)[0];
        }
        transmit(256, args, 256, 0);
    }

    /**
     * Imports the phone book (the PIM contact list) on a thread of its own; event 28673 tells how
     * it went.
     */
    public void importPhoneBook() {
        loading = true;
        Util.setBusy(true);
        new ContactScanner(this).start();
    }

    /**
     * Stops a running import: the scanner ends before merging anything.
     */
    public void clearLoadingFlag() {
        loading = false;
    }

    public static boolean isLoading(CommSession owner) {
        return owner.loading;
    }

    public static void clearLoading(CommSession owner, boolean on) {
        owner.loading = on;
    }

    /**
     * A phone-book entry as a contact outside the list: its name (split into first and last name
     * at the first space; the first number or address when it has none), its numbers (work
     * numbers as business numbers; kind 0 mobile, 1 home, 2 work) and its e-mail addresses.
     */
    public static ContactEntry toContactRecord(CommSession owner, Contact contact, ContactList list) {
        ContactEntry record = ContactEntry.getOrCreateContact(0);
        String name = contact.countValues(Contact.FORMATTED_NAME) > 0 ? contact.getString(Contact.FORMATTED_NAME, 0).trim() : "";
        for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
            int attributes = contact.getAttributes(Contact.TEL, i);
            byte kind = (byte) ((attributes & Contact.ATTR_MOBILE) != 0 ? 0 : (attributes & Contact.ATTR_WORK) != 0 ? 2 : 1);
            String number = contact.getString(Contact.TEL, i);
            take(record, record.createField((byte) (kind == 2 ? 14 : 13), ContactEntry.encodePhone(number, "", kind, (byte) 0, "")), false);
            name = name.length() > 0 ? name : number;
        }
        for (int i = 0; i < contact.countValues(Contact.EMAIL); i++) {
            take(record, record.createField((byte) 15, ContactEntry.encodeUtf(contact.getString(Contact.EMAIL, i))), false);
            name = name.length() > 0 ? name : contact.getString(Contact.EMAIL, i);
        }
        int space = name.indexOf(' ');
        record.addField(record.createField((byte) 11, space > 0 ? ContactEntry.encodeName(name.substring(0, space), name.substring(space + 1), "")
                : ContactEntry.encodeName(name, "", "")), false);
        return record;
    }

    /**
     * The index of the contact with the same name (case ignored), or -1.
     */
    public static int findIndex(CommSession owner, Vector contacts, ContactEntry record) {
        for (int i = 0; i < contacts.size(); i++) {
            if (((ContactEntry) contacts.elementAt(i)).getDisplayName().equalsIgnoreCase(record.getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The record when it brings a detail the existing contact lacks and can take, else null.
     */
    public static ContactEntry mergeRecords(CommSession owner, ContactEntry existing, ContactEntry record) {
        Vector fields = record.getFields(true);
        for (int i = 0; i < fields.size(); i++) {
            if (lacks(existing, (byte[][]) fields.elementAt(i))) {
                return record;
            }
        }
        return null;
    }

    /**
     * A record scanned before with the same name, with the details of record added; null when
     * there is none.
     */
    public static ContactEntry lookupRecord(CommSession owner, Vector records, ContactEntry record) {
        int i = findIndex(owner, records, record);
        if (i < 0) {
            return null;
        }
        ContactEntry found = (ContactEntry) records.elementAt(i);
        takeAll(found, record, false);
        return found;
    }

    /**
     * Puts the scanned records into the contact list: the details of one with the name of a
     * contact go to that contact, the others are added. False when the list is full.
     */
    public static boolean mergeAll(CommSession owner, Vector contacts, Vector scanned, byte sortFlags) {
        for (int i = 0; i < scanned.size(); i++) {
            ContactEntry record = (ContactEntry) scanned.elementAt(i);
            int at = findIndex(owner, contacts, record);
            // the scanner lists a record once more for each entry merged into it
            if (scanned.indexOf(record) < i) {
                continue;
            } else if (at >= 0) {
                takeAll((ContactEntry) contacts.elementAt(at), record, true);
            } else if (ContactEntry.addContact(record, true) < 0) {
                return false;
            }
        }
        ContactEntry.setSortFlags(sortFlags);
        owner.topEntries = null;
        return true;
    }

    /**
     * Whether contact lacks field and can take one more of its type; names never count.
     */
    private static boolean lacks(ContactEntry contact, byte[][] field) {
        byte kind = ((byte[]) ContactEntry.getFieldType(field[1][0])[4])[1];
        Vector fields = contact.getFields(true);
        for (int i = 0; i < fields.size(); i++) {
            byte[][] other = (byte[][]) fields.elementAt(i);
            if (((byte[]) ContactEntry.getFieldType(other[1][0])[4])[1] == kind && ContactEntry.getFieldDisplayValue(other).equals(ContactEntry.getFieldDisplayValue(field))) {
                return false;
            }
        }
        return field[1][0] != 11 && ContactEntry.canTakeField(contact, ContactEntry.getFieldType(field[1][0]));
    }

    private static void take(ContactEntry contact, byte[][] field, boolean mark) {
        if (lacks(contact, field)) {
            contact.addField(ContactEntry.cloneRecord(field), mark);
        }
    }

    private static void takeAll(ContactEntry into, ContactEntry from, boolean mark) {
        Vector fields = from.getFields(true);
        for (int i = 0; i < fields.size(); i++) {
            take(into, (byte[][]) fields.elementAt(i), mark);
        }
    }

    // ================================================================ folders and messages

    /**
     * A message record: [0] sender row, [1] Vector of recipient rows, [2] Integer folder id, [3]
     * Integer sequence bits (1 read, 2 replied, 4 forwarded), [4] Integer, [5] Integer part count,
     * [6] id of the message answered or forwarded, [7] id ("" until sent), [8] subject, [9] text
     * (part 0), [10] Vector of attachments, [11] Integer, [12] Integer time (s), [13] Integer kind
     * (0 SMS, 1 e-mail, 2 type-1 message, 3 post).
     */
    public static Object[] createRecord(String[] sender, Vector recipients, int kind, int folder, int sequence, int d, int parts,
            int time, int f, String reference, String id, String subject, String text, Vector attachments) {
        return new Object[] { sender, recipients, new Integer(folder), new Integer(sequence), new Integer(d), new Integer(parts),
                reference, id, subject, text, attachments, new Integer(f), new Integer(time), new Integer(kind) };
    }

    /**
     * A sender or recipient row: [0] address, [1] name, [2] flags (the address kind 0 number, 1
     * e-mail, 2 post handle; 0x80000000 cc, 0x40000000 bcc), [3] extra.
     */
    public static String[] newTagRow(int flags, String address, String name, int extra) {
        return new String[] { address, name, String.valueOf(flags), String.valueOf(extra) };
    }

    /**
     * The record kind of a message type (4 SMS, 5 e-mail, 1 type-1 message, 3 post), the reverse of
     * MessengerMidlet.rowType.
     */
    static int kindOf(int type) {
        return type == 4 ? 0 : type == 5 ? 1 : type == 1 ? 2 : 3;
    }

    private static String[] tag(int flags, String address, String name) {
        return newTagRow(flags, address, name.length() == 0 ? "" : name, 0);
    }

    /**
     * A record from a message row of the service: [id, folder, type, state, time, from, fromName,
     * subject, parts, text, then address, name, role per recipient].
     */
    private static Object[] toRecord(String[] row) {
        int type = Util.intField(row, 2);
        int kind = type == 5 ? 1 : type == 3 ? 2 : 0;
        Vector to = new Vector();
        for (int i = 10; i + 2 < row.length; i += 3) {
            to.addElement(tag(kind | (row[i + 2].equals("cc") ? 0x80000000 : row[i + 2].equals("bcc") ? 0x40000000 : 0), row[i], row[i + 1]));
        }
        return createRecord(tag(kind, row[5], row[6]), to, kindOf(type), Util.intField(row, 1), Util.intField(row, 3), 0,
                Util.intField(row, 8), Util.intField(row, 4), 48, "", row[0], row[7].length() == 0 ? "" : row[7], row[9], new Vector());
    }

    /**
     * A post of the timeline from a message row.
     */
    private static Object[] toNews(String[] row) {
        return makeTransfer(row[0], 16, Util.intField(row, 4), tag(2, row[5], row[6]), row[9]);
    }

    public static int getRecordSequence(Object[] record) {
        return ((Integer) record[3]).intValue();
    }

    /**
     * Sets the sequence bits of a record; the unread count of its folder follows the read bit. With
     * save the service keeps them too (1036).
     */
    public void recordSent(Object[] record, int sequence, boolean save) {
        int before = getRecordSequence(record);
        String[] folder = folderRow(((Integer) record[2]).intValue());
        record[3] = new Integer(sequence);
        if (folder != null && ((before ^ sequence) & 1) != 0) {
            Util.setInt(folder, 3, Math.max(0, Util.intField(folder, 3) + ((sequence & 1) != 0 ? -1 : 1)));
            showCounts();
        }
        if (save && ((String) record[7]).length() > 0) {
            transmit(1036, new String[] { (String) record[7], String.valueOf(sequence) }, 0, -1);
        }
    }

    /**
     * A list row: the sender (the first recipient in the sent folder), then the subject or the text.
     */
    public String getDisplayName(Object[] record) {
        String about = ((String) record[8]).length() > 0 ? (String) record[8] : (String) record[9];
        return getSenderName(record) + ": " + Util.truncate(Util.normalizeText(about), 30);
    }

    public String getSenderName(Object[] record) {
        Vector to = (Vector) record[1];
        String[] row = ((Integer) record[2]).intValue() == 2 && to.size() > 0 ? (String[]) to.elementAt(0) : (String[]) record[0];
        return row[1].length() > 0 ? row[1] : row[0];
    }

    /**
     * The recipients with the role bits given (0 to, 0x80000000 cc, 0x40000000 bcc), "; " between.
     */
    private static String addresses(Object[] record, int role) {
        StringBuffer sb = new StringBuffer();
        Vector rows = (Vector) record[1];
        for (int i = 0; i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            if ((Util.intField(row, 2) & 0xC0000000) == role) {
                sb.append(sb.length() > 0 ? "; " : "").append(row[1].length() > 0 ? row[1] + " (" + row[0] + ")" : row[0]);
            }
        }
        return sb.toString();
    }

    /**
     * The message being written: To, then Cc, Bcc and (unless short) the subject when set, then
     * the text.
     */
    public String formatMessage(Object[] record, boolean shortForm) {
        StringBuffer sb = new StringBuffer();
        int[] roles = { 0, 0x80000000, 0x40000000 };
        int[] labels = { 211, 235, 65 };
        for (int i = 0; i < roles.length; i++) {
            String list = addresses(record, roles[i]);
            if (i == 0 || list.length() > 0) {
                sb.append(getString(labels[i])).append(": ").append(list).append('\n');
            }
        }
        if (!shortForm && ((String) record[8]).length() > 0) {
            sb.append(getString(319)).append(": ").append(record[8]).append('\n');
        }
        return sb.append('\n').append(record[9]).toString();
    }

    /**
     * Part n of a message as the reader shows it; part 0 starts with the sender (the recipients in
     * the sent folder), the time and the subject.
     */
    public String getMessagePart(Object[] record, int part) {
        if (part != 0) {
            String text = pageOf((String) record[7], part);
            return text == null ? "" : text;
        }
        boolean sent = ((Integer) record[2]).intValue() == 2;
        return getString(sent ? 211 : 200) + ": " + (sent ? addresses(record, 0) : getSenderName(record)) + "\n"
                + formatTimestamp(((Integer) record[12]).intValue(), false) + "\n" + (((String) record[8]).length() > 0 ? record[8] + "\n" : "")
                + "\n" + record[9];
    }

    /**
     * dd.MM.yyyy HH:mm; the short form is HH:mm today and dd.MM. before.
     */
    public static String formatTimestamp(long seconds, boolean shortForm) {
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.YEAR) * 400 + c.get(Calendar.MONTH) * 32 + c.get(Calendar.DAY_OF_MONTH);
        c.setTime(new Date(seconds * 1000L));
        String time = two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
        String date = two(c.get(Calendar.DAY_OF_MONTH)) + "." + two(c.get(Calendar.MONTH) + 1) + ".";
        if (shortForm) {
            return c.get(Calendar.YEAR) * 400 + c.get(Calendar.MONTH) * 32 + c.get(Calendar.DAY_OF_MONTH) == today ? time : date;
        }
        return date + c.get(Calendar.YEAR) + " " + time;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * The details of a message (-32713): sender, recipients, time, subject.
     */
    public String noticeDetails(Object[] record) {
        String[] from = (String[]) record[0];
        return getString(200) + ": " + (from[1].length() > 0 ? from[1] + " (" + from[0] + ")" : from[0]) + "\n" + getString(211) + ": "
                + addresses(record, 0) + "\n" + getString(235) + ": " + addresses(record, 0x80000000) + "\n" + getString(202) + ": "
                + formatTimestamp(((Integer) record[12]).intValue(), false) + "\n" + getString(319) + ": " + record[8];
    }

    /**
     * A post of the timeline in one line: the author, then the text.
     */
    public static String formatEntry(Object[] post) {
        String[] sender = (String[]) post[3];
        return (sender[1].length() > 0 ? sender[1] : sender[0]) + ": " + post[4];
    }

    /**
     * An e-mail (a recipient with an e-mail address) without a subject, or with the word for none,
     * is sent only after a question.
     */
    public static boolean needsConfirm(Object[] record, String word) {
        String subject = Util.normalizeText((String) record[8]);
        Vector rows = (Vector) record[1];
        boolean mail = false;
        for (int i = 0; i < rows.size(); i++) {
            mail |= (Util.intField((String[]) rows.elementAt(i), 2) & 0xff) == 1;
        }
        return mail && (subject.length() == 0 || subject.equals(word));
    }

    /**
     * The post accounts (kind 16), only the active ones when active is set.
     */
    public int countPostAccounts(boolean active) {
        int n = 0;
        for (int i = 0; i < accounts.size(); i++) {
            String[] row = (String[]) accounts.elementAt(i);
            n += Util.intField(row, 1) == 16 && (!active || Util.intField(row, 2) == 0) ? 1 : 0;
        }
        return n;
    }

    /**
     * The page requested last: how many messages it asks for.
     */
    private int pageCount;

    /**
     * Messages offset.. of a folder (1034), of the current search (folder -1, 1035) or of the post
     * timeline (folder -2), answered as event 1045 (the timeline as 2050).
     */
    public void requestMessages(int offset, int count, int folder) {
        pageCount = count;
        if (folder == -1) {
            transmit(1035, new String[] { midlet.currentFolder[1], String.valueOf(offset), String.valueOf(count), "" }, 1045, 0);
        } else {
            transmit(1034, new String[] { String.valueOf(folder), String.valueOf(offset), String.valueOf(count) }, folder == -2 ? 2050 : 1045, 0);
        }
    }

    /**
     * The folder list, answered as event 28683.
     */
    public void loadFolders() {
        transmit(28683, new String[0], 28683, 0);
    }

    /**
     * The count of messages that reached the inbox since the last time (1042), answered as event
     * 1042; the folders and the inbox are taken again first.
     */
    public void sendBulkFetch() {
        transmit(1042, new String[0], 1042, -1);
    }

    /**
     * Loads the folder list again; the cached pages are read again when opened.
     */
    public void reloadList() {
        inboxItems.removeAllElements();
        outboxItems.removeAllElements();
        folderItems.removeAllElements();
        loadFolders();
    }

    /**
     * Searches the messages for query (null: the query of the current search); the hits are shown
     * as the pseudo-folder -1.
     */
    public void sendQuery(String query, int offset, int count) {
        if (query != null) {
            midlet.currentFolder = makeQuery(-1, query, offset, count);
        }
        midlet.folderIndex = -1;
        midlet.pageIndex = offset / 20;
        midlet.loadingPage = true;
        requestMessages(offset, count, -1);
    }

    /**
     * The pseudo-folder row of a search: [kind, query, hits, unread hits].
     */
    public static String[] makeQuery(int kind, String query, int offset, int count) {
        return new String[] { String.valueOf(kind), query, "0", "0" };
    }

    /**
     * Folder rows stay in the order of their ids: the inbox first, the sent folder second.
     */
    public static void insertSorted(Vector rows, String[] row) {
        int i = 0;
        while (i < rows.size() && Util.intFieldAt(rows, i, 0) < Util.intField(row, 0)) {
            i++;
        }
        rows.insertElementAt(row, i);
    }

    /**
     * After a message left the page shown, the page is read again when the folder holds more than
     * it now shows; the answer (1045) shows it.
     */
    public boolean tryRequestMore(String[] folder) {
        int id = Util.intField(folder, 0);
        boolean cached = (id == 1 || id == 2) && midlet.pageIndex < 2;
        int first = cached ? 0 : midlet.pageIndex * 20;
        Vector items = !cached ? folderItems : id == 1 ? inboxItems : outboxItems;
        if (items.size() >= Math.min(cached ? 40 : 20, Util.intField(folder, 2) - first)) {
            return false;
        }
        midlet.loadingPage = true;
        requestMessages(first, cached ? 40 : 20, id);
        return true;
    }

    /**
     * The parts of messages loaded so far, by "id/part".
     */
    private Hashtable parts = new Hashtable();

    /**
     * Part n (from 0) of the message with this id, null while it is not loaded.
     */
    public String pageOf(String id, int part) {
        Object[] record = midlet.selectedMessage;
        return part == 0 && record != null && id.equals(record[7]) ? (String) record[9] : (String) parts.get(id + "/" + part);
    }

    /**
     * Loads part page - 1 of a message for the reader (event 28692).
     */
    public void fetchPage(String id, int page) {
        transmit(1043, new String[] { id, String.valueOf(page - 1) }, 28692, 0);
    }

    /**
     * Loads the part that the drawn reader's entry item (entry n holds part n - 1) waits for (event
     * 1043).
     */
    public void requestEntryPart(int item) {
        midlet.screen.waiting = true;
        transmit(1043, new String[] { (String) midlet.selectedMessage[7], String.valueOf(item - 1) }, 1043, -1);
    }

    /**
     * Shows the part just loaded on the reader.
     */
    public void loadChunk(int part) {
        if (midlet.screen.topId() == -32684) {
            midlet.screen.popScreens(1);
        }
        midlet.showMessagePart(-32722, part);
    }

    private int folderChange;

    public void createFolder(String name) {
        transmit(28680, new String[] { name }, 28680, 0);
    }

    public void renameFolder(int id, String name) {
        transmit(28681, new String[] { String.valueOf(id), name }, 28681, 0);
    }

    /**
     * A folder that holds messages is deleted only with force; without, the answer is event 28682
     * with the code 1283.
     */
    public void deleteFolder(int id, boolean force) {
        folderChange = id;
        transmit(28682, new String[] { String.valueOf(id), force ? "1" : "0" }, 28682, -1);
    }

    public void moveMessage(String id, int folder) {
        folderChange = folder;
        transmit(1041, new String[] { id, String.valueOf(folder) }, 1041, 0);
    }

    /**
     * Deletes a message (1040).
     */
    public void deleteMessage(String id, int folder) {
        transmit(1040, new String[] { id }, 1040, 0);
    }

    /**
     * Deletes all messages of a folder: its messages are read and deleted one by one (event 1040).
     */
    public void deleteAllMessages(int folder, Object[] record) {
        transmit(1034, new String[] { String.valueOf(folder), "0", "32767" }, 1040, 0);
    }

    /**
     * The message answered or forwarded by the record createReply made last.
     */
    private Object[] original;

    /**
     * A new record about a message: its kind, subject and text; [6] names the message.
     */
    public Object[] createReply(Object[] record) {
        original = record;
        int kind = ((Integer) record[13]).intValue();
        return createRecord(newTagRow(kind == 1 ? 1 : kind == 3 ? 2 : 0, kind == 1 && label.length() > 0 ? label : "self", accountName, 0),
                new Vector(), kind, 2, 0, 0, 1, (int) (System.currentTimeMillis() / 1000L), 48, (String) record[7], "",
                (String) record[8], (String) record[9], new Vector());
    }

    /**
     * Mode 1 answers the sender, 4 also the other recipients but the own addresses (not bcc); both
     * start with an empty text. Mode 2 forwards the text to recipients still to be picked.
     */
    public void prepareReply(Object[] record, int mode) {
        if (mode == 2) {
            return;
        }
        Vector to = (Vector) record[1];
        String[] sender = (String[]) original[0];
        record[9] = "";
        to.addElement(newTagRow(Util.intField(sender, 2) & 0xff, sender[0], sender[1], 0));
        Vector others = (Vector) original[1];
        for (int i = 0; mode == 4 && i < others.size(); i++) {
            String[] row = (String[]) others.elementAt(i);
            if ((Util.intField(row, 2) & 0x40000000) == 0 && !row[0].equalsIgnoreCase(label) && !matchesTail(row[0], number)) {
                to.addElement(newTagRow(Util.intField(row, 2), row[0], row[1], 0));
            }
        }
    }

    /**
     * Sends a message (1025): a new one as the type being written (event 1033), a stored one again
     * as its own type (event 1025).
     */
    public void send(Object[] record) {
        boolean again = ((String) record[7]).length() > 0;
        if (!again) {
            record[13] = new Integer(kindOf(messageType));
        }
        transmit(1025, sendArgs(record, MessengerMidlet.rowType(record)), again ? 1025 : 1033, 0);
    }

    /**
     * A type-1 message sent again.
     */
    public void sendAgain(Object[] record) {
        send(record);
    }

    public void submitMessage(Object[] record) {
        transmit(1025, sendArgs(record, 1), 1028, 0);
    }

    public void submitPost(Object[] record) {
        transmit(1025, sendArgs(record, 3), 1029, 0);
    }

    /**
     * An invitation goes to the picked numbers as an SMS.
     */
    public void submitInvite(Object[] record) {
        transmit(1025, sendArgs(record, 4), 1028, 0);
    }

    /**
     * [type, from, subject, text, refId, refMode, then address, name, role per recipient].
     */
    private String[] sendArgs(Object[] record, int type) {
        Vector to = (Vector) record[1];
        String ref = (String) record[6];
        String[] args = new String[6 + 3 * to.size()];
        args[0] = String.valueOf(type);
        args[1] = type == 5 ? ((String[]) record[0])[0] : "";
        args[2] = (String) record[8];
        args[3] = (String) record[9];
        args[4] = ref;
        args[5] = ref.length() == 0 ? "" : midlet.composeMode == 2 ? "forward" : "reply";
        for (int i = 0; i < to.size(); i++) {
            String[] row = (String[]) to.elementAt(i);
            int flags = Util.intField(row, 2);
            args[6 + 3 * i] = row[0];
            args[7 + 3 * i] = row[1];
            args[8 + 3 * i] = (flags & 0x40000000) != 0 ? "bcc" : (flags & 0x80000000) != 0 ? "cc" : "to";
        }
        return args;
    }

    /**
     * The sent copy of a message: it heads the cached sent folder, whose count grows; the lists
     * show it.
     */
    private Object[] sent(String[] row) {
        Object[] record = toRecord(row);
        String[] folder = folderRow(2);
        if (folder != null) {
            Util.setInt(folder, 2, Util.intField(folder, 2) + 1);
            if (outboxItems.size() > 0) {
                outboxItems.insertElementAt(record, 0);
            }
        }
        showCounts();
        midlet.refreshFolder();
        return record;
    }

    /**
     * Calls numbers through another phone (caller, or "self"), answered as event 260.
     */
    public void sendMessage(String caller, Vector numbers) {
        String[] args = new String[numbers.size() + 1];
        args[0] = caller;
        for (int i = 0; i < numbers.size(); i++) {
            args[i + 1] = (String) numbers.elementAt(i);
        }
        transmit(260, args, 260, 0);
    }

    /**
     * Calls the numbers: mode 1 one number, 0 a conference. The answer shows as the call set-up
     * (event 256) with the numbers called.
     */
    public void call(Vector numbers, Vector names, byte mode) {
        String[] args = new String[numbers.size() + 1];
        Vector called = new Vector();
        args[0] = String.valueOf(mode);
        for (int i = 0; i < numbers.size(); i++) {
            args[i + 1] = (String) numbers.elementAt(i);
            called.addElement(ContactEntry.createRecord((byte) 0, (byte) 13,
                    ContactEntry.encodePhone(args[i + 1], "", (byte) 0, (byte) 0, String.valueOf(System.currentTimeMillis()))));
        }
        pendingFields = called;
        transmit(1543, args, 256, 0);
    }

    /**
     * Posts a text to the timeline (2049); transfer [0] "0" is a new post, else the post answered.
     */
    public void sendTransfer(Object[] transfer) {
        transmit(2049, new String[] { (String) transfer[4], "0".equals(transfer[0]) ? "" : (String) transfer[0] }, 2049, 0);
    }

    /**
     * A post: [0] id, [1] Integer account kind, [2] Integer time (s), [3] author row, [4] text.
     */
    public static Object[] makeTransfer(String id, int kind, int time, String[] sender, String text) {
        return new Object[] { id, new Integer(kind), new Integer(time), sender, text };
    }

    /**
     * Backs the contacts up: opens a new backup on the server (event 1536), then startSync
     * uploads them.
     */
    public void openBackup() {
        transmit(1536, new String[] { "" }, 1536, 0);
    }

    /**
     * The list of contact backups: 0 for the backup list -32685 (event 1539), 1 for the restore
     * offer of the first start (event 1541).
     */
    public void requestBackups(int kind) {
        transmit(1539, new String[0], kind == 0 ? 1539 : 1541, 0);
    }

    /**
     * Replaces the contacts by the backup file (its id); event 1540 when done.
     */
    public void restore(String file, String name) {
        transmit(1540, new String[] { file }, 1540, 0);
    }

    /**
     * Ends the call set-up being watched (-58); the screen tells that the call has ended (257).
     */
    public void endCallSetup() {
        watchdog.check();
        request(257, (short) 0, true, null);
    }

    /**
     * Uploads the contact list into the backup just opened, one record a contact (event 1537).
     */
    public void startSync() {
        Vector contacts = ContactEntry.getContacts();
        String[] args = new String[contacts.size() + 1];
        args[0] = backupId;
        try {
            for (int i = 0; i < contacts.size(); i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ContactEntry.writeContactRange(contacts, new DataOutputStream(bytes), i, 1);
                byte[] data = bytes.toByteArray();
                char[] record = new char[data.length];
                for (int j = 0; j < data.length; j++) {
                    record[j] = (char) (data[j] & 0xff);
                }
                args[i + 1] = new String(record);
            }
        } catch (IOException e) {
        }
        transmit(1537, args, 1537, 0);
    }

    private DelayedTask pollTask;

    /**
     * Asks for the new-message count after the poll interval (setting 257, in seconds; 300 while
     * none is set), every 5 s while a call set-up is watched. It replaces the poll pending.
     */
    public void setupHistoryPolling() {
        if (pollTask != null) {
            pollTask.cancelled = true;
        }
        pollTask = new DelayedTask(watchdog.active ? 5 : AppSettings.intervalValue > 0 ? AppSettings.intervalValue : 300, this);
    }

    /**
     * A call set-up is watched: the next poll comes soon.
     */
    public void beginPolling() {
        setupHistoryPolling();
    }

    // ================================================================ accounts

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
        return account(kind, enabledOnly) != null;
    }

    /**
     * The first external account of a kind (2, 4 or 16), only an active one with enabledOnly.
     */
    private String[] account(int kind, boolean enabledOnly) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] row = (String[]) accounts.elementAt(i);
            if (Util.intField(row, 1) == kind && (!enabledOnly || Util.intField(row, 2) == 0)) {
                return row;
            }
        }
        return null;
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
        return account(kind, true) != null ? account(kind, true) : account(kind, false);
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
        return getString(kind == 16 ? 120 : kind == 2 || kind == 4 ? 307 : 432);
    }

    /**
     * The status of an account as the info alert shows it.
     */
    public String describeAccount(String[] account) {
        int status = Util.intField(account, 2);
        return getString(status == 0 ? 400 : status == 5 ? 255 : 408);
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
     * The restore offer of the first start was accepted (event 1542): the backup list again.
     */
    public void sendCommand(short code, Object a, Object b, Object c, Object d) {
        requestBackups(0);
    }

    public void setRefreshing(boolean on) {
        refreshing = on;
    }

    /**
     * An account row as answer() encodes it for the events 2305 and 2306: the column count, then
     * the columns.
     */
    public String[] readRow(DataInputStream in) throws java.io.IOException {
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
    public void upsertAccount(String[] account) {
        int index = accountIndex(account);
        if (index < 0) {
            accounts.addElement(account);
        } else {
            accounts.setElementAt(account, index);
        }
        save(7);
    }

    public void removeAccount(String[] account) {
        int index = accountIndex(account);
        if (index >= 0) {
            accounts.removeElementAt(index);
        }
        save(7);
    }

    /**
     * Whether the add menu was opened from elsewhere rather than from the account list: it then closes
     * once an account is added.
     */
    public boolean addMenuOpenedElsewhere() {
        return midlet.screen.isFree(-32670) || !midlet.screen.isOnStack(-32670);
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

    // ================================================================ payment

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

    // ================================================================ lifecycle and connection

    /**
     * The connection was lost while offline: a new login is needed, which -127 on the error
     * screen starts (startReconnect, signInAgain).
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
        midlet.screen.appendItem(-32684, getString(424));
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
    public void restartSession(int mode, boolean binary, boolean b) {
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
    public void goOffline() {
        midlet.setOnline(false);
    }

    /**
     * Goes online: a new login, answered as event 1290.
     */
    public void goOnline() {
        midlet.composer.buildWaitScreen(getString(347), 0);
        midlet.screen.removeCommandFrom(-32684, -101);
        midlet.screen.pushScreen(-32684);
        startReconnect();
        signInAgain(tagSet, hasFlag(129), true);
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
    public void startReconnect() {
        reconnecting = true;
    }

    /**
     * Signs in again in the connection mode given; the answer is event 1290.
     */
    public void signInAgain(String[] tags, boolean autoUpdate, boolean now) {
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
    public void runStartSequence(boolean first) {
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
        if (languageIndex < 0) {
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
        midlet.showStartState(state);
        if (state == 16) {
            sendLogin();
        }
    }

    /**
     * The language picked on the first start.
     */
    public void connect(int language) {
        Object list = midlet.display.getCurrent();
        setLanguage(list instanceof List ? Math.max(((List) list).getSelectedIndex(), language) : language);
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
     * The code did not arrive: the registration is made again, which drops the old code and sends
     * a new one.
     */
    public void cancelAccount() {
        setFlag(2048, true);
        transmit(1284, new String[] { number, "" }, 1286, 1281);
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
        midlet.showStartState(256);
    }

    /**
     * A login the server refused until its terms are accepted: the notice shows them.
     */
    private void showTerms(String[] row) {
        termsId = row[1];
        note = row[2];
        noticeText = row[3];
        midlet.showStartState(256);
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
                if (event == 1289 && status == 10) {
                    // the service does not know the account (any more): register again
                    number = "";
                    accountId = "";
                    secretKey = "";
                    save(1);
                    nextStage(false);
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
                if (refreshing && midlet.screen.isOnStack(-32670)) {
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
     * The answers to contact requests: backups, restore, the phone-book import.
     */
    private Object answerContacts(int event, int status, String[][] rows) {
        switch (event) {
            case 1536:
                // [backup id, name] the backup opened
                backupId = rows[0][0];
                return null;
            case 1540:
                // [record] each, as startSync made them: they replace the contact list
                ContactEntry.getContacts().removeAllElements();
                for (int i = 0; i < rows.length; i++) {
                    byte[] data = new byte[rows[i][0].length()];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = (byte) rows[i][0].charAt(j);
                    }
                    try {
                        ContactEntry.readContactList(new DataInputStream(new ByteArrayInputStream(data)), CONTACTS_VERSION);
                    } catch (IOException e) {
                    }
                }
                ContactEntry.setSortFlags(ContactEntry.sortFlags);
                topEntries = null;
                save(3);
                return null;
            default:
                return UNHANDLED;
        }
    }

    /** A call through (260) as its event carries it: [call id, first number, caller, note, further numbers]. */
    static Object[] callThrough(String[] row) {
        String[] more = new String[row.length - 4];
        System.arraycopy(row, 4, more, 0, more.length);
        return new Object[] { row[0], row[1], row[2], row[3], more };
    }

    /**
     * The answers to message requests: calls, sending, folders, pages, parts, polling, news.
     */
    private Object answerMessages(int event, int status, String[][] rows) {
        switch (event) {
            case 256:
                // [call id, note]
                return rows[0][1];
            case 260:
                return callThrough(rows[0]);
            case 1025:
            case 1033:
                return sent(rows[0]);
            case 1028:
            case 1029: {
                // the sent copy, then [address, result, copy id] a recipient: 0 delivered here, 1
                // handed to the gateway, 2 unknown
                short[] results = new short[rows.length - 1];
                int done = 0;
                for (int i = 1; i < rows.length; i++) {
                    int result = Util.intField(rows[i], 1);
                    results[i - 1] = (short) (result < 2 ? 768 : result);
                    done += result < 2 ? 1 : 0;
                }
                return new Object[] { results, new Short((short) results.length), new Short((short) done), "", sent(rows[0]) };
            }
            case 1040:
                if (rows.length > 0) {
                    // delete all (deleteAllMessages): the page of the folder, then its messages one by one
                    for (int i = 1; i < rows.length; i++) {
                        fetch(1040, new String[] { rows[i][0] });
                    }
                    int id = Util.intField(rows[0], 0);
                    (id == 1 ? inboxItems : id == 2 ? outboxItems : folderItems).removeAllElements();
                    folderItems.removeAllElements();
                    Util.setInt(midlet.currentFolder, 2, 0);
                    Util.setInt(midlet.currentFolder, 3, 0);
                    showCounts();
                    return null;
                }
                unread(midlet.selectedMessage, null);
                return null;
            case 1041:
                unread(midlet.selectedMessage, folderRow(folderChange));
                return null;
            case 1042: {
                // [new count, inbox unread]
                int count = status == 0 ? Util.intField(rows[0], 0) : 0;
                if (status == 0) {
                    String[][] list = fetch(28683, new String[0]);
                    if (list != null) {
                        folders = takeFolders(list);
                    }
                    String[][] page = count > 0 ? fetch(1034, new String[] { "1", "0", "40" }) : null;
                    if (page != null) {
                        takePage(page, 40);
                    }
                    page = newsItems.size() > 0 ? fetch(1034, new String[] { "-2", "0", "40" }) : null;
                    if (page != null) {
                        takePage(page, 40);
                        midlet.showNews(-32672);
                    }
                }
                setupHistoryPolling();
                return new Integer(count);
            }
            case 1043:
                // [id, part, text]; the reader's entry n holds part n - 1
                if (status != 0) {
                    midlet.screen.waiting = false;
                    return null;
                }
                parts.put(rows[0][0] + "/" + rows[0][1], rows[0][2]);
                return new String[] { rows[0][0], String.valueOf(Util.intField(rows[0], 1) + 1), rows[0][2] };
            case 28692:
                parts.put(rows[0][0] + "/" + rows[0][1], rows[0][2]);
                return new Object[] { this, new Integer(Util.intField(rows[0], 1)) };
            case 1045:
            case 2050:
                takePage(rows, pageCount);
                return null;
            case 2049:
                newsItems.insertElementAt(toNews(rows[0]), 0);
                midlet.showNews(-32672);
                sent(rows[0]);
                return null;
            case 28680:
                insertSorted(folders, rows[0]);
                return null;
            case 28681:
                System.arraycopy(rows[0], 0, folderRow(Util.intField(rows[0], 0)), 0, 4);
                return null;
            case 28682:
                if (status == 0) {
                    folders.removeElement(folderRow(folderChange));
                } else if (status != 1283) {
                    midlet.reportError((short) 0, (short) status);
                }
                return null;
            case 28683: {
                // the sent folder's cache is read again when it opens; the newest inbox messages
                // show on the main screen
                folders = takeFolders(rows);
                outboxItems.removeAllElements();
                String[] inbox = folderRow(1);
                String[][] page = inboxItems.size() == 0 && inbox != null && Util.intField(inbox, 2) > 0
                        ? fetch(1034, new String[] { "1", "0", "40" }) : null;
                if (page != null) {
                    takePage(page, 40);
                }
                if (pollTask == null) {
                    setupHistoryPolling();
                }
                // FrameDispatcher fills folders again from a list of its own
                return takeFolders(rows);
            }
            default:
                return UNHANDLED;
        }
    }

    /**
     * One request on the calling thread: its rows, or null when it failed.
     */
    private String[][] fetch(int code, String[] args) {
        try {
            synchronized (connection) {
                String[][] rows = connection.send(code, args);
                return connection.status == 0 ? rows : null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The row of folder id in folders, or null.
     */
    private String[] folderRow(int id) {
        for (int i = 0; i < folders.size(); i++) {
            if (Util.intFieldAt(folders, i, 0) == id) {
                return (String[]) folders.elementAt(i);
            }
        }
        return null;
    }

    /**
     * The folder rows of an answer in id order; a folder known already keeps its row, which takes
     * the new values, so the open folder's row stays current.
     */
    private Vector takeFolders(String[][] rows) {
        Vector list = new Vector();
        for (int i = 0; i < rows.length; i++) {
            String[] row = folderRow(Util.intField(rows[i], 0));
            if (row != null && row.length == rows[i].length) {
                System.arraycopy(rows[i], 0, row, 0, row.length);
            } else {
                row = rows[i];
            }
            insertSorted(list, row);
        }
        return list;
    }

    /**
     * A page answer: the folder row (its counts go to the folder), then the messages. The first 40
     * of the inbox and the sent folder are cached on their own, the timeline (-2) in newsItems,
     * any other page in folderItems (a search also in searchResults).
     */
    private void takePage(String[][] rows, int count) {
        int id = Util.intField(rows[0], 0);
        String[] folder = id == -1 ? midlet.currentFolder : folderRow(id);
        if (folder != null) {
            folder[2] = rows[0][2];
            folder[3] = rows[0][3];
        }
        Vector items = id == -2 ? newsItems : count == 40 && (id == 1 || id == 2) ? (id == 1 ? inboxItems : outboxItems) : folderItems;
        items.removeAllElements();
        if (id == -1) {
            searchResults.removeAllElements();
        }
        for (int i = 1; i < rows.length; i++) {
            Object[] record = id == -2 ? toNews(rows[i]) : toRecord(rows[i]);
            items.addElement(record);
            if (id == -1) {
                searchResults.addElement(record);
            }
        }
    }

    /**
     * A message left the open folder (for target, a folder row, when moved): an unread one takes
     * the unread count with it. The folder list shows the counts.
     */
    private void unread(Object[] record, String[] target) {
        boolean unread = record != null && (getRecordSequence(record) & 1) == 0;
        if (target != null) {
            Util.setInt(target, 2, Util.intField(target, 2) + 1);
            Util.setInt(target, 3, Util.intField(target, 3) + (unread ? 1 : 0));
        }
        if (unread) {
            Util.setInt(midlet.currentFolder, 3, Math.max(0, Util.intField(midlet.currentFolder, 3) - 1));
        }
        showCounts();
    }

    /**
     * The folder list, when it is open, shows the counts again.
     */
    private void showCounts() {
        if (!midlet.screen.isFree(-32723)) {
            midlet.showFolders(-32723);
        }
    }

    /**
     * The answers to account requests: the service mailbox, external accounts, payments, notices.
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
                backup = getString(497) + " " + rows[1][1] + "\n  " + getString(417) + " " + rows[1][2] + "\n  " + getString(418) + " "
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
            runStartSequence(false);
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
