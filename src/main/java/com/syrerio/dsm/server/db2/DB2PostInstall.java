/*
 * Runs a post-install step that takes one argument, install or update. On non-Windows hosts it may
 * first repoint DB2's bundled gskit directory at the system GSKit, and then it rebuilds the DB2
 * instances saved earlier. run stores the profile, native log writer, OS and action in fields that
 * the private methods read, so it must be called before any of them. Each instance goes through
 * recreate, default path, user profile, cshrc, variables, catalog, start, upgrade and stop. Every
 * failure adds a warning to the shared DB2Info.db2PostInstallStatusObjects list and writes manual
 * recovery commands to the native log. doPostInstall deletes the info files when that list is
 * empty, and otherwise throws a CoreException that carries every collected status.
 */
package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IMStatuses;
import com.ibm.cic.agent.core.api.IProfile;
import com.syrerio.dsm.server.gskit.GskitInfo;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;
import com.syrerio.dsm.server.messages.Messages;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Implementing InstallConstants is what lets isWindows, NEW_LINE, RC_COMMAND_FAILED and
 * RC_INSTANCE_EXISTS be used here unqualified.
 */
public class DB2PostInstall implements InstallConstants {
	// Logging class
	private ILogger mylog = IMLogger.getLogger(getClass().getCanonicalName());
	/**
	 * All logging in this class goes through this wrapper around mylog.
	 */
	private LogUtils imlog = new LogUtils(mylog);
	/**
	 * Used as the plugin id of both the argument-count error thrown by run and the MultiStatus
	 * thrown by doPostInstall.
	 */
	private static final String pluginId = "com.syrerio.dsm.server.install.utils";
	/**
	 * These four fields stay null until run assigns them, and every later private method depends
	 * on them.
	 */
	private IProfile profile = null;
	private PrintWriter nativeLog = null;
	private String action = null;
	private String os = null;

	public DB2PostInstall() {
		super();
	}

	public void run(IInvokeContext ctx, String[] args, PrintWriter nWriter)
			throws Exception {

		// Profile, writer and OS are stored first because the symlink step below already reads os
		// and nativeLog through the fields.
		profile = ctx.getProfile();
		nativeLog = nWriter;

		os = profile.getOS();

		// Exactly one argument is accepted; a null array would throw NullPointerException here
		// rather than the CoreException.
		if (args.length != 1) {
			imlog.error("Invalid call to DB2PostInstall.  1 argument is required.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId,
					"Wrong number of arguments were provided to DB2PostInstall "));
		}
		// The action is matched case-insensitively below; any value other than install or update
		// still gets the symlink step but no post-install work.
		action = args[0];

		String db2Version = DB2Info.getDB2Version();

		// On non-Windows systems, point DB2's gskit directory at the system GSKit
		if (!isWindows) {
			// For any OS other than aix or linux both helpers return null, which makes
			// createGSKitSymlink log and return without touching the file system.
			createGSKitSymlink(profile, getGSKitPath(os), getGSKitVersion(os));
		}

