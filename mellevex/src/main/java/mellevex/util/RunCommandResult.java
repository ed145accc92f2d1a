package mellevex.util;

/**
 * Exit code and standard output of a command run by Helper.runCommandEx.
 */
public class RunCommandResult {
    int exitCode;
    String output;

    RunCommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    /** Standard output, trimmed. */
    public String getOutput() {
        return output;
    }
}
