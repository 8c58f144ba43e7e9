// Stand-in for the installer host's API: hands out loggers that pass on to java.util.logging.
package com.ibm.cic.agent.core.api;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IMLogger implements ILogger {
  private final Logger logger;

  private IMLogger(String name) {
    this.logger = Logger.getLogger(name);
  }

  public static ILogger getLogger(String name) {
    return new IMLogger(name);
  }

  public void debug(String message) {
    logger.fine(message);
  }

  public void debug(Throwable e) {
    logger.log(Level.FINE, String.valueOf(e.getMessage()), e);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void info(Throwable e) {
    logger.log(Level.INFO, String.valueOf(e.getMessage()), e);
  }

  public void warning(String message) {
    logger.warning(message);
  }

  public void warning(Throwable e) {
    logger.log(Level.WARNING, String.valueOf(e.getMessage()), e);
  }

  public void error(String message) {
    logger.severe(message);
  }

  public void error(Throwable e) {
    logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
  }

  public boolean isDebugLoggable() {
    return logger.isLoggable(Level.FINE);
  }

  public boolean isInfoLoggable() {
    return logger.isLoggable(Level.INFO);
  }

  public boolean isWarningLoggable() {
    return logger.isLoggable(Level.WARNING);
  }

  public boolean isErrorLoggable() {
    return logger.isLoggable(Level.SEVERE);
  }

  public String getSimpleName() {
    String name = logger.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
