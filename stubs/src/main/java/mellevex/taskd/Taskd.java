/*
 * Stand-in for the task daemon (TaskD), the host program that runs the event scripts. It has no
 * job queue: main runs one script, named by its class, with the arguments that follow, and prints
 * what the host would act on (display name, print string, child tasks, alert, exit code).
 *
 * Usage: Taskd <script class> [arguments...]
 */
package mellevex.taskd;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

public class Taskd {

    public static String getJobInfo(String jobid) {
        return "";
    }

    public static String getRelPriority(String jobid) {
        return "0";
    }

    /**
     * Runs the script and returns its exit code; 2 when the arguments are rejected.
     */
    public static int run(IMScriptContext context, PrintStream out, String... args) throws Exception {
        IMScript script = (IMScript) Class.forName(args[0]).newInstance();
        Properties props = new Properties();
        if (!script.parseArguments(Arrays.copyOfRange(args, 1, args.length), props)) {
            out.println("Arguments rejected: " + Arrays.toString(args));
            return 2;
        }
        out.println("Task: " + script.getDisplayName(props));
        out.println(script.toPrintString(props));
        int code = script.runCommand(props, 0, context);
        for (String[] child : context.getChildTasks()) {
            out.println("Child task " + child[0] + " (" + child[2] + "): " + child[1]);
        }
        Object alert = script.getWatsonMessage(props, 0, code);
        if (alert != null) {
            out.println("Alert: " + alert);
        }
        out.println("Exit code: " + code);
        return code;
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(new IMScriptContext(), System.out, args));
    }
}
