package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The disks under the repositories, as the file $DISK_INFO describes them.
 */
public class MakeSpaceTask {

    /**
     * Reads $DISK_INFO, one line "KIND DEVICE TOTAL FREE MYUSED" (KB) a disk, into KIND -> (DEVICE
     * -> TOTAL, FREE, MYUSED). The DATA and CACHE kinds are always present, empty when unlisted.
     */
    public static Map<String, HashMap<String, Properties>> parseDiskInfo() throws IMException {
        Map<String, HashMap<String, Properties>> kinds = new HashMap<String, HashMap<String, Properties>>();
        kinds.put("DATA", new HashMap<String, Properties>());
        kinds.put("CACHE", new HashMap<String, Properties>());
        String file = IMEnvBase.getEnv("DISK_INFO");
        String content;
        try {
            content = Helper.readTextFile(file);
        } catch (IOException e) {
            throw new IMException("cannot read " + file + ": " + e);
        }
        for (String line : content.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 5) {
                continue;
            }
            Properties rec = new Properties();
            rec.setProperty("TOTAL", f[2]);
            rec.setProperty("FREE", f[3]);
            rec.setProperty("MYUSED", f[4]);
            if (!kinds.containsKey(f[0])) {
                kinds.put(f[0], new HashMap<String, Properties>());
            }
            kinds.get(f[0]).put(f[1], rec);
        }
        return kinds;
    }
}
