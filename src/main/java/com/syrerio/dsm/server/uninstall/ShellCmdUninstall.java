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
 * Runs a given shell command, but only for the uninstall action.
 */
public class ShellCmdUninstall implements InstallConstants
{
	private ILogger imlog = IMLogger.getLogger(getClass().getCanonicalName());
	
	private static final String pluginId = "com.syrerio.dsm.server.install.utils";

	private PrintWriter nativeLog = null;

	private String action;
	private String path;
	private boolean failonerror;				//If true then a failed command fails the action
	private String cmdName;
	private String cmdArgs;

	/**
	 * Entry point of the action; runs the shell command only for the 'uninstall' action.
	 */
	public void run(IInvokeContext context, String[] args, PrintWriter nativeLog) throws Exception
	{
		this.nativeLog = nativeLog; //Get reference to the log file from Installation Manager

		// Five arguments are action, path, failonerror, cmdName and cmdArgs. With four, cmdArgs is
		// not set and the command runs with no arguments.
		if (args.length == 5) {
			action = args[0];
	        path = args[1];
	        // parseBoolean returns true only for "true" in any letter case. Any other text means
	        // false.
	        failonerror = Boolean.parseBoolean(args[2]); 	//Converts the string argument into a boolean
	        cmdName = args[3];
	        cmdArgs = args[4];
		} else if(args.length == 4){
			action = args[0];
	        path = args[1];
	        failonerror = Boolean.parseBoolean(args[2]); 	//Converts the string argument into a boolean
	        cmdName = args[3];			
		} else {
			imlog.error("Expecting action, path, failonerror, and cmdName passed into ShellCmdUninstall but received " + args.length + " args.  Returning error.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "Incorrect number of arguments passed into ShellCmdUninstall.  Returning error."));
		}
		

		imlog.info("Action is: " + action);
		imlog.info("path is: " + path);
		imlog.info("failonerror is: " + failonerror);
		imlog.info("cmdName is: " + cmdName);
        imlog.info("cmdArgs is: " + cmdArgs);

		if (action.equalsIgnoreCase("uninstall")) {
			imlog.info("Action is uninstall. Running shell command.");
			int rc = runShellCmd(cmdName, path, cmdArgs);
			// A missing path, a missing command and a failing command all return -2, so with
			// failonerror false each is only logged.
			if (failonerror == true && rc != 0){
				imlog.error("Command failed: " + cmdName);
				throw new CoreException(new Status(IStatus.ERROR, pluginId, "Command failed.  Returning error. Command: " + cmdName));
			}
		} else if (action.equalsIgnoreCase("rollback")) {
			//Do nothing for rollback
			imlog.info("Action is rollback. Do nothing.");
		} else if (action.equalsIgnoreCase("update")) {
			//Do nothing for update
			imlog.info("Action is update. Do nothing.");
		} else if (action.equalsIgnoreCase("install")) {
			//Do nothing for install on uninstall action
			imlog.info("Action is install. Do nothing.");
		} else {
			imlog.error("Unexpected action: " + action);
		}
	}


	//-------------------------------------------------------------------------
	//Execute cmdName shell script from 'path' location
	//-------------------------------------------------------------------------
    private int runShellCmd(String cmdName, String path, String cmdArgs)
    {
    	CommandResult cmdResult;

    	int rc = 0;
    	File file = null;

    	//Check if the 'path' and 'cmdName' location exists
		file = new File(path);
		if (file.exists() == false) {
			rc = RC_COMMAND_FAILED;
			imlog.info("Looks like this path does not exist: " + path);
			return rc;
		}
		
		// A relative cmdName is looked for in path, where the command runs.
		file = new File(path).toPath().resolve(cmdName).toFile();
		if (file.exists() == false) {
			rc = RC_COMMAND_FAILED;
			imlog.info("Looks like this cmd does not exist: " + cmdName);
			return rc;
		}

		//check if no command args are needed
		if (cmdArgs != null) {
			// cmdArgs is appended after a single space, unquoted, so the shell splits it into
			// words.
			cmdResult = CmdUtils.issueShellCommand(cmdName + " " + cmdArgs, null, path, null, nativeLog);
		} else {
			cmdResult = CmdUtils.issueShellCommand(cmdName, null, path, null, nativeLog);
		}

		rc = cmdResult.getRc();

		if (rc != 0) {
			imlog.info("cmdName: " + cmdName + " returned rc: " + cmdResult.getRc());
			// Every nonzero exit code is reported as -2. The real code appears only in the log.
			rc = RC_COMMAND_FAILED;
		}
		
		return rc;
    }
}
