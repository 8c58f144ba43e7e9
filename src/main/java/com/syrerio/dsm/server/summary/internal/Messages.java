/*
 * Holds the summary message strings, filled from the named resource bundle when the class first
 * loads.
 */
package com.syrerio.dsm.server.summary.internal;

import org.eclipse.osgi.util.NLS;

public class Messages
{
	private static final String BUNDLE_NAME = "com.syrerio.dsm.server.summary.internal.messages";

	public static String FinalSummaryMsg1;

	public static String FinalSummaryMsg2;
	
	public static String FinalSummaryMsg3;
	
	static
	{
		// NLS sets each public static String field to the bundle value whose key matches the field
		// name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages()
	{
	}

}
