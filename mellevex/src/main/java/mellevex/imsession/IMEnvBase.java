package mellevex.imsession;

/**
 * The server's environment: every setting (table names, repository paths, ports) comes from the
 * environment the process was started with.
 */
public class IMEnvBase {

    /**
     * Returns the value of the environment variable, or null when it is not set.
     */
    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
