/*
 * Handles an OBJECTFILE/RELEASED task. parseArguments copies the command-line options into the
 * properties, and runCommand reads them back. runCommand splits the id into a study directory and
 * an object name, deletes the object's file, drops its reference from the STUDYDIR counter and
 * deletes its object-table row. It then queues a cleanup broadcast, updates the study from the
 * object table and, for non-order studies, starts a study sync task. Each step stops the run on
 * failure: 1 for a failed delete, reference removal or SQL statement, and -1 for bad arguments or
 * a missing study directory.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.StudySynchronizer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.queue.CleanupObjectCommand;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
* An event handler - handles <em>OBJECTFILE/RELEASED</em> event.
*/
public class OnObjectFileReleased extends IMScript {

    // - Override the manditory functionality 
    protected boolean parseArguments(String[] args, Properties props) {
        if (args == null) return false;
        boolean result = true;

        try {
            // -t, -e and -i each take an argument, stored under type, event and id; -x is a bare
            // flag that sets check_existence to "true".
            GetOpt go = new GetOpt(args, "t:e:i:x");

            String option = null;
            while (null != (option = go.getNextOption())) {
                if ("t".equals(option)) {
                    props.setProperty("type", go.getArgument());
                } else if ("e".equals(option)) {
                    props.setProperty("event", go.getArgument());
                } else if ("i".equals(option)) {
                    props.setProperty("id", go.getArgument());
                } else if ("x".equals(option)) {
                    props.setProperty("check_existence", "true");
                } else {
                    // An unknown option marks the parse as failed, but the loop goes on reading
                    // the remaining options.
                    result = false;
                }
            }

            // A nonzero GetOpt error also fails the parse, and any Throwable raised while parsing
            // becomes false instead of propagating.
            if (0 != go.getError()) result = false;
        } catch (Throwable e) {
            result = false;
        }

        return result;
    }

    protected int runCommand(Properties props, int priorResult, IMScriptContext context) {
    
        String type = props.getProperty("type");
        String event = props.getProperty("event");
        String identifier = props.getProperty("id");
        boolean check_existence = "true".equals(props.getProperty("check_existence"));

        // Any mismatch in type or event, or a missing id, falls through to the invalid-argument
        // log and -1 at the end.
        if("OBJECTFILE".equals(type) && "RELEASED".equals(event) && identifier!=null) {
            // With -x the release runs late, so the object may have been re-created since it was
            // scheduled. If the OBJECTFILE counter loads and still has referrers, nothing is
            // removed and 0 is returned. If the counter does not load, the release proceeds.
            if(check_existence) {
                ReferenceCounter rc=new ReferenceCounter(type, identifier);
                if(rc.load()) {
                    if(rc.referrers().hasMoreElements()) {
                        Helper.INFOLOG("Reference counter late-release canceled: "+type+"/"+identifier
                                       +" has been re-created");
                        return 0;
                    }
                }
                Helper.INFOLOG("Reference counter late-release: "+type+"/"+identifier);
            }

            // The id must have the form studydir/object and is split at the first slash. For
            // example, "1.2.3/img01" gives stydir "1.2.3" and obj "img01", so obj keeps any later
            // slashes.
            int slashIndx=identifier.indexOf('/');
            if(slashIndx==-1) {
                Helper.ERRORLOG("OnObjectFileReleased", "Invalid object: " + identifier);
                return -1;
            }
            String stydir = identifier.substring(0, slashIndx);
            String obj = identifier.substring(slashIndx+1);

            String dirPath=RepositoryHandler.getLocation(RepositoryHandler.DATA, stydir);
            if(dirPath==null) {
                Helper.ERRORLOG("OnObjectFileReleased",
                                "Study directory does not exist: "+stydir);
                return -1;
            }

            // The result is read here and used only at the end to decide whether a sync task is
            // started.
            boolean isOrder=StudyToolbox.isOrder(stydir);

            // remove file from repository
            File f=new File(dirPath+"/"+obj);
            // A file that is already missing is not an error; only a failed delete of an existing
            // file returns 1.
            if(f.exists()) {
                if(!f.delete()) {
                    Helper.ERRORLOG("OnObjectFileReleased",
                                    "Object file could not be deleted: "+dirPath+"/"+obj);
                    return 1;
                }
            }

            // remove file reference counter
            if(!ReferenceCounter.removeReference("STUDYDIR", stydir, obj)) {
                Helper.ERRORLOG("OnObjectFileReleased",
                                "Removing "+obj+" reference from "
                                +"STUDYDIR/"+stydir+" failed"); 
                // The file is already deleted at this point, so returning 1 here leaves the
                // object-table row in place.
                return 1;
            }

            // remove object entry from object table
            // The table name comes from the environment; the study dir and object name are
            // bound as parameters. The cleanup broadcast is queued only if the delete raised
            // no SQLException.
            try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("OBJECTTBL")
                                               +" where STYIUID=? AND FNAME=?")) {
                stmt.setString(1, stydir);
                stmt.setString(2, obj);
                // The update count is not checked, so deleting zero rows still counts as success
                // and the broadcast below is still queued.
                stmt.executeUpdate();

                // broadcast clean up object
                new CleanupObjectCommand(stydir, obj).queueForAll();

            } catch (SQLException e) { 
                // When this path returns 1, the file and the STUDYDIR reference have already been
                // removed.
                Helper.ERRORLOG("OnObjectFileReleased", "Removing object table entry for "+
                                stydir+"/"+obj+" failed: "+
                                Helper.throwable2String(e));
                return 1;
            }

            // Reached only after the row delete has completed without an SQLException.
            RegisterDicomFile.updateStudyOnObjectTable(stydir);

            if(!isOrder) {
                // The third argument is passed as true, the same as in the study-directory
                // handler.
                StudySynchronizer.startTask(context, stydir, true);
            }
            
            return 0;
        }

        Helper.ERRORLOG("OnObjectFileReleased", "Invalid argument: Type: " + type + "; Event: " + event +
                        "; Object: " + identifier);
        return -1;

    }

    protected String toPrintString(Properties props) {
        // Missing properties print as "-".
        String type = props.getProperty("type", "-");
        String event = props.getProperty("event", "-");
        String obj = props.getProperty("id", "-");

        return "Handles 'object file released' event: Type: " + type + "; Event: " + event +
            "; object: " + obj;
    }


    /**
     * Get the display name of this task.
     */
    protected String getDisplayName(Properties props) {
        return "Releases object file";
    }

    /**
     * Get a property.
     */
    @Override
    protected String getProperty (String name, Properties props) {
       // For "1PST" this returns the text before the first slash of the id. It returns "Unknown
       // study" when the id is null (the exception is swallowed), has no slash, or starts with a
       // slash, because slashIndx must be above 0: "/x" gives "Unknown study".
       if ("1PST".equals(name)) {
	   String identifier=props.getProperty("id");
	   String studyUID=null;
	   
	   try {
	       int slashIndx=identifier.indexOf('/');
	       if(slashIndx>0)
		   studyUID = identifier.substring(0, slashIndx);
	   } catch(Throwable e) { }
	   return (studyUID == null ? "Unknown study" : studyUID);
       } else {
	   return super.getProperty(name, props);
       }
   }

    /**
     * Get the job resources.
     */
    protected List<String> getResources(Properties props) {
        ArrayList<String> resources = new ArrayList<String>();
        // DISK and DB match the file delete and the object-table delete that runCommand performs.
        resources.add("System.DISK");
        resources.add("System.DB");

        return resources;
    }
}
