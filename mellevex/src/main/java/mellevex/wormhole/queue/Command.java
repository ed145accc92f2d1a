/*
 * Lists the command kinds of the wormhole queue, each paired with a fixed name string; fromSqlName
 * maps such a string back to its constant.
 */
package mellevex.wormhole.queue;

public enum Command {
    STORE_DICOM_OBJECT("StoreDicomObject"),
	REPOHANDLER_CALLBACK_OBJECT("RepohandlerCallback"),
    DELETE_STUDY("DeleteStudy"),
    CLEANUP_STUDY("CleanupStudy"),
    CLEANUP_OBJECT("CleanupObject");

    String sqlName;

    Command(String sqlName) {
        this.sqlName = sqlName;
    }

    public String getSqlName() {
        return this.sqlName;
    }

    /**
     * A null or unknown name yields null rather than an exception; the lookup is a linear scan
     * over the five constants.
     */
    public static Command fromSqlName(String sqlName) {
        if (sqlName == null) { return null; }
        for (Command cmd: values()) {
            if (sqlName.equals(cmd.sqlName)) { return cmd; }
        }
        return null;
    }
}
