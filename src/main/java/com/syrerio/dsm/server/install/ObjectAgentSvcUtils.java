package com.syrerio.dsm.server.install;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs one service command (for example start, stop or query) against the object agent service on
 * each platform. Only a wrong argument count throws; a failed listing or a missing service is
 * logged and the method returns normally.
 */
public class ObjectAgentSvcUtils implements InstallConstants { 

	private ILogger mylog = IMLogger.getLogger(this.getClass().getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);
	
	private final static String pluginId = "com.syrerio.dsm.server.install.utils"; //$NON-NLS-1$
	
	// Service name we are looking for on Windows
	public final static String SP_OBJECT_AGENT_SVC_NAME_WIN 	 = "SERVICE_NAME: IBM Spectrum Protect object agent";
	public final static String SP_OBJECT_AGENT_SVC_NAME_WINNEW 	 = "SERVICE_NAME: spoa";
	public final static String SP_OBJECT_AGENT_SVC_NAME_UNIX 	 = "Status of spObjectAgent";
	public final static String SP_OBJECT_AGENT_SVC_NAME_UNIXNEW  = "spoa";
	public final static String SP_OBJECT_AGENT_SVC_NAME_UBUNTU 	 = "spObjectAgent";
	// variables passed in from the install script
	private IProfile profile;
	private PrintWriter nativeLog;
	
	private String action;
	private String command;
	
	/**
	 * The method runSvcCmd queries the status of spObjectAgent for Windows, Ubuntu and Linux servers
	 * 
	 * Expect arguments action and command.
	 * 
	 * @param context of the agent (not used)
	 * @param userData 'args': Arguments [action, command]
	 * @param nativeLog file handle in which to log output from native command execution
	 * @exception Exception
	 */
	public void run(IInvokeContext context, String[] userData, PrintWriter nativeLog) throws Exception {
		String logName = "";
		
		// "AIX" is compared ignoring case; any other non-Windows name takes the SysV/systemd path.
		boolean isAix = System.getProperty("os.name").equalsIgnoreCase("AIX"); 
		
		// Exactly two arguments are required, and no field is set when the count is wrong.
		if (userData.length != 2) {
			imlog.error("Expecting action and command passed " +
			"into ObjectAgentSvcUtils but received " + userData.length + " args.  " +
			"Returning error.");
			throw new CoreException(
					new Status(IStatus.ERROR, pluginId,
							"Incorrect number of arguments passed into " +
							 "ObjectAgentSvcUtils.  Returning error."));
		}
		
		action = userData[0];
		command = userData[1];
		
		profile = context.getProfile();
		this.nativeLog = nativeLog;
		
		// Path to the file that we will use to log command output
		logName = "tsm_" + command + "_" + "object_agent" + ".log";
		
		// For rollback the suffix is appended, e.g. command "stop" gives
		// "tsm_stop_object_agent.log.rollback".
		if (action.equalsIgnoreCase("rollback")) {			
	
			logName += ".rollback";
			
		}
		imlog.info("Action is: " + action);
		imlog.info("Command is: " + command);
		
		if (isWindows) {
			runSvcCmdWindows(logName, command);
		} else {
			// Do Ubuntu and AIX here
			if (isAix) {
				runSvcCmdAIX(logName, command);
			}else {
				// On every non-AIX Unix both methods run in turn. The systemd pass returns at once
				// when no systemctl exists; otherwise both may act on the same agent.
				runSvcCmdSysV(logName, command);
				runSvcCmdSystemD(logName, command);
			}
		}
	}
	
