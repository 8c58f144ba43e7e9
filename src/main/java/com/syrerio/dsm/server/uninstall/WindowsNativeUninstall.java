package com.syrerio.dsm.server.uninstall;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IMStatuses;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;
import com.syrerio.dsm.server.messages.Messages;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs msiexec to remove an MSI product by its product code, writing a timestamped verbose log.
 */
public class WindowsNativeUninstall implements InstallConstants
{
	private ILogger mylog = IMLogger.getLogger(getClass().getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);

	private static final String pluginId = "com.syrerio.dsm.server.install.utils";

	private PrintWriter nativeLog = null;

	private String action;
    private String msiExec;
    private String productCode;
    private String logFileName;


	/**
	 * Entry point of the action; runs the MSI uninstall for the given product code.
	 */
	public void run(IInvokeContext context, String[] args, PrintWriter nativeLog) throws Exception
	{
		this.nativeLog = nativeLog; //Get reference to the log file from Installation Manager
		
		//Appending the timestamp to the existing logFileNamePrefix
		String timestamp = Long.toString(System.currentTimeMillis());
		
		// Exactly four arguments are expected: action, msiexec path, product code and log file
		// name.
		if (args.length == 4) {
			
			action = args[0];
			msiExec = args[1];
			productCode = args[2];
			logFileName = args[3];
			
			imlog.info("Orginal logFileName is: " + logFileName);
			
			// [0] will be the prefix and [1] will be the suffix
			String[] split = logFileName.split("log$");
			
			// going to remove the . from the end of the split[0]
			split[0] = split[0].substring(0, split[0].length()-1);
			logFileName = split[0] + "_" + timestamp + ".log";
			
			imlog.info("Converted logFileName is: " + logFileName);
			
			//Differentiating between uninstall log and rollback log
			if (action.equalsIgnoreCase("rollback"))
				logFileName += ".rollback";
			
			imlog.info("Action is: " + action);
			imlog.info("msiExec is: " + msiExec);
			imlog.info("productCode is: " + productCode);
			imlog.info("logFileName is: " + logFileName);
			
			//An unresolved registry variable means no product code was found, so the uninstall is skipped.
			if(productCode.startsWith("${registry64:")){
				imlog.warning("Product Code not found.  Skipping native uninstall.");
			} else {
				uninstall();
			}
		} else {
			imlog.error("Expecting action,msiExec,productCode and logFileName passed into WindowsNativeUninstall but received " + args.length + " args.  Returning error.");
			throw new CoreException(new Status(IStatus.ERROR, pluginId, "Incorrect number of arguments passed into WindowsNativeUninstall.  Returning error."));
		}
	}

	//--------------------------------------------------------
	//Executing the uninstallation command for the agent
	//--------------------------------------------------------
	private void uninstall() throws CoreException
	{		
		int rc = 0;
		CommandResult result = null;
		
    	// /x removes the product, /qn runs with no UI, and /l*v writes a verbose log. The reboot
    	// properties suppress any restart.
    	String uninstallCmd = "\"" + msiExec + "\" /x " +
			"" + productCode + " RebootYesNo=\\\"No\\\" REBOOT=\\\"Suppress\\\" " +
			"ALLUSERS=1 MSIRESTARTMANAGERCONTROL=\"Disable\" /qn /l*v " +
			"\"" + logFileName + "\"";

		imlog.info("Starting uninstall on " + System.getProperty("os.name"));
		imlog.info("Uninstall Command: " + uninstallCmd);

    	result = CmdUtils.issueCommand(uninstallCmd, null, nativeLog);
    	rc = result.getRc();

		//rc 1614 or 1605 means the package was already uninstalled
		if (rc == 0) {
			imlog.info("Unstallation of the package was successful.");
		} else if (rc == 1614 || rc == 1605) { //ERROR_PRODUCT_UNINSTALLED (1614) and ERROR_UNKNOWN_PRODUCT (1605)
			imlog.info("The package was already uninstalled.");
		} else if (rc == 3010) { //ERROR_SUCCESS_REBOOT_REQUIRED (3010)
			imlog.info("Uninstallation of the package was successful, however a reboot is required.");
		} else {
			// Any other code fails the action, with the log file name included in the message.
			IStatus status = IMStatuses.ERROR.get(Messages.WindowsUninstallFailedMsgNum, "", "", 0, Messages.WindowsUninstallFailedMsg, new Object[]{logFileName});
			throw new CoreException(status);
		}
	}

}
