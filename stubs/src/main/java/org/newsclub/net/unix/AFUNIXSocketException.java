/*
 * Stand-in for the exception type that older releases of the unix-socket library threw; the
 * release the build uses (junixsocket 2.11.1) no longer has it, and SendMan still names it in a
 * catch clause. Nothing in the library throws it, so SendMan's next catch (IOException) takes every
 * connection failure.
 */
package org.newsclub.net.unix;

import java.net.SocketException;

public class AFUNIXSocketException extends SocketException {
    private static final long serialVersionUID = 1L;

    public AFUNIXSocketException(String message) {
        super(message);
    }
}