		if (action.equalsIgnoreCase("install")) {
			imlog.info("This is an install");
			// getUnit can be null, and in that case the unit and version logging is skipped
			// entirely.
			if (ctx.getUnit () != null) {
				imlog.info("IU Name: " + ctx.getUnit().getName());
				imlog.info("IU Version: " + ctx.getUnit().getVersion());
				imlog.info("DB2 Version: " + db2Version);
			}
			// Exceptions from doPostInstall, including the warnings CoreException, propagate out
			// of run unchanged.
			doPostInstall(true, db2Version);
		} else if (action.equalsIgnoreCase("update")) {
			doPostInstall(false, db2Version);
		}
	}

	/**
	 * Uses exact, case-sensitive matches on the OS string; any other value, such as win32, yields
	 * null, and the result is logged either way.
	 */
	private String getGSKitPath(String os) {
		String gskitPath = null;
		if (os.equals("aix"))
			gskitPath = "/usr/opt/ibm/gsk8_64/lib64";
		else if (os.equals("linux"))
			gskitPath = "/usr/local/ibm/gsk8_64/lib64";
		imlog.info("GSKit Path set to: " + gskitPath);
		return gskitPath;
	}

	/**
	 * Returns the GSKit version DB2 expects for aix or linux, or null for any other OS string,
	 * using the same matching as getGSKitPath.
	 */
	private String getGSKitVersion(String os) {
		String gskitVersion = null;
		if (os.equals("aix"))
			gskitVersion = "8.0.55.4";
		else if (os.equals("linux"))
			gskitVersion = "8.0.55.14";
		imlog.info("DB2 GSKit Version set to: " + gskitVersion);
		return gskitVersion;
	}

	private void createGSKitSymlink(IProfile profile, String gskitPath,
			String gskitVersion) {
		// The recorded installed GSKit version comes from profile user data; when it is absent,
		// downLevel stays false and no link is made.
		String tsmGskitInstalledVersionStr = profile
				.getUserData("user.TSM_GSKIT_INSTALLED_VERSION");
		// OSGi Version throws IllegalArgumentException for a malformed string, and that exception
		// is not caught here, so it ends run.
		boolean downLevel = gskitVersion != null && tsmGskitInstalledVersionStr != null
				&& GskitInfo.isInstalledGskitDownlevel(os, gskitVersion,
						new Version(tsmGskitInstalledVersionStr));
		// The link is replaced only on aix or linux, only when the installed GSKit version is
		// recorded, and only when GskitInfo reports the installed GSKit as down-level against the
		// version DB2 expects.
		if (gskitPath == null || gskitVersion == null || !downLevel) {
			imlog.info("Did not createGSKitSymlink: " + gskitPath + " "
					+ gskitVersion + " " + downLevel);
			return;
		}
		String installLocation = profile.getInstallLocation();
		// For example, installLocation /opt/app gives /opt/app/db2/lib64/gskit.
		String dbGskitLink = String.format("%s/db2/lib64/gskit",
				installLocation);
		String removeSymlinkCmd = String.format("/bin/rm %s", dbGskitLink);
		String testLinkCmd = String.format("/bin/test -L %s", dbGskitLink);
		String createSymlinkCmd = String.format("/bin/ln -s %s %s", gskitPath,
				dbGskitLink);

		boolean linkExists = false;
		File symlink = new File(dbGskitLink);
		// test -L exits 0 for any symbolic link, even a dangling one, while File.isDirectory
		// follows links, so the rc check is what classifies a link to a directory as a link.
		int rc = CmdUtils.issueCommand(testLinkCmd, null, nativeLog).getRc();

		// only a real directory (not a symlink) is moved aside
		if (!symlink.isDirectory() || rc == 0)
			linkExists = true;
		if (!linkExists) {
			// it's not a symlink, rename it
			Long timeStamp = (new Date()).getTime();
			// The current time in milliseconds is appended directly to the name with no separator,
			// which keeps the old directory beside the new link.
			symlink.renameTo(new File(dbGskitLink + timeStamp.toString()));
		} else {
			// it's a symlink (maybe broken) or not a directory, remove it
			rc = CmdUtils.issueCommand(removeSymlinkCmd, null, nativeLog).getRc();
			imlog.info("Remove db2 gskit symlink returned rc: " + rc);
		}
		// create the symlink
		rc = CmdUtils.issueCommand(createSymlinkCmd, null, nativeLog).getRc();
		imlog.info("Create gskit symlink returned rc: " + rc);
	}

	private void doPostInstall(boolean installType, String db2Version)
			throws CoreException {
		// installType and db2Version do not steer anything in this method; both install and update
		// run the same steps.
		String installLocation = profile.getInstallLocation();

		imlog.logEntry();
		imlog.info("InstallLocation: " + installLocation);
		// This path is built the same way as in redefineInstances and is passed as the message
		// argument telling the user where to look.
		String thisNativeLogDir = profile.getData("cic.appDataLocation")
				+ File.separator + "logs" + File.separator
				+ "native";

		// Both calls share one try, so an exception from redefineInstances also skips
		// setDB2GRPLOOKUP. An exception is logged and reported as a warning, which keeps the info
		// files.
		try {
			redefineInstances(os, installLocation);
			DB2Info.setDB2GRPLOOKUP(installLocation, nativeLog);
		} catch (Exception e) {
			imlog.error("redefine instances had an exception:");
			imlog.error(e);
			DB2Info.db2PostInstallStatusObjects.add(IMStatuses.WARNING.get(
					Messages.DB2SuccessWithWarningMsgNum, "", "", 0,
					Messages.DB2SuccessWithWarningMsg,
					new Object[] { thisNativeLogDir }));
		}

		// Runs whether or not the block above failed.
		DB2Info.copyInstanceConfig(nativeLog);

		try {
			// Failures here are only logged as warnings and never added to the status list, so
			// they cannot block the info-file deletion.
			CmdUtils.clearConnections();
		} catch (Exception e) {
			imlog.warning("clearConnections had an exception");
			imlog.warning(e);
		}

		// The list is a static field on DB2Info that redefineInstances fills, and it being empty
		// is the sole success test.
		if (DB2Info.db2PostInstallStatusObjects.size() == 0) {
			// Delete info files
			imlog.info("Deleting info files");
			// Deletion failures are logged only, and the method still returns normally.
			try {
				DB2Info.deleteXMLFile();
				DB2Info.deleteObjectFile();
			} catch (Exception e) {
				imlog.warning("An exception was thrown deleting the xml/obj files.");
				imlog.warning(e);
			}
			imlog.logExit();
			return;
		} else {
			// With at least one element, toArray allocates a correctly sized array, so the
			// length-1 argument only supplies the element type.
			IStatus[] stati = DB2Info.db2PostInstallStatusObjects
					.toArray(new IStatus[1]);
			// IStatus.OK fills the code argument; the constructor takes the severity from the
			// children, which makes it WARNING here.
			MultiStatus ms = new MultiStatus(pluginId, IStatus.OK,
					stati, "Warnings", null);
			// Throwing on this path leaves the XML and object info files in place.
			throw new CoreException(ms);
		}
	}

	/*
	 * Recreates the instances recorded in the instance file and restores their
	 * configuration. Without recorded instances, the system instances are
	 * updated instead.
	 */
	private void redefineInstances(String os, String installLocation) {
		// Get the previous instances and redefine
		HashSet<DB2Instance> instances = DB2Info.getInstanceListFromFile();
		// These locals are reused across loop iterations, and rc holds the result of whichever
		// step ran last.
		String user = null;
		String name = null;
		String homeDir = null;
		// Passed into every warning so each message points the user at the native log directory.
		String nativeLogDir = profile.getData("cic.appDataLocation")
				+ File.separator + "logs" + File.separator
				+ "native";
		String pwd = null;
		String instanceInfo = null;
		int rc = 0;

		// HashSet iteration order is undefined, so instances are processed in no fixed order.
		for (DB2Instance instance : instances) {
			name = instance.getInstanceName();
			user = instance.getInstanceUser();
			homeDir = instance.getInstanceHomeDir();

			imlog.info("name: " + name);
			imlog.info("user: " + user);
			imlog.info("homeDir: " + homeDir);
			imlog.info("SkipInstanceUpdate value: " + instance.skipInstanceUpgrade());

			// A skipped instance adds no status and runs no commands.
			if (instance.skipInstanceUpgrade()) {
				imlog.info ("Skipping " + name);
				continue;
			}
			// The checks for name, user, password and home dir each add a CreateDB2InstancesFailed
			// warning and skip the instance before any command runs.
			if (name == null || name.equals("")) {
				imlog.error("Found an instance without a name, user is " + user);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.CreateDB2InstancesFailedMsgNum, "", "",
								0, Messages.CreateDB2InstancesFailedMsg,
								new Object[] {
										instance.getInstanceName(),
										nativeLogDir })));
				continue;
			}
			if (user == null || user.equals("")) {
				imlog.error("Found an instance without a user - " + name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.CreateDB2InstancesFailedMsgNum, "", "",
								0, Messages.CreateDB2InstancesFailedMsg,
								new Object[] {
										instance.getInstanceName(),
										nativeLogDir })));
				continue;
			}
			// pwd is assigned even on non-Windows hosts, but a password is required only on
			// Windows and only for users other than LocalSystem; for example, a Windows user with
			// an empty password is rejected, while any non-Windows user passes.
			if (((pwd = instance.getPassword()) == null || pwd.equals(""))
					&& isWindows && !user.equals("LocalSystem")) {
				imlog.error("Found an instance without a password " + name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.CreateDB2InstancesFailedMsgNum, "", "",
								0, Messages.CreateDB2InstancesFailedMsg,
								new Object[] {
										instance.getInstanceName(),
										nativeLogDir })));
				continue;
			}
			// On non-Windows hosts a missing home dir is looked up instead of rejected; rc2 starts
			// at -1, so it counts as a failure unless the call returns 0.
			if (!isWindows
					&& (homeDir == null || homeDir.equals(""))) {
				int rc2 = -1;
				try {
					rc2 = DB2Info.setInstanceHomeDirectory(os, installLocation,
							instance, nativeLog);
				} catch (Exception e) {
					rc2 = RC_COMMAND_FAILED;
					imlog.warning("An exception was thrown setting the home directory for "
							+ name);
					imlog.warning(e);
				}
				if (rc2 != 0) {
					imlog.error("Found an instance without a home dir " + name);
					DB2Info.db2PostInstallStatusObjects
							.add((IMStatuses.WARNING.get(
									Messages.CreateDB2InstancesFailedMsgNum,
									"", "", 0,
									Messages.CreateDB2InstancesFailedMsg,
									new Object[] {
											instance.getInstanceName(),
											nativeLogDir })));
					continue;
				}
				homeDir = instance.getInstanceHomeDir();
			}
			// This result decides the path: RC_INSTANCE_EXISTS runs only db2updv111 and skips the
			// rest, any other nonzero value is a failure, and 0 continues with the per-instance
			// steps.
			try {
				rc = DB2Info.recreateInstance(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown recreating the instance "
						+ name);
				imlog.warning(e);
			}

			if (rc == RC_INSTANCE_EXISTS) {
				imlog.info("Instance Already exists");
				// The db2updv111 result is only logged and never becomes a status.
				int rc2 = DB2Info.db2updv111(instance, installLocation,
						nativeLog);
				imlog.info("db2updv111 rc: " + rc2);
				continue;
			} else if (rc != 0) {
				imlog.error("Error " + rc
						+ " occurred recreating db2 instance " + name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.CreateDB2InstancesFailedMsgNum, "", "",
								0, Messages.CreateDB2InstancesFailedMsg,
								new Object[] {
										instance.getInstanceName(),
										nativeLogDir })));
				// The full instance description is dumped so the user can recreate the instance by
				// hand.
				instanceInfo = "CMDMSG: Instance info for " + name + NEW_LINE;
				nativeLog.write(instanceInfo);
				nativeLog.write(instance.toInstanceString() + NEW_LINE);
				nativeLog.write(NEW_LINE + NEW_LINE);
				continue;
			}

			// From here on, each step runs whatever the previous one returned; a failure adds its
			// own warning and writes the command to redo that step by hand.
			try {
				rc = DB2Info.redefineDefaultDBPath(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown setting the default db path for instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred setting dftdbpath for instance " + name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.DB2DefaultDBPathWarningMsgNum, "", "",
								0, Messages.DB2DefaultDBPathWarningMsg,
								new Object[] {
										name, nativeLogDir })));
				instanceInfo = "CMDMSG: The default database path for instance "
						+ name
						+ " could not be set.  To set it issue the following command:"
						+ NEW_LINE;
				nativeLog.write(instanceInfo);
				// For example, a default path of /db2data produces the line db2 update dbm cfg
				// using DFTDBPATH /db2data.
				nativeLog.write("db2 update dbm cfg using DFTDBPATH "
						+ instance.getDefaultDbPath() + NEW_LINE);
				nativeLog.write(NEW_LINE + NEW_LINE);
			}

			try {
				rc = DB2Info.recreateUserProfile(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown setting the userprofile for instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred recreating userprofile for instance "
						+ name);
				// Both the userprofile and cshrc failures use DB2UserProfileWarning, with the home
				// dir as the second message argument.
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.DB2UserProfileWarningMsgNum, "", "", 0,
								Messages.DB2UserProfileWarningMsg,
								new Object[] {
										name, instance
												.getInstanceHomeDir(),
										nativeLogDir })));
				instanceInfo = "CMDMSG: The userprofile failed to be written.  Please update it with the following content:"
						+ NEW_LINE;
				nativeLog.write(instanceInfo);
				for (String line : instance.getUserprofile()) {
					nativeLog.write(line + NEW_LINE);
				}
				nativeLog.write(NEW_LINE + NEW_LINE);
			}

			try {
				rc = DB2Info.recreateUserCshrc(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown setting the usercshrc for instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred recreating user cshrc for instance "
						+ name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.DB2UserProfileWarningMsgNum, "", "", 0,
								Messages.DB2UserProfileWarningMsg,
								new Object[] {
										name,
										instance.getInstanceHomeDir(),
										nativeLogDir })));
				// The expected cshrc lines are written one per line so they can be pasted into the
				// file.
				instanceInfo = "CMDMSG: The usercshrc failed to be written.  Please update it with the following content:"
						+ NEW_LINE;
				nativeLog.write(instanceInfo);
				for (String line : instance.getUsercshrc()) {
					nativeLog.write(line + NEW_LINE);
				}
				nativeLog.write(NEW_LINE + NEW_LINE);
			}

			try {
				rc = DB2Info.redefineInstanceVars(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown setting the instance vars for instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred recreating user cshrc for instance "
						+ name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.DB2InstanceVarWarningMsgNum, "", "", 0,
								Messages.DB2InstanceVarWarningMsg,
								new Object[] {
										name, nativeLogDir })));
				// The user is named because db2set has to be run as the instance owner.
				instanceInfo = "CMDMSG: The instance variables failed to be set. Please issue the following commands as "
						+ instance.getInstanceUser() + ":" + NEW_LINE;
				nativeLog.write(instanceInfo);
				for (String line : instance.getInstanceVars()) {
					// Each stored variable line is prefixed with db2set to form a runnable
					// command.
					nativeLog.write("db2set " + line + NEW_LINE);
				}
				nativeLog.write(NEW_LINE + NEW_LINE);
			}

			try {
				rc = DB2Info.catalogDatabases(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown cataloging database(s) for instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred cataloging the databases for instance "
						+ name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.DB2CatalogWarningMsgNum, "", "", 0,
								Messages.DB2CatalogWarningMsg, new Object[] {
										name, nativeLogDir })));
				instanceInfo = "CMDMSG: The databases for "
						+ name
						+ " could not be set.  To catalog the database(s) issue the following commands as "
						+ instance.getInstanceUser() + ":" + NEW_LINE;
				nativeLog.write(instanceInfo);
				for (DB2Database db : instance.getDatabases()) {
					// For example, database SAMPLE in directory /db2data gives db2 catalog SAMPLE
					// on /db2data.
					nativeLog.write("db2 catalog " + db.getDatabaseName() + " on "
							+ db.getDatabaseDirectory() + NEW_LINE);
				}
				nativeLog.write(NEW_LINE + NEW_LINE);
			}

			try {
				// Start and stop failures are only logged and never added as statuses, so the
				// upgrade below is still attempted after a failed start.
				rc = DB2StartStopServiceHandler.startDB2Instance(instance,
						installLocation, nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown starting instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred starting db2 instance " + name);
			}

			try {
				rc = DB2Info.upgradeDatabase(instance, installLocation,
						nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown upgrading the databases for instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred upgrading the databases for instance "
						+ name);
				DB2Info.db2PostInstallStatusObjects
						.add((IMStatuses.WARNING.get(
								Messages.DB2UpgradeWarningMsgNum, "", "", 0,
								Messages.DB2UpgradeWarningMsg, new Object[] {
										name, nativeLogDir })));
				instanceInfo = "CMDMSG: The databases for "
						+ name
						+ " could not be set.  To catalog the database(s) issue the following commands as "
						+ instance.getInstanceUser() + ":" + NEW_LINE;
				nativeLog.write(instanceInfo);
				for (DB2Database db : instance.getDatabases()) {
					// One db2 upgrade line is written per database of the instance.
					nativeLog.write("db2 upgrade " + db.getDatabaseName()
							+ NEW_LINE);
				}
				nativeLog.write(NEW_LINE + NEW_LINE);
			}

			try {
				// The stop runs even when the upgrade failed.
				rc = DB2StartStopServiceHandler.stopDB2Instance(instance,
						installLocation, nativeLog);
			} catch (Exception e) {
				rc = RC_COMMAND_FAILED;
				imlog.warning("An exception was thrown stopping the instance "
						+ name);
				imlog.warning(e);
			}
			if (rc != 0) {
				imlog.warning("Error " + rc
						+ " occurred stopping db2 instance " + name);
			}
		}

		// The fallback runs only when the file held no instances at all, not when it held
		// instances that were all skipped.
		if (instances.size() == 0) {
			// Without recorded instances, the system instance could still
			// need to be updated.
			for (DB2Instance instance : DB2Info.getInstanceListFromSystem(installLocation)) {

				// Get the home directory.
				rc = DB2Info.setInstanceHomeDirectory(os, installLocation,
						instance, nativeLog);
				imlog.info("setInstanceHomeDirectory rc: " + rc);

				// Get all database information.
				rc = DB2Info.setInstanceDatabaseInfo(instance, installLocation,
						nativeLog);
				imlog.info("setInstanceDatabaseInfo rc: " + rc);

				// In this fallback every return code is only logged, and no statuses are added.
				rc = DB2Info.db2updv111(instance, installLocation, nativeLog);
				imlog.info("System instance db2updv111 rc: " + rc);

			}

		}

		return;
	}
}
