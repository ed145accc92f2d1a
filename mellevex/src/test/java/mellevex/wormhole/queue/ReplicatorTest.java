/*
 * Publishes the replica stub once for the class on a free loopback port, with the DATA repository
 * as its view of the origin and a separate store folder. The stub is registered as replica1 after
 * each reset. Commands add rows to the wormhole queue table through queueFor or queueForAll. A
 * Replicator takes the next row for its replica, runs it against the stub, and keeps the row when
 * the run fails. Tests cover the daemon draining the queue, the print, run and drop commands in a
 * child JVM, rejected parameters, error answers, an unreachable replica and the transaction id
 * format.
 */
package mellevex.wormhole.queue;

import static mellevex.TestSupport.*;
import static org.junit.Assert.*;

import mellevex.dcprocessing.StudyRemover;
import mellevex.stubs.ReplicaWormholeService;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The queue carried to a replica: the replica service replacement runs on a loopback port, with
 * the DATA repository as its view of the origin and a store of its own.
 */
public class ReplicatorTest {
    static String data = env("REPOSITORY_DICOM_DATA");
    /**
     * The store lies under MELLEVEX_VAR, which reset removes, so each test begins with an empty
     * store.
     */
    static File store = new File(env("MELLEVEX_VAR"), "replica-store");
    static ReplicaDevice replica;
    static Endpoint service;

    /** One service for the class: the clients keep one port per replica for the whole process. */
    @BeforeClass
    public static void startReplica() throws Exception {
        // freePort closes its probe socket before returning, so the port is free again when the
        // service binds it.
        replica = new ReplicaDevice("replica1", "127.0.0.1", freePort(), false);
        service = ReplicaWormholeService.publish(replica.getPort(), new File(data), store);
    }

    @AfterClass
    public static void stopReplica() {
        service.stop();
    }

    @Before
    public void setUp() throws Exception {
        reset(ORIGIN);
        // reset empties the target table, so replica1 is registered again with the stub's port.
        addReplica("replica1", replica.getPort());
        write(data + "/S1/a.dcm", "a");
        write(data + "/S2/b.dcm", "b");
        write(data + "/S3/c.dcm", "c");
    }

    int queued() throws Exception {
        return Integer.parseInt(rows("select count(*) from $WORMHOLEQUEUETBL").get(0));
    }

    @Test
    public void daemonCarriesEachCommandToTheReplicaAndEmptiesTheQueue() throws Exception {
        // Each command adds one row per registered replica. Here that is exactly one row each,
        // seven rows in WHQID order.
        assertTrue(new StoreDicomObjectCommand("S1", "a.dcm").queueForAll());
        new StoreDicomObjectCommand("S2", "b.dcm").queueForAll();
        new StoreDicomObjectCommand("S3", "c.dcm").queueForAll();
        new RepohandlerCallbackCommand("S3", "").queueForAll();
        new CleanupObjectCommand("S1", "a.dcm").queueForAll();
        new DeleteStudyCommand("S2", null, StudyRemover.OBS_MODE.NUKE, null, null).queueForAll();
        new CleanupStudyCommand("S1").queueForAll();
        assertEquals(Arrays.asList("replica1|StoreDicomObject|{\"study\":\"S1\",\"object\":\"a.dcm\"}",
                                   "replica1|CleanupStudy|{\"study\":\"S1\"}"),
                     rows("select REPLICAID, COMMAND, PARAMS from $WORMHOLEQUEUETBL where WHQID in "
                          + "((select min(WHQID) from $WORMHOLEQUEUETBL), (select max(WHQID) from $WORMHOLEQUEUETBL)) order by WHQID"));

        // main starts the daemon, and the test polls up to 30 s (300 × 100 ms) for the queue to
        // empty.
        Replicator.main(new String[0]);
        for (int i = 0; i < 300 && queued() > 0; i++) {
            Thread.sleep(100);
        }
        // Clearing the static flag ends the daemon's run, so it does not keep working through
        // later tests.
        Replicator.active = false;

        assertEquals(0, queued());
        // S3 was stored and only given a callback, so its object remains. S1 was stored then
        // cleaned up, and S2 stored then deleted, so neither folder is left.
        assertEquals("c", new String(Files.readAllBytes(new File(store, "S3/c.dcm").toPath())));
        assertFalse(new File(store, "S1").exists());
        assertFalse(new File(store, "S2").exists());
    }

    @Test
    public void aServerThatIsNotTheOriginQueuesNothing() throws Exception {
        // With Origin=no, both queue calls still return true but add no rows.
        write(env("CONF") + "/self.rec", "Id=replica1\nOrigin=no\n");
        assertTrue(new CleanupStudyCommand("S1").queueForAll());
        assertTrue(new CleanupStudyCommand("S1").queueFor("replica1"));
        assertEquals(0, queued());
    }

