/*
 * Stand-in for the task daemon (TaskD): what a script's run may ask of its host. Child tasks are
 * recorded; Taskd prints them.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;

public class IMScriptContext {
    final List<String[]> children = new ArrayList<String[]>();

    public void createChildTask(String name, String command, String type) {
        children.add(new String[] { name, command, type });
    }

    /** Name, command and type of each child task, in the order they were created. */
    public List<String[]> getChildTasks() {
        return children;
    }
}
