/*
 * Publishes the replica stub once for the class on a free port. The stub sees the data
 * repository's mounts m1 and m2 through a folder of symbolic links. Each test runs
 * ValidateClient.call and then close. A call leaves one file in each mount's tmp folder, which
 * close removes. A mount whose link is missing gives an ERROR answer with a single message naming
 * the path under the view.
 */
package mellevex.wormhole.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.iface.wormhole.ValidateResponse;

import mellevex.TestSupport;
import mellevex.stubs.ReplicaWormholeService;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.io.File;
import java.nio.file.Files;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ValidateClient against the replica service published here. The replica sees the data
 * repository's mounts m1 and m2 through links in a folder of its own, as through a network mount.
 */
public class ValidateClientTest {
    static final String DATA = TestSupport.env("REPOSITORY_DICOM_DATA");
    /**
     * VIEW lies under MELLEVEX_VAR, which reset removes, so setUp rebuilds the folder and its
     * links before every test.
     */
    static final File VIEW = new File(TestSupport.env("MELLEVEX_VAR"), "replica-view");
    static int port;
    static Endpoint service;

    @BeforeClass
    public static void publish() throws Exception {
        port = TestSupport.freePort();
        service = ReplicaWormholeService.publish(port, VIEW, new File(TestSupport.env("MELLEVEX_VAR"), "replica-store"));
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    ReplicaDevice replica;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(TestSupport.ORIGIN);
        TestSupport.write(DATA + "/repository.cfg", "mountPoints=m1\\m2\n");
        VIEW.mkdirs();
        for (String m : new String[] { "m1", "m2" }) {
            new File(DATA, m).mkdirs();
            // Created fresh each time. This depends on reset having removed the previous test's
            // link first.
            Files.createSymbolicLink(new File(VIEW, m).toPath(), new File(DATA, m).toPath());
        }
        TestSupport.addReplica("replica1", port);
        // After reset, the target table holds only replica1, so the first device is that one.
        replica = ReplicaDeviceList.get().getReplicaDevices().get(0);
    }

    static int testFiles(String mount) {
        String[] names = new File(DATA, mount + "/tmp").list();
        // A tmp folder that does not exist counts as zero files.
        return names == null ? 0 : names.length;
    }

    @Test
    public void replicaSeeingEveryMountAnswersOkAndCloseRemovesTheTestFiles() throws Exception {
        ValidateClient client = new ValidateClient(replica);
        ValidateResponse response = client.call();
        assertEquals(response.getErrorMessage().toString(), "OK", response.getResult());
        assertEquals(1, testFiles("m1"));
        assertEquals(1, testFiles("m2"));
        client.close();
        assertEquals(0, testFiles("m1") + testFiles("m2"));
    }

    @Test
    public void mountTheReplicaCannotSeeIsAnError() throws Exception {
        // Removing the link leaves the real m2 folder in place, so only the replica's view of m2
        // is lost.
        new File(VIEW, "m2").delete();
        ValidateClient client = new ValidateClient(replica);
        try {
            ValidateResponse response = client.call();
            assertEquals("ERROR", response.getResult());
            assertEquals(1, response.getErrorMessage().size());
            String message = response.getErrorMessage().get(0);
            assertTrue(message, message.contains(VIEW + "/m2/tmp/validate_mp."));
        } finally {
            // close runs even when an assertion fails, so test files do not carry over into the
            // next test.
            client.close();
        }
    }
}
