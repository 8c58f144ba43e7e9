// Stand-in for the remote-execution library: a session that runs commands on this machine with the
// environment and working directory that were set, and logs what it does to the logger set with
// setLogger while logging is started.
package com.ibm.tivoli.remoteaccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseProtocol implements RemoteAccess {
  private static Logger logger;
  private static boolean logging;

  protected final Map<String, String> env = new LinkedHashMap<String, String>();
  protected String currentDirectory;
  protected int timeout;
  private boolean session;

  public static void setLogger(Logger rxaLogger) {
    logger = rxaLogger;
  }

  public static void startLogging() {
    logging = true;
  }

  public static void stopLogging() {
    logging = false;
  }

  public static boolean isLogging() {
    return logging;
  }

  protected static void log(Level level, String message) {
    if (logging && logger != null) {
      logger.log(level, message);
    }
  }

  public void setTimeout(int millis) {
    this.timeout = millis;
  }

  public void beginSession() throws ConnectException {
    session = true;
    log(Level.INFO, getClass().getSimpleName() + ": session begun");
  }

  public void endSession() {
    session = false;
    log(Level.INFO, getClass().getSimpleName() + ": session ended");
  }

  public boolean inSession() {
    return session;
  }

  /** Seconds since the epoch; throws when the session is not open. */
  public long getEpochTime() throws ConnectException {
    checkSession();
    return System.currentTimeMillis() / 1000;
  }

  protected void checkSession() throws ConnectException {
    if (!inSession()) {
      throw new ConnectException("No session");
    }
  }

  public void setEnv(String name, String value) throws ConnectException {
    checkSession();
    env.put(name, value);
  }

  public void setCurrentDirectory(String dir) throws ConnectException, FileNotFoundException {
    checkSession();
    if (!new File(dir).isDirectory()) {
      throw new FileNotFoundException(dir);
    }
    currentDirectory = dir;
  }

  /** Runs the command line here, split on blanks as Runtime.exec splits it. */
  public ProgramOutput run(String command) throws ConnectException, FileNotFoundException {
    checkSession();
    log(Level.FINE, "run: " + command);
    Process process;
    try {
      ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
      builder.environment().putAll(env);
      if (currentDirectory != null) {
        builder.directory(new File(currentDirectory));
      }
      process = builder.start();
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
    try {
      CompletableFuture<String> stdout = drain(process.getInputStream());
      CompletableFuture<String> stderr = drain(process.getErrorStream());
      if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
      }
      int rc = process.waitFor();
      log(Level.FINE, "rc: " + rc);
      return new ProgramOutput(command, stdout.join(), stderr.join(), rc);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      process.destroyForcibly();
      throw new ConnectException("Interrupted: " + command);
    }
  }

  protected static CompletableFuture<String> drain(InputStream stream) {
    return CompletableFuture.supplyAsync(() -> {
      try (InputStream in = stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString();
      } catch (IOException e) {
        return "";
      }
    });
  }
}
