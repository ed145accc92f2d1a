package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Synchronizes a study with the other servers of the store chain, as a task of its own.
 */
public class StudySynchronizer {

    /**
     * Creates the child task that synchronizes the study; force also sends what seems unchanged.
     */
    public static void startTask(IMScriptContext context, String study, boolean force) {
        context.createChildTask("SYNC_STUDY",
                Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
                + ".SyncStudy -s \"" + study + "\"" + (force ? " -f" : ""),
                "class");
    }
}
