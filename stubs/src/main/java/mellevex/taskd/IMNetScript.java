/*
 * Stand-in for the task daemon (TaskD): scripts that talk to other servers.
 */
package mellevex.taskd;

import java.io.File;

public abstract class IMNetScript extends IMScript {

    /** True while the flag file $LOCK_VAR/peerdown.<id> exists. */
    public static boolean isPeerDown(String id) {
        return new File(System.getenv("LOCK_VAR"), "peerdown." + id).exists();
    }
}