	/**
	 * The method runSvcCmdWindows queries, stop and starts the spObjectAgent for Windows machines
	 */
	private void runSvcCmdWindows(String logName, String command) throws CoreException {
		int rc;
		String logPath = profile.getData("cic.appDataLocation") + File.separator +
		        "logs" + File.separator + "native";

		File logDir = new File(logPath, "tsm_logs");
		String cmd = "sc query state= all";
		boolean serviceFound = false;
		CommandResult cmdResult;
		
		// The mkdirs() result is only logged; a failure does not stop the command.
		if (!logDir.exists()) {
			imlog.info("Attempting to create tsm log directory with result: " + logDir.mkdirs());
		}
		
		imlog.info("Querying object agent service on " + System.getProperty("os.name"));
		imlog.info("Command: " + cmd);
        
        cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
        rc = cmdResult.getRc();
        
        if (rc == 0) {
        	// When searching on Window I have seen 2 different names for the Spectrum Protect object agent service
        	// check for both names
    		String[] lines = cmdResult.getStdout().split("\n");
    		// Every matching line is acted on, so if both service names are listed the command
    		// runs once for each.
    		for (int i = 0; i < lines.length; i++) {
    			if ((lines[i].startsWith(SP_OBJECT_AGENT_SVC_NAME_WIN)) ||
    					(lines[i].startsWith(SP_OBJECT_AGENT_SVC_NAME_WINNEW))) {
    				serviceFound = true;
    				// found -> string ends wth serviceName
    				String words[]   = lines[i].split(": ");
    				String serviceName = words[1].trim();
    				
    				// start, stop or query based on command passed in
    				cmd = "sc " + command + " " + "\"" + serviceName + "\"";
    				// This result is overwritten by the query below, so only the query output
    				// reaches the log.
    				cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
    			
    				// query the service to determine if it was ended
    				cmd = "sc query" + " " + "\"" + serviceName + "\"";
    				cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
    				imlog.info(cmdResult.getStdout());
    				
        				
    			}
    				
    		}    			
    		if (!serviceFound) {
    			imlog.info("Service not found.");
    		}

    	} else {
    		imlog.warning("Error querying spObjectAgent service.");
    	}
	}

	/**
	 * The method runSvcCmdSysV queries, stop and starts the spObjectAgent for Ubuntu and Linux machines
	 */
	private void runSvcCmdSysV(String logName, String command) throws CoreException {
		int rc;
		String logPath = profile.getData("cic.appDataLocation") + File.separator +
		        "logs" + File.separator + "native";

		File logDir = new File(logPath, "tsm_logs");
		String cmd = "service --status-all";
		boolean serviceFound = false;
		CommandResult cmdResult;
		
		if (!logDir.exists()) {
			imlog.info("Attempting to create tsm log directory with result: " + logDir.mkdirs());
		}
		
		imlog.info("Querying object agent service on " + System.getProperty("os.name"));
		
		// Only this listing call passes 60000L to CmdUtils; the other calls in this class use the
		// three-argument form.
		cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog, 60000L);
		rc = cmdResult.getRc();

