package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.queue.RepohandlerCallbackCommand;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * On the origin server, tells every replica about a resource's location change in the DICOM data
 * repository by queueing a wormhole command.
 */
public class RepositoryStudyCallback extends IMScript {

  /**
   * Get the display name of this task.
   * @param props Properties
   * @return String Display Name.
   */
  protected String getDisplayName(Properties props) {
    return "Repository Handler callback for resource location change";
  }


  /**
   * Get the job resources.
   * @param props Properties
   * @return List Resources.
   */
  protected List<String> getResources(Properties props) {
    ArrayList<String> resources = new ArrayList<String>();
    
    resources.add("System");
    return resources;
  }

  /**
   * Parse the arguments.
   * @param args String[] arguments.
   * @param props Properties
   * @return result True if the arguments were parsed successfully, false otherwise.
   */
  protected boolean parseArguments(String[] args, Properties props) {
    boolean result = true;
    try {
      // r is the resource, t the target path and p the repository name; each takes an argument.
      GetOpt go = new GetOpt(args, "r:t:p:");
      
      String option = null;
      while (null != (option = go.getNextOption())) {
	if ("r".equals(option)) {
	  props.setProperty("resource", go.getArgument());
	} else if ("t".equals(option)) {
	  props.setProperty("to", go.getArgument());
	} else if ("p".equals(option)) {
	  props.setProperty("repo", go.getArgument());
	} else {
	  Helper.ERRORLOG("Invalid option:" + option);
	  result = false;
	}
      }
      if (0 != go.getError()) result = false;
    }
    catch (Throwable e) {
      Helper.defaultCatch(e);
      result = false;
    }
    return result;
  }

  /**
   * Run the command.
   * @param props Properties from job description.
   * @param exitCode int. Exit code of previous child task.
   * @param context inherited TaskD Script context.
   * @return int 0, or 1 when queueing failed for a replica or the replica list could not be read.
   */
  protected int runCommand(Properties props, int exitCode, IMScriptContext context) {
    int retval = 0;
    String resource = props.getProperty("resource");
    String to = props.getProperty("to");
    String repository = props.getProperty("repo");
    Helper.DEBUG("RepositoryStudyCallback runs, study: " + resource +
		 " , to: " + to +
		 " , repo: " + repository);

    try{
      // Any other repository, or no repository, is ignored.
      if (null != repository && repository.equals(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA")))
	{
	  // A missing Origin setting defaults to "no", so the server is then treated as a non-origin
	  // and nothing is sent.
	  String isOriginSrv=IMEnv.getConfigProperty(IMEnv.SELF_REC, "Origin", "no");
	  if("yes".equals(isOriginSrv))
	    {
	      Helper.DEBUG("I am origin, checking replica servers");
	      String mount = null;
	      // Without a target path the mount stays null and is still sent as null.
	      if (to != null) {
                mount = new RepositoryHandler(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA")).getMountFromPath(to);
            }

	      List<ReplicaDevice> rdl = ReplicaDeviceList.get().getReplicaDevices();
	      if(rdl != null) 
		{
		  Helper.DEBUG("Replica servers found, num:" + rdl.size());
		  // One command object is built and queued for each replica.
		  RepohandlerCallbackCommand cmd = new RepohandlerCallbackCommand(resource, mount);
		  for (ReplicaDevice rd : rdl) {
		    String dest = rd.getId();

		    //***** queue a wormhole command to this replica
		    Helper.DEBUG("RepositoryStudyCallback tries to send wormhole message, device: " + dest +
				 " study: " + resource +
				 " , mount: " + mount);
		    
		    // A failed queue for one replica is logged and the loop moves on to the rest.
		    if (!cmd.queueFor(dest)) {
		      Helper.ERRORLOG("Wormhole command couldn't be executed for device: " + dest);
		      retval = 1;
		    }
		  }
		}
	      else 
		{
		  Helper.DEBUG("This is an Origin server, but no configured Replica found");
		}
	    }
	}
    }
    catch (SQLException e) {
      Helper.defaultCatch(e);
      retval = 1;
    }
        
    return retval;
  }
}
