/*
 * Runs the OnObjectFileReleased, OnStudydirReleased and RepositoryStudyCallback scripts through
 * Taskd.run, each with a new script context and a captured print stream. Each test then checks the
 * exit code, the files left in the repository folders, the table rows, the wormhole queue rows and
 * the child tasks the context collected. Every test starts from reset(ORIGIN) and one replica,
 * replica1, so an origin server queues exactly one row per command. Tests that need a different
 * self.rec call reset again and must re-register the replica, because reset also empties the
 * target table.
 */
package cases;

import static mellevex.TestSupport.*;
import static org.junit.Assert.*;

import mellevex.taskd.IMScriptContext;
import mellevex.taskd.Taskd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;

/**
 * The three TaskD scripts run through Taskd as the host runs them, against the database.
 */
public class TaskdScriptsTest {
    /**
     * Replaced by each run call, so children() reports only the child tasks of the most recent
     * run.
     */
    IMScriptContext context;
    /**
     * The text the last run printed, such as the Alert line a failing script writes.
     */
    String output;

    @Before
    public void setUp() throws Exception {
        reset(ORIGIN);
        addReplica("replica1", 11112);
    }

    /**
     * The context is new on every call, which is why the second release in the first test can
     * expect no children. The stream flushes on every println, and the output is read only after
     * Taskd.run returns its exit code.
     */
    int run(String... args) throws Exception {
        context = new IMScriptContext();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int code = Taskd.run(context, new PrintStream(bytes, true), args);
        output = bytes.toString();
        return code;
    }

    /**
     * Each child task's fields are joined by '|'. For example, {"SYNC_STUDY", "cases.SyncStudy -s
     * \"S1\" -f", "class"} becomes "SYNC_STUDY|cases.SyncStudy -s \"S1\" -f|class".
     */
    List<String> children() {
        List<String> l = new ArrayList<String>();
        for (String[] c : context.getChildTasks()) {
            l.add(String.join("|", c));
        }
        return l;
    }

    /** The queued rows as "REPLICAID|COMMAND|PARAMS", PARAMS normalised through the JSON parser. */
    List<String> queued() throws Exception {
        List<String> l = new ArrayList<String>();
        for (String r : rows("select REPLICAID, COMMAND, PARAMS from $WORMHOLEQUEUETBL order by WHQID")) {
            // The limit of 3 keeps any '|' inside the PARAMS text in the third field instead of
            // splitting it further.
            String[] f = r.split("\\|", 3);
            // Both this side and json() pass PARAMS through the same parser and print the parsed
            // value. The key order the script wrote therefore cannot make equal parameters compare
            // unequal.
            l.add(f[0] + "|" + f[1] + "|" + JSONValue.parse(f[2]));
        }
        return l;
    }

    /**
     * The expected parameters go through the same parse-and-print path as queued(), so the two
     * sides compare as equal values.
     */
    String json(String json) {
        return String.valueOf(JSONValue.parse(json));
    }

    /** A study with its data directory, object files, study and object rows and STUDYDIR counter. */
    void study(String study, boolean isOrder, String... objects) throws Exception {
        // NUMOBJ starts at the number of objects given. The release tests expect it to drop by one
        // per released object, for example from 2 to 1.
        sql("insert into $STUDYTBL (STYIUID, ISORDER, NUMOBJ) values (?, ?, ?)", study, isOrder, objects.length);
        new File(env("REPOSITORY_DICOM_DATA") + "/" + study).mkdirs();
        for (String o : objects) {
            write(env("REPOSITORY_DICOM_DATA") + "/" + study + "/" + o, "DICM");
            sql("insert into $OBJECTTBL (STYIUID, FNAME) values (?, ?)", study, o);
            // Each object gets one STUDYDIR reference with the object's file name as the referrer.
            // The first test checks that only the released object's reference goes away.
            sql("insert into $REFCOUNTTBL (TYPE, ID, REFERRER) values (?, ?, ?)", "STUDYDIR", study, o);
        }
    }

    File data(String path) {
        return new File(env("REPOSITORY_DICOM_DATA") + "/" + path);
    }

