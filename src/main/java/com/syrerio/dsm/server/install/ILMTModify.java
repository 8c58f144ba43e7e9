/*
 * Maintains the product's software tag files under installRoot/properties/version, chosen by an
 * action argument. run first deletes the cmptag, fxtag and two 7.1.0 swtag names. On "uninstall"
 * it also deletes the template and versioned swtag. On "install" it builds the versioned swtag
 * from the template through replace, then deletes the template.
 */
package com.syrerio.dsm.server.install;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

public class ILMTModify implements InstallConstants {

	private ILogger mylog = IMLogger.getLogger(this.getClass()
			.getCanonicalName());
	private LogUtils imlog = new LogUtils(mylog);
	private static final String pluginId = "com.syrerio.dsm.server.install.utils";
	private IProfile profile;
	private PrintWriter nativeLog;

	/**
	 * args needs at least four entries (root, product name, version, action), or indexing throws;
	 * action matching is case-sensitive and other values only trigger the initial deletes.
	 */
	public void run(IInvokeContext context, String[] args,
			java.io.PrintWriter nativeLog) {
		// parms
		String installRoot = args[0];
		String productName = args[1];
		String productVersion = args[2];
		String action = args[3];

		String oldName = installRoot + "/properties/version/" + productName
				+ ".swtag";
		// For example, product "p" and version "8.1" give
		// installRoot/properties/version/p-8.1.swtag.
		String newName = installRoot + "/properties/version/" + productName
				+ "-" + productVersion + ".swtag";
		String cmptag = installRoot + "/properties/version/" + productName
				+ ".cmptag";
		String fxtag = installRoot + "/properties/version/" + productName
				+ ".fxtag";
		String swtag_710 = installRoot + "/properties/version/" + productName
				+ "-7.1.0.swtag";
		String swtag_7102 = installRoot + "/properties/version/" + productName
				+ ".7.1.0.swtag";

		Locale oldLocale = Locale.getDefault();
		// The JVM-wide default locale is US while the tags are rewritten, and restored at the end.
		Locale.setDefault(Locale.US);

		// remove other swidtag files if they exists
		deleteFile(cmptag);
		deleteFile(fxtag);
		deleteFile(swtag_710);
		deleteFile(swtag_7102);

		if (action.equals("uninstall")) {
			deleteFile(oldName);
			deleteFile(newName);
		}

		if (action.equals("install")) {
			try {
				File inputFile = new File(oldName);
				File outputFile = new File(newName);

				// An existing versioned tag is left untouched, so a repeated install keeps its
				// earlier substitution.
				if (!outputFile.exists()) {
					replace(inputFile, outputFile, installRoot);
				} else {
					imlog.info("File " + newName
							+ " already exists and won't be modified.");
				}
				// delete the template swtag
				deleteFile(oldName);

			} catch (IOException ioe) {
				imlog.info("Error" + ioe);
			}
		}
		Locale.setDefault(oldLocale);
	}

	/**
	 * Outcomes are only logged, so a missing or undeletable file never stops the caller.
	 */
	public void deleteFile(String fname) {
		File f = new File(fname);
		if (f.exists()) {
			boolean success = f.delete();
			if (success) {
				imlog.info("File: " + fname + " was removed.");
			} else {
				imlog.info("File: " + fname + " could not be removed.");
			}
		} else {
			imlog.info("File: " + fname + " does not exist.");
		}

	}

	public static void replace(File inputFile, File outputFile, String installLocation)
			throws IOException {

		// The reader opens first, so a missing template throws before the output file is created.
		try (BufferedReader in = new BufferedReader(new FileReader(inputFile));
				PrintWriter out = new PrintWriter(new FileWriter(outputFile))) {
			String line = null;
			while ((line = in.readLine()) != null) {
				String lineOut = line.replace("@InstallLocation@", installLocation);
				// Every line ends with "\n", whatever the platform separator is.
				out.format(Locale.US, "%s\n", lineOut);
			}
		}

	}

}
