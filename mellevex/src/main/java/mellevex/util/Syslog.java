package mellevex.util;

/**
 * A system log channel; each message is one line on stderr.
 */
public class Syslog {
    String name;
    int option;
    String facility;

    public Syslog(String name, int option, String facility) {
        this.name = name;
        this.option = option;
        this.facility = facility;
    }

    public void syslog(int level, String msg) {
        System.err.println(facility + "." + level + " " + name + ": " + msg);
    }
}
