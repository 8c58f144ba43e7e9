/*
 * Removes the DB2 copy bundled with the product as one step of an installer agent's install,
 * update and uninstall operations. run reads an action and a phase from its arguments, decides
 * whether DB2 must be removed, and takes the instance list either from the live system or from a
 * saved file. doDB2Uninstall then records per-instance details through saveInstanceInfo, stops and
 * drops the instances and DAS admins, runs the platform uninstaller, and deletes the db2 directory
 * only when that uninstaller succeeds. run fills the profile, nativeLog and phase fields that the
 * helpers read, so it must be called first.
 */
package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IMStatuses;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;
import com.syrerio.dsm.server.messages.Messages;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DB2Uninstall implements InstallConstants {

	private static final String pluginId = "com.syrerio.dsm.server.install.utils";
	/**
	 * Registry values read on Windows to find the product code; doDB2Uninstall tries the Server
	 * Edition key first and falls back to this Enterprise key.
	 */
	private static final String regKeyESE = "HKLM\\SOFTWARE\\IBM\\DB2\\InstalledCopies\\DB2TSM1\\DB2 Enterprise Server Edition\\CurrentVersion\\ProductCode";
	private static final String regKeyDB2 = "HKLM\\SOFTWARE\\IBM\\DB2\\InstalledCopies\\DB2TSM1\\DB2 Server Edition\\CurrentVersion\\ProductCode";

	private ILogger mylog = IMLogger.getLogger(getClass().getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);
	/**
	 * Stays null until run stores the context's profile; doDB2Uninstall and saveInstanceInfo
	 * dereference it.
	 */
	private IProfile profile = null;
	private PrintWriter nativeLog = null;

	private String action = null;
	/**
	 * Read by doDB2Uninstall to choose the failure message, so it must be set before any uninstall
	 * path runs.
	 */
	private String phase = null;

	/**
	 * Needs at least two arguments, action then phase, or it throws a CoreException. The action is
	 * matched case-insensitively, and an unknown action is only logged, with no exception.
	 */
	public void run(IInvokeContext context, String[] args, PrintWriter nativeLog) throws Exception {

		this.profile = context.getProfile();
		this.nativeLog = nativeLog;

		String installLocation = profile.getInstallLocation();

		// Retrieve the user's selected action
		if (args.length >= 1) {
			action = args[0];

			if (args.length >= 2) {
				phase = args[1];
				imlog.info("Action is: " + action);
				imlog.info("Phase is: " + phase);

				if (action.equalsIgnoreCase("uninstall")) {
					// A plain uninstall takes the instances currently on the system, while the
					// update and install paths read a previously saved list.
					HashSet<DB2Instance> instances = DB2Info.getInstanceListFromSystem(installLocation);
					doDB2Uninstall(installLocation, instances);
				} else if (action.equalsIgnoreCase("rollback")) {
					imlog.info("Rollback. Do nothing.");
				} else if (action.equalsIgnoreCase("update")) {
					// A true result from installDB2Release means the installed DB2 is removed now
					// so a newer release can be installed later.
					boolean uninstallDb2FirstAndInstallNewReleaseLater = DB2Info.installDB2Release(false, installLocation);
					if (uninstallDb2FirstAndInstallNewReleaseLater) {
						/*
						 * A new release is being installed over an older one, so DB2 is
						 * uninstalled first and installed afterwards.
						 */
						imlog.info("If installing a new release, uninstall DB2 first.");
						HashSet<DB2Instance> instances = DB2Info.getInstanceListFromFile();
						doDB2Uninstall(installLocation, instances);
					} else {
						if (DB2Info.getDB2Version().startsWith("11.1.1")) {
							HashSet<DB2Instance> instances = DB2Info.getInstanceListFromFile();
							saveInstanceInfo(profile.getOS(), installLocation, instances);
						}
					}
				} else if (action.equalsIgnoreCase("install")) {
					boolean uninstallPrevReleaseFirstAndInstallNewLater = DB2Info.installDB2Release(true, installLocation);
					if (uninstallPrevReleaseFirstAndInstallNewLater) {
						/*
						 * A new release is being installed over an older one, so the previous
						 * DB2 is uninstalled first and the new one installed afterwards.
						 */
						String defaultInstallDir = isWindows ? DB2Info.getWindowsInstallLocation() : "/opt/tivoli/tsm";
						imlog.info("Passing in previous install Location: " + defaultInstallDir);
						HashSet<DB2Instance> instances = DB2Info.getInstanceListFromFile();
						doDB2Uninstall(defaultInstallDir, instances);
					}
				} else {
					imlog.error("Unexpected action: " + action);
				}
			} else {
				imlog.error("Phase not passed into Db2Uninstall.  Returning error.");
				throw new CoreException(new Status(IStatus.ERROR, pluginId, "Phase not passed into DB2Uninstall.  Returning error."));
			}
		} else {
			imlog.error("No arguments passed into Db2Uninstall.  Returning error.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "No arguments passed into DB2Uninstall.  Returning error."));
		}
	}

	/**
	 * The steps run in a fixed order: instance details are saved while the instances still exist,
	 * then instances are stopped, then dropped, and only after that is the uninstaller run.
	 */
	private void doDB2Uninstall(String installLocation, HashSet<DB2Instance> instances) throws CoreException {
		int rc = 0;
		String os = profile.getOS();
		String dataDir = profile.getData("cic.appDataLocation");
		String logsDir = dataDir + File.separator + "logs";
		String nativeLogsDir = logsDir + File.separator + "native";

		String db2InstallDir = installLocation + File.separator + "db2";

		// The millisecond timestamp gives each run its own log name, such as
		// db2_uninstall_<millis>.log, in the tsm_logs folder under the native logs directory.
		String timeStamp = Long.toString(System.currentTimeMillis());
		String logFileName = "db2_uninstall_" + timeStamp + ".log";
		File logDir = new File(nativeLogsDir, "tsm_logs");
		File uninstallLogFile = new File(logDir, logFileName);
		String uninstallLogPath = uninstallLogFile.getAbsolutePath();
		String command = "";
		imlog.logEntry();

		// Save required information about the instances before beginning
		// Save instance names
		// Save instance HOME_DIR.0
		// Save VALUE of variables
		// Iterate of instances and save their databases
		saveInstanceInfo(os, installLocation, instances);

		// Stop all db2 instances to remove lock files on various directories
		DB2StartStopServiceHandler.stopAllInstances(os, installLocation, nativeLog);

		// Drop all instances and the DAS admins.
		rc = dropInstances(os, installLocation, instances);
		// A failed drop stops here, before the uninstaller runs, so the DB2 files stay on disk.
		if (rc != 0) {
			IStatus status = IMStatuses.ERROR.get(Messages.DropDB2InstancesFailedMsgNum, "", "", 0, Messages.DropDB2InstancesFailedMsg, new Object[] { nativeLogsDir });
			throw new CoreException(status);
		}

		if (isWindows) {
			/* Retrieve DB2 product ID from registry to uninstall from Windows. */
			String db2ProductCode = PlatformOperationsProvider.getProvider().regRead(regKeyDB2, false, 256);
			if (db2ProductCode == null) {
				db2ProductCode = PlatformOperationsProvider.getProvider().regRead(regKeyESE, false, 256);
			}

			// When neither registry key yields a product code, the failure message gets the logs
			// directory and an empty command.
			if (db2ProductCode == null) {
				throw new CoreException(IMStatuses.ERROR.get(Messages.DB2UninstallFailedMsgNum, "", "", 0, Messages.DB2UninstallFailedMsg, new Object[] { logsDir, "" }));
			}
			// msiexec.exe /x {product code} ... /qn ... /L*v+ "log file" ...
			String system32Dir = System.getenv("WINDIR") + File.separator + "system32";
			// msiexec runs with /x to remove the product, /qn for no user interface, and /L*v+ for
			// a verbose log appended to the uninstall log file.
			command = system32Dir + File.separator + "msiexec.exe " + //
					"/x " + db2ProductCode + " " + //
					"NO_POPUP=YES " + //
					"/qn " + //
					"MSIRESTARTMANAGERCONTROL=\"Disable\" " + //
					"/L*v+ \"" + uninstallLogPath + "\" " + //
					"REBOOT=ReallySupress";
		} else {
			// The db2_deinstall script under the db2 install directory is run with -a, and the log
			// is written to the path given after -l.
			command = db2InstallDir + File.separator + "install" + File.separator + "db2_deinstall -a -l " + uninstallLogPath;
		}

		// The log folder must exist before the uninstaller writes its log there; a failed mkdirs
		// is only logged.
		if (!logDir.exists()) {
			boolean logDirCreated = logDir.mkdirs();
			imlog.info("Attempted to create logsdir with result: " + logDirCreated);
		}

		// Removing an old file with the same name lets the later existence check reflect only this
		// run's log.
		if (uninstallLogFile.exists()) {
			boolean fileDeleted = uninstallLogFile.delete();
			imlog.info("Db2 Uninstall log exists.  Deleting with a result of :" + fileDeleted);
		}

		// Running uninstall command
		imlog.info("Db2 Uninstall Command: " + command);
		CommandResult uninstallCmdResult = CmdUtils.issueCommand(command, null, nativeLog);

		int uninstallRc = uninstallCmdResult.getRc();

		// Return codes 0, 1 and 3010 all count as success; for msiexec, 3010 means a reboot is
		// needed to finish.
		if (uninstallRc == 0 || uninstallRc == 1 || uninstallRc == 3010) {

			// Remove the db2 install directory.
			String cmd = isWindows ? "rmdir /q /s \"" + db2InstallDir + "\"" : "rm -rf \"" + db2InstallDir + "\"";

			// The removal's return code is only logged, so a failed directory delete does not fail
			// the uninstall.
			CommandResult rmDirCmdResult = CmdUtils.issueShellCommand(cmd, null, installLocation, null, nativeLog);
			int rmDirResult = rmDirCmdResult.getRc();
			imlog.info("Deleted db2 install directory with rc: " + rmDirResult);
		} else {
			IStatus status = null;
			// Unlike the action, the phase is compared case-sensitively; only the exact string
			// "install" selects the upgrade failure message.
			if (phase.equals("install")) {
				status = IMStatuses.ERROR.get(Messages.DB2UpgradeUninstallFailedMsgNum, "", "", 0, Messages.DB2UpgradeUninstallFailedMsg, new Object[] { uninstallLogFile.getAbsolutePath(), nativeLogsDir });
			} else {
				// The message points to the uninstall log when one was written, and to the native
				// logs folder otherwise.
				if (uninstallLogFile.exists()) {
					status = IMStatuses.ERROR.get(Messages.DB2UninstallFailedWithLogMsgNum, "", "", 0, Messages.DB2UninstallFailedWithLogMsg, new Object[] { uninstallLogFile.getAbsolutePath(), command });
				} else {
					status = IMStatuses.ERROR.get(Messages.DB2UninstallFailedMsgNum, "", "", 0, Messages.DB2UninstallFailedMsg, new Object[] { nativeLogsDir, command });
				}
			}

			imlog.info("Db2 Uninstall Failed.  Skipping Delete of Db2 directory.");
			// logExit is called before the throw so the entry and exit log records stay paired on
			// the failure path.
			imlog.logExit();
			throw new CoreException(status);
		}
		imlog.logExit();
	}

	/**
	 * For each instance, a failure to find the home directory skips every later step for that
	 * instance; any other failed step is logged and the loop goes on. A null or empty set saves
	 * nothing and writes no instance list.
	 */
	private void saveInstanceInfo(String os, String installLocation, HashSet<DB2Instance> instances) {
		int rc = 0;
		imlog.logEntry();
		if (instances != null && instances.size() > 0) {
			Iterator<DB2Instance> it = instances.iterator();
			while (it.hasNext()) {
				DB2Instance instance = it.next();
				String instanceName = instance.getInstanceName();

				rc = DB2Info.setInstanceHomeDirectory(os, installLocation, instance, nativeLog);
				if (rc != 0) {
					imlog.error("Error occurred setting instance home Directory for " + instanceName);
					continue; // if instance home directory cannot be found, we
								// will not get user profile or db path
				}

				rc = DB2Info.setVarsForInstance(instance, installLocation, nativeLog);
				if (rc != 0) {
					imlog.error("Error occurred setting vars for instance: " + instanceName);
				}

				rc = DB2Info.saveUserprofile(instance, nativeLog);
				if (rc != 0) {
					imlog.error("Error saving userprofile. Continuing...");
				}

				rc = DB2Info.saveUsercshrc(instance, nativeLog);
				if (rc != 0) {
					imlog.error("Error saving usercshrc. Continuing...");
				}

				rc = DB2Info.setDefaultDatabasePath(instance, installLocation, nativeLog);
				if (rc != 0) {
					imlog.error("Error occurred setting default database path for instance: " + instanceName);
				}

				// Set Instance Database info
				rc = DB2Info.setInstanceDatabaseInfo(instance, installLocation, nativeLog);
				// RC_NO_DATABASES_FOUND is a normal outcome, so it is logged as info and does not
				// reach the error check below.
				if (rc == RC_NO_DATABASES_FOUND) {
					imlog.info("No databases were found for instance: " + instanceName);
					continue;
				}
				if (rc != 0) {
					imlog.error("Error occurred querying databases for instance: " + instanceName);
				}
			}
			// Save Instance List to File
			DB2Info.saveInstanceList(instances);
		} else {
			imlog.info("No db2 instances found to save.");
		}
		imlog.logExit();
	} // saveInstanceInfo

	/**
	 * Drops instances until the first failure; the rest are not dropped, but the DAS drop is still
	 * tried. Example with three instances where the second fails: the third is skipped, dropDAS
	 * runs, and RC_COMMAND_FAILED is returned. A null or empty set returns 0 without any DAS drop.
	 */
	private int dropInstances(String os, String installLocation, HashSet<DB2Instance> instances) {
		int rc = 0;
		int instanceRc = 0;
		imlog.logEntry();
		if (instances != null && instances.size() > 0) {
			Iterator<DB2Instance> it = instances.iterator();
			while (it.hasNext()) {
				DB2Instance instance = it.next();
				rc = DB2Info.dropInstance(instance, installLocation, nativeLog);
				if (rc != 0) {
					imlog.error("Error " + rc + "occurred dropping instance: " + instance.getInstanceName());
					instanceRc = RC_COMMAND_FAILED;
					break;
				}
			}

			// Drop DAS admins
			rc = DB2Info.dropDAS(installLocation, nativeLog);
			if (rc == RC_NO_ADMINS_EXIST) {
				// 102 is an expected return code if no DAS admin exists.
				imlog.info("No DAS admins exist.");
				rc = 0;
			} else if (rc != 0) {
				imlog.warning("Error " + rc + " occurred issuing dasdrop command.");
				// A DAS failure is only logged as a warning and never fails the drop step.
				rc = 0;
			}
			// A failed instance drop is reported even though DAS errors are ignored
			if (instanceRc != 0) {
				rc = instanceRc;
			}
		}
		imlog.logExit();
		return rc;
	} // dropInstances

} // DB2Uninstall
