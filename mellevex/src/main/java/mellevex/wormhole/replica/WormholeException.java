/*
 * A checked exception that carries a message and, in its second form, an underlying cause.
 */
package mellevex.wormhole.replica;

public class WormholeException extends Exception {
    private static final long serialVersionUID = 1L;

    public WormholeException(String message) {
        super(message);
    }

    public WormholeException(String message, Throwable cause) {
        super(message, cause);
    }
}
