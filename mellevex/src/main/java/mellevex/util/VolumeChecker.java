package mellevex.util;

import java.io.File;

/**
 * Predicts how much the DICOM data repository grows.
 */
public class VolumeChecker {
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Bytes of the files written to the DATA repository in the last 30 days, scaled to a year.
     */
    public static long predictAnnualVolume() {
        long since = System.currentTimeMillis() - 30 * DAY_MS;
        return sizeSince(new File(RepositoryHandler.DATA), since) * 365 / 30;
    }

    static long sizeSince(File f, long since) {
        File[] children = f.listFiles();
        if (children == null) {
            return (f.isFile() && f.lastModified() >= since) ? f.length() : 0;
        }
        long sum = 0;
        for (File c : children) {
            sum += sizeSince(c, since);
        }
        return sum;
    }
}
