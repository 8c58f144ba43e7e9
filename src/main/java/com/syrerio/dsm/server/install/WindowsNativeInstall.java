/*
 * Runs a silent Windows setup.exe install from an extracts directory and turns its exit code into
 * an outcome. run checks and stores the three script arguments and the profile, builds a per-run
 * log file name, then calls install. install builds the setup.exe command line, runs it through
 * CmdUtils, and logs on success or throws a CoreException for any other exit code. The fields are
 * set in run and read in install, so install relies on run having been called first.
 */
package com.syrerio.dsm.server.install;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IMStatuses;
import com.ibm.cic.agent.core.api.IProfile;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;
import com.syrerio.dsm.server.messages.Messages;

import java.io.File;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WindowsNativeInstall implements InstallConstants {

	private ILogger mylog = IMLogger.getLogger(this.getClass().getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);
	
	private final static String pluginId = "com.syrerio.dsm.server.install.utils"; //$NON-NLS-1$
		
	// variables passed in from the install script
	private IProfile profile;
	private PrintWriter nativeLog;
	
	private String action;
	private String packageName;
	private String extractsDir;
	
	/**
	 * Run the native installation package
	 * 
	 * Expect arguments action, packageName, and extractsDir
	 * 
	 * @param context of the agent (not used)
	 * @param userData 'args': Arguments [action, packageName, extractsDir]
	 * @param nativeLog file handle in which to log output from native command execution
	 * @exception Exception
	 */
	public void run(IInvokeContext context, String[] userData, PrintWriter nativeLog) throws Exception {
		String logName = "";
		
		// Exactly three arguments are needed, so the three array reads below cannot go out of
		// bounds.
		if (userData.length != 3) {
			imlog.error("Expecting action, packageName, and extractsDir passed " +
			"into WindowsNativeInstall but received " + userData.length + " args.  " +
			"Returning error.");
			throw new CoreException(
					new Status(IStatus.ERROR, pluginId,
							"Incorrect number of arguments passed into " +
							 "WindowsNativeInstall.  Returning error."));
		}
		
		action = userData[0];
		packageName = userData[1];
		extractsDir = userData[2];
	
		// Milliseconds since the epoch give each run its own log file name, so repeated installs
		// do not overwrite one another's MSI log.
		String time = Long.toString(System.currentTimeMillis());
		
		profile = context.getProfile();
		this.nativeLog = nativeLog;
		
		// Path to the file that we will use to log command output
		
		logName = "tsm_" + packageName + "_" + time + ".log";
		
		// The action only changes the log name. For example, package "agent" with action
		// "rollback" gives "tsm_agent_<millis>.log.rollback", and the same install command still
		// runs.
		if (action.equalsIgnoreCase("rollback")) {			
	
			logName += ".rollback";
			
		}
		imlog.info("Action is: " + action);
		imlog.info("package_name is: " + packageName);
		imlog.info("Log Name is: " + logName);
		
		install(logName);
	}
	
	/**
	 * The method install runs setup.exe from the extracts directory silently
	 * 
	 * @param logName
	 * @exception CoreException
	 */
	private void install(String logName) throws CoreException {
		// The profile's install location becomes INSTALLDIR, and the app data location is the root
		// for the native logs.
		String installPath = profile.getInstallLocation();
		String logDirPath = profile.getData("cic.appDataLocation") + File.separator +
        "logs" + File.separator + "native";
		File logDir = new File(logDirPath, "tsm_logs");
		// This absolute path is embedded in the /l*v option, so setup.exe writes its verbose log
		// under tsm_logs.
		String logPath = logDir.getAbsolutePath() + File.separator + logName;
		IStatus status;
		int rc;
		
		// setup.exe /s /v"INSTALLDIR="c:\objectagent" RebootYesNo="No" REBOOT="Suppress" /qn"

		String commands = "\"" + extractsDir + File.separator + "setup.exe" + "\"" + " /s /v\"INSTALLDIR=" + '\\' + '\"' 
					+	installPath + '\\' + '\"' + " RebootYesNo=" + '\\' + '\"' + "No" + '\\' +'\"' + 
					" REBOOT=" + '\\' +'\"' + "Suppress" + '\\' +'\"' + 
					"  MSIRESTARTMANAGERCONTROL=" + "\"Disable\"" +" /qn /l*v \\\"" + logPath + "\\\"" + "\"";
		
		// The tsm_logs directory is created before the command runs so the log path above points
		// at an existing directory; the mkdirs result is only logged, not checked.
		if (!logDir.exists()) {
			imlog.info("Attempting to create tsm log directory with result: " + logDir.mkdirs());
		}
		
		imlog.info("Starting install on " + System.getProperty("os.name"));
		imlog.info("Install Path: " + installPath);
		imlog.info("Extracts Path: " + extractsDir);
		imlog.info("Install Command: " + commands );
		imlog.info("Package Name: " + packageName);
		imlog.info("Log Name: " + logName);
		
		CommandResult cmdResult = null;

		// The extracts directory is passed along with the command string, and exit details come
		// back in the CommandResult.
		cmdResult = CmdUtils.issueCommand(commands, extractsDir, nativeLog);
		
		rc = cmdResult.getRc();
		// Handle the rc here

		if (rc == 0) {
			imlog.info("Installation of the " + packageName + " was successful.");
		} else if (rc == 1618) {
				// Per this log message, exit code 1618 means another MSI install was running; it
				// becomes an ERROR status.
				imlog.info("Installation of the  " + packageName + " failed due to another MSI install running.");
				status = IMStatuses.ERROR.get(
						Messages.WindowsInstallRunningFailMsgNum, "", "", 0,
						Messages.WindowsInstallRunningFailMsg);
				throw new CoreException(status);
		} else if (rc == 3010) {
				// Exit code 3010 still throws a CoreException, but with a WARNING status, so the
				// caller sees the install as successful but needing a reboot.
				imlog.info("Installation of the " + packageName + " was successful, however a reboot is required.");
				status = IMStatuses.WARNING.get(
						Messages.WindowsRebootRequiredMsgNum, "", "", 0,
						Messages.WindowsRebootRequiredMsg);
				throw new CoreException(status);
		} else {
			// Every other nonzero code is an ERROR whose message carries logPath, pointing the
			// user at the verbose MSI log.
			status = IMStatuses.ERROR.get(Messages.WindowsInstallFailedMsgNum,
					"", "", 0, Messages.WindowsInstallFailedMsg, logPath);
			throw new CoreException(status);
		}
	}
}