		if (rc == 0) {
			
			String[] lines = cmdResult.getStdout().split("\n");
			for (int i = 0; i < lines.length; i++) {
				// The checks must stay in this order. A line starting with "Status of
				// spObjectAgent" also contains "spObjectAgent", so moving the contains() test
				// first would route it to the token-5 branch.
				if (lines[i].startsWith(SP_OBJECT_AGENT_SVC_NAME_UNIX)) {
					serviceFound = true;
					// found -> string ends wth serviceName
					String words[] = lines[i].split(" ");
					// remove all colons from this string (:)
					String serviceName = words[4].trim().replaceAll(":","");
					
					cmd = "service" + " " + serviceName + " " + command;
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
					
					cmd = "service" + " " + serviceName + " " + "status";
					
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
					
					imlog.info(cmdResult.getStdout());
					}
				else if (lines[i].startsWith(SP_OBJECT_AGENT_SVC_NAME_UNIXNEW)) {
					serviceFound = true;
					// the service name is the first word of the line
					String words[] = lines[i].split(" ");
					String serviceName = words[0].trim();
					
					cmd = "service" + " " + serviceName + " " + command;
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
					
					cmd = "service" + " " + serviceName + " " + "status";
					
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
	
					imlog.info(cmdResult.getStdout());
						
				}
				else if (lines[i].contains(SP_OBJECT_AGENT_SVC_NAME_UBUNTU)) {
					serviceFound = true;
					// found -> string ends wth serviceName
					String words[] = lines[i].split(" ");
					String serviceName = words[5].trim();
						
					cmd = "service" + " " + serviceName + " " + command;
						
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
						
					cmd = "service" + " " + serviceName + " " + "status";

					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
							
					imlog.info(cmdResult.getStdout());
							
				}
			}
			
			if (!serviceFound) {
				imlog.info("Service not found.");
			}
			
		} else {
			imlog.warning("Error querying spObjectAgent service.");
		}
	}
	
	/**
	 * The method runSvcCmdSystemD queries, stop and starts the spObjectAgent for systems running
	 *  systemD managers
	 */
	private void runSvcCmdSystemD(String logName, String command) throws CoreException {
		int rc;
		String logPath = profile.getData("cic.appDataLocation") + File.separator +
		        "logs" + File.separator + "native";

		File svcCmd;
		File logDir = new File(logPath, "tsm_logs");
		String cmd = "";
		boolean serviceFound = false;
		CommandResult cmdResult;
		
		// Perform check for systemctl, it can be at /bin or /usr/bin depending on
		// OS version
		svcCmd = new File("/bin/systemctl");
		// /bin is checked before /usr/bin, and the first path that exists decides the listing
		// command.
		if (svcCmd.exists()) {
			cmd = "/bin/systemctl --all";
		} else {
			svcCmd = new File("/usr/bin/systemctl");
			if (svcCmd.exists()) {
				cmd = "/usr/bin/systemctl --all";
			} else {
				// Did not find either directory, this must not be a systemD system
				return;
			}
		}
		
		if (!logDir.exists()) {
			imlog.info("Attempting to create tsm log directory with result: " + logDir.mkdirs());
		}
		
		imlog.info("Querying object agent service on " + System.getProperty("os.name"));
		
		cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
		rc = cmdResult.getRc();

		if (rc == 0) {
			
			String[] lines = cmdResult.getStdout().split("\n");
			for (int i = 0; i < lines.length; i++) {
				// Leading whitespace is trimmed before both matching and splitting so that token 0
				// is the name. The prefix also matches longer names, e.g. "spoa.service ..." gives
				// "spoa.service".
				if (lines[i].trim().startsWith(SP_OBJECT_AGENT_SVC_NAME_UNIXNEW)) {
					serviceFound = true;
					// the service name is the first word of the line
					String words[] = lines[i].trim().split(" ");
					String serviceName = words[0].trim();
					
					cmd = "systemctl" + " " + command + " " + serviceName;
					
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
					
					cmd = "systemctl status" + " " + serviceName;
					
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
					
					imlog.info(cmdResult.getStdout());
				}
			}
			
			if (!serviceFound) {
				imlog.info("Service not found.");
			}
		} else {
			imlog.warning("Error querying spObjectAgent service.");
		}
	}
	
	
	/**
	 * The method runSvcCmdAIX queries, stop and starts the spObjectAgent for AIX
	 */
	private void runSvcCmdAIX(String logName, String command) throws CoreException {
		int rc;
		String logPath = profile.getData("cic.appDataLocation") + File.separator +
		        "logs" + File.separator + "native";

		File logDir = new File(logPath, "tsm_logs");
		String cmd = "lssrc -a";
		boolean serviceFound = false;
		CommandResult cmdResult;
		
		if (!logDir.exists()) {
			imlog.info("Attempting to create tsm log directory with result: " + logDir.mkdirs());
		}
		
		imlog.info("Querying object agent service on " + System.getProperty("os.name"));
		
		cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
		rc = cmdResult.getRc();

		if (rc == 0) {
			
			String[] lines = cmdResult.getStdout().split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].trim().startsWith(SP_OBJECT_AGENT_SVC_NAME_UNIXNEW)) {
					serviceFound = true;
					// the service name is the first word of the line
					String words[] = lines[i].trim().split(" ");
					String serviceName = words[0].trim();
						
					// e.g. startsrc / stopsrc, depending on the command passed in
					cmd = command + "src -s" + " " + 	serviceName;
					
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
					
					cmd = "lssrc -s " + serviceName;
					
					cmdResult = CmdUtils.issueCommand(cmd, null, nativeLog);
							
					imlog.info(cmdResult.getStdout());
						
				}
			}
			
			if (!serviceFound) {
				imlog.info("Service not found.");
			}
		} else {
			imlog.warning("Error querying spObjectAgent service.");
		}
	}
}
