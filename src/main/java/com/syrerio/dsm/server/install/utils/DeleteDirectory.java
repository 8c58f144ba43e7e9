package com.syrerio.dsm.server.install.utils;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeleteDirectory implements InstallConstants {

  private ILogger mylog = IMLogger.getLogger(this.getClass().getCanonicalName());
  private LogUtils imlog = new LogUtils(mylog);

  private static final String pluginId = "com.syrerio.dsm.server.install.utils";

  private IProfile profile;

  private PrintWriter nativeLog;

  private String action;
  private String dirName;
  private File dirFile;

  /**
   * Expects the action and the directory name in args. For the install and update actions the
   * directory is deleted recursively; uninstall and rollback do nothing.
   * 
   * @throws Exception if the number of arguments is wrong or a file cannot be deleted
   */
  public void run(IInvokeContext context, String[] args, PrintWriter natlog) throws Exception {

    profile = context.getProfile();

    this.nativeLog = natlog;

    // Exactly two arguments, action then directory, are required. Any other count throws before
    // anything is touched.
    if (args.length == 2) {

      this.action = args[0];
      this.dirName = args[1];

      imlog.info("Action is: " + this.action);
      imlog.info("dirName is: " + this.dirName);

      // Action names are matched ignoring case. An unrecognised action is only logged as an error
      // and run still returns normally.
      if (this.action.equalsIgnoreCase("uninstall")) {

        imlog.info("Action is uninstall. Do nothing.");

      }
      else if (this.action.equalsIgnoreCase("rollback")) {

        imlog.info("Action is rollback. Do nothing.");

      }
      else if (this.action.equalsIgnoreCase("update") || this.action.equalsIgnoreCase("install")) {

        imlog.info("Action is " + this.action + ". Running delete of directory: " + this.dirName);

        this.dirFile = new File(this.dirName);

        // A missing directory is not an error. It is logged and nothing is deleted.
        if (this.dirFile.exists()) {
          deleteDir(this.dirFile);
        }
        else {
          imlog.info("Directory does not exist: " + this.dirName);
        }
      }
      else {
        imlog.error("Unexpected action: " + this.action);
      }

    }
    else {

      imlog.error("Expecting action and dirName passed into DeleteDirectory but received " + args.length + " args.  Returning error.");
      throw new CoreException(new Status(IStatus.ERROR, pluginId, "Incorrect number of arguments passed into DeleteDirectory.  Returning error."));

    }

    return;

  }

  /**
   * Deletes depth first: children go before their parent, because File.delete refuses a non-empty
   * directory. A plain file is deleted directly. The first failure throws and stops the walk,
   * leaving whatever was already deleted gone. A symbolic link is deleted itself, never followed.
   */
  private void deleteDir(File dir) throws CoreException {
    if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
      File[] children = dir.listFiles();
      for (File child : children) {
        deleteDir(child);
      }
    }
    if (!dir.delete()) {
      throw new CoreException(new Status(IStatus.ERROR, pluginId, "Unable to delete file: " + dir.getAbsolutePath()));
    }
    else {
      imlog.info("Deleted " + dir.getAbsolutePath());
    }
  }
}
