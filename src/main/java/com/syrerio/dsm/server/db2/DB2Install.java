/*
 * Runs or skips the DB2 install step of a product install or update, driven by one action
 * argument. run stores the profile and native log in fields and asks DB2Info whether the installed
 * DB2 already matches the packaged level. Only when it does not match does run call doDB2Install.
 * doDB2Install builds OS-specific paths, writes a temporary response file and runs the DB2 setup
 * or fixpack program. It then rechecks the installed level and registers licenses; hard failures
 * surface as CoreException, while warnings are queued in DB2Info.db2PostInstallStatusObjects. run
 * must set profile before doDB2Install reads it.
 */
package com.syrerio.dsm.server.db2;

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
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The isWindows flag and DB2_SUPPORTED_LOCALES map used below are not declared in this class, so
 * they come from the InstallConstants interface.
 */
public class DB2Install implements InstallConstants
{
    /**
     * Plug-in id placed in the Status objects this class builds by hand for CoreException.
     */
    private static final String pluginId = "com.syrerio.dsm.server.install.utils";
    private ILogger mylog = IMLogger.getLogger(getClass().getCanonicalName());
    /**
     * All progress, warning and error messages go through this wrapper around mylog; nativeLog is
     * only handed on to CmdUtils and DB2StartStopServiceHandler.
     */
    private LogUtils imlog = new LogUtils(mylog);
    /**
     * Stays null until run sets it, so doDB2Install must not be reached any other way.
     */
    private IProfile profile = null;
    private PrintWriter nativeLog = null;
    private String action = null;
    private boolean isInstall = false;
    /**
     * Set true only when run finds DB2 already current and skips the install; it stays false when
     * the install runs.
     */
    public boolean noDb2v11 = false;

    public DB2Install()
    {}

    /**
     * Expects exactly one argument, install or update, compared ignoring case; a null array fails
     * with NullPointerException at the length check. Any other action skips the logging, leaves
     * isInstall at its prior value (false on a fresh object), and still runs the currency check.
     */
    public void run(IInvokeContext context, String[] args, PrintWriter log) throws Exception
    {
        this.profile = context.getProfile();
        this.nativeLog = log;

        if (args.length != 1)
        {
            this.imlog.error("Invalid call to DB2Install.  1 argument is required.");
            throw new CoreException(new Status(IStatus.ERROR, pluginId, "No arguments were provided to DB2Install "));
        }
        else
        {
            this.action = args[0];

            if (this.action.equalsIgnoreCase("install"))
            {
                this.imlog.info("This is an install");
                this.isInstall = true;
                // The four DB2Info queries in each branch only feed log lines; the install
                // decision is taken afterwards.
                this.imlog.info("DB2 Version: " + DB2Info.getDB2Version());
                this.imlog.info("Installed DB2 Version: " + DB2Info.getCurrentVersion(this.isInstall, this.profile.getInstallLocation()));
                this.imlog.info("installDB2Fixpack: " + DB2Info.installDB2Fixpack(this.isInstall, this.profile.getInstallLocation()));
                this.imlog.info("installDB2Release: " + DB2Info.installDB2Release(this.isInstall, this.profile.getInstallLocation()));
            }
            else if (this.action.equalsIgnoreCase("update"))
            {
                this.imlog.info("This is an update");
                this.isInstall = false;
                this.imlog.info("DB2 Version: " + DB2Info.getDB2Version());
                this.imlog.info("Installed DB2 Version: " + DB2Info.getCurrentVersion(this.isInstall, this.profile.getInstallLocation()));
                this.imlog.info("installDB2Fixpack: " + DB2Info.installDB2Fixpack(this.isInstall, this.profile.getInstallLocation()));
                this.imlog.info("installDB2Release: " + DB2Info.installDB2Release(this.isInstall, this.profile.getInstallLocation()));
            }

            // When DB2 is current nothing is installed, and the DB2Info object and XML files are
            // deleted instead.
            if (!DB2Info.isDB2Current(this.isInstall, this.profile.getInstallLocation()))
            {
                this.imlog.info("Calling doDB2Install");
                doDB2Install();
            }
            else
            {
                this.noDb2v11 = true;
                DB2Info.deleteObjectFile();
                DB2Info.deleteXMLFile();
            }
        }
    }
  
