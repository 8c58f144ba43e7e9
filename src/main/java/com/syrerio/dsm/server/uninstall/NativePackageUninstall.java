package com.syrerio.dsm.server.uninstall;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.tivoli.remoteaccess.LocalUNIXProtocol;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Removes a native package during install, choosing the check and remove commands by the profile
 * OS.
 */
public class NativePackageUninstall implements InstallConstants
{
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private ILogger mylog = IMLogger.getLogger(getClass().getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);

	
	private static final String pluginId = "com.syrerio.dsm.server.install.utils";
	
	//Mapping of OSes to uninstallation command formats
	private static final String RPM_PKG_UNINSTALL_CMD = "/bin/rpm -e --nodeps %s";
	private static final String DEB_PKG_UNINSTALL_CMD = "/usr/bin/dpkg -r %s";
	private static final String HPUX_PKG_UNINSTALL_CMD = "/usr/sbin/swremove -x mount_all_filesystems=false %s";
	private static final String SOLARIS_PKG_UNINSTALL_CMD = "/usr/sbin/pkgrm -n -a %s %s"; //Need to provide admin file
	private static final String AIX_PKG_UNINSTALL_CMD = "/usr/lib/instl/sm_inst installp_cmd -ugf %s";

	//Mapping of OSes to installation check command formats
	private static final String RPM_PKG_CHECK_CMD = "/bin/rpm -q %s";
	private static final String DEB_PKG_CHECK_CMD = "/usr/bin/dpkg-query -l %s";
	private static final String HPUX_PKG_CHECK_CMD = "/usr/sbin/swlist -v -a revision %s";
	private static final String SOLARIS_PKG_CHECK_CMD = "/usr/bin/pkginfo -l %s";
	private static final String AIX_PKG_CHECK_CMD = "/usr/bin/lslpp -lqc %s";

    private IProfile profile;
    private PrintWriter nativeLog = null;

	private String action;
    private String packageID;


