package com.syrerio.dsm.server.gskit;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class GskitUninstall {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	

	
	private ILogger mylog = IMLogger.getLogger(this.getClass().getCanonicalName());
	private LogUtils imlog=new LogUtils(mylog);
	private static final String pluginId = "com.syrerio.dsm.server.install.utils";

	
	private IProfile profile;
	private PrintWriter nativeLog; 
	private String os;
	private boolean isWindows; 
	private String action;
	

	/** Calls doUninstall when the action is uninstall and no dependents remain.
	 **/
	public void run(IInvokeContext context, String[] args, java.io.PrintWriter nativeLog) throws Exception {
		profile = context.getProfile(); 
		this.nativeLog = nativeLog;

         this.os=profile.getOS(); 
		isWindows = os.equals("win32");
		
		if (args.length >= 1) { 
			action=args[0]; 
			imlog.info("Action: " + action);
			
			if(isWindows) {
                        imlog.info("Nothing to do for windows"); 
			} else { 
				if (context.getUnit() == null) {
					imlog.error("Installable Unit Version for GSKIT cannot be found");
					throw new CoreException(new Status(IStatus.ERROR,pluginId,
						"Installable Unit Version for GSKIT cannot be found"));
				} else {
				
					imlog.info("IU Name: " + context.getUnit().getName());
                    imlog.info("IU Version: " + context.getUnit().getVersion());
                    imlog.info("Gskit Version: " + context.getUnit().getProperty("gskitVersion"));
                    
				imlog.info("Calling doUninstall");
				// Parsed before the action check, so a malformed gskitVersion throws for rollback
				// and other actions too.
				Version version = new Version(context.getUnit().getProperty("gskitVersion"));
				// If we are performing an uninstall
				if (action.equalsIgnoreCase("uninstall")) {
					// decrement number of gskit dependents
					String numDependentsStr = profile.getUserData("user.TSM_GSKIT_DEPENDENTS");
					int numDependents = 0;
					if (numDependentsStr == null) {
						numDependents = 0;
					} else {
						try {
							numDependents = Integer.parseInt(numDependentsStr);
						} catch (Exception e) {
							imlog.info("NumDependents could not be parsed. Setting it to 1");
							numDependents = 1;
							// NFE should never happen. If it does, assume there is one dependent
						}
					}
					imlog.info("GSKIT Uninstall - Current gskitDependents: " + numDependentsStr);
					imlog.info("GSKIT Uninstall - Current numDependents: " + numDependents);
					// The decremented count is stored before the uninstall decision and before
					// doUninstall runs. If doUninstall throws, the count stays decremented.
					// Examples: "2" becomes 1 and is skipped; "1" becomes 0 and uninstalls; an
					// absent count is stored as "-1" and skipped; an unparseable value becomes 0
					// and uninstalls.
					numDependents = numDependents - 1;
					imlog.info("GSKIT Uninstall - Decrementing numDepents to : " + numDependents);
					
					// Store the count in the profile.
					profile.setUserData("user.TSM_GSKIT_DEPENDENTS", numDependents + "");
					
					if (numDependentsStr == null || numDependents > 0) {
						//If there is no count in the profile or dependents remain,
						// do not attempt to uninstall gskit. Skip it.
						imlog.info("Skipping uninstall of gskit");
					} else {
						// If there is a count in the profile and no dependents remain,
						// go through the uninstall logic
						doUninstall(version);
						imlog.info("Set num gskit dependents to " + numDependents);

					}
				} else if (action.equalsIgnoreCase("rollback")) {
					// Rollback only logs; the dependent count is untouched.
					imlog.info("Rollback not implemented yet.");
				}
				}
			} 
		} else { 
			//if no arguments passed in
			imlog.error("No arguments passed into GskitUninstall.  Returing error.");
			throw new CoreException(new Status(IStatus.ERROR,pluginId,
				"No arguments passed into GskitUninstall.  Returing error."));
		}
		
		return; 
	}
	
	/**
	 * The gskit is uninstalled on the operation system if needed.
	 * 
	 * The gskit uninstall will be performed if the GSKit is installed. 
	 * 
	 * The following steps will be followed:
	 * 1. Get the gskit uninstall commands. 
	 * 2. If the gskit is installed, uninstall will be 
	 * performed. 
	 * 3. The exit codes will be checked. 
	 * 4. If an exit code is non-zero, it is logged and ignored.
	 */

	private void doUninstall(Version version)
		throws CoreException {
		int rc = 0;

		String arch = profile.getArch(); 	// %ARCH%

		// Correct the arch string if ppc64le is specified.
		if (arch.equals("ppc64le")) {
			arch = "ppcle";
		}

		// Get the normal uninstall commands for the passed in version.
		String[] uninstallCmds =  GskitInfo.getNormalUninstallCmds(os, arch, version.toString());

		// Determine if gskit is installed
		boolean isGskitInstalled = GskitInfo.isGskitInstalled(version, os, nativeLog);

        // If gskit is installed
        if (isGskitInstalled) {
			imlog.info("Same version of gskit is on the system. Performing Uninstall.");
			for (int i=0; i<uninstallCmds.length && rc == 0; i++) {
				// No working directory is passed for uninstall commands.
				rc = CmdUtils.issueCommand(uninstallCmds[i], null ,nativeLog).getRc();
				if (rc != 0) {
					// A failed command is only logged, and rc is reset to 0 so the remaining
					// commands still run.
					imlog.error("Non-zero return code from command. Uninstall of gskit failed. Continuing. RC:" + rc);
					rc = 0;
				}
			}
		} else {
			// gskit isn't installed. 
			imlog.info("GSKIT is not installed on the machine");          
		}
        
		
		// The gskit commands will be issued.  If there was a non-zero return code, then a CoreException will be thrown
		if (rc!=0) {
			throw new CoreException(new Status(IStatus.ERROR,pluginId,"Error occurred during gskit install."));
		}
		
		
	}
	
}
