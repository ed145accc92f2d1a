/*
 * Holds where one replica's wormhole service is reached: an id, a host, a port and whether the
 * connection is secure, read back through getters.
 */
package mellevex.wormhole.replica;

/** A replica server of the target table: where its wormhole service is reached. */
public class ReplicaDevice {
    String id;
    String host;
    int port;
    boolean secure;

    public ReplicaDevice(String id, String host, int port, boolean secure) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String toString() {
        return id + "(" + (secure ? "https" : "http") + "://" + host + ":" + port + ")";
    }
}
