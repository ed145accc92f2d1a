/*
 * Checks PortManager.createURL: port 104 maps to HTTP_PORT when not secure, port 2762 maps to
 * HTTPS_PORT when secure, and another port such as 9443 is kept with the protocol's scheme.
 */
package mellevex.wormhole.client;

import static mellevex.TestSupport.env;
import static org.junit.Assert.assertEquals;

import mellevex.wormhole.replica.ReplicaDevice;

import org.junit.Test;

public class PortManagerTest {

    String url(int port, boolean secure) throws Exception {
        return new PortManager().createURL(new ReplicaDevice("r", "127.0.0.1", port, secure), "/epws/wormhole").toString();
    }

    @Test
    public void theDicomPortsGiveWayToTheWebPortOfTheProtocol() throws Exception {
        assertEquals("http://127.0.0.1:" + env("HTTP_PORT") + "/epws/wormhole", url(104, false));
        assertEquals("https://127.0.0.1:" + env("HTTPS_PORT") + "/epws/wormhole", url(2762, true));
        assertEquals("https://127.0.0.1:9443/epws/wormhole", url(9443, true));
    }
}
