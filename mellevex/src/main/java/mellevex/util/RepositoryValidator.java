/*
 * Builds an HTML diagnostic report on how the three storage repositories and their mounts are
 * configured and how full they are. validateAll is the entry point: it reads limit settings,
 * disk-info totals, the server role, the DISK_FULL flag and old lock files, then calls validateOne
 * for each repository index in turn. validateOne loads repository.cfg into that index's RepoData,
 * parses and cross-checks its percent limits, then builds one MountData per mount point with
 * getMountData and checks it with validateMount. Mounts inherit the repository limits, so those
 * must be parsed first, and m_dbOnly must be set before the per-repository loop. Configuration
 * problems become red ERROR or brown WARNING fragments in the returned text rather than
 * exceptions.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class RepositoryValidator {

    /**
     * Base directories resolved from the environment when the class loads. The array is indexed by
     * DATA, PROCESSED and CACHE, in parallel with DISPLAYREPO and m_repoData.
     */
    private static final String[] REPOSITORIES = { IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"),
                                                   IMEnvBase.getEnv("REPOSITORY_PROCESSED"),
                                                   IMEnvBase.getEnv("REPOSITORY_CACHE") };

    /**
     * Headings shown in the report, one per REPOSITORIES entry at the same index.
     */
    private static final String[] DISPLAYREPO = { "Data",
                                                  "Processed",
                                                  "Cache" };
                                                   
    /**
     * The status constants are single bits, each a distinct power of two, so one int from
     * RepositoryHandler can carry several at once; validateOne tests them with a bitwise AND.
     */
    private static final int REPOSITORY_STATUS_OK = 0;

    private static final int REPOSITORY_STATUS_REMIND = 1;

    private static final int REPOSITORY_STATUS_WARN = 2;

    private static final int REPOSITORY_STATUS_WARN2 = 4;

    private static final int REPOSITORY_STATUS_WARN3 = 8;

    private static final int REPOSITORY_STATUS_SWITCH = 16;

    private static final int REPOSITORY_STATUS_CANNOTMOVE = 32;

    private static final int REPOSITORY_STATUS_FULL = 64;

    private static final int REPOSITORY_STATUS_INCOMPLETE = 128;

    private static final int REPOSITORY_STATUS_MISSING = 256;

        //everything is bigger than hard_full
    private static final int REPOSITORY_STATUS_HARDFULL = 512;

    /**
     * Indexes into REPOSITORIES, DISPLAYREPO and m_repoData. validateOne uses them to apply
     * per-repository rules: DISA_FULL wording for DATA, and the clearable and database-only rules
     * for CACHE.
     */
    private static final int DATA = 0;

    private static final int PROCESSED = 1;

    private static final int CACHE = 2;

    /**
     * Keys read from repository.cfg. The mount-point list is split on backslashes.
     */
    private static final String PROP_MOUNT = "mountPoints";
    
    private static final String PROP_LEGACY = "legacyDir";

    private static final String PROP_REMIND = "remindLimit";

    private static final String PROP_WARN1 = "warnLimit";

    private static final String PROP_WARN2 = "warn2Limit";

    private static final String PROP_WARN3 = "warn3Limit";

    private static final String PROP_SWITCH = "switchLimit";

    private static final String PROP_FULL = "fullLimit";

    private static final String PROP_CLEAN = "cleanLimit";

    private static final String PROP_MOVE = "moveLimit";

    private static final String PROP_NOMOVE = "nomoveTime";

    private static final String PROP_NOMOVESEC = "nomoveTimeSeconds";

    private static final String PROP_ISCLEARABLE = "isClearable";

    private static final String PROP_TYPE = "type";

    private static final String PROP_NIGHTMANAGE = "nightManagement";
    
    private static final String PROP_NIGHTMUL = "nightVolumemul";
    
    private static final String PROP_HARDFULL = "hardFullLimit";
    
    private static final String PROP_CALLBACK = "callback";
    
    private static final String PROP_FORCEDEDICATED = "forceDedicated";
    

    /**
     * Every key accepted in repository.cfg, in the same order as PROPSDEFAULTS. The constructor
     * pairs the two arrays by index, so both must keep the same length (17) and order.
     * nightManagement and nightVolumemul are absent here, so in repository.cfg they are reported
     * as unknown and are accepted only in repositorypart.cfg.
     */
    private static final String[] ALLPROPS = {  PROP_MOUNT,
                                                PROP_LEGACY,
                                                PROP_REMIND,
                                                PROP_WARN1,
                                                PROP_WARN2,
                                                PROP_WARN3,
                                                PROP_SWITCH,
                                                PROP_FULL,
                                                PROP_CLEAN,
                                                PROP_MOVE,
                                                PROP_NOMOVE,
                                                PROP_NOMOVESEC,
                                                PROP_ISCLEARABLE,
                                                PROP_TYPE,
                                                PROP_HARDFULL,
                                                PROP_CALLBACK,
                                                PROP_FORCEDEDICATED
                                                
                                                
                                                };

    /**
     * Percent threshold above which full, clean and move limits draw an ext3 warning.
     */
    private static final float EXT3_LIMIT = 95;
    
    /**
     * Numeric percent defaults that getFloatValue falls back to when a key is absent from
     * repository.cfg.
     */
    private static final float REMIND_DEFAULT = 80;
    
    private static final float WARN1_DEFAULT = 90;
    
    private static final float WARN2_DEFAULT = 91;
    
    private static final float WARN3_DEFAULT = 92;
    
    private static final float SWITCH_DEFAULT = 93;
    
    private static final float FULL_DEFAULT = 94;
    
    private static final float CLEAN_DEFAULT = 98;
    
    private static final float MOVE_DEFAULT = 99;
    
    private static final float HARDFULL_DEFAULT = 99.9f;
    
    
    /**
     * Default texts shown in the report next to keys that repository.cfg leaves out. Apart from
     * the isClearable entry, which is read back through m_propDefs, they are display text only;
     * the float constants above drive the checks.
     */
    private static final String [] PROPSDEFAULTS = { "empty, means whole repository is 1 mount",
                                                     "no legacy",
                                                     "80.0",
                                                     "90.0",
                                                     "91.0",
                                                     "92.0",
                                                     "93.0",
                                                     "94.0",
                                                     "98.0",
                                                     "99.0",
                                                     "1 (day)",
                                                     "empty, means nomoveTime applies",
                                                     "false",
                                                     "empty",
                                                     "99.9",
                                                     "empty",
                                                     "false" 
                                                    };
    
    /**
     * One RepoData per repository, filled by the constructor and then by validateOne at the same
     * index.
     */
    private RepoData [] m_repoData = new RepoData[REPOSITORIES.length];

    /**
     * Lookup set built from ALLPROPS, used to flag unknown keys in repository.cfg.
     */
    private Set<String> m_knownProps = new HashSet<String>();

    /**
     * Maps each ALLPROPS key to its PROPSDEFAULTS text.
     */
    private IMProperties m_propDefs = new IMProperties();

    /**
     * Keys accepted in a mount's repositorypart.cfg. The constructor fills it with 9 entries.
     */
    private Set<String> m_knownPropsMount = new HashSet<String>();

    /**
     * Static and therefore shared by all instances. Each constructor call adds the same name
     * again, and the set keeps only one copy.
     */
    private static Set<String> VALID_CALLBACKS = new HashSet<String>();


    /**
     * Settings from the environment and limit.conf, filled in validateAll.
     */
    private IMProperties m_prpLimit = new IMProperties();
    
    /**
     * Percentages set from m_prpLimit in validateAll. Until then they hold 0.
     */
    private int m_safetyFreePercent = 0;

    private int m_remindFreePercent = 0;

    private int m_minimalCachePercent = 0;
    
    /**
     * Set in validateAll when NO_DELETE is "true". It skips the daily cleanup size check.
     */
    private boolean m_readOnly = false;

    /**
     * Set in validateAll from the self device before the repositories are validated, because
     * validateOne reads it.
     */
    private boolean m_dbOnly = false;

    /**
     * Result of MakeSpaceTask.parseDiskInfo, keyed by "DATA" and "CACHE", then by device name. The
     * maps stay null when parsing throws IMException, and later checks test for that null.
     */
    Map<String,HashMap<String,Properties>> m_partitionMaps = null;

    Map<String,Properties> m_dataPartMap = null;
    
    Map<String,Properties> m_cachePartMap = null;

    /**
     * Per-mount findings. getMountData creates it and validateOne keeps it in
     * RepoData.m_mountData.
     */
    class MountData {
        /**
         * Path relative to the repository base, for example "/a", or "" when the base directory is
         * the only mount.
         */
        String m_mountPath = null;

        String m_mountAbs = null;

        /**
         * Device name taken from the first df column. It stays null when that command fails.
         */
        String m_disk = null;

        /**
         * Used space in whole percent. It stays -1 when the folder does not exist.
         */
        long m_useperc = -1;

        IMProperties m_cfgProps = new IMProperties();        

        /**
         * HTML fragment that validateOne copies into the report.
         */
        StringBuffer m_message = new StringBuffer();

        /**
         * False when the mount folder is missing. In that case getMountData returns early and
         * nothing after the existence check is filled.
         */
        boolean m_exists = true;

        /**
         * Effective limits: the mount's own repositorypart.cfg values, otherwise the repository's.
         * They stay -1 when the file is missing or a value fails to parse.
         */
        float m_switchLimit = -1;
        
        float m_fullLimit = -1;
        
        float m_moveLimit = -1;
        
        float m_cleanLimit = -1;
        
        float m_hardFullLimit = -1;

        /**
         * True when forceDedicated is "true" or isMountDedicated confirms it. It stays false when
         * repositorypart.cfg is missing, because the check runs only when the file exists.
         */
        boolean m_isDedicated = false;

    }

    /**
     * Per-repository configuration and its parsed limits, filled by validateOne.
     */
    class RepoData {
        
        /**
         * Parsed from isClearable. Only the exact text "true" counts.
         */
        boolean m_isClearable = false;

            //cannot be final if there are no defaults
        float m_remindLimit = -1;
        /**
         * The -1 start value remains whenever the matching key fails to parse. The ordering checks
         * then compare against -1.
         */
        float m_warn1Limit = -1;
        float m_warn2Limit = -1;
        float m_warn3Limit = -1;
        float m_switchLimit = -1;
        float m_fullLimit = -1;
        float m_cleanLimit = -1;
        float m_moveLimit = -1;
        float m_hardFullLimit = -1;

        /**
         * Contents of repository.cfg, with backslashes doubled before loading.
         */
        IMProperties m_cfgProps = new IMProperties();
        
        StringBuffer m_buffer = new StringBuffer();

        /**
         * Mounts in mountPoints order, including ones whose folder is missing.
         */
        List<MountData> m_mountData = new LinkedList<MountData>();
    }

    /**
     * Prepares an empty RepoData per repository and the property lookup tables. No files are read
     * until validateAll.
     */
    public RepositoryValidator() {
        for (int i = 0; i < REPOSITORIES.length ; i++) {
            m_repoData[i] = new RepoData();
        }
        for (int i = 0; i < ALLPROPS.length ; i++) {
            m_knownProps.add(ALLPROPS[i]);
            m_propDefs.setProperty(ALLPROPS[i], PROPSDEFAULTS[i]);
       }
        m_knownPropsMount.add(PROP_SWITCH);
        m_knownPropsMount.add(PROP_FULL);
        m_knownPropsMount.add(PROP_CLEAN);
        m_knownPropsMount.add(PROP_MOVE);
        m_knownPropsMount.add(PROP_TYPE);
        m_knownPropsMount.add(PROP_NIGHTMANAGE);
        m_knownPropsMount.add(PROP_NIGHTMUL);
        m_knownPropsMount.add(PROP_HARDFULL);
        m_knownPropsMount.add(PROP_FORCEDEDICATED);
        VALID_CALLBACKS.add("RepositoryStudyCallback");
    }
    
    /**
     * Returns defValue for any failure, since every Throwable is caught: a missing key (parseInt
     * of null throws) or text such as "10%". "12" gives 12.
     */
    public static int getIntValue(Properties props, String propName, int defValue) {
        int result = defValue;
        try {
            result = Integer.parseInt(props.getProperty(propName));
        } catch (Throwable th) {
            //nothing
        }
        return result;
    }
    
    /**
     * Unlike getIntValue, only an absent key yields defValue. Present but unparsable text throws
     * NumberFormatException, which lets each caller keep its -1 and add a warning. " 93 " parses,
     * because Float.parseFloat ignores surrounding whitespace.
     */
    public static float getFloatValue(Properties prop, String propName, float defValue) throws NumberFormatException {
        float result = defValue;
        if (prop.getProperty(propName) == null) {
            return result;
        }
        return Float.parseFloat(prop.getProperty(propName));
    }

    /**
     * Wraps a message as one red bold HTML line. warning below does the same in brown.
     */
    private static String error(String txt) {
        return "<B><FONT color=red>ERROR: " + txt + "<BR></FONT></B>";
    }

    private static String warning(String txt) {
        return "<B><FONT color=brown>WARNING: " + txt + "<BR></FONT></B>";
    }


    /**
     * True when the resolved mount path is itself the root of its filesystem. Otherwise it is true
     * only when the mount folder lies directly in that filesystem's root and is its only entry
     * besides lost+found. Any failing shell command gives false.
     */
    private boolean isMountDedicated(String mountAbs) {
        // Runs each step through /bin/sh -c so that pipes can be used. The path is appended to the
        // command text unquoted.
        String[] cmd = new String[3];
        cmd[0] = "/bin/sh";
        cmd[1] = "-c";
        // readlink -f resolves symlinks and relative parts, so both sides of the later comparisons
        // are canonical paths. -n drops the trailing newline.
        cmd[2] = "readlink -n -f " + mountAbs;
        Helper.DEBUG("dedicated command:" + Helper.toString(cmd));
        RunCommandResult res = Helper.runCommandEx(cmd, null);
        if (res.getExitCode() != 0) {
            Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
            return false;
        }

        String mntAbs = res.getOutput();

        Helper.DEBUG("realmntAbs:" + mntAbs);

        // With -P, df prints one POSIX line per filesystem. tail drops the header, and field 6 is
        // the mount point of the filesystem holding the path, which is then canonicalized as well.
        cmd[2] = "df -P -k " + mountAbs + " | tail -n +2 |awk '{print $6}'|xargs readlink -n -f";
        Helper.DEBUG("dedicated command:" + Helper.toString(cmd));
        res = Helper.runCommandEx(cmd, null);
        if (res.getExitCode() != 0) {
            Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
            return false;
        }

        String fsAbs = res.getOutput();
        Helper.DEBUG("fsAbs:" + fsAbs);

        // Example: if /repo/data/m1 is itself the mount point of its filesystem, both paths are
        // equal and the mount is dedicated.
        if (mntAbs.equals(fsAbs)) {
            return true;
        }

        // Otherwise the mount folder has to sit directly in the filesystem root, for example
        // /mnt/disk2/m1 on /mnt/disk2.
        cmd[2] = "dirname " + mntAbs;
        Helper.DEBUG("dedicated command (2):" + Helper.toString(cmd));
        res = Helper.runCommandEx(cmd, null);
        if (res.getExitCode() != 0) {
            Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
            return false;
        }

        String mntPar = res.getOutput();

        Helper.DEBUG("mntParent:" + mntPar);

        if (!mntPar.equals(fsAbs)) {
            return false;
        }

        // Counts the root's entries other than lost+found. A count of "1" means the mount folder
        // is the only thing on that filesystem.
        cmd[2] =  "ls -1 " + fsAbs + "|grep -v \"^lost+found$\"|wc -l";
        Helper.DEBUG("dedicated command (3):" + Helper.toString(cmd));
        res = Helper.runCommandEx(cmd, null);
        if (res.getExitCode() != 0) {
            Helper.ERRORLOG("dedicated command failed:" + Helper.toString(cmd));
            return false;
        }

        String dirCnt = res.getOutput();
        Helper.DEBUG("dircnt:" + dirCnt);

        return "1".equals(dirCnt);
    }

    /**
     * Builds one MountData. It measures usage, finds the device, reads repositorypart.cfg and
     * resolves the effective limits. It reads m_repoData[repo] limits, so validateOne must have
     * parsed repository.cfg first.
     */
    private MountData getMountData(int repo, String mntPath) {
        MountData mountData = new MountData();
        mountData.m_mountPath = mntPath;
        // The mount path is appended to the base directly, so "" means the base itself and "/a"
        // means a subfolder.
        mountData.m_mountAbs = REPOSITORIES[repo] + mountData.m_mountPath;
        mountData.m_message.append("<BR><B><FONT size=4>Mount: " + mountData.m_mountAbs + "</FONT></B><BR><BR>");
        
        if (new File(mountData.m_mountAbs).exists()) {
            File fl = new File(mountData.m_mountAbs);
            long total = fl.getTotalSpace();
            // Used percent is computed in whole numbers and truncated. With a total of 1000 and
            // 333 usable, the result is 66700/1000 = 66.
            mountData.m_useperc = (total - fl.getUsableSpace()) * 100 / total;
        } else {
            // A missing folder ends processing here. m_exists=false tells validateOne to skip
            // validateMount and the per-mount checks.
            mountData.m_message.append(error("the folder of this mount doesn't exist!"));
            mountData.m_exists = false;
            return mountData;
        }
        Vector<String> cmd = new Vector<String>();
        cmd.add("/bin/sh");
        cmd.add("-c");
        // The first df column after the header is the device. validateOne uses it to detect two
        // mounts on the same disk.
        String sub = "df -P -k " + mountData.m_mountAbs + " | tail -n +2 |awk '{print $1}'";
        cmd.add(sub);
        Helper.DEBUG("disk command:" + Helper.toString(cmd));
        RunCommandResult res = Helper.runCommandEx( cmd.toArray(new String[0]), null);
        if (res.getExitCode() != 0) {
            mountData.m_message.append(error("Disk of the mount cannot be detected!"));                        
        } else {
            Helper.DEBUG("disk output:" + res.getOutput());
            mountData.m_disk = res.getOutput();
            mountData.m_message.append("Mounted on: " + mountData.m_disk + "<BR><BR>");
                    
        }
        String mntcfg = mountData.m_mountAbs + "/" + "repositorypart.cfg";
        if (!(new File(mntcfg)).exists()) {
            mountData.m_message.append(error("repositorypart.cfg not found!"));                            
        } else {
            // An empty file makes the mount take all five limits from the repository as they are.
            // A non-empty file overrides only the keys it sets.
            mountData.m_cfgProps.recRead(mntcfg, 2);    
            if (mountData.m_cfgProps.isEmpty()) {                        
                mountData.m_message.append("Found empty repositorypart.cfg<BR>");
                mountData.m_switchLimit = m_repoData[repo].m_switchLimit;
                mountData.m_fullLimit = m_repoData[repo].m_fullLimit;
                mountData.m_moveLimit = m_repoData[repo].m_moveLimit;
                mountData.m_cleanLimit = m_repoData[repo].m_cleanLimit;
                mountData.m_hardFullLimit = m_repoData[repo].m_hardFullLimit;
                
            } else {
                mountData.m_message.append("Found repositorypart.cfg:<BR>");
                // Echoes every key into the report and warns on keys outside m_knownPropsMount.
                // The unknown keys are still kept.
                Enumeration<?> it = mountData.m_cfgProps.keys();
                while (it.hasMoreElements()) {
                    String key = (String)it.nextElement();
                    mountData.m_message.append("&nbsp;&nbsp;&nbsp;" + key + " = " + mountData.m_cfgProps.getProperty(key, "") +  "<BR>");
                    if (!m_knownPropsMount.contains(key)) {
                        mountData.m_message.append(warning(" unknown property in repositorypart.cfg (may be misspelling!):'" +key + "'"));
                    }
                }
                // Each limit falls back to the repository's value when absent. A parse failure
                // leaves the field at -1 and adds a warning naming the raw text.
                try {
                    mountData.m_switchLimit = getFloatValue(mountData.m_cfgProps, PROP_SWITCH, m_repoData[repo].m_switchLimit);
                } catch (NumberFormatException exc) {
                    mountData.m_message.append(warning("couldn't parse value for switchLimit :" + mountData.m_cfgProps.getProperty(PROP_SWITCH)));
                }
                try {
                    mountData.m_fullLimit = getFloatValue(mountData.m_cfgProps, PROP_FULL, m_repoData[repo].m_fullLimit);
                } catch (NumberFormatException exc) {
                    mountData.m_message.append(warning("couldn't parse value for fullLimit :" + mountData.m_cfgProps.getProperty(PROP_FULL)));
                }
                try {
                    mountData.m_moveLimit = getFloatValue(mountData.m_cfgProps, PROP_MOVE, m_repoData[repo].m_moveLimit);
                } catch (NumberFormatException exc) {
                    mountData.m_message.append(warning("couldn't parse value for moveLimit :" + mountData.m_cfgProps.getProperty(PROP_MOVE)));
                }
                try {
                    mountData.m_cleanLimit = getFloatValue(mountData.m_cfgProps, PROP_CLEAN, m_repoData[repo].m_cleanLimit);
                } catch (NumberFormatException exc) {
                    mountData.m_message.append(warning("couldn't parse value for cleanLimit :" + mountData.m_cfgProps.getProperty(PROP_CLEAN)));
                }
                try {
                    mountData.m_hardFullLimit = getFloatValue(mountData.m_cfgProps, PROP_HARDFULL, m_repoData[repo].m_hardFullLimit);
                } catch (NumberFormatException exc) {
                    mountData.m_message.append(warning("couldn't parse value for hardFullLimit :" + mountData.m_cfgProps.getProperty(PROP_HARDFULL)));
                }                
            }
            
            // A forceDedicated value of "true" short-circuits the ||, so the shell commands in
            // isMountDedicated are not run.
            mountData.m_isDedicated = "true".equals(mountData.m_cfgProps.getProperty(PROP_FORCEDEDICATED, "false")) || isMountDedicated(mountData.m_mountAbs);
        }
        
        return mountData;

    }

    /**
     * Checks run only for a non-empty repositorypart.cfg, because an empty one copies repository
     * limits that validateOne has already checked. The ext3 warnings need the key to be set in the
     * mount's own file, so an inherited value is not reported again.
     */
    private String validateMount(MountData mountData, int repo) {
        StringBuffer ret = new StringBuffer();
        ret.append("<BR>Used percentage: " + mountData.m_useperc + "<BR>");            
        if (!mountData.m_cfgProps.isEmpty()) {
            // Required order: switch < full < hardFull, and clean < move. Equal values also count
            // as errors.
            if (mountData.m_fullLimit <= mountData.m_switchLimit) {
                ret.append(error("fullLimit is not greater than switchLimit which is incorrect"));                
            }
            if (mountData.m_moveLimit <= mountData.m_cleanLimit) {
                ret.append(error("moveLimit is not greater than cleanLimit which is incorrect"));
            }
            // Clearable is the repository's flag, taken from m_repoData because mounts have no
            // such setting.
            if (m_repoData[repo].m_isClearable && mountData.m_moveLimit > mountData.m_fullLimit) {
                ret.append(warning("moveLimit is bigger than fullLimit, that's strange for a clearable repository's mount!"));
            }
            if (m_repoData[repo].m_isClearable && (mountData.m_cfgProps.getProperty(PROP_MOVE) != null) && (mountData.m_moveLimit > EXT3_LIMIT)) {
                ret.append(warning("moveLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
            }
            if ((mountData.m_cfgProps.getProperty(PROP_FULL) != null) && (mountData.m_fullLimit > EXT3_LIMIT)) {
                ret.append(warning("fullLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
            }            
            if (mountData.m_hardFullLimit <= mountData.m_fullLimit) {
                ret.append(error("hardFullLimit is not greater than fullLimit which is incorrect"));
            }
        }
        
        return ret.toString();
        
    }

    /**
     * Produces the report section for one repository. It covers the status from RepositoryHandler,
     * repository.cfg and its parsed limits, cross-checks, and then each mount. All findings go
     * into the returned text. IOException comes only from reading repository.cfg or closing its
     * stream.
     */
    private String validateOne(int repo) throws IOException {
        StringBuffer ret = new StringBuffer();
        RepoData repoData = m_repoData[repo];
        ret.append("<BR><B><FONT size=6>" + DISPLAYREPO[repo] + " repository</FONT></B><BR><BR>");            
        ret.append("Base directory: " + REPOSITORIES[repo] + "<BR>");
        RepositoryHandler rh = new RepositoryHandler(REPOSITORIES[repo]);
        int rs = rh.getRepositoryStatus();            
        final String repostat = "Repository status: ";
        // Reports only the first matching bit in this priority order. For example, rs = 64|128 =
        // 192 gives "Full and incomplete", and a WARN bit set alongside FULL is not mentioned.
        if ((rs & REPOSITORY_STATUS_MISSING) != 0) {
            ret.append(error(repostat + "Missing"));
        } else if ((rs & REPOSITORY_STATUS_HARDFULL) != 0) {            
            String msg = "Very Full (above Hard Full Limit)";
            if ((rs & REPOSITORY_STATUS_INCOMPLETE) != 0) {
                msg += " and incomplete";
            }
            ret.append(error(repostat + msg));
        } else if ((rs & REPOSITORY_STATUS_FULL) != 0) {
            String msg = "Full";
            if ((rs & REPOSITORY_STATUS_INCOMPLETE) != 0) {
                msg += " and incomplete";
            }
            ret.append(error(repostat + msg));
        } else if ((rs & REPOSITORY_STATUS_CANNOTMOVE) != 0) {
            ret.append(warning(repostat + "Cannot move (there is no mount to move data to)"));
        } else if ((rs & REPOSITORY_STATUS_SWITCH) != 0) {
            ret.append(warning(repostat + "Switch (every mount is above switch limit)"));
        } else if ((rs & REPOSITORY_STATUS_WARN3) != 0) {
            String msg = "Warn 3";
            if (repo == DATA) {
                msg += " (causing DISK_FULL)";
            }
            ret.append(warning(repostat + msg));
        } else if ((rs & REPOSITORY_STATUS_WARN2) != 0) {
            ret.append(warning(repostat + "Warn 2"));
        } else if ((rs & REPOSITORY_STATUS_WARN) != 0) {                
            ret.append(warning(repostat + "Warn 1"));
        } else {
            ret.append(repostat + "OK" + "<BR>");
        }            
        String rcfg = REPOSITORIES[repo] + "/repository.cfg";
        if (!(new File(rcfg)).exists()) {
            ret.append(warning("repository.cfg file doesn't exist"));
        } else {
            String content = Helper.readTextFile(rcfg);
            // Doubles each backslash before loading. Properties parsing treats a backslash as an
            // escape, so without this the backslash separators in mountPoints would be lost.
            content = Helper.replace(content, "\\", "\\\\");
            InputStream conv = new ByteArrayInputStream(content.getBytes());                
            repoData.m_cfgProps.recLoad(conv, 2);
            conv.close();
            // The report says "empty " when the file loads no keys. A missing file leaves
            // m_cfgProps empty as well, which validateOne then treats like an empty file.
            ret.append("Found " + ((repoData.m_cfgProps.isEmpty()) ? "empty " : "") +  "repository.cfg:<BR>");
        }            
        IMProperties cfg = repoData.m_cfgProps;
        // Lists every known key with its value, or with "(default)" and the PROPSDEFAULTS text.
        // Unknown keys are reported further down.
        for (int i = 0; i < ALLPROPS.length; i++) {
            String prop = ALLPROPS[i];
            ret.append("&nbsp;&nbsp;&nbsp;" + prop + " = " + cfg.getProperty(prop, "(default) " + PROPSDEFAULTS[i]) +  "<BR>");
        }        
        // With no isClearable key, the "false" default from m_propDefs applies, so only an
        // explicit "true" makes the repository clearable.
        repoData.m_isClearable = "true".equals(cfg.getProperty(PROP_ISCLEARABLE, m_propDefs.getProperty(PROP_ISCLEARABLE)));
        
        // Each limit is parsed separately, so one bad value does not stop the others. A failed one
        // keeps -1.
        try {
            repoData.m_remindLimit = getFloatValue(repoData.m_cfgProps, PROP_REMIND, REMIND_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for remindLimit :" + repoData.m_cfgProps.getProperty(PROP_REMIND)));
        }
        
        try {
            repoData.m_warn1Limit = getFloatValue(repoData.m_cfgProps, PROP_WARN1, WARN1_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for warnLimit :" + repoData.m_cfgProps.getProperty(PROP_WARN1)));
        }
        
        try {            
            repoData.m_warn2Limit = getFloatValue(repoData.m_cfgProps, PROP_WARN2, WARN2_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for warn2Limit :" + repoData.m_cfgProps.getProperty(PROP_WARN2)));
        }
        
        try {            
            repoData.m_warn3Limit = getFloatValue(repoData.m_cfgProps, PROP_WARN3, WARN3_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for warn3Limit :" + repoData.m_cfgProps.getProperty(PROP_WARN3)));
        }
        
        try {
            repoData.m_switchLimit = getFloatValue(repoData.m_cfgProps, PROP_SWITCH, SWITCH_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for switchLimit :" + repoData.m_cfgProps.getProperty(PROP_SWITCH)));
        }
        
        try {
            repoData.m_fullLimit = getFloatValue(repoData.m_cfgProps, PROP_FULL, FULL_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for fullLimit :" + repoData.m_cfgProps.getProperty(PROP_FULL)));
        }
        
        try {
            repoData.m_cleanLimit = getFloatValue(repoData.m_cfgProps, PROP_CLEAN, CLEAN_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for cleanLimit :" + repoData.m_cfgProps.getProperty(PROP_CLEAN)));
        }
        
        try {
            repoData.m_moveLimit = getFloatValue(repoData.m_cfgProps, PROP_MOVE, MOVE_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for moveLimit :" + repoData.m_cfgProps.getProperty(PROP_MOVE)));
        }
       
        try {
            repoData.m_hardFullLimit = getFloatValue(repoData.m_cfgProps, PROP_HARDFULL, HARDFULL_DEFAULT);
        } catch (NumberFormatException exc) {
            ret.append(warning("couldn't parse value for hardFullLimit :" + repoData.m_cfgProps.getProperty(PROP_HARDFULL)));
        }

        // Relies on validateAll having set m_dbOnly before this call. Only DATA and PROCESSED with
        // a non-empty repository.cfg trigger the warning.
        if (m_dbOnly && (repo != CACHE) && !cfg.isEmpty()) {
            ret.append(warning(DISPLAYREPO[repo] + " repository is not empty for a Database Only server"));
        }

        Enumeration<?> it = cfg.keys();
        while (it.hasMoreElements()) {
            String key = (String)it.nextElement();
            if (!m_knownProps.contains(key)) {
                ret.append(warning(" unknown property in repository.cfg (may be misspelling!):'" +key + "'"));
            }
        }

        // The same ordering rules as validateMount, checked on the repository values. A limit that
        // failed to parse is -1, so a bad fullLimit also fails this check against a switchLimit of
        // 93.
        if (repoData.m_fullLimit <= repoData.m_switchLimit) {
            ret.append(error("fullLimit is not greater than switchLimit which is incorrect"));
        }

        if (repoData.m_moveLimit <= repoData.m_cleanLimit) {
            ret.append(error("moveLimit is not greater than cleanLimit which is incorrect"));
        }
        
        if (repoData.m_hardFullLimit <= repoData.m_fullLimit) {
            ret.append(error("hardFullLimit is not greater than fullLimit which is incorrect"));
        }
        
        // For DATA, warn3Limit must stay below fullLimit. With the defaults, 92 < 94 passes.
        if ((repo == DATA) && (repoData.m_warn3Limit >= repoData.m_fullLimit)) {
            ret.append(error("fullLimit is not greater than warn3Limit (this creates DISK_FULL flag) which is incorrect"));
        }
        
        if ((repoData.m_isClearable) && (repoData.m_cleanLimit > EXT3_LIMIT)) {
            ret.append(warning("cleanLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
        }
       
        if (repoData.m_fullLimit > EXT3_LIMIT) {
            ret.append(warning("fullLimit is greater than " + EXT3_LIMIT + " which is not optimal on ext3"));
        }

        // CACHE must be clearable and the other two must not. Each case yields at most one
        // warning.
        if ((repo == CACHE) && !repoData.m_isClearable) {
            ret.append(warning("the cache repository should be clearable"));
        } else if ((repo != CACHE) && repoData.m_isClearable) {
            ret.append(warning(DISPLAYREPO[repo] + " repository should not be clearable"));
        }

        if (repoData.m_isClearable && repoData.m_moveLimit > repoData.m_fullLimit) {
            ret.append(warning("moveLimit is bigger than fullLimit, that's strange for a clearable repository!"));
        }

        // The list of valid names is built as ", A, B". substring(1) removes the first comma,
        // leaving a leading space after "are:".
        String callback = cfg.getProperty(PROP_CALLBACK);
        if ((callback != null) && (!VALID_CALLBACKS.contains(callback))) {
            String tmp = "";
            for (String c : VALID_CALLBACKS) {
                tmp += ", " + c;
            }
            if (tmp.length() > 0) {
                tmp = tmp.substring(1);
            }
            ret.append(error("The callback " + callback + " is not a valid one, valid callbacks are:" + tmp));
        }

        // Empty or absent mountPoints means the base directory is the single mount. Otherwise
        // "a\b" becomes the mounts "/a" and "/b".
        String pointMounts = cfg.getProperty(PROP_MOUNT, "").trim();
        Helper.DEBUG("mounts:'" + pointMounts + "'");
        
        if ("".equals(pointMounts)) {
            final String mntPath = "";
            MountData mountData = getMountData(repo, mntPath);
            repoData.m_mountData.add(mountData);
            ret.append(mountData.m_message);
            if (mountData.m_exists) {
                ret.append(validateMount(mountData, repo));                
            }            
        } else {
            // firstfast is the index of the first existing mount with type "fast". notfull is the
            // index of the last existing mount below its fullLimit, and notfullcnt counts the
            // existing mounts at or above it. cnt counts every token, including missing folders.
            int firstfast = -1;
            int cnt = 0;
            int notfull = -1;
            int notfullcnt = 0;
            IMProperties disk2mount = new IMProperties();
            StringTokenizer stk = new StringTokenizer(pointMounts, "\\");
            while (stk.hasMoreTokens()) {
                final String mntPath = "/" + stk.nextToken();
                MountData mountData = getMountData(repo, mntPath);
                repoData.m_mountData.add(mountData);
                ret.append(mountData.m_message);
                if (mountData.m_exists) {
                    ret.append(validateMount(mountData, repo));                
                    if ((firstfast == -1) && ("fast".equals(mountData.m_cfgProps.getProperty(PROP_TYPE)))) {
                        firstfast = cnt;
                    }
                    // A mount at or above its fullLimit counts as full.
                    if (mountData.m_useperc < mountData.m_fullLimit) {
                        notfull = cnt;
                    } else {
                        notfullcnt++;
                    }
                    // disk2mount maps each device to the first mount found on it, so every later
                    // mount on the same device draws a warning.
                    if (disk2mount.getProperty(mountData.m_disk) != null) {
                        ret.append(warning("These mounts are on the same disk, which doesn't make too much sense: " + disk2mount.getProperty(mountData.m_disk) + " and " + mountData.m_mountAbs));
                    } else {
                        disk2mount.setProperty(mountData.m_disk, mountData.m_mountAbs);
                    }
                    if (!mountData.m_isDedicated) {
                        // The wording differs only by position: cnt >= 1 means the mount is not
                        // the first in mountPoints.
                        if (cnt >= 1) {
                            ret.append(warning("This mount: " + mountData.m_mountAbs + " is not dedicated (means: there are other things on its disk). It's recommended that 2nd, 3rd, etc. mounts are dedicated."));
                        } else {
                            ret.append(warning("This mount: " + mountData.m_mountAbs + " is not dedicated (means: there are other things on its disk). Please consider to make it a dedicated mount."));
                        }
                    }
                }
                cnt++;
            }
            
            // Index 0 is the preferred place for a fast mount, so any later first fast mount draws
            // a warning.
            if (firstfast >= 1) {
                ret.append(warning("There's a 'fast' mount (" + repoData.m_mountData.get(firstfast).m_mountAbs + ") and it's not the first one of the mountPoints in the repository.cfg. It's recommended to put into 1st place, because studies' location is checked in the order of mountPoints."));
            }
            
            // Example: with three mounts where the first two are full and the third is at 50% of a
            // 94 limit, notfull = 2 and notfullcnt = 2 = 3 - 1, so the third is suggested for
            // first place. notfull = 0 gives no warning.
            if ((repoData.m_mountData.size() > 1) && (notfull > 0) && (notfullcnt == (repoData.m_mountData.size() - 1))) {
                ret.append(warning("There's only 1 mount (" + repoData.m_mountData.get(notfull).m_mountAbs + ") which is not full, and it's not the first one of the mountPoints in the repository.cfg. It's recommended to put into 1st place, because studies' location is checked in the order of mountPoints."));
            }
        }


        return ret.toString();
    
    }

    /**
     * Builds the whole report. It runs the general checks first, then each repository in
     * REPOSITORIES order, then the cache-size check once CACHE is done. Each call keeps adding
     * mounts to the RepoData lists held by this instance, so a new instance is needed for each
     * run.
     */
    public String validateAll() throws IOException, IMException {
        StringBuffer ret = new StringBuffer();
        ret.append("<BR><B><FONT size=6>General information</FONT></B><BR><BR>");            
        // Environment values are put in first and limit.conf is read afterwards. If either
        // environment step throws, the remaining settings are skipped and limit.conf or the
        // defaults below apply.
        try {
            m_prpLimit.setProperty("SAFETY_FREE_LIMIT", IMEnvBase.getEnv("SAFETY_FREE_LIMIT"));            
            m_prpLimit.setProperty("MINIMAL_CACHE_SIZE", IMEnvBase.getEnv("MINIMAL_CACHE_SIZE"));            
        } catch (Throwable th) {
                //nothing
        }
        m_prpLimit.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");
        
        String no_delete = m_prpLimit.getProperty("NO_DELETE", "false");
        m_readOnly = "true".equals(no_delete);

        // Defaults are 10% safety and 15% minimal cache. The remind limit defaults to safety + 5,
        // so a safety value of 12 gives 17.
        m_safetyFreePercent = getIntValue(m_prpLimit, "SAFETY_FREE_LIMIT", 10);
        
        m_minimalCachePercent = getIntValue(m_prpLimit, "MINIMAL_CACHE_SIZE", 15);
        
        m_remindFreePercent = getIntValue(m_prpLimit, "REMIND_FREE_LIMIT", m_safetyFreePercent + 5);
        
        if (m_readOnly) {
            ret.append("This is a 'read only' (a.k.a. NO_DELETE) server<BR>");
            // A read-only server is only flagged when archive.cfg's Archive value is exactly
            // "yes".
            String archiveProp = IMEnv.getConfigProperty(IMEnvBase.getEnv("ARCHIVE_VAR") + "/" + "archive.cfg", "Archive");
            if ("yes".equals(archiveProp)) {
                ret.append(warning("NO_DELETE is set for this server, though it has internal archive."));
            }
        }
        
        ret.append("Safety free limit: " + m_safetyFreePercent + "%<BR>");
        ret.append("Remind free limit: " + m_remindFreePercent + "%<BR>");
        ret.append("Minimal cache size: " + m_minimalCachePercent + "%<BR>");
        long dataTotal = 0;
        long dataFree = 0;
        long cacheTotal = 0;
        long dataToMyUsedSize = 0;
        try {
            // Sums TOTAL and FREE over all DATA devices as longs. A non-numeric field throws
            // NumberFormatException, which is not caught here.
            m_partitionMaps = MakeSpaceTask.parseDiskInfo();
            m_dataPartMap = m_partitionMaps.get("DATA");
            m_cachePartMap = m_partitionMaps.get("CACHE");
            for (String devname : m_dataPartMap.keySet()) {
                Properties rec = m_dataPartMap.get(devname);
                dataTotal += Long.parseLong(rec.getProperty("TOTAL"));
                dataFree += Long.parseLong(rec.getProperty("FREE"));
                if ((m_cachePartMap).containsKey(devname)) {
                    dataToMyUsedSize += Long.parseLong(m_cachePartMap.get(devname).getProperty("MYUSED"));
                }
            }
        } catch (IMException exc) {
            ret.append(error("Couldn't parse disk_info file:" + exc.getMessage()));
        }

        // Skipped on read-only servers and when disk info could not be parsed.
        if (!m_readOnly && (m_dataPartMap != null)) {
                //amekkora szabad helyet kene csinalnia a daily cleanupnak, szemben az egy nap alatt bejovo studykkal
            
            double day_size = VolumeChecker.predictAnnualVolume() / (365.0 * 1024);  
            
            double washed_disk_space = 0;
            
            // dataTotal is a long, so the division by 100 truncates before multiplying. With
            // 1,000,050 and the defaults, 10,000 × 25 = 250,000 is compared with the predicted
            // daily volume.
            washed_disk_space = dataTotal / 100 * (m_safetyFreePercent + m_minimalCachePercent) ;
            
            // Both values are cast to int before comparing, so fractions are dropped on each side.
            if ((int)washed_disk_space < (int)day_size) {
                    ret.append(warning("the space the daily cleanup process tries to create is " + (int)washed_disk_space + " Kbytes, is less then the predicted daily study volume, which is " + (int)day_size + " Kbytes"));
            }
        }

           // Must run before the repository loop below, because validateOne reads m_dbOnly.
           DotcomDevice dev = DotcomConfig.selfDevice();
            if (dev == null) {
                ret.append("selfdevice null<BR>");
            }
            if ((dev != null) && dev.isDbOnly()) {
                ret.append("This is a Database Only server<BR>");
                m_dbOnly = true;
            }

        // Only the flag file's existence is tested. Its contents are not read.
        if ((new File(IMEnvBase.getEnv("DISK_FULL_FLAG_FILE"))).exists()) {
            ret.append(warning("The DISK_FULL flag is actually on on this server!"));
        }

        
        //semaphore_IMRepositoryHandler-4E42F978
        File [] sems = (new File(IMEnvBase.getEnv("LOCK_VAR"))).listFiles(new FilterNames("semaphore_IMRepositoryHandler-", 1));
        // listFiles returns null when LOCK_VAR is not a readable directory, and then nothing is
        // checked.
        if (sems != null) {
            for (int i = 0; i < sems.length; i++) {                
                File lock = sems[i];
                // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now, compared with each
                // file's last-modified time.
                if (lock.lastModified() < (System.currentTimeMillis() - 24 * 60 * 60 * 1000)) {
                    ret.append(warning("possibly stuck repository lock file found (older than 1 day) :" + lock.getAbsolutePath()));
                }
            }
        }
        
        for (int i = 0; i < REPOSITORIES.length; i++) {
            ret.append(validateOne(i));
            // Runs right after validateOne(CACHE), which has just parsed
            // m_repoData[CACHE].m_fullLimit.
            if ((i == CACHE) && (m_cachePartMap != null)) {
                for (String devname : m_cachePartMap.keySet()) {
                    Properties rec = m_cachePartMap.get(devname);
                    cacheTotal += Long.parseLong(rec.getProperty("TOTAL"));
                }                
                // Example: dataTotal 2,000,000 at 15% needs 300,000. A cacheTotal of 500,000 at
                // fullLimit 94 gives 5,000 × 94 = 470,000, so no warning.
                long needed_cache_size = dataTotal / 100 * m_minimalCachePercent;
                long have_cache_size = (long)(cacheTotal / 100 * m_repoData[CACHE].m_fullLimit);
                if (needed_cache_size > have_cache_size) {
                    ret.append(warning("The needed cache size (total space on DATA mounts * Minimal cache size percent) is: " + needed_cache_size + " Kbytes and this is more than the cache size available (total space on Cache mounts * cache fullLimit percent): " + have_cache_size + " Kbytes"));
                }
            }
        }

        return ret.toString();
    
    }

}
