/*
 * Reads one device's cfg file once, at construction, and answers typed lookups on it. A missing
 * file leaves every flag FALSE, every timeout 0 and every string null.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The sending settings of one device, from $DICOM_VAR/devices/<device>.cfg (key=value).
 */
public class DeviceConfig {
    public enum DcBool { TRUE, FALSE }

    /**
     * Stays empty when the device file is absent or unreadable.
     */
    IMProperties props = new IMProperties();

    public DeviceConfig(String device) {
        props.readUniversal(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg");
    }

    DcBool getBool(String key) {
        String v = props.getProperty(key, "");
        // Only yes or true, in any case, give TRUE; an unset key, 1 or on all give FALSE.
        return ("yes".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v)) ? DcBool.TRUE : DcBool.FALSE;
    }

    /** Seconds; 0 when not set. */
    int getInt(String key) {
        try {
            // readUniversal has already trimmed the value, so 30 gives 30. Text such as 30s throws
            // and falls to 0, the same as an unset key.
            return Integer.parseInt(props.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public DcBool getPassJobInfoFlag() {
        return getBool("PassJobInfo");
    }

    public DcBool getRemovePrivateTags() {
        return getBool("RemovePrivateTags");
    }

    /** YES, NO, or null when not set. */
    public String getHardEdit() {
        return props.getProperty("HardEdit");
    }

    public int getConnectionTimeout() {
        return getInt("ConnectionTimeout");
    }

    public int getSendTimeout() {
        return getInt("SendTimeout");
    }

    public int getReceiveTimeout() {
        return getInt("ReceiveTimeout");
    }

    public String getStorescuFlags() {
        return props.getProperty("StorescuFlags");
    }
}
