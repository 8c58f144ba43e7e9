package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;

/**
 * This class contains methods to start and stop Db2 instances and services.
 */

public class DB2StartStopServiceHandler implements InstallConstants, DB2Commands {

    private static ILogger mylog = IMLogger.getLogger(DB2StartStopServiceHandler.class.getName());
    private static LogUtils imlog = new LogUtils(mylog);

    /**
     * These markers are searched for as substrings of the command stdout. The FMC texts are
     * English phrases, which is why the FMC commands force the C locale.
     */
    private static final String FMC_SERVICE_STARTED     = "FMC: up";
    private static final String FMC_SERVICE_STOPPED     = "FMC: down";
    private static final String DB2_STOP_SUCCESSFUL     = "SQL1064N";
    private static final String DB2_START_SUCCESSFUL    = "SQL1063N";
    private static final String DB2_ALREADY_STARTED     = "SQL1026N";
    private static final String DB2_STARTED_WITH_WARNING = "SQL5043N";
    private static final String DB2_ALREADY_STOPPED     = "SQL1032N";
    private static final String DB2_FORCE_APPLICATION_SUCCESS = "DB20000I";

    public static final String LOG_FILE_EXT             = ".log";
    public static final String ERROR_FILE_EXT           = ".err";


    /**
     * This method stops the FMC service used to monitor Db2 instances
     * on non-windows platforms.
     *
     * @param db2InstallDir   Db2 install directory
     * @param progressWriter  PrintWriter for progress reporting
     * @return int        - (0 - Success or already stopped, -2 - Error)
     */
    public static int stopFMCService(String db2InstallDir, PrintWriter progressWriter)
            throws FileNotFoundException
    {
        int rc=0;
        // The C locale keeps the db2fmcu output in English so the FMC_SERVICE_STOPPED text can be
        // matched.
        String[]   envp  = { "LC_ALL=C", "LANG=C" } ;

        if ( !isWindows) {
            String fmcCmd = db2InstallDir + File.separator + "db2" + File.separator + "bin" + File.separator + "db2fmcu";
            CommandResult cmdRet = CmdUtils.issueCommandExt(fmcCmd + " -d", envp, null, null, progressWriter);
            rc = cmdRet.getRc();
            // Ignore the return code if the FMC was already stopped
            if (rc!=0 && (!cmdRet.getStdout().contains(FMC_SERVICE_STOPPED))) {
                // Only a nonzero rc whose stdout lacks "FMC: down" is an error. On Windows nothing
                // runs and 0 is returned.
                rc = RC_COMMAND_FAILED;
                imlog.error("Failed to stop FMC service");
            }
        }
        return rc;
    }//stopFMCService


    /**
     * This method checks the running status of the FMC service used to monitor Db2 instances.
     *
     * @param db2InstallDir   Db2 install directory
     * @param progressWriter  PrintWriter for progress reporting
     * @return int        - (0 - Running, -2 - Error)
     */
    public static int checkFMCServiceIsRunning(String db2InstallDir, PrintWriter progressWriter)
    {
        int rc=0;
        String[]   envp  = { "LC_ALL=C", "LANG=C" } ;

        String fmcCmd = db2InstallDir + File.separator + "db2" + File.separator + "bin" + File.separator + "db2fmcu";
        // Unlike start and stop, this runs on every platform. Any nonzero rc is reported as -2
        // without looking at the output.
        CommandResult cmdRet = CmdUtils.issueCommandExt(fmcCmd, envp, null, null, progressWriter);
        rc = cmdRet.getRc();
        if (rc!=0) {
            imlog.error("Failed to check FMC service status with rc: " + rc);
            rc = RC_COMMAND_FAILED;
        }
        return rc;
    }//checkFMCServiceIsRunning


