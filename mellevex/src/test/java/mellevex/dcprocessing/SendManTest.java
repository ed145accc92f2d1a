/*
 * Starts a loopback TCP receiver and registers it as device dev1 in the target table. The receiver
 * reads each connection to end of stream and records its bytes as one string. The tests drive
 * SendMan against it: createProcess starts a helper for a connection id, sendObject hands it a
 * file and returns a result code, and deleteProcess ends it. The checks cover the codes, the
 * contents that arrive, the helper's exit and socket cleanup, and the answers for a missing file,
 * a deleted process and an unknown device.
 */
package mellevex.dcprocessing;

import static mellevex.TestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SendMan with its helper process ($DICOM_HOME/bin/wsendman.sh) sending to a TCP receiver on a
 * loopback port.
 */
public class SendManTest {
    /**
     * Bound to a free loopback port with a backlog of 10. tearDown closes it, which makes accept
     * throw and ends the reader thread.
     */
    ServerSocket receiver;
    /**
     * Filled by the reader thread and read by the test, so both sides lock on it.
     */
    final List<String> received = new ArrayList<String>();
    SendMan sendMan;
    String work = env("DICOM_VAR") + "/sendman";

    @Before
    public void setUp() throws Exception {
        reset(ORIGIN);
        receiver = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = receiver.accept();
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        InputStream in = s.getInputStream();
                        // Reads one byte at a time until the helper closes the connection, so each
                        // object arrives as one entry.
                        for (int n; (n = in.read()) >= 0; ) {
                            bo.write(n);
                        }
                        s.close();
                        synchronized (received) {
                            received.add(bo.toString());
                        }
                    }
                } catch (Exception e) {
                    // receiver closed
                }
            }
        }.start();
        // dev1 points at the receiver's port, so every send to dev1 lands in received.
        sql("insert into $TARGETTBL (ID, HOST, PORT, AE, PROTOCOL, TYPE) values ('dev1', '127.0.0.1', ?, 'DEV1', '', 'D')",
            receiver.getLocalPort());
        sendMan = new SendMan(work);
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
    }

    @Test
    public void objectsGoThroughTheHelperToTheDevice() throws Exception {
        File a = write(env("REPOSITORY_DICOM_DATA") + "/S1/a.dcm", "first object");
        File b = write(env("REPOSITORY_DICOM_DATA") + "/S1/b.dcm", "second");
        assertTrue(sendMan.createProcess("c1", "dev1"));
        // A second createProcess with an id that is already running returns false.
        assertFalse(sendMan.createProcess("c1", "dev1"));

        SendMan.SendResult r = sendMan.sendObject("c1", a.getPath(), null, "job1", false);
        assertEquals(ResultCode.SEND_OK, r.getCode());
        assertTrue(r.isGood());
        assertEquals(ResultCode.SEND_OK, sendMan.sendObject("c1", b.getPath(), "pbr", null, true).getCode());
        // A path that does not exist gives SEND_FAILED, with a message naming the file.
        r = sendMan.sendObject("c1", a.getPath() + ".gone", null, null, false);
        assertEquals(ResultCode.SEND_FAILED, r.getCode());
        assertTrue(r.getMessage(), r.getMessage().contains("a.dcm.gone"));

        // The process handle is taken before deleteProcess so the test can still check that the
        // helper ended and its socket file was removed.
        SendMan.SendProcess p = sendMan.m_processes.get("c1");
        sendMan.deleteProcess("c1");
        assertFalse(p.m_process.isAlive());
        assertFalse(new File(p.m_socketPath).exists());
        // The reader thread records connections asynchronously, so the test waits up to 5 s (50 ×
        // 100 ms) for both objects.
        for (int i = 0; i < 50 && received.size() < 2; i++) {
            Thread.sleep(100);
        }
        synchronized (received) {
            assertEquals(2, received.size());
            assertTrue(received.contains("first object"));
            assertTrue(received.contains("second"));
        }
        // Once the process is deleted, sending on c1 gives SEND_ERROR.
        assertEquals(ResultCode.SEND_ERROR, sendMan.sendObject("c1", a.getPath(), null, null, false).getCode());
    }

    /** The helper logs each object on stdout; a study of a few hundred objects outgrows a pipe's buffer. */
    @Test(timeout = 60000)
    public void theHelpersOutputNeverStallsTheSends() throws Exception {
        String uid = "1.2.826.0.1.3680043.2.1125.1.6447359124312782657458933123";
        File f = write(env("REPOSITORY_DICOM_DATA") + "/" + uid + "/" + uid + ".1.dcm", "object");
        assertTrue(sendMan.createProcess("c3", "dev1"));
        // 500 sends with a long study UID in the path produce enough helper output that a stall
        // would trip the 60 s timeout.
        for (int i = 0; i < 500; i++) {
            assertEquals(ResultCode.SEND_OK, sendMan.sendObject("c3", f.getPath(), null, null, false).getCode());
        }
        sendMan.deleteProcess("c3");
    }

    @Test
    public void aDeviceMissingFromTheTargetTableIsReportedAsSuch() throws Exception {
        // createProcess succeeds even for a device that is not in the target table. The problem
        // only shows on send, as SEND_NODEVICE with isGood false.
        assertTrue(sendMan.createProcess("c2", "nosuchdevice"));
        SendMan.SendResult r = sendMan.sendObject("c2", "/etc/hostname", null, null, false);
        assertEquals(ResultCode.SEND_NODEVICE, r.getCode());
        assertFalse(r.isGood());
        sendMan.deleteProcess("c2");
    }
}
