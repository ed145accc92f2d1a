/*
 * Stand-in for the task daemon (TaskD) that hosts the event scripts: the base class a script
 * extends. See Taskd.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class IMScript {

    protected abstract boolean parseArguments(String[] args, Properties props);

    protected abstract int runCommand(Properties props, int priorResult, IMScriptContext context);

    protected abstract String getDisplayName(Properties props);

    protected String toPrintString(Properties props) {
        return getDisplayName(props);
    }

    protected String getProperty(String name, Properties props) {
        return null;
    }

    protected List<String> getResources(Properties props) {
        return new ArrayList<String>();
    }

    /**
     * The alert the host raises after a run, or null. Scripts return their own alert type; the
     * host shows its text.
     */
    protected Object getWatsonMessage(Properties props, int level, int exitCode) {
        return null;
    }

    /**
     * Splits a command line at blanks; double quotes group words and are removed.
     */
    public static List<String> parseCommandLine(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (c == ' ' && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
