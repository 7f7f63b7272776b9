/**
 * Settings that the command handlers keep between screens.
 */
public final class AppSettings {

    /**
     * The automatic-update choice last sent with the tags; declining a connection change restores
     * flag 129 from it.
     */
    public static boolean autoUpdate = false;

    /**
     * The poll interval in seconds last entered on the interval screen.
     */
    public static int intervalValue = 0;
}
