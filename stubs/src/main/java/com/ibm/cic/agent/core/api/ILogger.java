// Stand-in for the installer host's API: the host's logger as the actions use it.
package com.ibm.cic.agent.core.api;

public interface ILogger {
  void debug(String message);

  void debug(Throwable e);

  void info(String message);

  void info(Throwable e);

  void warning(String message);

  void warning(Throwable e);

  void error(String message);

  void error(Throwable e);

  boolean isDebugLoggable();

  boolean isInfoLoggable();

  boolean isWarningLoggable();

  boolean isErrorLoggable();

  String getSimpleName();
}
