/**
 * Values MainMidlet shares between its parts. The five request types are told apart by identity:
 * MainMidlet.showError compares the array it is given with these with ==.
 */
public final class AppInfo {
    public static final byte[] SYNC_REQUEST = new byte[0];
    public static final byte[] INIT_REQUEST = new byte[0];
    public static final byte[] CANCELLED_REQUEST = new byte[0];
    public static final byte[] SEND_REQUEST = new byte[0];
    public static final byte[] LOGIN_REQUEST = new byte[0];

    /** Whether the user chose to be online (option 129). */
    public static boolean online;
    /** Whether a busy network is reported with an alert rather than a question. */
    public static boolean alertsEnabled;
    /** The online state a "no" to the first-start question leaves. */
    public static boolean onlineWhenDeclined;
    /** The check interval of option 257. */
    public static int checkInterval;

    private AppInfo() {
    }
}
