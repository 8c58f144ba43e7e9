package com.syrerio.dsm.server.summary;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IInvokeContext;
import com.syrerio.dsm.server.summary.internal.Messages;

import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Install action that delivers its summary by always throwing. It never returns normally for
 * install or update.
 */
public class FinalSummary
{
	private static final String pluginId = "com.syrerio.dsm.server.summary";
    private static final String offeringID = "com.syrerio.dsm.server";

	/**
	 * Shows the final summary message for install and update by throwing an informational CoreException.
	 */
    public void run(IInvokeContext context, String[] params, PrintWriter nativeLog) throws CoreException
    {
    	IAgent agent = context.getAgent();
    	
    	String summaryStr = "";
    	
    	// params must hold at least one element. Any action other than install or update ends
    	// without a message.
    	String action = params[0];
		
		if (!action.equals("install") && !action.equals("update")) {
			return;
		}

        //Check if we are in cmd line mode or gui mode
    	if (agent.isConsoleMode()) {
    		summaryStr = "\n" + 
    					 Messages.FinalSummaryMsg2 + "\n";
    	} else { //gui mode
    		// In GUI mode, Msg2 is both the link target and the link text.
    		summaryStr = "<br/><a href=\"" + Messages.FinalSummaryMsg2 + "\">" + Messages.FinalSummaryMsg2 + "</a><br/>";
    	}

    	//Append summary message with standard summary message
    	summaryStr = Messages.FinalSummaryMsg1 + summaryStr + Messages.FinalSummaryMsg3;
    	
    	Status status = new Status(IStatus.INFO, pluginId , summaryStr, null);
    	
    	// The exception is how the INFO status built above is passed back to the caller.
    	throw new CoreException(status);
    }
}
