package mellevex.util;

/**
 * An alert that a script hands its host: the dimension it is filed under, its severity, its
 * repeat count and the message.
 */
public class DrWatson {
    String dimension;
    int severity;
    int repeat;
    String message;

    public DrWatson(String dimension, int severity, int repeat, String message) {
        this.dimension = dimension;
        this.severity = severity;
        this.repeat = repeat;
        this.message = message;
    }

    public String toString() {
        return "DrWatson " + dimension + " (" + severity + "/" + repeat + "): " + message;
    }
}
