package mellevex.jsputil;

public class DicomToolbox {

    /** Kinds of devices in the target table; the code is the TYPE column's value. */
    public enum DeviceType {
        REPLICA("R"),
        CHILD("C"),
        PARENT("P");

        String code;

        DeviceType(String code) {
            this.code = code;
        }

        public String getCodeStr() {
            return code;
        }

        /** null for an unknown or null code. */
        public static DeviceType getByCodeStr(String code) {
            for (DeviceType t : values()) {
                if (t.code.equals(code)) {
                    return t;
                }
            }
            return null;
        }
    }
}
