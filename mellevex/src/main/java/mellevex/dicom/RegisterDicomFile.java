package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps the study table in step with the object table.
 */
public class RegisterDicomFile {

    /**
     * Sets the study's NUMOBJ to the number of its rows in the object table. False when the update
     * failed.
     */
    public static boolean updateStudyOnObjectTable(String study) {
        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnvBase.getEnv("STUDYTBL")
                    + " set NUMOBJ=(select count(*) from " + IMEnvBase.getEnv("OBJECTTBL")
                    + " where STYIUID=?) where STYIUID=?");
            try {
                ps.setString(1, study);
                ps.setString(2, study);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            return true;
        } catch (SQLException e) {
            Helper.ERRORLOG("RegisterDicomFile", "Updating study " + study + " failed: " + Helper.throwable2String(e));
            return false;
        }
    }
}