    /**
     * Every path is built first with non-Windows defaults, then the Windows block replaces several
     * of them with quoted forms. The method returns normally only on rc 0, 1 or 3010 with a
     * matching recheck; otherwise it throws CoreException.
     */
    private void doDB2Install() throws CoreException
    {
        long rc = 0;
        String os = this.profile.getOS();
        String installDir = this.profile.getInstallLocation();
        // Millisecond timestamp makes the install log name unique per run, as in
        // db2_install_<millis>.log.
        String timestamp = Long.toString(System.currentTimeMillis());
        String responseFileText = null;

        // If the short-name lookup fails, the long path is kept and the install continues with
        // only warnings.
        if (isWindows)
        {
            try
            {
                installDir = CmdUtils.getWindowsShortName(installDir);
            }
            catch (Exception e)
            {
                this.imlog.warning("An error occurred getting the Windows short name for: " + installDir);
                this.imlog.warning(e);
            }
        }
        // Native logs live under the profile's cic.appDataLocation; the install log goes into its
        // tsm_logs subfolder.
        String logsDir = this.profile.getData("cic.appDataLocation") + File.separator + "logs" + File.separator + "native";
        String db2Dir = installDir + File.separator + "db2";
        String db2TmpDir;
        if (isWindows)
            db2TmpDir = installDir + File.separator + "db2tmp";
        else
            db2TmpDir = "/tmp/db2tmp";
        // A non-blank DB2TMPDIR system property replaces the extract root on every OS. For
        // example, DB2TMPDIR=/data gives /data/db2tmp and an image at /data/db2tmp/ese. A value of
        // only spaces trims to empty and changes nothing.
        String overrideDB2TmpDir = System.getProperty("DB2TMPDIR", "").trim();
        if (overrideDB2TmpDir.length() > 0) {
	        this.imlog.info("DB2TMPDIR is set: " + overrideDB2TmpDir);
	        db2TmpDir = overrideDB2TmpDir + File.separator + "db2tmp";
	        this.imlog.info("Overriding normal DB2 extract path and using: " + db2TmpDir);
        }
        // License paths mix File.separator with literal slashes; these values are the non-Windows
        // defaults.
        String eseLoc = db2TmpDir + File.separator + "ese";
        String eseLicFile = eseLoc + File.separator + "db2/license" + "/" + "db2awse_o.lic";
        String hcLicFile = eseLoc + File.separator + "db2/license" + "/" + "db2hc.lic";
        String standardLicFile = eseLoc + File.separator + "db2/license" + "/" + "db2std_vpc.lic";
        File db2eseLic = new File(eseLicFile);
        File db2standardLic = new File(standardLicFile);
        File logsPath = new File(logsDir, "tsm_logs");
        String db2InstallLog = logsPath.getAbsolutePath() + File.separator + "db2_install_" + timestamp + ".log";

        this.imlog.info("DB2 Install log file name:  " + db2InstallLog);

        // Built from the unquoted path, so this File still names the real log after the Windows
        // block wraps the db2InstallLog string in quotes for the command line.
        File db2InstallLogFile = new File(db2InstallLog);
        File db2Location = new File(db2Dir);
        File responseFile = new File(db2TmpDir, "db2resp.tmp");
        // Response text is built from the non-Windows eseLoc, before the Windows block moves
        // eseLoc under ESE/image.
        responseFileText = DB2ResponseFile.getResponseFileText(os, eseLoc, db2Dir);
        // Command prefix for db2licm; a license path is appended to it to form each registration
        // command.
        String cmdBase = db2Dir + File.separator + "adm" + File.separator + "db2licm -a ";
        // Uses installDir, which on Windows may already be the short name, whereas run passes the
        // profile location.
        boolean isFixPack = DB2Info.installDB2Fixpack(this.isInstall, installDir);

        imlog.logEntry();
        // On Windows the install image, license files and db2licm are in different
        // locations, and the paths are quoted.

        if (isWindows)
        {
            eseLoc = db2TmpDir + File.separator + "ESE" + File.separator + "image";
            eseLicFile = "\"" + eseLoc + File.separator + "db2/license/db2awse_o.lic" + "\"";
            hcLicFile = "\"" + eseLoc + File.separator + "db2/license/db2hc.lic" + "\"";
            standardLicFile = "\"" + eseLoc + File.separator + "db2/license/db2std_vpc.lic" + "\"";
            db2eseLic = new File(eseLoc + File.separator + "db2/license/db2awse_o.lic");
            db2standardLic = new File(eseLoc + File.separator + "db2/license/db2std_vpc.lic");
            db2InstallLog = "\"" + logsPath.getAbsolutePath() + File.separator + "db2_install_" + timestamp + ".log" + "\"";
            // On Windows, registration runs BIN\db2licm.exe from the new db2 directory, quoted so
            // the whole path is one token.
            cmdBase = "\"" + db2Dir + File.separator + "BIN" + File.separator + "db2licm.exe\" -a ";
            this.imlog.info("DB2 Install Log: " + db2InstallLog);
        }

        // Created before any command runs so setup can write its log there; a false result is only
        // logged.
        if (!logsPath.exists())
        {
            boolean mkdirSuc = logsPath.mkdirs();
            this.imlog.info("Attempted to create logsdir with result: " + mkdirSuc);
        }

        String cmd = null;

        if (isWindows) 
        {
        	// The JVM language is lower-cased and looked up in DB2_SUPPORTED_LOCALES, falling back
        	// to en; a null language also gives en. The zh test below runs on the mapped value, so
        	// it relies on the map returning zh.
        	String locale = System.getProperty("user.language");
        	this.imlog.info("Found locale: " + locale);
        	if ( locale == null ) {
        		this.imlog.info("Locale was null. Setting to en");
        		locale = "en";
        	}
        	else 
        	{
        		locale = locale.toLowerCase();
        		if (DB2_SUPPORTED_LOCALES.containsKey(locale))
        		{
        			locale = DB2_SUPPORTED_LOCALES.get(locale);
        			this.imlog.info("Updated locale to " + locale);
        		}
        		else
        		{
    	    		this.imlog.info("Setting default locale of en");
    	    		locale = "en";
        		}
        		// setup.exe gets cn for simplified and tw for traditional Chinese
        		if ( locale.equalsIgnoreCase("zh")) {
        			this.imlog.info("Locale was zh.");
        			// Only a default locale exactly equal to zh_TW gives tw; zh_HK, for example,
        			// gives cn.
        			Locale currentLocale = Locale.getDefault();
        			this.imlog.info("locale is zh, checking for traditional/simplified");
        			this.imlog.info("IsTraditional? " + currentLocale.equals( Locale.TRADITIONAL_CHINESE ));
        			if ( currentLocale.equals( Locale.TRADITIONAL_CHINESE )) {
        				this.imlog.info("Setting locale to tw");
        				locale = "tw";
        			}
        			else 
        			{
        				this.imlog.info("Setting locale to cn");
        				locale = "cn";
        			}
        		}
        	}
        	// a fixpack stops all instances; otherwise an existing db2 directory is deleted
            if ( isFixPack ) 
            {
            	this.imlog.info("This is a fixpack. Stopping all instances");
				// Instances are stopped before the setup command runs.
				DB2StartStopServiceHandler.stopAllInstances( os, installDir, nativeLog);
            }
            else if ( db2Location.exists() )
            {
				// The existing directory is removed with cmd-style rmdir. Its return code is only
				// logged, so a failed delete does not stop setup.
				String db2DelCmd = "rmdir /q /s \"" + db2Dir + "\"";
				     			
				this.imlog.info("This is an upgrade. Deleting db2 dir.");
				CommandResult deleteResult = CmdUtils.issueShellCommand(db2DelCmd, null, installDir, null, nativeLog);
				
 				this.imlog.info("Issued " + db2DelCmd + " with rc: " + deleteResult.getRc());
            }
        			
            // Example with locale fr: "<ese>\setup.exe" /f /i fr /u "<tmp>\db2resp.tmp" /l
            // "<log>". db2InstallLog already carries its own quotes.
            cmd = "\"" + eseLoc + File.separator + "setup.exe\" /f " + "/i " + locale + " " + "/u \"" + responseFile.getAbsolutePath() + "\" " + "/l " + db2InstallLog;
        }
        else 
        {
        	/////////////////////////////////////////////////////////////////////
        	//           BEGIN NON-WINDOWS INSTALL COMMAND                     //
        	/////////////////////////////////////////////////////////////////////
            if ( isFixPack )
            {	
                // installFixPack updates the existing db2Dir in place; instances are stopped after
                // the string is built but before the command runs below.
                cmd = eseLoc + File.separator + "installFixPack" + " -y -f update -n -c " + eseLoc + "/ese/nlpack -b " + db2Dir + " -f sysreq -f level -l " + db2InstallLog;
			    DB2StartStopServiceHandler.stopAllInstances( os, installDir, nativeLog);
            }
            else
            {
	            // Unlike on Windows, the result of rm -rf is neither checked nor logged.
	            if ( db2Location.exists() ) CmdUtils.issueShellCommand("rm -rf \"" + db2Dir + "\"", null, installDir, null, nativeLog);
            	cmd = eseLoc + File.separator + "db2setup -r " + responseFile.getAbsolutePath() + " -f sysreq -l " + db2InstallLog;
            	// Exact, case-sensitive match on the profile OS value.
            	if ( os.equals("aix"))
            	{
            		// remove the fmc entry from inittab before installing
            		CmdUtils.issueShellCommand("rmitab fmc", null, null, null, nativeLog);
            	}
            }
            /////////////////////////////////////////////////////////////////////
        	//            END NON-WINDOWS INSTALL COMMAND                      //
        	/////////////////////////////////////////////////////////////////////
        }

        // get rid of any old DB2 install logs
        if (db2InstallLogFile.exists())
        {
            // Removing the file here means the existence check in the failure path reflects only
            // this run.
            boolean deleted = db2InstallLogFile.delete();
            this.imlog.info("DB2 Install log exists.  Deleting with a result of :" + deleted);
        }

        /////////////////////////////////////////////////////////////////////
    	//                      BEGIN GENERAL CODE                         //
    	/////////////////////////////////////////////////////////////////////

        this.imlog.info("Response file name: " + responseFile.getAbsolutePath());
        this.imlog.info("Response file contents:\n" + responseFileText);
        this.imlog.info("DB2 Install Path: " + db2Dir);
        this.imlog.info("DB2 Install Command: " + cmd);

        try
        {
            // Overwrites any previous response file; a write failure aborts with CoreException
            // before setup runs.
            FileWriter fw = new FileWriter(responseFile, false);
            fw.write(responseFileText + "\n");
            fw.flush();
            fw.close();
            this.imlog.info("Wrote db2 response file successfully");
        }
        catch (Exception e)
        {
            this.imlog.error("Failed to write db2 response file");
            this.imlog.error(e);
            throw new CoreException(new Status(IStatus.ERROR, pluginId, "The db2 install failed due to an error creating the response file."));
        }

        // A null result is treated as failure by the check below.
        CommandResult result = CmdUtils.issueCommand(cmd, null, nativeLog);
        // Deleted before the result is examined, on success and failure alike; a failed delete is
        // only logged.
        boolean delStatus = responseFile.delete();
        this.imlog.info("Delete of response file returned: " + delStatus);

        // If the DB2 code didn't install, then we stop processing.
        if ( (result != null) && ((result.getRc() == 0) || (result.getRc() == 1) || (result.getRc() == 3010)) )
        {
            // fail if installed version does not match packaged version
            if ( !DB2Info.isReCheckDB2Current( this.isInstall, profile.getInstallLocation() ) )
            {
                // A recheck mismatch aborts even when rc is 0, and the message carries the install
                // log path.
                this.imlog.error("Possible DB2 install / update failure.");
                this.imlog.error("DB2 current installed version does not match packaged version.");
                IStatus error = IMStatuses.ERROR.get(Messages.DB2VersionMisMatchMsgNum, Messages.DB2VersionMisMatchExp, Messages.DB2VersionMisMatchUserAction, 0, Messages.DB2VersionMisMatchMsg, new Object[] { db2InstallLog });
                throw new CoreException(error);
            }
            else if ( (result.getRc() == 1) || (result.getRc() == 3010) )
            {
                // rc 1 and 3010 count as success; a warning status is queued in
                // DB2Info.db2PostInstallStatusObjects instead of failing.
                this.imlog.info("Db2 install succeeded with warnings, return code: " + result.getRc());
                IStatus status = IMStatuses.WARNING.get(Messages.DB2SuccessWithWarningMsgNum, "", "", 0, Messages.DB2SuccessWithWarningMsg, new Object[] { db2InstallLog });
                DB2Info.db2PostInstallStatusObjects.add(status);
            }
            else
            {
                this.imlog.info("Db2 install succeeded, return code: " + result.getRc());
            }

            // after a successful fixpack install to a version other than 11.1.1,
            // delete the info files.
            if ( isFixPack && (!DB2Info.getDB2Version().startsWith("11.1.1")) )
            {
                // This step and the fmcd start are skipped for non-fixpack installs and for any
                // packaged version starting 11.1.1, which includes 11.1.10 as well as 11.1.1.1.
                this.imlog.info("Deleting info files since this is a fixpack install and everything was successful.");

                DB2Info.deleteXMLFile();
                DB2Info.deleteObjectFile();
            }

            // if this is a fixpack, fmcd needs to be started.
            if ( isFixPack && (!DB2Info.getDB2Version().startsWith("11.1.1")) )
            {
                // A failed fmcd start is only warned about. rc is reset and not read again.
                rc = DB2StartStopServiceHandler.startFMCService( installDir, this.nativeLog );

                if ( rc != 0 )
                {
                    this.imlog.warning("Starting fmcd failed with rc: " + rc);
                    rc = 0;
                }
            }

            // register licenses; not done for installFixPack outside Windows
            if ( !isFixPack || isWindows)
            {

                // Each license file that exists is registered separately. A null result or a
                // nonzero rc is logged as an error, and the install still counts as successful.
                if ( db2eseLic.exists() )
                {
                    CommandResult lResult = CmdUtils.issueCommand(cmdBase + eseLicFile, null, nativeLog);
                    if ( (lResult == null) || ((lResult.getRc() != 0)) )
                    {
                        this.imlog.error("An error occurred registering db2 ese license. Check the native log for more infomation. License: " + eseLicFile);
                    }
                }

                if ( db2standardLic.exists() )
                {
                    CommandResult lResult = CmdUtils.issueCommand(cmdBase + standardLicFile, null, nativeLog);
                    if ( (lResult == null) || ((lResult.getRc() != 0)) )
                    {
                        this.imlog.error("An error occurred registering db2 ese license. Check the native log for more infomation. License: " + standardLicFile);
                    }
                }

                // Logs only when both the ese and standard licenses are missing.
                if ( (!db2eseLic.exists()) && (!db2standardLic.exists()) )
                {
                    this.imlog.error("Db2 licenses not found: " + eseLicFile + " " + standardLicFile);
                }

                // The hc license is registered without an existence check, so a missing file shows
                // up only as this logged error.
                CommandResult lResult = CmdUtils.issueCommand(cmdBase + hcLicFile, null, nativeLog);
                if ( (lResult == null) || ((lResult.getRc() != 0)) )
                {
                    this.imlog.error("An error occurred registering db2 so license. Check the native log for more infomation.");
                }
            }

            // logExit is reached only on the success path; every failure path exits by throwing.
            imlog.logExit();
        }
        else
        {
        	// Reached when result is null or when rc is anything other than 0, 1 or 3010.
        	if (result != null) 
        	{
        		imlog.info("Db2 install failed with return code: " + result.getRc()); 
        	}
        	else
        	{
        		imlog.info("Db2 install failed, cr is null");
        	}
            
            // Any old log was deleted before setup, so a file found here was written by this run,
            // and its path goes into the error.
            if (db2InstallLogFile.exists())
            {
                IStatus error = IMStatuses.ERROR.get(Messages.DB2InstallFailedWithLogMsgNum, "", "", 0, Messages.DB2InstallFailedWithLogMsg, new Object[] { db2InstallLogFile.getAbsolutePath() });
                throw new CoreException(error);
            }
            else
            {
                // With no install log, the message points to the native logs directory instead.
                IStatus error = IMStatuses.ERROR.get(Messages.DB2InstallFailedMsgNum, "", "", 0, Messages.DB2InstallFailedMsg, new Object[] { logsDir });
                throw new CoreException(error);
            }
        }

        /////////////////////////////////////////////////////////////////////
    	//                        END GENERAL CODE                         //
    	/////////////////////////////////////////////////////////////////////
    }
    // End -- doDB2Install
}
