package com.syrerio.dsm.server.gskit;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/***************************************************************************
 * Installer plug in for gskit installation.
 * 
 * The following steps are performed by this plug-in
 * 1. Operating System is determined.
 * 2. The OS and arch are used to get the gskit install commands.
 * 3. If the operating system is win32, nothing is done.
 * 4. The install of gskit is performed. If a downlevel gskit is installed
 * (outside of AIX), it is uninstalled first.
 ***************************************************************************/

public class GskitInstall {
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	private ILogger mylog = IMLogger.getLogger(this.getClass()
			.getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);
	private static final String pluginId = "com.syrerio.dsm.server.install.utils";

	private IProfile profile;
	private PrintWriter nativeLog;
	private String os;
	private boolean isWindows;
	private String action;

	/** Calls doInstall when the action is install or update. **/
	public void run(IInvokeContext context, String[] args,
			java.io.PrintWriter nativeLog) throws Exception {
		profile = context.getProfile();
		this.nativeLog = nativeLog;
		this.os = profile.getOS();
		isWindows = os.equals("win32");

		if (args.length >= 1) {
			action = args[0];
			imlog.info("Action: " + action);
			// On an update the install still runs, but no new dependent is counted. Only a fresh
			// install raises the dependent count.
			boolean isUpdate = action.equalsIgnoreCase("update");

			if (isWindows) {
				imlog.warning("Nothing to do for windows");
			} else {
				if (context.getUnit() == null) {
					imlog.error("Installable Unit Version for GSKIT cannot be found");
					throw new CoreException(new Status(IStatus.ERROR, pluginId,
							"Installable Unit Version for GSKIT cannot be found"));
				} else {

					imlog.info("IU Name: " + context.getUnit().getName());
					imlog.info("IU Version: " + context.getUnit().getVersion());
					imlog.info("Gskit Version: "
							+ context.getUnit().getProperty("gskitVersion"));

					// gskitVersion must be a valid OSGi version string, otherwise the constructor
					// throws IllegalArgumentException.
					Version version = new Version(context.getUnit()
							.getProperty("gskitVersion"));

					// If we are performing an install (or update)
					if (action.equalsIgnoreCase("install")
							|| action.equalsIgnoreCase("update")) {
						imlog.info("Calling doInstall");
						doInstall(version);
						
						// The count changes only after doInstall returns, so a failed install,
						// which throws, leaves the stored count untouched.
						if (!isUpdate){
						// increment number of gskit dependents
						String numDependentsStr = profile.getUserData("user.TSM_GSKIT_DEPENDENTS");
						int numDependents = 0;
						if (numDependentsStr == null) {
							numDependents = 0;
						} else {
							// A stored value that is not a number counts as one existing
							// dependent, so it is stored as 2.
							try {
								numDependents = Integer.parseInt(numDependentsStr);
							} catch (Exception e) {
								imlog.info("NumDependents could not be parsed. Setting it to 1");
								numDependents = 1;
								// NFE should never happen. If it does, assume
								// there is one dependent
							}
						}

						// Absent count gives 1; "3" gives 4.
						numDependents = numDependents + 1;

						// Store the count in the profile.
						profile.setUserData("user.TSM_GSKIT_DEPENDENTS", numDependents + "");
						imlog.info("Set num gskit dependents to " + numDependents);
						}

					} else {
						imlog.info("Skipping install. Action was: " + action);
					}
				}
			}
		} else {
			// if no arguments passed in
			imlog.error("No arguments passed into GskitInstall.  Returing error.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId,
					"No arguments passed into GskitInstall."));
		}
		return;
	}

	/**
	 * The gskit is installed on the operating system if needed.
	 * 
	 * The gskit install will be performed if the GSKit is not installed or an
	 * older version of GSKit is installed.
	 * 
	 * The following steps will be followed: 1. Get the gskit install commands.
	 * 2. If the gskit is not installed, install is performed. 3. If the gskit
	 * is installed, but it is an older version, the gskit is uninstalled
	 * (except on AIX) and then installed. 4. If the gskit it installed and it
	 * is the same as or later then the version being installed, nothing is
	 * done.
	 */
	private void doInstall(Version version) throws CoreException {
		int rc = 0;
		Version installedVersionObj = null;
		String arch = profile.getArch(); // %ARCH%
		String installLocation = profile.getInstallLocation();
		String gskitTmpPath = installLocation + File.separator + "gskitTmp";

		// Correct the arch string if ppc64le is specified.
		if (arch.equals("ppc64le")) {
			// Command lookup receives "ppcle" for this architecture.
			arch = "ppcle";
		}
		imlog.info("Entry for arch: " + arch);

		// Get the operating system
		if (os == null || os.length() <= 0) {
			imlog.info("OS is null");
			// GskitInfo receives an empty string, never null, for an unknown OS.
			os = ""; // Use an empty string when the OS is not known
		} else {
			imlog.info("OS: " + os);
		}
		imlog.info("arch: " + arch + " gskitTempPath: "
				+ gskitTmpPath + " verToInstall: " + version + "nativeLog: "
				+ nativeLog);

		// Get the normal install for the passed in version.
		String[] installCmds = GskitInfo.getInstallCmds(os, arch,
				gskitTmpPath, version, nativeLog);
		String[] uninstallCmds = null;

		// Determine if gskit is installed
		boolean isGskitInstalled = GskitInfo.isGskitInstalled(version, os,
				nativeLog);

		boolean doUninstall = false;
		boolean doInstall = true;

		imlog.info("Gskit installed? " + isGskitInstalled);
		// If gskit is installed, check the version to determine what installs
		// need to be done
		if (isGskitInstalled) {
			// The installed version is looked up by the major and minor parts of the target
			// version, e.g. "8" and "0" for 8.0.55.
			String installedVersion = GskitInfo.getInstalledVersion(os, version.getMajor() + "", version.getMinor()+"", nativeLog);
			boolean isInstalledGskitDownlevel = GskitInfo.isInstalledGskitDownlevel(os, installedVersion, version);

			String modifiedVersion = installedVersion.replace('-', '.');
			installedVersionObj = new Version(modifiedVersion);

			imlog.info("Same version of gskit already installed. Installed Version: " + installedVersion);

			// If the installedVersion is downlevel, then the gskit will be
			// uninstalled and the install performed
			if (isInstalledGskitDownlevel) {
				// On AIX the install upgrades the downlevel copy in place.
				if (os.equalsIgnoreCase("aix")){
					// On AIX the install updates the downlevel version, no uninstall needed.
					doUninstall = false;
					imlog.info(" GSKit will be updated.");
				} else {

					doUninstall = true;
					uninstallCmds = GskitInfo.getForceUninstallCmds(os, arch,
							installedVersion);
					imlog.info("Gskit is downlevel. An uninstall is required.");
				}
			} else {
				imlog.info("GSKIT is the correct level or later");
				// Same or later level: no commands run.
				doInstall = false;
			}
		} else {
			// gskit is not installed. doInstall is true.
		}

		if (doInstall) {
			imlog.info("Installing gskit...");
			if (doUninstall) {
				imlog.info("Issuing gskit uninstall commands");
				if (uninstallCmds != null) {
					// The loop stops at the first non-zero return code. That code also skips the
					// whole install loop below and leads to the exception after it.
					for (int i = 0; i < uninstallCmds.length && rc == 0; i++) {
						rc = CmdUtils.issueCommand(uninstallCmds[i], gskitTmpPath,
								nativeLog).getRc();
						if (rc != 0) {
							imlog.error("Non-zero return code from command. Exiting");
						}
					}
				} else {
					// With no uninstall commands, nothing is removed and the install commands
					// below still run.
					imlog.error("Uninstall Commands are null!");

				}
			}
			imlog.info("Issuing gskit install commands.");
			for (int i = 0; i < installCmds.length && rc == 0; i++) {
				rc = CmdUtils.issueCommand(installCmds[i], gskitTmpPath, nativeLog)
						.getRc();
				if (rc != 0) {
					imlog.error("Non-zero return code from command. Exiting");
				}
			}
			if (rc != 0) {
				throw new CoreException(new Status(IStatus.ERROR, pluginId,
						"Error occurred during gskit install."));
			}
			// set the new value in the user data section
			profile.setUserData("user.TSM_GSKIT_INSTALLED_VERSION", version.toString());
		} else {
			imlog.info("Skipping gskit install.");
			// The gskit wasn't installed, but the installed version needs to
			// be set.
			// Use the installed version because that version should work
			profile.setUserData("user.TSM_GSKIT_INSTALLED_VERSION", installedVersionObj.toString());
		}

	}

}
