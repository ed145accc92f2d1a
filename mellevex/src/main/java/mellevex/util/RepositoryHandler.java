package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A repository: a base directory whose repository.cfg lists its mounts (mountPoints, separated by
 * backslashes). With no mounts listed, the base itself is the one mount, named "".
 */
public class RepositoryHandler {
    public static final String DATA = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA");
    public static final String PROCESSED = IMEnvBase.getEnv("REPOSITORY_PROCESSED");
    public static final String CACHE = IMEnvBase.getEnv("REPOSITORY_CACHE");

    /** Status bits, as RepositoryValidator tests them. */
    static final int STATUS_REMIND = 1;
    static final int STATUS_WARN = 2;
    static final int STATUS_WARN2 = 4;
    static final int STATUS_WARN3 = 8;
    static final int STATUS_SWITCH = 16;
    static final int STATUS_FULL = 64;
    static final int STATUS_INCOMPLETE = 128;
    static final int STATUS_MISSING = 256;
    static final int STATUS_HARDFULL = 512;

    /** repository.cfg limit keys with their defaults, and the status bit each one sets. */
    static final String[] LIMIT_KEYS = { "remindLimit", "warnLimit", "warn2Limit", "warn3Limit",
                                         "switchLimit", "fullLimit", "hardFullLimit" };
    static final float[] LIMIT_DEFAULTS = { 80, 90, 91, 92, 93, 94, 99.9f };
    static final int[] LIMIT_STATUS = { STATUS_REMIND, STATUS_WARN, STATUS_WARN2, STATUS_WARN3,
                                        STATUS_SWITCH, STATUS_FULL, STATUS_HARDFULL };

    String base;
    IMProperties cfg = new IMProperties();

    public RepositoryHandler(String base) {
        this.base = base;
        cfg.readUniversal(base + "/repository.cfg");
    }

    List<String> getMounts() {
        List<String> mounts = new ArrayList<String>();
        for (String m : cfg.getProperty("mountPoints", "").trim().split("\\\\")) {
            if (!m.isEmpty()) {
                mounts.add(m);
            }
        }
        if (mounts.isEmpty()) {
            mounts.add("");
        }
        return mounts;
    }

    File mountDir(String mount) {
        return mount.isEmpty() ? new File(base) : new File(base, mount);
    }

    /**
     * The path of name in the first mount that holds it, or null.
     */
    public String getLocation(String name) {
        for (String m : getMounts()) {
            File f = new File(mountDir(m), name);
            if (f.exists()) {
                return f.getPath();
            }
        }
        return null;
    }

    public static String getLocation(String base, String name) {
        return new RepositoryHandler(base).getLocation(name);
    }

    /**
     * Deletes the file or directory name from every mount that holds it. True when none is left.
     */
    public static boolean removeResource(String base, String name) {
        boolean ok = true;
        RepositoryHandler rh = new RepositoryHandler(base);
        for (String m : rh.getMounts()) {
            File f = new File(rh.mountDir(m), name);
            if (f.exists()) {
                ok &= Helper.removeRecursively(f);
            }
        }
        return ok;
    }

    /**
     * The name of the mount under which path lies: "" for the base itself, null outside the
     * repository.
     */
    public String getMountFromPath(String path) {
        Path p = new File(path).getAbsoluteFile().toPath().normalize();
        for (String m : getMounts()) {
            if (p.startsWith(mountDir(m).getAbsoluteFile().toPath().normalize())) {
                return m;
            }
        }
        return p.startsWith(new File(base).getAbsoluteFile().toPath().normalize()) ? "" : null;
    }

    /**
     * MISSING without the base directory; INCOMPLETE when a listed mount is missing; and the bit of
     * every limit that the least used existing mount has reached.
     */
    public int getRepositoryStatus() {
        if (base == null || !new File(base).isDirectory()) {
            return STATUS_MISSING;
        }
        int status = 0;
        long leastUsed = -1;
        for (String m : getMounts()) {
            File d = mountDir(m);
            if (!d.isDirectory()) {
                status |= STATUS_INCOMPLETE;
                continue;
            }
            long total = d.getTotalSpace();
            long used = total == 0 ? 0 : (total - d.getUsableSpace()) * 100 / total;
            if (leastUsed < 0 || used < leastUsed) {
                leastUsed = used;
            }
        }
        if (leastUsed < 0) {
            return status;
        }
        for (int i = 0; i < LIMIT_KEYS.length; i++) {
            float limit = LIMIT_DEFAULTS[i];
            try {
                limit = Float.parseFloat(cfg.getProperty(LIMIT_KEYS[i], "" + limit));
            } catch (NumberFormatException e) {
                // an unparsable limit keeps its default
            }
            if (leastUsed >= limit) {
                status |= LIMIT_STATUS[i];
            }
        }
        return status;
    }
}