    @Test
    public void objectFileReleasedRemovesTheObjectAndSynchronizesANonOrderStudy() throws Exception {
        // S1 is a plain study and O1 is an order (ISORDER true). The two take the same release
        // path but differ in whether a sync child is created.
        study("S1", false, "a.dcm", "b.dcm");
        study("O1", true, "c.dcm");

        // The id names the object as "study/object". A release deletes that file, its object row
        // and its STUDYDIR reference, and lowers NUMOBJ.
        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "S1/a.dcm"));
        assertFalse(data("S1/a.dcm").exists());
        assertTrue(data("S1/b.dcm").exists());
        assertEquals(Arrays.asList("S1|b.dcm"), rows("select STYIUID, FNAME from $OBJECTTBL where STYIUID=?", "S1"));
        assertEquals(Arrays.asList("STUDYDIR|S1|b.dcm"), rows("select * from $REFCOUNTTBL where ID=?", "S1"));
        assertEquals(Arrays.asList("1"), rows("select NUMOBJ from $STUDYTBL where STYIUID=?", "S1"));
        // With a single registered replica, exactly one CleanupObject row is queued, carrying the
        // study and the object.
        assertEquals(Arrays.asList("replica1|CleanupObject|" + json("{\"study\":\"S1\",\"object\":\"a.dcm\"}")), queued());
        assertEquals(Arrays.asList("SYNC_STUDY|cases.SyncStudy -s \"S1\" -f|class"), children());

        // an order is released the same way but not synchronized
        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "O1/c.dcm"));
        assertFalse(data("O1/c.dcm").exists());
        // The order's count goes from 1 to 0 like a study's, but no SYNC_STUDY child appears.
        assertEquals(Arrays.asList("0"), rows("select NUMOBJ from $STUDYTBL where STYIUID=?", "O1"));
        assertEquals(new ArrayList<String>(), children());
    }

    @Test
    public void lateReleaseWithReferrersIsCancelled() throws Exception {
        study("S1", false, "a.dcm");
        // A second referrer, job7, still holds the object file through an OBJECTFILE reference.
        sql("insert into $REFCOUNTTBL (TYPE, ID, REFERRER) values (?, ?, ?)", "OBJECTFILE", "S1/a.dcm", "job7");

        // With the extra -x flag and a remaining OBJECTFILE referrer, the script still exits 0 but
        // keeps the file and the object row and queues nothing.
        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "S1/a.dcm", "-x"));
        assertTrue(data("S1/a.dcm").exists());
        assertEquals(Arrays.asList("S1|a.dcm"), rows("select STYIUID, FNAME from $OBJECTTBL"));
        assertEquals(new ArrayList<String>(), queued());
    }

    @Test
    public void studydirReleasedRemovesTheStudyEverywhere() throws Exception {
        // reset empties the target table, so the replica is registered again after the new
        // self.rec is written.
        reset(ORIGIN.replace("ParentDbOnly=no", "ParentDbOnly=yes"));
        addReplica("replica1", 11112);
        study("S1", false, "a.dcm");
        study("S2", false, "d.dcm");
        sql("insert into $REPORTTBL (SRCSTUDY) values (?), (?)", "S1", "S2");
        // The first line of storestate, top1, reappears as the -H argument of the
        // SET_STUDY_PROPERTY child task.
        write(env("STUDY_DATA") + "/S1/storestate", "top1\norigin1\nchild1\n");
        // Every place study S1 can leave something behind: its data folder, a cache subfolder and
        // a .ima file, processed output, its study data folder and the lock file r_S1.
        File[] gone = { data("S1"), new File(env("REPOSITORY_CACHE") + "/S1/x"), new File(env("REPOSITORY_CACHE") + "/S1.ima"),
                        new File(env("REPOSITORY_PROCESSED") + "/S1/y"), new File(env("STUDY_DATA") + "/S1"),
                        new File(env("LOCK_VAR") + "/r_S1") };
        // Creates an empty file for each path not made yet. data("S1") already exists from
        // study(), so it is left alone.
        for (File f : gone) {
            if (!f.exists()) {
                write(f.getPath(), "");
            }
        }

        assertEquals(0, run("cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i", "S1"));
        for (File f : gone) {
            assertFalse(f.getPath(), f.exists());
        }
        // The cache folder itself must go as well, not just the file x inside it.
        assertFalse(new File(env("REPOSITORY_CACHE") + "/S1").exists());
        // S2 serves as the control: its file and all its rows must survive S1's removal.
        assertTrue(data("S2/d.dcm").exists());
        assertEquals(Arrays.asList("S2"), rows("select STYIUID from $STUDYTBL"));
        assertEquals(Arrays.asList("S2"), rows("select STYIUID from $OBJECTTBL"));
        assertEquals(Arrays.asList("S2"), rows("select SRCSTUDY from $REPORTTBL"));
        // Two child tasks in this order: the property change carrying top1 from storestate, then
        // the sync of S1.
        assertEquals(Arrays.asList("SET_STUDY_PROPERTY|cases.SetStudyPrp -s \"S1\" -o removereference -H top1|class",
                                   "SYNC_STUDY|cases.SyncStudy -s \"S1\" -f|class"), children());
        assertEquals(Arrays.asList("replica1|CleanupStudy|" + json("{\"study\":\"S1\"}")), queued());
    }

    @Test
    public void studyHeldByAnObjectFileReferrerIsKept() throws Exception {
        study("S1", false, "a.dcm");
        // An OBJECTFILE referrer on a single object of the study is enough to keep the whole
        // study. No files are removed, nothing is queued and no child tasks are created.
        sql("insert into $REFCOUNTTBL (TYPE, ID, REFERRER) values (?, ?, ?)", "OBJECTFILE", "S1/a.dcm", "job7");

        assertEquals(0, run("cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i", "S1"));
        assertTrue(data("S1/a.dcm").exists());
        assertEquals(Arrays.asList("S1"), rows("select STYIUID from $STUDYTBL"));
        assertEquals(new ArrayList<String>(), queued());
        assertEquals(new ArrayList<String>(), children());
    }

    @Test
    public void studydirFailureAlertsTheHost() throws Exception {
        // Removing the Id line from self.rec makes the script fail. It exits with 1 and prints an
        // Alert naming the study, and the data stays in place.
        reset(ORIGIN.replace("Id=origin1\n", ""));
        study("S1", false, "a.dcm");

        assertEquals(1, run("cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i", "S1"));
        assertTrue(output, output.contains("Alert: DrWatson onstudydirreleased.S1.0 (1/0): ERROR: "
                                           + "handling study directory released event: S1"));
        assertTrue(data("S1/a.dcm").exists());
    }

    @Test
    public void invalidArgumentsGiveTheScriptsCodes() throws Exception {
        study("S1", false, "a.dcm");

        // A wrong type, an id without an object part, and an unknown study each return -1. The
        // CREATED event returns -3, and the unknown -z flag returns 2. Nothing changes on disk or
        // in the tables.
        assertEquals(-1, run("cases.OnObjectFileReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i", "S1/a.dcm"));
        assertEquals(-1, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "S1"));
        assertEquals(-1, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "S9/a.dcm"));
        assertEquals(-3, run("cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "CREATED", "-i", "S1"));
        assertEquals(2, run("cases.RepositoryStudyCallback", "-r", "S1", "-z"));
        // output holds only the last run's text, so only the rejected -z call is checked here.
        assertTrue(output, output.startsWith("Arguments rejected"));
        assertTrue(data("S1/a.dcm").exists());
        assertEquals(Arrays.asList("S1"), rows("select STYIUID from $STUDYTBL"));
        assertEquals(new ArrayList<String>(), queued());
    }

    @Test
    public void callbackQueuesTheMountForTheDicomDataRepositoryOnly() throws Exception {
        String repo = env("REPOSITORY_DICOM_DATA");
        // The file holds the text "mountPoints=m1\m2", listing the two mounts of the data
        // repository.
        write(repo + "/repository.cfg", "mountPoints=m1\\m2\n");
        new File(repo + "/m1").mkdirs();
        new File(repo + "/m2/S1").mkdirs();

        // With -p naming the cache repository, the callback queues nothing, even though the target
        // path lies under the data repository.
        assertEquals(0, run("cases.RepositoryStudyCallback", "-r", "S1", "-t", repo + "/m2/S1", "-p", env("REPOSITORY_CACHE")));
        assertEquals(new ArrayList<String>(), queued());

        // With -p naming the data repository, the mount m2 is taken from the target path
        // repo/m2/S1 and queued with the study.
        assertEquals(0, run("cases.RepositoryStudyCallback", "-r", "S1", "-t", repo + "/m2/S1", "-p", repo));
        assertEquals(Arrays.asList("replica1|RepohandlerCallback|" + json("{\"study\":\"S1\",\"mount\":\"m2\"}")), queued());
    }

    @Test
    public void nonOriginQueuesNothing() throws Exception {
        // With Origin=no, the releases still delete the files, but no child tasks or queue rows
        // appear.
        reset(ORIGIN.replace("Origin=yes", "Origin=no"));
        addReplica("replica1", 11112);
        study("S1", false, "a.dcm");
        String repo = env("REPOSITORY_DICOM_DATA");

        assertEquals(0, run("cases.OnObjectFileReleased", "-t", "OBJECTFILE", "-e", "RELEASED", "-i", "S1/a.dcm"));
        assertFalse(data("S1/a.dcm").exists());
        assertEquals(0, run("cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i", "S1"));
        assertFalse(data("S1").exists());
        assertEquals(new ArrayList<String>(), children());
        assertEquals(0, run("cases.RepositoryStudyCallback", "-r", "S1", "-t", repo + "/S1", "-p", repo));
        assertEquals(new ArrayList<String>(), queued());
    }
}