	/**
	 * Entry point of the action; uninstalls the native package only for the 'install' action.
	 */
	public void run(IInvokeContext context, String[] args, PrintWriter nativeLog) throws Exception
	{
		profile = context.getProfile();
		this.nativeLog = nativeLog; //Get reference to the log file from Installation Manager
		
		// Exactly two arguments are expected: the action, then the package ID. Any other count
		// fails the action.
		if (args.length == 2) {
			
			action = args[0];
			packageID = args[1];
			
			imlog.info("Action is: " + action);
			imlog.info("packageID is: " + packageID);

			if (action.equalsIgnoreCase("uninstall")) {
				imlog.info("Action is uninstall. Do nothing.");		//Do nothing for uninstall
			} else if (action.equalsIgnoreCase("rollback")) {
				imlog.info("Action is rollback. Do nothing.");		//Do nothing for rollback
			} else if (action.equalsIgnoreCase("update")) {
				imlog.info("Action is update. Do nothing.");		//Do nothing for update
			} else if (action.equalsIgnoreCase("install")) {
				imlog.info("Action is install. Running uninstall of native packages.");
				uninstall(packageID);		//Only do the uninstall for the 'install' action
			} else {
				imlog.error("Unexpected action: " + action);
			}
		} else {
			imlog.error("Expecting action and packageID passed into NativePackageUninstall but received " + args.length + " args.  Returning error.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "Incorrect number of arguments passed into NativePackageUninstall.  Returning error."));
		}
	}
	
	/**
	 * Check if package is installed.  If so uninstall, otherwise skip uninstallation and continue
	 */
	private void uninstall(String pkgToUninstall) throws CoreException
	{
		String theOS = profile.getOS();
		
		// OS names must match the profile values exactly. An unrecognized OS is only logged and
		// the action continues, while Windows fails the action.
		if (theOS.equals("linux")) {
			//Native package uninstall is skipped on Ubuntu
			if (isUbuntu()) {
				imlog.info("Skipping uninstall for Ubuntu");
			} else {
				// Any Linux other than Ubuntu uses the rpm commands.
				uninstall(pkgToUninstall, RPM_PKG_CHECK_CMD, RPM_PKG_UNINSTALL_CMD);		
			}
		} else if (theOS.equals("hpux")) {
			uninstall(pkgToUninstall, HPUX_PKG_CHECK_CMD, HPUX_PKG_UNINSTALL_CMD);
		} else if (theOS.equals("solaris")) {
			uninstall(pkgToUninstall, SOLARIS_PKG_CHECK_CMD, SOLARIS_PKG_UNINSTALL_CMD);
		} else if (theOS.equals("aix")) {
			uninstall(pkgToUninstall, AIX_PKG_CHECK_CMD, AIX_PKG_UNINSTALL_CMD);
		} else if (theOS.equals("win32")) {
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "NativePackageUninstall not supported on Windows"));
		} else {
			imlog.error("Unrecognized os: " + theOS);
		}
	}

	/**
	 * Issue a command to check if the package is installed.  If so, issue a command to uninstall it.
	 * @throws CoreException if the package is still installed after a failed uninstall
	 */
	private void uninstall(String pkg, String pkgCheckCmdFormat, String pkgUninstallCmdFormat) throws CoreException
	{
		String theOS = profile.getOS();
		String cmd;
		CommandResult result;
		
		imlog.info("Checking if " + pkg + " is installed");
		
		cmd = String.format(pkgCheckCmdFormat, pkg);
		result = CmdUtils.issueCommand(cmd, null, nativeLog);
		// A zero rc from the check command means the package is installed. Any other rc is taken
		// as not installed and skips removal.
		int rc = result.getRc();
		
		//Run the uninstall only if the package is installed
		if (rc == 0) {
			imlog.info(pkg + " installed, running uninstall");
			
			if (theOS.equals("solaris")) {
				File adminFile = generateSolarisAdminFile();
				// The Solaris format takes two values: the admin file path first, then the
				// package.
				cmd = String.format(pkgUninstallCmdFormat, adminFile, pkg);
				
			} else {
				cmd = String.format(pkgUninstallCmdFormat, pkg);
			}
			
			result = CmdUtils.issueCommand(cmd, null, nativeLog);
			rc = result.getRc();
			
			// 3010 is accepted as success along with 0.
			if (rc == 0 || rc == 3010) {
				//Package is successfully uninstalled
			} else {
				imlog.error("Uninstall of package " + pkg + " failed.  RC:" + rc);
				
				//Check if package is still installed.  If successfully uninstalled while returning a non-zero rc then just continue. Must fail only if still installed.
				imlog.info("After failed uninstall attempt: check if " + pkg + " is still installed");
				// The check command is formatted inline so that cmd still holds the uninstall
				// command quoted in the error below.
				result = CmdUtils.issueCommand(String.format(pkgCheckCmdFormat, pkg), null, nativeLog);
				rc = result.getRc();
				
				// The action fails only if the package is still installed. A nonzero uninstall rc
				// by itself is not fatal.
				if (rc == 0) {
					imlog.error("After failed uninstall, the package " + pkg + " is still installed");
					throw new CoreException(new Status(IStatus.ERROR, pluginId, "Error occurred during uninstall of package " + pkg + ". Uninstall package using the following command and retry: " + cmd));
				} else {
					imlog.info("After failed uninstall, the package " + pkg + " is no longer installed"); 
				}
			}
		} else {
			//Package is not installed, continue
			imlog.info(pkg + " not installed");
		}
	}

	/**
	 * Generate an admin file for Solaris native package uninstallation that allows package to be 'partially' installed and turns off any extra prompting
	 * @return the temporary admin file
	 * @throws CoreException if the admin file cannot be written
	 */
	private File generateSolarisAdminFile() throws CoreException
	{
		File adminFile;
		PrintWriter out;
		
		try {
			adminFile = File.createTempFile("admin", "");
			// The file is removed when the JVM exits, not when pkgrm finishes.
			adminFile.deleteOnExit();
			// Passing false truncates any existing content. The keys below let pkgrm run without
			// prompting for the listed checks.
			out = new PrintWriter(new FileWriter(adminFile, false));
			out.println("basedir=default");
		   	out.println("conflict=nocheck");
		   	out.println("setuid=nocheck");
		    out.println("action=nocheck");
		    out.println("partial=nocheck");
		    out.println("instance=overwrite");
		    out.println("idepend=nocheck");
		    out.println("rdepend=nocheck");
		    out.println("space=quit");
		    out.close();

		} catch (IOException e) {
			// The IOException is not attached to the status; only this message is reported.
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "Error creating temporary admin file for uninstall"));
		}
		
		imlog.info("Solaris admin uninstall file: " + adminFile.getAbsolutePath());

		return adminFile;
	}


	/**
	 * Return if the OS is Ubuntu
	 * @return true if lsb_release reports Ubuntu
	 */
	private boolean isUbuntu()
	{	
		//lsb_release is a command that works across distributions that prints "Ubuntu" if this is Ubuntu
		String cmd = "/usr/bin/lsb_release -i";
		CommandResult result = null;
		String resultString;
		String[] resultStringArray = null;
		RemoteAccess rxa = null;
		boolean isUbuntu = false; //Set as false initially in case of error / exception trying to get the needed information

		try {
			rxa = new LocalUNIXProtocol();

			imlog.info("Starting RXA session");

			rxa.beginSession();

			//Run the command and extract the needed information
			result = CmdUtils.issueShellCommand(cmd);

			if (result.getRc() == 0) {
				resultString = result.getStdout();
				// lsb_release -i prints "Distributor ID:" followed by the name, so element 1 holds
				// the distribution once trimmed. Any failure, including output with no colon,
				// leaves the result false, so the rpm path is taken.
				resultStringArray = resultString.split(":");
				
				//resultStringArray[1] will be:    Ubuntu
				if ((resultStringArray[1].trim()).equals("Ubuntu"))   {	//note: trim needed to remove whitespace
					isUbuntu = true;
				}				
			} else {
				imlog.error("Could not determine distrubition of Linux ");
			}

		} catch (Exception e) {
			imlog.error("An Exception was thrown while trying to get operating system information");
			imlog.error(e);
		}

		if (rxa.inSession()) {
			rxa.endSession();
		}

		imlog.info("Is Ubuntu: " + isUbuntu);

		return isUbuntu;
	}


}
