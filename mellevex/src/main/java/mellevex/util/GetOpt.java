package mellevex.util;

/**
 * Command line options in the manner of getopt: the spec "t:e:i:x" has t, e and i taking an
 * argument and x standing alone. Options end at the first word not starting with '-', or at "--".
 */
public class GetOpt {
    String[] args;
    String spec;
    int index = 0;
    int pos = 1;
    String argument = null;
    int error = 0;

    public GetOpt(String[] args, String spec) {
        this.args = args;
        this.spec = spec;
    }

    /**
     * The next option letter, "?" for an unknown option or a missing argument (getError() then
     * turns non-zero), null when no option is left.
     */
    public String getNextOption() {
        argument = null;
        if (index >= args.length) {
            return null;
        }
        String word = args[index];
        if (pos == 1) {
            if ("--".equals(word)) {
                index++;
                return null;
            }
            if (!word.startsWith("-") || word.length() < 2) {
                return null;
            }
        }
        char c = word.charAt(pos++);
        boolean atEnd = pos >= word.length();
        int at = (c == ':') ? -1 : spec.indexOf(c);
        if (at >= 0 && at + 1 < spec.length() && spec.charAt(at + 1) == ':') {
            if (!atEnd) {
                argument = word.substring(pos);
            } else if (index + 1 < args.length) {
                argument = args[++index];
            } else {
                at = -1;
            }
            atEnd = true;
        }
        if (atEnd) {
            index++;
            pos = 1;
        }
        if (at < 0) {
            error = 1;
            return "?";
        }
        return String.valueOf(c);
    }

    public String getArgument() {
        return argument;
    }

    public int getError() {
        return error;
    }
}
