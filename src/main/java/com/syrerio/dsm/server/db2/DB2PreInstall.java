/*
 * Runs the checks needed before a db2 install or fixpack. run reads the single action argument and
 * the BYPASS_DB2CKUPGRADE and DB2TMPDIR system properties, then asks DB2Info whether the db2
 * release will be upgraded. If it will, run calls db2CheckUpgrade, and on Windows it first starts
 * cluster services and stops them afterwards, pausing one minute after each. db2CheckUpgrade runs
 * the db2ckupgrade tool from the extracted install media once for each eligible instance, as that
 * instance's owner, collects every failure as a status and throws them together at the end. run
 * must be called first because it sets the profile, native log and temp-path fields that
 * db2CheckUpgrade reads.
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
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Performs common logic that needs to run prior a db2 install or fixpack.
 */
public class DB2PreInstall implements InstallConstants {
    /**
     * Plugin id used in every Status and MultiStatus this class builds.
     */
    private final static String pluginId = "com.syrerio.dsm.server.install.utils"; //$NON-NLS-1$
    private ILogger mylog = IMLogger.getLogger(getClass().getCanonicalName());
    private LogUtils imlog = new LogUtils(mylog);
    private IProfile profile = null;
    private PrintWriter nativeLog = null;
    private String action = null;
    /**
     * Trimmed DB2TMPDIR value, empty when unset; on non-Windows it replaces /tmp as the parent of
     * the db2tmp media directory and of the fallback log file.
     */
    private String newDB2TempPath = null;

    /**
     * Exactly one argument is required and any other count throws CoreException; an action other
     * than install or update (case ignored) leaves upgradeDB2 false, so the method returns without
     * further work.
     */
    public void run(IInvokeContext context, String[] args, PrintWriter pNativeLog) throws Exception {
        profile = context.getProfile();
        nativeLog = pNativeLog;
        String dbpath = profile.getInstallLocation();
        boolean upgradeDB2 = false;
        // Trimming is possible because the default keeps the value non-null; only "true" in any
        // letter case parses as true, and every other value gives false.
        boolean bypassCkUpgrade = Boolean.parseBoolean(System.getProperty("BYPASS_DB2CKUPGRADE", "false").trim());
        imlog.info("BYPASS_DB2CKUPGRADE = " + bypassCkUpgrade);
        // Stored in a field so that db2CheckUpgrade can redirect the extract path and the fallback
        // log path.
        newDB2TempPath = System.getProperty("DB2TMPDIR", "").trim();
        if (newDB2TempPath.length() > 0) {
            imlog.info("DB2TMPDIR is set: " + newDB2TempPath);
        }
        //validate number of arguments pass in
        if (args.length != 1) {
            imlog.error("Invalid call to DB2PreInstall.  1 argument is required.");
            throw new CoreException(new Status(IStatus.ERROR, pluginId, "No arguments were provided to Db2Install ")); //$NON-NLS-1$
        } else {
            action = args[0];
            if (action.equalsIgnoreCase("install")) { //$NON-NLS-1$
                //if it's a new install, acquire the directory set aside for the product installation
                dbpath = isWindows ? DB2Info.getWindowsInstallLocation() : "/opt/tivoli/tsm";
                imlog.info("This is an install"); //$NON-NLS-1$
                // DB2Info receives true here and false for update, and its result alone decides
                // whether db2ckupgrade runs.
                upgradeDB2 = DB2Info.installDB2Release(true, dbpath);
                imlog.info("upgradeDB2: " + upgradeDB2); //$NON-NLS-1$
            } else if (action.equalsIgnoreCase("update")) { //$NON-NLS-1$
                imlog.info("This is an update"); //$NON-NLS-1$
                upgradeDB2 = DB2Info.installDB2Release(false, dbpath);
                imlog.info("upgradeDB2: " + upgradeDB2); //$NON-NLS-1$
            }
            //if upgrading db2 installations
            if (upgradeDB2) {
                if (bypassCkUpgrade) {
                    imlog.info("Skipping db2ckupgrade call because BYPASS_DB2CKUPGRADE flag set to true.");
                } else {
                    //call db2ckugprade
                    String action_stop = "stop"; //$NON-NLS-1$
                    String action_start = "start"; //$NON-NLS-1$
                    String action_update = "update"; //$NON-NLS-1$
                    DB2ClusterActions clusterActions = new DB2ClusterActions();
                    if (isWindows) {
                        // Cluster services are started before the check and stopped after it, and
                        // each step is followed by a fixed 60000 ms wait; if db2CheckUpgrade
                        // throws, the stop step is not reached.
                        clusterActions.doClusterServices(action_start, action_update);
                        //pause for cluster services
                        Thread.sleep(60000L);
                    }
                    db2CheckUpgrade(dbpath);
                    if (isWindows) {
                        clusterActions.doClusterServices(action_stop, action_update);
                        //pause for cluster services
                        Thread.sleep(60000L);
                    }
                }
            }
        }
    }

