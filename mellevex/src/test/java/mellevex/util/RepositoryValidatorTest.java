/*
 * Lays out repositories, limit.conf, disk_info, the disk-full flag and lock files under a freshly
 * reset tree, runs RepositoryValidator.validateAll, and checks the HTML report it returns. part()
 * cuts the report into sections so each expected phrase is looked for only where it belongs. The
 * first test covers the per-repository checks: limit ordering, unknown keys, missing mount folders
 * and missing part files. The second covers the general section: the configured limits, cleanup
 * space against predicted volume, the needed cache size, the flag, old locks, and the read-only
 * and database-only modes.
 */
package mellevex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestSupport;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The report of RepositoryValidator.validateAll on repositories, limit.conf and disk_info laid out
 * by the test.
 */
public class RepositoryValidatorTest {
    static final String DATA = TestSupport.env("REPOSITORY_DICOM_DATA");
    static final String CONF = TestSupport.env("CONF");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(TestSupport.ORIGIN);
    }

    /** The text from the first start on, up to the next end after it. */
    static String part(String text, String start, String end) {
        int from = text.indexOf(start);
        // Fails with the whole text in the message when start is missing, instead of letting
        // substring throw on -1.
        assertTrue("no " + start + " in " + text, from >= 0);
        // The search for end starts after start itself. This lets start and end share a prefix, as
        // with the "Mount: " headings, without cutting the section at its own heading.
        int to = text.indexOf(end, from + start.length());
        // When no end follows, the section runs to the end of the text, as it does for the last
        // mount, m3.
        return text.substring(from, to < 0 ? text.length() : to);
    }

    static String repository(String report, String name) {
        // A repository's section ends at the next "<FONT size=6>", the tag used here as the start
        // of the next section.
        return part(report, ">" + name + " repository<", "<FONT size=6>");
    }

    static void assertContains(String text, String... pieces) {
        for (String piece : pieces) {
            assertTrue("no \"" + piece + "\" in " + text, text.contains(piece));
        }
    }

    @Test
    public void reportNamesLimitsInTheWrongOrderMissingMountsAndUnknownKeys() throws Exception {
        // switchLimit 93 > fullLimit 90 > hardFullLimit 85 reverses each pair the report checks,
        // and fulLimit is an unknown key. m2 gets no folder, and m3 gets a folder but no
        // repositorypart.cfg.
        TestSupport.write(DATA + "/repository.cfg",
                          "mountPoints=m1\\m2\\m3\nswitchLimit=93\nfullLimit=90\nhardFullLimit=85\nfulLimit=95\n");
        // In m1, moveLimit 96 is below cleanLimit 97, and swichLimit is an unknown key.
        TestSupport.write(DATA + "/m1/repositorypart.cfg", "cleanLimit=97\nmoveLimit=96\nswichLimit=80\n");
        new File(DATA, "m3").mkdirs();
        String processed = TestSupport.env("REPOSITORY_PROCESSED");
        TestSupport.write(processed + "/repository.cfg", "isClearable=false\n");
        TestSupport.write(processed + "/repositorypart.cfg", "");

        String report = new RepositoryValidator().validateAll();

        String data = repository(report, "Data");
        assertContains(part(data, "Base directory", "Mount: "),
                       "fullLimit = 90<BR>", "ERROR: fullLimit is not greater than switchLimit",
                       "ERROR: hardFullLimit is not greater than fullLimit",
                       "ERROR: fullLimit is not greater than warn3Limit",
                       "WARNING:  unknown property in repository.cfg (may be misspelling!):'fulLimit'");
        assertContains(part(data, "Mount: " + DATA + "/m1<", "Mount: "), "Found repositorypart.cfg",
                       "WARNING:  unknown property in repositorypart.cfg (may be misspelling!):'swichLimit'",
                       "ERROR: moveLimit is not greater than cleanLimit",
                       "ERROR: fullLimit is not greater than switchLimit");
        assertContains(part(data, "Mount: " + DATA + "/m2<", "Mount: "),
                       "ERROR: the folder of this mount doesn't exist!");
        assertContains(part(data, "Mount: " + DATA + "/m3<", "Mount: "), "ERROR: repositorypart.cfg not found!");
        // a repository laid out right gets no error of its own
        assertFalse(report, repository(report, "Processed").replace("ERROR: Repository status", "").contains("ERROR"));
        // The cache repository has no repository.cfg at all.
        assertContains(repository(report, "Cache"), "WARNING: repository.cfg file doesn't exist",
                       "WARNING: the cache repository should be clearable");
    }

    @Test
    public void generalPartReadsLimitConfDiskInfoFlagsAndLocks() throws Exception {
        // Only SAFETY_FREE_LIMIT is set. The 25% remind limit and 15% minimal cache in the report
        // come from elsewhere.
        TestSupport.write(CONF + "/limit.conf", "SAFETY_FREE_LIMIT=20\n");
        TestSupport.write(TestSupport.env("DISK_INFO"), "DATA /dev/d1 200 100 50\nCACHE /dev/c1 10 5 1\n");
        // 3 MB written today predicts 102 KB a day; the cleanup frees 200 / 100 * (20 + 15) KB
        new File(DATA).mkdirs();
        // predictAnnualVolume gives 3,145,728 × 365 / 30 = 38,273,024 bytes. A 365th of that is
        // 104,857 bytes, about 102 KB. The 70 KB cleanup is less, so the warning appears.
        Files.write(new File(DATA, "o.dcm").toPath(), new byte[3 << 20]);
        TestSupport.write(TestSupport.env("DISK_FULL_FLAG_FILE"), "");
        String lock = TestSupport.env("LOCK_VAR") + "/semaphore_IMRepositoryHandler-";
        // OLD is dated two days back, so it is listed as older than 1 day, while NEW is not.
        TestSupport.write(lock + "OLD", "").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        TestSupport.write(lock + "NEW", "");

        String report = new RepositoryValidator().validateAll();
        String general = part(report, "General information", "<FONT size=6>");
        assertContains(general, "Safety free limit: 20%", "Remind free limit: 25%", "Minimal cache size: 15%",
                       "WARNING: the space the daily cleanup process tries to create is 70 Kbytes, is less then "
                       + "the predicted daily study volume, which is 102 Kbytes",
                       "WARNING: The DISK_FULL flag is actually on", "(older than 1 day) :" + lock + "OLD<");
        assertFalse(general, general.contains("read only") || general.contains(lock + "NEW"));
        // 200 × 15% = 30. With the 20000000000 figure that follows, 15% is 3,000,000,000, above
        // int's maximum of 2,147,483,647, so the report must compute it in a wider type.
        assertContains(report, "The needed cache size (total space on DATA mounts * Minimal cache size percent) is: 30 Kbytes");
        // 20 TB of data mounts
        TestSupport.write(TestSupport.env("DISK_INFO"), "DATA /dev/d1 20000000000 100 50\nCACHE /dev/c1 1000000 5 1\n");
        assertContains(new RepositoryValidator().validateAll(), "Minimal cache size percent) is: 3000000000 Kbytes");

        TestSupport.write(CONF + "/limit.conf", "NO_DELETE=true\n");
        // String.replace changes every occurrence, so ParentDbOnly=no becomes ParentDbOnly=yes
        // here as well.
        TestSupport.write(IMEnv.SELF_REC, TestSupport.ORIGIN.replace("DbOnly=no", "DbOnly=yes"));
        TestSupport.write(DATA + "/repository.cfg", "isClearable=false\n");
        report = new RepositoryValidator().validateAll();
        // o.dcm from earlier in the test is still in the data repository, which triggers the
        // not-empty warning. With NO_DELETE set, no daily cleanup line is expected.
        assertContains(report, "This is a 'read only' (a.k.a. NO_DELETE) server", "This is a Database Only server",
                       "WARNING: Data repository is not empty for a Database Only server");
        assertFalse(report, report.contains("daily cleanup"));
    }
}
