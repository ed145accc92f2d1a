package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The database connection and the configuration files of this server.
 */
public class IMEnv extends IMEnvBase {

    /** This server's own record: Id, Origin, DbOnly, ParentDbOnly, AETitle. */
    public static final String SELF_REC = getEnv("CONF") + "/self.rec";

    static Connection db = null;

    /**
     * One connection shared by the whole process, opened from DB_URL, DB_USER and DB_PASSWORD on
     * first use and again when it has been closed.
     */
    public static synchronized Connection getDB() throws SQLException {
        if (db == null || db.isClosed()) {
            db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        }
        return db;
    }

    public static String getConfigProperty(String file, String key) {
        return getConfigProperty(file, key, null);
    }

    /**
     * Reads the key from a key=value file each time it is called; a missing file or key gives
     * defValue.
     */
    public static String getConfigProperty(String file, String key, String defValue) {
        IMProperties props = new IMProperties();
        props.readUniversal(file);
        return props.getProperty(key, defValue);
    }

    public static void debugLog(String msg) {
        Helper.DEBUG(msg);
    }
}
