package mellevex.util;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The chain of servers a study is stored on: $STUDY_DATA/<study>/storestate lists one server id a
 * line, from the study's top down.
 */
public class StoreState {
    String study;
    List<String> servers = new ArrayList<String>();

    public StoreState(String study) {
        this.study = study;
    }

    /**
     * Reads the chain; a study without a storestate file has an empty one.
     */
    public void load() throws IMException {
        servers.clear();
        File f = new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + study + "/storestate");
        if (!f.exists()) {
            return;
        }
        try {
            for (String line : Helper.readTextFile(f.getPath()).split("\n")) {
                if (!line.trim().isEmpty()) {
                    servers.add(line.trim());
                }
            }
        } catch (IOException e) {
            throw new IMException("Reading " + f + " failed: " + e.getMessage());
        }
    }

    /**
     * The server listed just above the device, toward the study's top, or null.
     */
    public String getNextToStudyTop(DotcomDevice device) {
        int i = servers.indexOf(device.getId());
        return i > 0 ? servers.get(i - 1) : null;
    }
}
