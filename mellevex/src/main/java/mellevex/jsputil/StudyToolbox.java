/*
 * Answers from the study table whether a study is an order, using the process-wide connection from
 * IMEnv.getDB. Any SQL failure is logged and read as false, so callers cannot tell an error from a
 * study that is not an order.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StudyToolbox {

    /**
     * Whether the study is an order (ISORDER of its study table row); false without a row.
     */
    public static boolean isOrder(String study) {
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select ISORDER from "
                    + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
            try {
                ps.setString(1, study);
                ResultSet rs = ps.executeQuery();
                // A missing row gives false, and so does a NULL ISORDER, because JDBC getBoolean
                // returns false for SQL NULL.
                return rs.next() && rs.getBoolean(1);
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("StudyToolbox", "Reading study " + study + " failed: " + Helper.throwable2String(e));
            return false;
        }
    }
}
