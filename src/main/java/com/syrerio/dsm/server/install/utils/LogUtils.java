package com.syrerio.dsm.server.install.utils;

import com.ibm.cic.agent.core.api.ILogger;

/**
 * Static helpers take a logger explicitly. Instance methods wrap them for one fixed logger. Each
 * entry names the calling method, found by walking the current thread's stack.
 */
public class LogUtils {

  /**
   * Stack index of the caller when going through a two-argument overload. For logError(log, msg)
   * the frames are: 0 Thread.getStackTrace, 1 the three-argument logError, 2 the two-argument
   * logError, 3 the caller. Each extra wrapper layer must add one through framesUpTheStack.
   */
  private static final int NUMBER_OF_INVOKED_METHOD = 3;

  public static void debugEntry(ILogger mylog) {
    // The stack is captured only when the level is enabled, since getStackTrace is costly. The
    // debug helpers are called directly, so the caller is one frame nearer than through an overload.
    if (mylog.isDebugLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD - 1].getMethodName();
      mylog.debug("ENTER: " + mylog.getSimpleName() + "." + caller + "()");

    }
  }

  // VERSION WITHOUT A RETURN VALUE
  public static void debugExit(ILogger mylog) {
    if (mylog.isDebugLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD - 1].getMethodName();
      mylog.debug("EXIT: " + mylog.getSimpleName() + "." + caller);
    }
  }

  // VERSION WITH A RETURN VALUE
  public static void debugExit(ILogger mylog, Object message) {
    if (mylog.isDebugLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD - 1].getMethodName();
      mylog.debug("EXIT: " + mylog.getSimpleName() + "." + caller + " RETURN: " + message);
    }

  }

  public static void logDebug(ILogger mylog, String message) {
    if (mylog.isDebugLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD - 1].getMethodName();
      mylog.debug("DEBUG: " + mylog.getSimpleName() + "." + caller + " : " + message);
    }
  }

  /*
   * LOG ERROR. Logs a simple message or an exception, optionally with the number of extra stack
   * frames to go up to find the caller to log, for when these methods are invoked via other
   * logging methods. For an exception a header line message is printed, then the entire stack
   * trace is printed out as well.
   */

  public static void logError(ILogger mylog, String message) {
    logError(mylog, message, 0);
  }

  public static void logError(ILogger mylog, String message, int framesUpTheStack) {
    if (mylog.isErrorLoggable()) {
      // The index grows with framesUpTheStack. A value that runs past the stack depth, or a
      // negative one, throws ArrayIndexOutOfBoundsException instead of logging.
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getMethodName();
      String className = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getClassName();
      int lineNumber = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getLineNumber();

      mylog.error("ERROR: " + className + "." + caller + "(" + lineNumber + ")" + " : " + message);
    }
  }

  public static void logError(ILogger mylog, Throwable e) {
    logError(mylog, e, 0);
  }

  public static void logError(ILogger mylog, Throwable e, int framesUpTheStack) {
    if (mylog.isErrorLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getMethodName();
      String className = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getClassName();
      int lineNumber = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getLineNumber();
      // Only this throwable's own frames are listed, not its causes. Lines end with "\n" on every
      // platform.
      String stackTrace = "";
      // A throwable with no message logs the text "null" after the colon.
      mylog.error("ERROR: " + className + "." + caller + "(" + lineNumber + ")" + " : " + e.getMessage());

      for (StackTraceElement t : e.getStackTrace()) {
        stackTrace = stackTrace + t.toString() + "\n";
      }
      // The header and the trace are written as two separate log entries.
      mylog.error(stackTrace);

    }
  }

  /*
   * LOG INFO. Logs a simple message or an exception, optionally with the number of extra stack
   * frames to go up to find the caller to log, for when these methods are invoked via other
   * logging methods. For an exception a header line message is printed, then the entire stack
   * trace is printed out as well.
   */
  public static void logInfo(ILogger mylog, String message) {
    logInfo(mylog, message, 0);
  }

  public static void logInfo(ILogger mylog, String message, int framesUpTheStack) {
    if (mylog.isInfoLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getMethodName();
      String className = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getClassName();
      int lineNumber = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getLineNumber();

      mylog.info("INFO: " + className + "." + caller + "(" + lineNumber + ")" + " : " + message);
    }
  }

  public static void logInfo(ILogger mylog, Throwable e) {
    logInfo(mylog, e, 0);
  }

  public static void logInfo(ILogger mylog, Throwable e, int framesUpTheStack) {
    if (mylog.isInfoLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getMethodName();
      String className = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getClassName();
      int lineNumber = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getLineNumber();
      String stackTrace = "";
      mylog.info("INFO: " + className + "." + caller + "(" + lineNumber + ")" + " : " + e.getMessage());

      for (StackTraceElement t : e.getStackTrace()) {
        stackTrace = stackTrace + t.toString() + "\n";
      }
      mylog.info(stackTrace);

    }
  }

  /*
   * LOG WARNING. Logs a simple message or an exception, optionally with the number of extra stack
   * frames to go up to find the caller to log, for when these methods are invoked via other
   * logging methods. For an exception a header line message is printed, then the entire stack
   * trace is printed out as well.
   */

  public static void logWarning(ILogger mylog, String message) {
    logWarning(mylog, message, 0);
  }

  public static void logWarning(ILogger mylog, String message, int framesUpTheStack) {
    if (mylog.isWarningLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getMethodName();
      String className = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getClassName();
      int lineNumber = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getLineNumber();

      mylog.warning("Warning: " + className + "." + caller + "(" + lineNumber + ")" + " : " + message);
    }
  }

  public static void logWarning(ILogger mylog, Throwable e) {
    logWarning(mylog, e, 0);
  }

  public static void logWarning(ILogger mylog, Throwable e, int framesUpTheStack) {
    if (mylog.isWarningLoggable()) {
      String caller = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getMethodName();
      String className = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getClassName();
      int lineNumber = (Thread.currentThread().getStackTrace())[NUMBER_OF_INVOKED_METHOD + framesUpTheStack].getLineNumber();
      String stackTrace = "";
      mylog.warning("Warning: " + className + "." + caller + "(" + lineNumber + ")" + " : " + e.getMessage());

      for (StackTraceElement t : e.getStackTrace()) {
        stackTrace = stackTrace + t.toString() + "\n";
      }
      mylog.warning(stackTrace);

    }
  }

  // //////////////////////
  // IF AN INSTANCE IS CREATED WITH A LOGGER THEN THE FOLLOWING METHODS CAN BE USED TO LOG
  // /////////////////////

  private ILogger instanceLogger;

  /**
   * Every instance method uses this logger. A null logger makes each call throw
   * NullPointerException.
   */
  public LogUtils(ILogger logger) {
    this.instanceLogger = logger;
  }

  public void error(String message) {
    // Passes 0: this wrapper stands at the depth of the two-argument overloads, which
    // NUMBER_OF_INVOKED_METHOD already counts.
    logError(this.instanceLogger, message, 0);
  }

  public void error(Throwable e) {
    logError(this.instanceLogger, e, 0);
  }

  public void info(String message) {
    logInfo(this.instanceLogger, message, 0);
  }

  public void info(Throwable e) {
    logInfo(this.instanceLogger, e, 0);
  }

  public void warning(String message) {
    logWarning(this.instanceLogger, message, 0);
  }

  public void warning(Throwable e) {
    logWarning(this.instanceLogger, e, 0);
  }

  public void logEntry() {
    // Entry and exit are logged at info level with fixed text, not through the debug helpers.
    logInfo(this.instanceLogger, "Entry", 0);
  }

  public void logExit() {
    logInfo(this.instanceLogger, "Exit", 0);
  }

}
