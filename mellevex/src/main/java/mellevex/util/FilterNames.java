package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names by prefix (mode 1) or, in any other mode, the exact name.
 */
public class FilterNames implements FilenameFilter {
    String name;
    int mode;

    public FilterNames(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public boolean accept(File dir, String fname) {
        return (mode == 1) ? fname.startsWith(name) : fname.equals(name);
    }
}