    /** Replicator print|run|drop <replicaId>, as its own process. */
    String[] replicator(String... args) throws Exception {
        // Runs Replicator's main in a new JVM with this JVM's java binary and class path, followed
        // by the given arguments.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = Replicator.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).start();
        String out = read(p.getInputStream());
        String err = read(p.getErrorStream());
        // Index 0 is the exit code as text, index 1 is stdout, and index 2 is stderr.
        return new String[] { "" + p.waitFor(), out, err };
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bo.write(buf, 0, n);
        }
        return bo.toString();
    }

    @Test
    public void debugCommandsPrintRunAndDropTheHeadOfTheQueue() throws Exception {
        new StoreDicomObjectCommand("S1", "a.dcm").queueFor("replica1");
        new CleanupObjectCommand("S9", "x.dcm").queueFor("replica1");

        // print shows the head row without removing it, so the count stays at 2.
        String[] r = replicator("print", "replica1");
        assertEquals("0", r[0]);
        assertTrue(r[1], r[1].contains("Next command StoreDicomObject({\"study\":\"S1\",\"object\":\"a.dcm\"})"));
        assertEquals(2, queued());

        // run executes the head row, StoreDicomObject for S1, which copies a.dcm into the store
        // and deletes the row.
        r = replicator("run", "replica1");
        assertTrue(r[1], r[1].endsWith("OK\n"));
        assertTrue(new File(store, "S1/a.dcm").exists());
        assertEquals(1, queued());

        // An unknown debug command exits with 1 and names itself on stderr.
        r = replicator("shred", "replica1");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("Unrecognized command: 'shred'"));

        // drop deletes the head row, the CleanupObject for S9, without running it, so no S9 folder
        // appears.
        r = replicator("drop", "replica1");
        assertTrue(r[1].contains("Deleting CleanupObject"));
        assertEquals(0, queued());
        assertFalse(new File(store, "S9").exists());

        r = replicator("print", "replica1");
        assertEquals("0", r[0]);
        assertTrue(r[2].contains("The queue is empty"));

        // A replica id missing from the target table exits with 1.
        r = replicator("print", "replica9");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("Replica device replica9 was not found"));
    }

    @Test
    public void recordsWithoutAStudyOrWithAnUnknownOperAreRejectedAndKept() throws Exception {
        // jsonToParams rejects parameters without a study, as well as text that is not JSON.
        assertFalse(new StoreDicomObjectCommand().jsonToParams("{\"object\":\"a.dcm\"}"));
        assertFalse(new CleanupStudyCommand().jsonToParams("not json"));
        // A row with an unknown oper, inserted directly, is refused. The row stays, and S2's data
        // is untouched.
        sql("insert into $WORMHOLEQUEUETBL (TIMETAG, REPLICAID, COMMAND, PARAMS) values ('1.1', 'replica1', 'DeleteStudy', ?)",
            "{\"study\":\"S2\",\"oper\":\"SHRED\"}");
        Replicator r = new Replicator(replica);
        assertFalse(r.executeCommand(r.next()));
        assertEquals(1, queued());
        assertTrue(new File(data, "S2").exists());
        // The same row, renamed to CleanupStudy with a JSON array instead of an object, is refused
        // as well.
        sql("update $WORMHOLEQUEUETBL set COMMAND='CleanupStudy', PARAMS=?", "[\"S2\"]");
        assertFalse(r.executeCommand(r.next()));
        assertEquals(1, queued());
    }

    @Test
    public void eachStoredCommandNameReadsBackAsItsOwnCommand() {
        // Every Command's SQL name maps back to that same Command.
        for (Command c : Command.values()) {
            assertEquals(c, WormholeCommand.getCommand(c.getSqlName()).getCommand());
        }
    }

    @Test
    public void anErrorAnswerKeepsTheRowAndCarriesTheReplicasMessage() throws Exception {
        // gone.dcm does not exist in DATA, so the stub answers with an error.
        new StoreDicomObjectCommand("S1", "gone.dcm").queueFor("replica1");
        Replicator r = new Replicator(replica);
        CommandRecord crec = r.next();
        assertFalse(r.executeCommand(crec));
        assertEquals(1, queued());
        // Running the command directly surfaces the WormholeException, whose message names
        // study/object, the replica, and the replica's own text.
        try {
            WormholeCommand c = WormholeCommand.getCommand(crec.getCommand());
            c.jsonToParams(crec.getParams());
            c.run("t1", replica);
            fail("an ERROR answer must throw");
        } catch (WormholeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("S1/gone.dcm at replica1 failed: "));
            assertTrue(e.getMessage(), e.getMessage().contains("gone.dcm"));
        }
    }

    @Test
    public void anUnreachableReplicaKeepsTheRow() throws Exception {
        // Nothing listens on the new free port, and replica2 is never registered. The device is
        // handed straight to the Replicator.
        ReplicaDevice down = new ReplicaDevice("replica2", "127.0.0.1", freePort(), false);
        new CleanupStudyCommand("S1").queueFor("replica2");
        Replicator r = new Replicator(down);
        assertFalse(r.executeCommand(r.next()));
        assertEquals(1, queued());
    }

    @Test
    public void aRowIsSentWithTheSameTransactionIdEveryTime() {
        // The id is "wormhole-", this server's Id from self.rec, the row's time tag and the row
        // id, joined by '-'. For example, ("42", "1700000000000.7") gives
        // "wormhole-origin1-1700000000000.7-42".
        assertEquals("wormhole-origin1-1700000000000.7-42", Replicator.getTransactionId("42", "1700000000000.7"));
    }
}