    /**
     * This method starts the FMC service used to monitor Db2 instances
     * on non-windows platforms.
     *
     * @param db2InstallDir   Db2 install directory
     * @param progressWriter  PrintWriter for progress reporting
     * @return int        - (0 - Success or already started, -2 - Error)
     */
    public static int startFMCService(String db2InstallDir, PrintWriter progressWriter)
    {
        int rc=0;
        String[]   envp  = { "LC_ALL=C", "LANG=C" } ;

        if ( !isWindows) {
            String fmcCmd = db2InstallDir + File.separator + "db2" + File.separator + "bin" + File.separator + "db2fmcu";
            String fmcdPath = db2InstallDir + File.separator + "db2" + File.separator + "bin" + File.separator + "db2fmcd";
            // The -p argument gives db2fmcu the full path of the db2fmcd daemon in the same bin
            // directory.
            CommandResult cmdRet = CmdUtils.issueCommandExt(fmcCmd + " -u -p " + fmcdPath, envp, null, null, progressWriter);

            rc = cmdRet.getRc();
            // Ignore the return code if the FMC is already up
            if (rc!=0 && (!cmdRet.getStdout().contains(FMC_SERVICE_STARTED))) {
                imlog.error("Failed to start FMC service with rc " + rc);
                rc = RC_COMMAND_FAILED;
            }
        }
        return rc;
    }//startFMCService





