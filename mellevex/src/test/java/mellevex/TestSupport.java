package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: a fresh set of folders under $MELLEVEX_VAR (bin/test.sh points it into
 * target/), empty tables, this server's self.rec, and SQL in and out.
 */
public class TestSupport {
    static final String[] TABLES = { "TARGETTBL", "WORMHOLEQUEUETBL", "STUDYTBL", "OBJECTTBL", "REPORTTBL", "REFCOUNTTBL" };

    public static String env(String name) {
        return IMEnvBase.getEnv(name);
    }

    /** Empties the tables and the folders the sample env names, and writes self.rec. */
    public static void reset(String selfRec) throws Exception {
        Helper.removeDirectoryRecursively(env("MELLEVEX_VAR"));
        for (String dir : new String[] { "REPOSITORY_DICOM_DATA", "REPOSITORY_PROCESSED", "REPOSITORY_CACHE",
                                         "STUDY_DATA", "LOCK_VAR", "CONF", "DICOM_VAR" }) {
            new File(env(dir)).mkdirs();
        }
        write(IMEnv.SELF_REC, selfRec);
        Statement st = IMEnv.getDB().createStatement();
        for (String table : TABLES) {
            st.executeUpdate("delete from " + env(table));
        }
        st.close();
    }

    /** The sample origin server's record. */
    public static final String ORIGIN = "Id=origin1\nOrigin=yes\nDbOnly=no\nParentDbOnly=no\nAETitle=ORIGIN1\n";

    public static File write(String path, String content) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs one statement; "$TABLE" names are replaced by the table the env names. */
    public static int sql(String statement, Object... params) throws SQLException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(tables(statement));
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        int n = ps.executeUpdate();
        ps.close();
        return n;
    }

    /** The rows of a query, each row its columns joined by '|'. */
    public static List<String> rows(String query, Object... params) throws SQLException {
        PreparedStatement ps = IMEnv.getDB().prepareStatement(tables(query));
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        ResultSet rs = ps.executeQuery();
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                sb.append(c > 1 ? "|" : "").append(rs.getString(c));
            }
            rows.add(sb.toString());
        }
        ps.close();
        return rows;
    }

    static String tables(String sql) {
        for (String t : TABLES) {
            sql = sql.replace("$" + t, env(t));
        }
        return sql;
    }

    /** Registers a replica device at 127.0.0.1:port in the target table. */
    public static void addReplica(String id, int port) throws SQLException {
        sql("insert into $TARGETTBL (ID, HOST, PORT, AE, PROTOCOL, TYPE) values (?, '127.0.0.1', ?, ?, '', 'R')", id, port, id);
    }

    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }
}
