package mellevex.util;

import mellevex.imsession.IMEnv;

/**
 * This server's own settings, from its self.rec.
 */
public class SystemConfig {

    public String getAETitle() {
        return IMEnv.getConfigProperty(IMEnv.SELF_REC, "AETitle");
    }
}
