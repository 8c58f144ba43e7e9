package com.syrerio.dsm.server.uninstall;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;

import java.io.File;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Deletes deployment engine IUs whose root field matches a given name, using the ACSI listIU and
 * deleteRootIU scripts.
 */
public class DeploymentEngineUninstall implements InstallConstants
{
	private ILogger imlog = IMLogger.getLogger(getClass().getCanonicalName());

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String pluginId = "com.syrerio.dsm.server.install.utils";

    //Field indexes in a comma-split SoftwareInstance line of the listIU output
    private static final int UUID_INDEX = 1; //Index starts at zero; the UUID starts at character 13 of this field
    private static final int ROOT_INDEX = 3; //Field checked for the root name
    private static final int D_INDEX = 5; //Field passed as the second argument to deleteRootIU

	private PrintWriter nativeLog = null;

	private String action;
    private String deRootName;


	/**
	 * Entry point of the action; deletes the deployment engine root IUs only for the 'install' action.
	 */
	public void run(IInvokeContext context, String[] args, PrintWriter nativeLog) throws Exception
	{
		this.nativeLog = nativeLog; //Get reference to the log file from Installation Manager
		
		// Exactly two arguments are expected: the action, then the root name. Any other count
		// fails the action.
		if (args.length == 2) {
			
			action = args[0];
			deRootName = args[1];
			
			imlog.info("Action is: " + action);
			imlog.info("deRootName is: " + deRootName);

			if (action.equalsIgnoreCase("uninstall")) {
				imlog.info("Action is uninstall. Do nothing.");
			} else if (action.equalsIgnoreCase("rollback")) {
				imlog.info("Action is rollback. Do nothing.");
			} else if (action.equalsIgnoreCase("update")) {
				imlog.info("Action is update. Do nothing.");
			} else if (action.equalsIgnoreCase("install")) {
				//Remove the IUs under the given root
				imlog.info("Action is install. Running delete of deployment engine entries.");
				deleteRootIU(deRootName);
			} else {
				imlog.error("Unexpected action: " + action);
			}
		} else {
			imlog.error("Expecting action and deRootName passed into DeploymentEngineUninstall but received " + args.length + " args.  Returning error.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "Incorrect number of arguments passed into DeploymentEngineUninstall.  Returning error."));
		}
	}


	//-------------------------------------------------------------------------
	//Execute deleteRootIU shell script for each software instance in list
	//-------------------------------------------------------------------------
    private void deleteRootIU(String rootName)
    {
    	String[] linesFromListIU = listIU();
    	String[] splitString;
    	
    	if (linesFromListIU == null || rootName == null) {
    		imlog.info("listIU returned null");
    		return;
    	}
    	
    	for (int i = 0; i < linesFromListIU.length ; i++) {
    		if (linesFromListIU[i].startsWith("SoftwareInstance")) {
    			splitString = linesFromListIU[i].split(",");
		    	
				try {
					// This is a substring match, so every SoftwareInstance whose root field
					// contains rootName is deleted, not only exact matches.
					if (splitString[ROOT_INDEX] != null  &&  splitString[ROOT_INDEX].contains(rootName)) {

						String uuid = splitString[UUID_INDEX].substring(13);
						String dValue = splitString[D_INDEX];

	    				deleteRootAction(uuid, dValue);
					}
				} catch (Exception e) {
					// A line with too few fields, or a UUID field shorter than 13 characters,
					// throws here. It is logged and skipped.
					imlog.info(e);	//Continue and run delete for next IU
				}
	    	}
    	}		
    }

	//-------------------------------------------------------------------------
	//Run deleteRootIU for one IU
	//-------------------------------------------------------------------------
    private int deleteRootAction(String uuid, String dPath)
    {
    	CommandResult cmdResult;

    	int rc = 0;
    	String cmd = "";
    	String acsiEnvScript = "";
    	File file = null;

    	// On Windows the bin directory is only the working directory. On Unix, setenv.sh is
    	// sourced first in the same shell so that deleteRootIU sees the ACSI variables.
    	if (isWindows) {
    		cmd = "deleteRootIU.cmd " + uuid + " \"" + dPath + "\"";
    		acsiEnvScript = "C:\\Program Files\\IBM\\Common\\acsi\\bin";
    	} else {
    		acsiEnvScript = ". /var/ibm/common/acsi/setenv.sh;";	//Set the ACSI env variables
    		cmd = "./deleteRootIU.sh " + uuid + " \"" + dPath + "\"";
    		cmd = acsiEnvScript + cmd;	//Run deleteRootIU from the ACSI bin directory
    		// From here on, acsiEnvScript holds the bin directory, which is checked for existence
    		// and used as the working directory.
    		acsiEnvScript = "/usr/ibm/common/acsi/bin";
    	}
    	
		file = new File(acsiEnvScript);
		if (file.exists() == false) {
			rc = RC_COMMAND_FAILED;
			imlog.info("Looks like DE is not installed. This path does not exist: " + acsiEnvScript);
			return rc;
		}

		cmdResult = CmdUtils.issueShellCommand(cmd, null, acsiEnvScript, null, nativeLog);
		
		// 3010 is treated as success along with 0. Any other code maps to -2.
		if ((cmdResult.getRc() != 0) && (cmdResult.getRc() != 3010)) {
			imlog.info("Delete IU returned rc: " + cmdResult.getRc());
			rc = RC_COMMAND_FAILED;
		}

		return rc;
    }

    //-------------------------------------------------------------------------
	//Execute listIU shell script
	//-------------------------------------------------------------------------    
    private String[] listIU()
    {	
    	CommandResult cmdResult;
    	String cmd = "";
    	String acsiEnvScript = "";
    	String[] lines = null;
    	File file = null;
    	
    	if (isWindows) {
    		cmd = "listIU.cmd -v";
    		acsiEnvScript = "C:\\Program Files\\IBM\\Common\\acsi\\bin";
    	} else {
    		acsiEnvScript = ". /var/ibm/common/acsi/setenv.sh;";
    		cmd = "./listIU.sh -v";
    		cmd = acsiEnvScript + cmd;	//Run listIU from the ACSI bin directory
    		acsiEnvScript = "/usr/ibm/common/acsi/bin";
    	}

		file = new File(acsiEnvScript);
		// A missing bin directory returns null, which deleteRootIU treats as nothing to delete.
		if (file.exists() == false) {
			imlog.info("Looks like DE is not installed. This path does not exist: " + acsiEnvScript);
			return lines;
		}
    	
		cmdResult = CmdUtils.issueShellCommand(cmd, null, acsiEnvScript, null, nativeLog);

		if (cmdResult.getRc() != 0) {
			imlog.info("Error getting listIU output: " + cmdResult.getStderr());
		} else {
			// Output is split on the platform line separator. A nonzero rc leaves the result null.
			lines = cmdResult.getStdout().split(LINE_SEPARATOR);
		}
		
    	return lines;
    }

}
