/*
 * Loads and removes the referrer rows of one TYPE/ID pair in the reference count table, using the
 * shared connection from IMEnv.getDB. An instance holds the pair, and load fills its in-memory
 * list, which referrers then enumerates. The list is therefore empty until a load succeeds.
 * removeReference works on the table directly and needs no instance.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The referrers of a resource (TYPE/ID), one row each in the reference count table.
 */
public class ReferenceCounter {
    String type;
    String id;
    Vector<String> referrers = new Vector<String>();

    public ReferenceCounter(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public boolean load() {
        return load(false);
    }

    /**
     * Reads the referrers. False when the table could not be read; the failure is logged unless
     * quiet.
     */
    public boolean load(boolean quiet) {
        // Cleared first, so a failed load leaves an empty list rather than stale referrers.
        referrers.clear();
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select REFERRER from "
                    + IMEnvBase.getEnv("REFCOUNTTBL") + " where TYPE=? and ID=?");
            try {
                ps.setString(1, type);
                ps.setString(2, id);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // Each row adds one entry, so a referrer stored twice appears twice.
                    referrers.add(rs.getString(1));
                }
            } finally {
                // Closing the statement also closes its result set.
                ps.close();
            }
            return true;
        } catch (SQLException e) {
            if (!quiet) {
                Helper.ERRORLOG("ReferenceCounter", "Loading " + type + "/" + id + " failed: " + Helper.throwable2String(e));
            }
            return false;
        }
    }

    public Enumeration<String> referrers() {
        return Collections.enumeration(referrers);
    }

    /**
     * Removes one referrer of the resource. False only when the table could not be written.
     */
    public static boolean removeReference(String type, String id, String referrer) {
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from "
                    + IMEnvBase.getEnv("REFCOUNTTBL") + " where TYPE=? and ID=? and REFERRER=?");
            try {
                ps.setString(1, type);
                ps.setString(2, id);
                ps.setString(3, referrer);
                // The count of deleted rows is ignored: an absent referrer still gives true, and
                // all duplicate rows for the triple are deleted together.
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            return true;
        } catch (SQLException e) {
            Helper.ERRORLOG("ReferenceCounter", "Removing " + referrer + " from " + type + "/" + id + " failed: " + Helper.throwable2String(e));
            return false;
        }
    }
}
