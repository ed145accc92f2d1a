package mellevex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import java.util.Properties;

/**
 * Properties read from the server's configuration files. A file that is missing or cannot be read
 * leaves the properties empty.
 */
public class IMProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * Reads key=value lines literally: no escapes, so a backslash stays in the value. Blank lines
     * and lines starting with '#' are skipped; key and value are trimmed.
     */
    public void readUniversal(String file) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(file));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0) {
                    continue;
                }
                setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            // missing file: nothing read
        } finally {
            if (r != null) {
                try { r.close(); } catch (IOException e) { }
            }
        }
    }

    public void recRead(String file) {
        recRead(file, 0);
    }

    /**
     * Loads a record file with the syntax of java.util.Properties (escapes included).
     */
    public void recRead(String file, int level) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            recLoad(in, level);
        } catch (IOException e) {
            // missing file: nothing read
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Loads a record from the stream with the syntax of java.util.Properties. Every record here
     * has that one format, whatever the level the caller names.
     */
    public void recLoad(InputStream in, int level) throws IOException {
        load(in);
    }
}
