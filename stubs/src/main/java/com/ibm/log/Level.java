// Stand-in for the logging library: its levels, as java.util.logging levels.
package com.ibm.log;

public class Level extends java.util.logging.Level {
  private static final long serialVersionUID = 1L;

  /** The most detailed trace level: every event passes it. */
  public static final Level DEBUG_MAX = new Level("DEBUG_MAX", java.util.logging.Level.ALL.intValue());
  public static final Level INFO = new Level("INFO", java.util.logging.Level.INFO.intValue());

  protected Level(String name, int value) {
    super(name, value);
  }
}