    /**
     * This method stops all Db2 windows services, before calling stop on the
     * instances.
     *
     *
     * @param db2InstallDir:      Db2 install dir
     * @param progressWriter:     PrintWriter for progress reporting, possibly null
     * @return void
     */
    public static void stopDB2ServicesOnWindows(String db2InstallDir, PrintWriter progressWriter ) throws CoreException
    {
        String version = "";
        // The version becomes part of the DB2ICSERVER_ service name.
        version = DB2Info.getCurrentVersion(false, db2InstallDir);
        imlog.logEntry();
        imlog.info("Stopping all Db2 services on Windows");
        // Each net stop result is ignored, so a service that is absent or already stopped does not
        // keep the rest from being stopped.
        CmdUtils.issueShellCommand("net stop DB2GOVERNOR_DB2TSM1", null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2GOVERNOR_DB2TSM1 process");
        CmdUtils.issueShellCommand("net stop DB2ICSERVER_"+version, null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2ICSERVER_"+version+" process");
        CmdUtils.issueShellCommand("net stop DB2LICD_DB2TSM1", null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2LICD_DB2TSM1 process");
        CmdUtils.issueShellCommand("net stop DB2MGMTSVC_DB2TSM1", null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2MGMTSVC_DB2TSM1 process");
        CmdUtils.issueShellCommand("net stop DB2QP_DB2TSM1", null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2QP_DB2TSM1 process");
        CmdUtils.issueShellCommand("net stop DB2REMOTECMD_DB2TSM1", null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2REMOTECMD_DB2TSM1 process");
        CmdUtils.issueShellCommand("net stop DB2NTSECSERVER_DB2TSM1", null, null, null, progressWriter);
        imlog.info("Issued net stop for  DB2NTSECSERVER_DB2TSM1 process");
        imlog.logExit();
    }//stopDB2ServicesOnWindows


    /**
     *
     * This code starts the db2 instance.
     * On Windows db2start is run with the instance set in the environment,
     * on other systems it is run through su as the instance owner.
     * The output is scanned and messages are logged.
     *
     * @param instance
     * @param installDir
     * @param progressWriter
     * @return 0: successful or already started, -2: error
     */

    public static int startDB2Instance(DB2Instance instance, String installDir,PrintWriter progressWriter ) {
        String passwd="";
        CommandResult cmdRet = null;
        String startNotExecuted = " db2start not executed ";
        String output = startNotExecuted;
        int rc= 0;

        if( isWindows) {
            // The path is quoted because the install directory may contain spaces.
            String command = String.format("\"%s\\db2\\bin\\db2start\"", installDir);
            // DB2INSTANCE selects the instance to start. DB2CLP=**$$** lets the Db2 tools run from
            // a plain process instead of a Db2 command window. DB2LANG keeps the message text in
            // English.
            String[] env = { ("DB2INSTANCE=" + instance.getInstanceName()), "DB2CLP=**$$**", "DB2LANG=en_US"};
            cmdRet = CmdUtils.issueCommandExt(command,env,null,null,progressWriter);
        }
        else {
            passwd = instance.getPassword();
            String home = instance.getInstanceHomeDir();
            // The profile is sourced first so the Db2 commands and the instance environment are
            // available in the shell that runs them.
            String prefix = ". " + home + "/sqllib/db2profile;";
            String suDb2Start="su - " + instance.getInstanceUser() + " -c ";
            // Always set the locale to C so the output can be scanned
            String[] env = { "LC_ALL=C", "LANG=C" };
            // The single quotes pass the profile sourcing and db2start to su as one -c argument,
            // so both run in the same shell as the instance owner.
            cmdRet = CmdUtils.issueShellCommand(suDb2Start+"'" + prefix +"db2start'",env,null, null, progressWriter);
        }
        output = cmdRet.getStdout();
        // A zero rc is accepted without scanning the output. A nonzero rc is still success if the
        // output has SQL1026N, SQL1063N or SQL5043N. For example, rc 4 with SQL1026N in stdout
        // returns 0.
        if( cmdRet.getRc() == 0) {
            imlog.info( "db2start successful");
        }
        else {
            if ( output.contains(DB2_ALREADY_STARTED)) {
                imlog.info("db2start already started");
            }
            else if (output.contains(DB2_START_SUCCESSFUL)) {
                imlog.info("db2start successful");
            }
            else if (output.contains(DB2_STARTED_WITH_WARNING)) {
                imlog.info("db2start successful with warning.");
            } else {
                rc = RC_COMMAND_FAILED;
                imlog.error("Unsuccessful db2start command.");
            }
        }
        return rc;

    }//startDB2Instance


    /**
     *
     * This stops a Db2 instance on a windows or UNIX system.
     *
     * @param instance
     * @param installDir
     * @param progressWriter
     * @return 0: successful, -2: error
     */

    public static int stopDB2Instance(DB2Instance instance, String installDir,PrintWriter progressWriter ) {
        // The UNIX path does not use installDir. It works from the instance home directory
        // instead.
        if(isWindows){
            return (stopWindowsDB2Instance(instance, installDir, progressWriter));
        }
        else {
            return (stopUnixDB2Instance(instance, progressWriter));
        }
    }


    /**
     * This code stops the Db2 instance on the Windows system. The output
     * is scanned and processed accordingly.
     *
     * @param instance
     * @param installDir
     * @param progressWriter
     * @return 0: successful or already stopped, -2: error
     */
    public static int stopWindowsDB2Instance(DB2Instance instance, String installDir,PrintWriter progressWriter ) {
        String command = String.format("\"%s\\db2\\bin\\db2stop\"", installDir);
        int rc = 0;
        CommandResult cmdRet;

        String[] envp  = { ("DB2INSTANCE=" + instance.getInstanceName()), "DB2CLP=**$$**", "DB2LANG=en_US"};

        imlog.info("Stopping Db2 instance: " + instance.getInstanceName());
        cmdRet = CmdUtils.issueCommandExt(command,envp,null,null,progressWriter);
        // The output is checked before the rc. SQL1064N or SQL1032N means success whatever the rc,
        // and a zero rc with neither message also returns 0. Only a nonzero rc with neither
        // message returns -2.
        if ( cmdRet.getStdout().contains(DB2_STOP_SUCCESSFUL)) {
            imlog.info( "db2stop successful");
        } else if ( cmdRet.getStdout().contains(DB2_ALREADY_STOPPED)) {
            imlog.info( "Db2 was already stopped");
        } else if ( cmdRet.getRc() != 0) {
            imlog.error( "Unsuccessful db2stop command. rc: " + cmdRet.getRc());
            rc = RC_COMMAND_FAILED;
        }
        return rc;
    }




    /**
     * UNIX implementation of the instance stop: stops the instance through su,
     * then stops the fault monitor daemon and disables the instance auto start.
     *
     * @param instance
     * @param progressWriter
     * @return 0: successful, -2: disabling the auto start failed
     */

    public static int stopUnixDB2Instance(DB2Instance instance, PrintWriter progressWriter ) {

        String password = instance.getPassword();
        int rc = 0;
        String home = instance.getInstanceHomeDir();
        String prefix = ". " + home + "/sqllib/db2profile;";
        String[] env = { "LC_ALL=C", "LANG=C" } ;

        // The result of the su-based stop is handled and logged only inside the called method.
        // This method's return code comes from the steps after it.
        stopUnixDB2InstanceNoPassword(instance, progressWriter);

        //stop the fault monitor daemon to prevent it from restarting the instance
        rc = CmdUtils.issueShellCommand(prefix + "db2fm -i " + instance.getInstanceUser() + " -D", env, null, null, progressWriter).getRc();
        if (rc != 0) {
            imlog.error("Failed to stop the fault monitor daemon. rc: " + rc);
            rc = RC_COMMAND_FAILED;
        }

        // disable auto start of the instance
        rc = CmdUtils.issueShellCommand(prefix + "db2iauto -off " + instance.getInstanceName(), env, null, null, progressWriter).getRc();
        if (rc != 0) {
            imlog.error("Failed to disable Db2 instance auto start. RC: " + rc);
            rc = RC_COMMAND_FAILED;
        }

        return rc;
    }
    
  
    
    /**
     * Stops the Db2 instance on UNIX by running the commands through su as the instance owner.
     *
     * @param instance
     * @param progressWriter
     * @return 0: successful, -2: error
     */
    public static int stopUnixDB2InstanceNoPassword(DB2Instance instance,
                                                     PrintWriter progressWriter) {
        // rc is only ever set to -2 and never reset. Every step runs, and any single failure makes
        // the method return -2.
        int rc = 0;
        String[] envp  = null;

        String home = instance.getInstanceHomeDir();
        String prefix = ". " + home + "/sqllib/db2profile;";
        String suDb2Stop="su - " + instance.getInstanceUser() + " -c ";
        // Always set the locale to C so the output can be scanned
        imlog.info("Stopping Db2 instance using 'su': " + instance.getInstanceName());
        // The C locale keeps the output in a fixed language so the message checks below can match.
        envp= new String[2]; envp[0]="LC_ALL=C"; envp[1]="LANG=C";

        //do a force applications all in case 'db2' applications are running
        rc = 0;
        CommandResult cmdRet = CmdUtils.issueShellCommand(suDb2Stop+"'" + prefix +"db2 force applications all'",envp, null, null, progressWriter);

        // The stdout is checked before the return code, so a DB20000I or SQL1032N message counts
        // as success whatever the rc. A nonzero rc with neither message sets -2. The later steps
        // still run either way.
        if (cmdRet.getStdout().contains(DB2_FORCE_APPLICATION_SUCCESS)) {
            imlog.info( "db2 force applications all successful");
        } else if ( cmdRet.getStdout().contains(DB2_ALREADY_STOPPED)) {
            imlog.info( "Db2 already stopped, no need to force applications to stop");
        } else if (cmdRet.getRc() != 0) {
            imlog.error( "Unsuccessful 'db2 force applications all' command. rc: " + cmdRet.getRc());
            rc = RC_COMMAND_FAILED;
        }

        // A failed terminate marks the result as -2 but does not skip db2stop.
        cmdRet = CmdUtils.issueShellCommand(suDb2Stop+"'"+prefix+"db2 terminate'",envp, null, null, progressWriter);
        if (cmdRet.getRc() != 0) {
            imlog.error( "Unsuccessful 'db2 terminate' command. rc: " + cmdRet.getRc());
            rc = RC_COMMAND_FAILED;
        }

        cmdRet = CmdUtils.issueShellCommand(suDb2Stop+"'" + prefix +"db2stop'",envp, null, null, progressWriter);


        if (cmdRet.getStdout().contains(DB2_STOP_SUCCESSFUL)) {
            imlog.info( "db2stop successful");
        } else if ( cmdRet.getStdout().contains(DB2_ALREADY_STOPPED)) {
            imlog.info( "Db2 was already stopped");
        } else if ( cmdRet.getRc() != 0  ) {
            imlog.error( "Unsuccessful db2stop command. rc: " + cmdRet.getRc());
            rc = RC_COMMAND_FAILED;
        }

        //end the license daemon as well
        String db2licdEndCmd = "db2licd -end";
        // The license daemon is ended as the instance owner after db2stop. A nonzero rc marks the
        // result -2.
        cmdRet = CmdUtils.issueShellCommand(suDb2Stop+"'" + prefix+db2licdEndCmd + "'",envp, null, null, progressWriter);

        if (cmdRet.getRc() != 0 ){
            imlog.error( "Unsuccessful db2licd command with -end option rc: " + cmdRet.getRc());
            rc = RC_COMMAND_FAILED;
        }

        return rc;
    }
    
    /**
     * This code stops the Db2 instance on UNIX by running the commands as the
     * instance user with its password (RXA). The output is scanned and
     * processed accordingly.
     *
     *
     * @param instance
     * @param progressWriter
     * @return 0: successful, -2: error or missing user name or password
     */
    public static int stopUnixDB2InstanceWithPassword(DB2Instance instance, PrintWriter progressWriter ) {
        CommandResult cmdRet = null;
        int rc = 0;
        String[] envp  = null;

        String home = instance.getInstanceHomeDir();
        String instanceUser = instance.getInstanceUser();
        String password = instance.getPassword();
        imlog.info("Stopping Db2 instance using RXA: " + instance.getInstanceName());
        
        // Both the user and the password must be non-null. Otherwise no command runs and -2 is
        // returned. The commands run as that user with its password, not through su.
        if(instanceUser != null && password != null) {
            String prefix = ". " + home + "/sqllib/db2profile;";
            envp= new String[2]; envp[0]="LC_ALL=C"; envp[1]="LANG=C";

            //do a force applications all in case 'db2' applications are running
           cmdRet = CmdUtils.issueShellCommandAsUser(prefix +"db2 force applications all", envp, null, instanceUser, password, progressWriter);
            if (cmdRet.getStdout().contains(DB2_FORCE_APPLICATION_SUCCESS)) {
                imlog.info( "db2 force applications all successful");
            } else if ( cmdRet.getStdout().contains(DB2_ALREADY_STOPPED)) {
                imlog.info( "Db2 already stopped, no need to force applications to stop");
            } else if (cmdRet.getRc() != 0) {
                imlog.error( "Unsuccessful 'db2 force applications all' command. rc: " + cmdRet.getRc());
                rc = RC_COMMAND_FAILED;
            }
            // A failure is recorded in rc, but db2stop is still attempted.
            cmdRet = CmdUtils.issueShellCommandAsUser(prefix +"db2 terminate", envp, null, instanceUser, password, progressWriter);
            if (cmdRet.getRc() != 0) {
                imlog.error( "Unsuccessful 'db2 terminate' command. rc: " + cmdRet.getRc());
                rc = RC_COMMAND_FAILED;
            }
            
           cmdRet = CmdUtils.issueShellCommandAsUser(prefix +"db2stop", envp, null, instanceUser, password, progressWriter);
            if (cmdRet.getStdout().contains(DB2_STOP_SUCCESSFUL)) {
                imlog.info( "db2stop successful");
            } else if ( cmdRet.getStdout().contains(DB2_ALREADY_STOPPED)) {
                imlog.info( "Db2 was already stopped");
            } else if ( cmdRet.getRc() != 0  ) {
                imlog.error( "Unsuccessful db2stop command. rc: " + cmdRet.getRc());
                rc = RC_COMMAND_FAILED;
            }
            //end the license daemon as well
            cmdRet = CmdUtils.issueShellCommandAsUser(prefix + "db2licd -end", envp, null, instanceUser, password, progressWriter);
            if (cmdRet.getRc() != 0 ){
			    imlog.error("Unsuccessful db2licd command with -end option");
			    rc = RC_COMMAND_FAILED;
			 }
       }
       else {
           rc = RC_COMMAND_FAILED;
           imlog.error("Instance user name or password is null");
       }
        return rc;
    }


    /**
     *
     * This code stops the FMC service and all the instances found on the system,
     * and on windows the Db2 services as well.
     *
     * Failure to stop an instance is logged and not fatal.
     *
     * @param os
     * @param db2InstallDir
     * @param progressWriter
     *
     */

    public static void stopAllInstances(String os,
                                        String db2InstallDir,
                                         PrintWriter progressWriter) {
        // If the list is null or empty, no instance is stopped, but on Windows the Db2 services
        // are still stopped below.
        HashSet<DB2Instance> instanceList = DB2Info.getInstanceListFromSystem(db2InstallDir);
        if (instanceList != null && instanceList.size() > 0) {
            if (!isWindows) {
                try{
                // The FMC is stopped before the instances. Its return code is ignored, and any
                // exception is logged so the instance stops still happen.
                stopFMCService(db2InstallDir, progressWriter);
                } catch (Exception e) {
                   imlog.error("Exception thrown while stopping the FMC service");
                   imlog.error(e);
                }
            }

            for (DB2Instance instance : instanceList) {
                // Each instance has its own try block so one failure does not stop the rest. The
                // stop return code is not checked.
                try{
                // The home directory must be set before stopping, because the UNIX stop builds the
                // db2profile path from it.
                DB2Info.setInstanceHomeDirectory(os, db2InstallDir, instance, progressWriter);
                stopDB2Instance(instance, db2InstallDir, progressWriter);
                } catch (Exception e) {
                    imlog.error("Unsuccessful stop instance ");
                    imlog.error(e);
                }
            }
        }
        if (isWindows) {
            try {
                stopDB2ServicesOnWindows(db2InstallDir, progressWriter);
            } catch (Exception e) {
                imlog.error("Error stopping Windows services");
                imlog.error(e);
            }
        }
    } //stopAllInstances
}
