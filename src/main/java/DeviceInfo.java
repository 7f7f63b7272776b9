/**
 * What the device offers.
 */
public final class DeviceInfo {

    /**
     * True where the device shows a blocked-state alert instead of the go-online question.
     */
    public static boolean featureEnabled = false;
}
