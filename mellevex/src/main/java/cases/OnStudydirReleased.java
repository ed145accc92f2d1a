/*
 * Handles a STUDYDIR/RELEASED task. With -x it first checks that the STUDYDIR counter was not
 * re-created, and isDeletable then keeps the study while its STUDYDB counter or any of its files'
 * OBJECTFILE counters has referrers. A deletable study has a child task queued to remove its
 * reference on the next-to-top store when the store state names one. Its data, cache and processed
 * resources, study-data directory and lock file are removed, then its study, object and report
 * rows. A sync may start, and a cleanup command is queued to all replicas. getWatsonMessage turns
 * the resulting exit code and retry level into an alert, and genLogger is the logger shared by all
 * methods.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.wormhole.queue.CleanupStudyCommand;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An event handler - handles <em>STUDYDIR/RELEASED</em> event.
 */
public class OnStudydirReleased extends IMScript {
   
  // - General purpose logging logger 
  static Syslog genLogger= new Syslog(
				       "OnStudydirReleased",
				       0,
				       IMEnvBase.getEnv("LOG_FACILITY"));

    // - Override manditory functionality 
  protected boolean parseArguments(String[] args, Properties props) {
    if (args == null) return false;
    boolean result = true;
    
    try {
      // Same option set as the object handler: -t, -e and -i take arguments, and -x sets
      // check_existence.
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
	  // An unknown option fails the parse without stopping the loop, as do a GetOpt error and any
	  // Throwable below.
	  result = false;
	}
      }
      