    /**
     * Issue db2ckupgrade for those instances we are performing a fixpack on for TSMDB1
     * 
     * @param dbpath install location of db2
     * @throws CoreException
     */
    private void db2CheckUpgrade(String dbpath) throws CoreException {
        String stdout = null;
        String stderr = null;
        CommandResult result = null;
        String appDataLocation = profile.getData("cic.appDataLocation"); //$NON-NLS-1$
        // Per-instance logs go under appDataLocation/logs/native/tsm_logs; for example, an
        // appDataLocation of /data gives /data/logs/native/tsm_logs.
        String logdirpath = appDataLocation + File.separator + "logs" + File.separator + "native";
        File logdir = new File(logdirpath, "tsm_logs"); //$NON-NLS-1$
        String command = ""; //$NON-NLS-1$

        String password = ""; //$NON-NLS-1$
        String commandWithInstance = ""; //$NON-NLS-1$

        /* check the ecp file for a list of instances */
        HashSet<DB2Instance> instanceFromECPList = DB2Info.getInstanceListFromFile();

        /* check the system for a list of instances */
        HashSet<DB2Instance> instanceFromSysList = DB2Info.getInstanceListFromSystem(dbpath);

        /* list to hold status exceptions */
        List<IStatus> exceptionList = new ArrayList<IStatus>();

        imlog.logEntry();
        /* instantiate the directory containing db2ckupgrade */
        String path = isWindows ? dbpath + File.separator + "db2tmp" : "/tmp/db2tmp"; //$NON-NLS-1$ //$NON-NLS-2$
        // On Unix the media lives in /tmp/db2tmp unless DB2TMPDIR is set, so DB2TMPDIR=/big gives
        // /big/db2tmp; Windows always uses dbpath\db2tmp.
        if (!isWindows) {
            if (newDB2TempPath.length() > 0) {
                imlog.info("DB2TMPDIR is set: " + newDB2TempPath);
                path = newDB2TempPath + File.separator + "db2tmp";
                imlog.info("Overriding normal DB2 extract path and using: " + path);
            }
        }

        File pathToUtilNode = isWindows ? new File(path + File.separator + "ESE\\image\\db2\\Windows\\utilities") : new File(path
                + File.separator + "ese"); //$NON-NLS-1$ //$NON-NLS-2$

        File db2ckupgradeNode = isWindows ? new File(pathToUtilNode, "db2ckupgrade.exe") : new File(pathToUtilNode, "db2ckupgrade");
        // Created up front so that per-instance log files can be placed in it; a failed mkdirs is
        // only logged.
        if (!logdir.exists()) {
            boolean resultMakingDir = logdir.mkdirs();
            imlog.info("Creating log dir with result: " + resultMakingDir);
        }


        if (isWindows) {
            // The %s slots are filled later by String.format: command takes the log path, while
            // commandWithInstance takes the user, the escaped password and the log path and serves
            // only as the Windows retry.
            command = '"' + db2ckupgradeNode.getAbsolutePath() + '"' + " -e -l " + '"' + "%s" + '"'; //$NON-NLS-1$ //$NON-NLS-2$
            commandWithInstance = '"' + db2ckupgradeNode.getAbsolutePath() + '"'
                    + " -e -u %s -p "
                    + '"'
                    + "%s"
                    + '"'
                    + " -l "
                    + '"'
                    + "%s"
                    + '"'; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // The Unix form adds -allChecks and has no variant with user and password.
            command = '"' + db2ckupgradeNode.getAbsolutePath() + '"' + " -allChecks -e -l " + '"' + "%s" + '"'; //$NON-NLS-1$ //$NON-NLS-2$

        }

        imlog.info("db2ckupgrade cmd: " + command);


        // The media checks and the instance loop run only when the system reports at least one
        // instance; an empty system set only logs and returns.
        if (instanceFromSysList.size() > 0) {
            imlog.info("Running db2ckupgrade from install media." + NEW_LINE); //$NON-NLS-1$
            // Missing media or a missing tool throws before any instance is started or checked.
            if (!pathToUtilNode.exists()) {
                imlog.error("Cannot locate db2 install media. ");
                throw new CoreException(new Status(IStatus.ERROR, pluginId, "The db2 installation media cannot be located.")); //$NON-NLS-1$
            }
            if (!db2ckupgradeNode.exists()) {
                imlog.error("Cannot locate db2ckupgrade on the db2 install media. ");
                throw new CoreException(new Status(IStatus.ERROR, pluginId,
                        "The db2ckupgrade cannot be located on the db2 installation media."));
            }


            imlog.info("Number of db2 instances: " + instanceFromECPList.size());

            // The loop walks the ecp-file set; entries that are null, flagged to skip, secondary
            // nodes, LocalSystem-run on Windows or absent from the system set are logged and
            // passed over.
            for (Iterator<DB2Instance> itr = instanceFromECPList.iterator(); itr.hasNext();) {
                // These locals are reset on each pass so that no value from the previous instance
                // carries over.
                String[] envp = null;
                String escapedPassword = ""; //$NON-NLS-1$
                String suCommand = ""; //$NON-NLS-1$
                String profilePath = ""; //$NON-NLS-1$
                DB2Instance instance = itr.next();
                File instanceLog = null;
                //occasionally if the ecp file contains garbage it can contain a null instance name
                if (instance != null) {
                    if (instance.skipInstanceUpgrade() == true) {
                        imlog.info("Skipping db2ckupgrade on instance " + instance);
                        continue;
                    }

                    if (instance.getSecondaryNode() == true) {
                        imlog
                                .info("Skipping db2ckupgrade due to secondary node."); //$NON-NLS-1$
                        continue;
                    }
                    String instanceUser = instance.getInstanceUser(); //$NON-NLS-1$
                    password = instance.getPassword();

                    // The log name embeds the instance name, so instance tsminst1 gets
                    // db2ckupgrade_tsminst1.log in logdir.
                    instanceLog = new File(logdir, "db2ckupgrade_" + instance.getInstanceName() + ".log");

                    //if on windows and running with LocalSystem
                    if (isWindows && instanceUser.equalsIgnoreCase("LocalSystem")) { //$NON-NLS-1$
                        imlog
                                .info("Skipping db2ckupgrade for " + instance.getInstanceName() + " due to user being LocalSystem.");
                        continue;
                    }

                    //attain up-to-date instance home directory
                    DB2Info.setInstanceHomeDirectory(profile.getOS(), dbpath, instance, nativeLog);

                    //unix non-root user to write to the log, need to create the file and give write
                    //permissions to the instance owner or everyone
                    if (!isWindows) {
                        // The log is created and made writable by everyone, after which chmod o+rx
                        // opens the parent directory, o-rwx removes other users' access to the
                        // file itself, and chown hands it to the owner; any exception switches to
                        // a same-named file under /tmp, or under DB2TMPDIR when it is set, with no
                        // permission changes.
                        try {
                            instanceLog.createNewFile();
                            instanceLog.setWritable(true, false);
                            imlog.info("Successfully created logfile and set write permissions.");
                            //and the user can read the file and the directory that the file is in
                            CmdUtils.issueShellCommand("chmod o+rx " + instanceLog.getParent()); //$NON-NLS-1$
                            CmdUtils.issueShellCommand("chmod o-rwx " + instanceLog.getAbsolutePath()); //$NON-NLS-1$
                            CmdUtils.issueShellCommand("chown " + instanceUser + " " + instanceLog.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (Exception e) {
                            imlog.error("Unable to create db2ckupgrade log file. Using tmp file");
                            instanceLog = new File("/tmp", "db2ckupgrade_" + instance.getInstanceName() + ".log");
                            if ( newDB2TempPath.length() > 0 ) {
                                instanceLog = new File(newDB2TempPath, "db2ckupgrade_" + instance.getInstanceName() + ".log");
                            }
                        }
                    }

                    //windows only, unix/linux will spawn a new shell
                    if (isWindows) {
                        // envp is set only on Windows; on Unix it stays null and the instance
                        // environment comes from sourcing db2profile inside the su shell.
                        envp = new String[] { "DB2INSTANCE=" + instance.getInstanceName(), "DB2CLP=**$$**", "DB2LANG=en_US" }; //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    imlog.info("Running db2ckupgrade on instance: " + instance.getInstanceName());
                    // Membership in the system set depends on DB2Instance's equals and hashCode.
                    if (instanceFromSysList.contains(instance)) {

                        // Each instance is started before its check and stopped after it, whatever
                        // the return code.
                        DB2StartStopServiceHandler.startDB2Instance(instance, dbpath, nativeLog);

                        //set executable flags on the install media for the all users before running db2ckupgrade
                        String chmodCommand = "chmod -R 755 " + pathToUtilNode.getPath(); //$NON-NLS-1$
                        // A non-zero return code from chmod -R 755 is only logged, and the check
                        // still runs.
                        if (!isWindows) {
                            CommandResult chresult = CmdUtils.issueShellCommand(chmodCommand);
                            if (chresult.getRc() != 0) {
                                imlog.error("Error adding execute permissions before running db2ckupgrade");
                            }
                        }

                        // Issue the command as the instance user
                        if (isWindows) {
                            // On Windows the command runs as the instance user with the password
                            // bytes, and the escaped password is also passed in the trailing
                            // array.
                            escapedPassword = CmdUtils.windowsShellEscape(instance.getPassword());
                            result = CmdUtils.issueCommandAsUser(String.format(command, instanceLog.getAbsolutePath()), envp, dbpath,
                                    instanceUser, password.getBytes(), nativeLog, new String[] { escapedPassword });
                        } else {
                            // For example, owner tsminst1 with home /home/tsminst1 yields su -
                            // tsminst1 -c '. /home/tsminst1/sqllib/db2profile;"<tool>" -allChecks
                            // -e -l "<log>"'.
                            profilePath = ". " + instance.getInstanceHomeDir() + "/sqllib/db2profile;";
                            suCommand = "su - " + instanceUser + " -c ";
                            String unixCommand = suCommand + "'" + profilePath + String.format(command, instanceLog.getAbsolutePath())
                                    + "'";
                            result = CmdUtils.issueShellCommand(unixCommand, envp, null, null, nativeLog);
                        }

                        // - if the command failed NOT using username/password, try using username/password
                        if (result.getRc() != 0) {
                            imlog
                                    .info("db2ckupgrade call without username and password did not succeed, attempting to run with the username and password");

                            if (isWindows) {
                                escapedPassword = CmdUtils.windowsShellEscape(instance.getPassword());
                                result = CmdUtils.issueCommandAsUser(String.format(commandWithInstance, instance.getInstanceUser(),
                                        escapedPassword, instanceLog.getAbsolutePath()), envp, dbpath, instanceUser, password.getBytes(),
                                        nativeLog, new String[] { escapedPassword });
                            }
                        }

                        // - if the command failed WITH username/password, return errors
                        if (result.getRc() != 0) {
                            // The failure status joins labelled stdout and stderr sections and
                            // names TSMDB1 and the instance, and it is stored rather than thrown
                            // so that the remaining instances are still checked.
                            stdout = NEW_LINE + "STDOUT" + NEW_LINE + "====================" + NEW_LINE + result.getStdout() + NEW_LINE; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            stderr = NEW_LINE + "STDERR" + NEW_LINE + "====================" + NEW_LINE + result.getStderr() + NEW_LINE; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            IStatus message = IMStatuses.ERROR.get(Messages.Db2ckupgradeFailedMsgNum, stdout + stderr, "", 0, //$NON-NLS-1$
                                    Messages.Db2ckupgradeFailedMsg, new Object[] { "TSMDB1", instance.getInstanceName() });

                            exceptionList.add(message);
                        } else {
                            imlog.info("db2ckupgrade successful for: " + instance.getInstanceName());
                        }
                        result = null;

                        DB2StartStopServiceHandler.stopDB2Instance(instance, dbpath, nativeLog);

                    } else {
                        imlog.info("Instance does not exist on the system");
                    } // instance exists

                } else {
                    // Reached only for a null entry from the ecp set, whose log text reads "null".
                    imlog.info("Skipping db2ckupgrade on instance " + instance);
                }
            }

            // thrown multi status if needed
            if (exceptionList.size() > 0) {
                IStatus[] messages = exceptionList.toArray(new IStatus[1]);
                MultiStatus ms = new MultiStatus(pluginId, IStatus.OK, messages, "Error", null); //$NON-NLS-1$
                imlog.logExit();
                throw new CoreException(ms);
            }

        } else {
            // A system with no instances needs no check, so the method ends normally.
            imlog.info("No instances currently exist on the system."); //$NON-NLS-1$
        }
        imlog.logExit();
    }
}
