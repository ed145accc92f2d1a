package mellevex.dotcom;

import mellevex.imsession.IMEnv;

/**
 * This server's place in the store chain, from its self.rec.
 */
public class DotcomConfig {

    public static String selfId() {
        return IMEnv.getConfigProperty(IMEnv.SELF_REC, "Id");
    }

    /** This server as a device, or null when self.rec names no Id. */
    public static DotcomDevice selfDevice() {
        String id = selfId();
        if (id == null) {
            return null;
        }
        return new DotcomDevice(id, "yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "DbOnly", "no")));
    }

    public static boolean isParentDbOnly() {
        return "yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "ParentDbOnly", "no"));
    }
}