      if (0 != go.getError()) result = false;
    } catch (Throwable e) {
      result = false;
    }
    
    return result;
  }
  
	
  /**
   * Returns false at the first counter found with referrers. It returns true when the study has no
   * data location, its directory cannot be listed, or no plain file in it has a live OBJECTFILE
   * counter.
   */
  private boolean isDeletable(String stydir) {
    genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" )");
    
    //do not delete studies having study reference count        
    ReferenceCounter stuclc=new ReferenceCounter("STUDYDB", stydir);
    // The STUDYDB counter is checked first: if it loads and has any referrer, the study is kept
    // and the per-file checks are skipped.
    if(stuclc.load(true)) {
      if(stuclc.referrers().hasMoreElements()) {
	genLogger.syslog(3,"Releasing STUDYDIR reference counter for "+stydir
			 +" canceled: STUDYDB reference counter exists");
	return false;
      }
    }
    genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" ) - No STUDYDB");

    //do not delete studies having OBJECTFILE reference count        
    String stddir=RepositoryHandler.getLocation(RepositoryHandler.DATA, stydir);
    // Without a data location there are no object files to hold the study, so it counts as
    // deletable.
    if(stddir==null) {
      genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" ) - DELETABLE (No study directory)"); 
      return true;
    }
    
    File[] files=new File(stddir).listFiles();
    // listFiles returns null when the path is not a directory or cannot be read, and that is
    // treated as deletable too.
    if(files==null) {
      genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" ) - DELETABLE (no files in the study directory)");
      return true;
    }
    
    for(File f:files) {
      // Only plain files are checked; subdirectories never block the release.
      if(f.isDirectory()) {
	genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" ) - skip "+f.getName()); 
	continue;
      }
      genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" ) - Check OBJECTFILE "+f.getName());
		 
      // The counter key is studydir/filename, the same form as the id taken by the object-file
      // release handler.
      ReferenceCounter objclc=new ReferenceCounter("OBJECTFILE", stydir+"/"+f.getName());
      if(objclc.load(true)) {
	if(objclc.referrers().hasMoreElements()) {
	  genLogger.syslog(3,"Releasing STUDYDIR reference counter for "+stydir
			   +" canceled: OBJECTFILE reference counter exists for "+f.getName());
	  return false;
	}
      }
     
    }
    genLogger.syslog(7,"OnStudydirReleased.isDeletable( "+stydir+" ) - DELETABLE ");
    
    return true;
  }

  protected int runCommand(Properties props, int priorResult, IMScriptContext context) {
    String type = props.getProperty("type");
    String event = props.getProperty("event");
    String study = props.getProperty("id");
    boolean check_existence = "true".equals(props.getProperty("check_existence"));
    
    if ("STUDYDIR".equals(type) && "RELEASED".equals(event) && study!=null) {
      if (check_existence) {
	ReferenceCounter sdclc=new ReferenceCounter(type,study);
	// If the STUDYDIR counter loads and has referrers, the directory was re-created after the
	// release was scheduled, so the run ends with 0 and removes nothing.
	if (sdclc.load() && sdclc.referrers().hasMoreElements()) {
	  genLogger.syslog(6,"Reference counter late-release canceled: " + type + "/" + study +
			   " has been re-created");
	  return 0;
	}
	genLogger.syslog(6,"Reference counter late-release: " + type + "/" + study);
      }
      
      
      // A study that is still referenced returns 0, not an error, and stays in place.
      if (!isDeletable(study)) return 0;
      
      try {
	StoreState state = new StoreState(study);
	DotcomDevice device = DotcomConfig.selfDevice();
	// A missing self-device configuration returns 1 before anything is removed, through the
	// IMException handler.
	if (device == null) {
	  throw new IMException("Error getting device configuration from dotcom configuration");
	}
	state.load();
	String nextToStudyTop = state.getNextToStudyTop(device);
	// The child task runs SetStudyPrp with removereference against the store named by the state,
	// and is created only when one is named.
	if (nextToStudyTop != null) {
	  context.createChildTask("SET_STUDY_PROPERTY",
				  Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
				  + ".SetStudyPrp -s \"" + study + "\" -o removereference -H " + nextToStudyTop,
				  "class");
	}
	// Read before the removals below; it decides at the end whether a sync task starts.
	boolean isOrder=StudyToolbox.isOrder(study);
	genLogger.syslog(7,"isOrder("+study+"): "+isOrder);

	
	// The cache is cleared both for the study and for study + ".ima". The result of the lock-file
	// delete is ignored.
	RepositoryHandler.removeResource(RepositoryHandler.DATA, study);
	RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
	RepositoryHandler.removeResource(RepositoryHandler.CACHE, study + ".ima");
	RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, study);
	Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA") + "/" + study);
	new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + study).delete();
	
	// The three table deletes run in order: study, object, then report (matched on SRCSTUDY). An
	// SQLException in any of them skips the later deletes and the broadcast and returns 1, with
	// the files already removed.
	try (PreparedStatement studyStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL")
				       +" where STYIUID=?" )) {
	  studyStmt.setString(1, study);
	  studyStmt.executeUpdate();
	}
	
	try (PreparedStatement objectStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL")
				       +" where STYIUID=?" )) {
	  objectStmt.setString(1, study);
	  objectStmt.executeUpdate();
	}
	
	try (PreparedStatement reportStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("REPORTTBL")
				       +" where SRCSTUDY=?" )) {
	  reportStmt.setString(1, study);
	  reportStmt.executeUpdate();
	}
	
	// A sync starts only for non-order studies, and only when the configuration is parent-DB-only.
	if(!isOrder && DotcomConfig.isParentDbOnly()) {
	  genLogger.syslog(7,"Start syncstudy for "+study);
	  StudySynchronizer.startTask(context, study, true);
	}
	
	//*********************** wormhole integration ********************************
	//broadcast clean up study entry to all replicas
	new CleanupStudyCommand(study).queueForAll();
	
      }
      catch (IMException e) {
	// Only IMException and SQLException are mapped to 1; other exceptions leave runCommand.
	genLogger.syslog(3,"Excpetion caught while releasing " + type + " / " + study + 
			 " : "+Helper.throwable2String(e));
	return 1;
      }
      catch (SQLException e) {
	genLogger.syslog(3,"Excpetion caught while releasing " + type + " / " + study + 
			 " : "+Helper.throwable2String(e));
	return 1;
      }

      return 0;
    }

    genLogger.syslog(3,"Invalid argument: Type: " + type + "; Event: " + event + "; Study: " + study);
    // getWatsonMessage reports only -1 and positive exit codes, so this -3 produces no alert.
    return -3;
  }

   protected String toPrintString(Properties props) {
      String type = props.getProperty("type", "-");
      String event = props.getProperty("event", "-");
      String study = props.getProperty("id", "-");

      return "Handles 'study directory released' event: Type: " + type + "; Event: " + event + "; Study: " + study;
    }

    /**
     * An exit code of -1 gives a ".failed" alert. A positive code gives an alert only when the
     * level is a multiple of 10: level 20 gives dimension "onstudydirreleased.<study>.20" with
     * "[Retry #20]", while level 7 gives null. All other cases return null.
     */
    protected DrWatson getWatsonMessage(Properties props, int level, int exitCode) {
        String study = props.getProperty("id", "UNKNOWN_STUDY");
        String dim = "onstudydirreleased." + study;
        String message = "handling study directory released event: " + study;
        if(exitCode == -1) return new DrWatson(dim + ".failed", 1, 0, "FAILED: " + message);
        else if(exitCode > 0) {
            if(0 == level % 10) return new DrWatson(dim + "." + level, 1, 0,
                "ERROR: " + message + " [Retry #" + level + "]");
            else return null;
        } else return null;
    }

    /**
     * Get the display name of this task.
     */
    protected String getDisplayName(Properties props) {
        return "Releases Study directory";
    }

    /**
     * Get a property.
     */
   @Override
   protected String getProperty(String name, Properties props) {
     if ("1PST".equals(name)) {
       // Unlike the object handler, the whole id is the study UID here, with no splitting.
       String studyUID = props.getProperty("id");
       return (studyUID == null ? "Unknown study" : studyUID);
     } else {
       return super.getProperty(name, props);
     }
   }

    /**
     * Get resources.
     */
    protected List<String> getResources(Properties props) {
        ArrayList<String> resources = new ArrayList<String>();
        // Only DISK is declared, although runCommand also deletes database rows.
        resources.add("System.DISK");
        return resources;
    }
}
