/*
 * Holds the result of one command: the command text, its captured standard output and error, and
 * its return code.
 */
package com.syrerio.dsm.server.install.utils;

public class CommandResult {

  private String stdout;
  private String stderr;
  private int rc;

  private String issuedCommand;

  /**
   * The command comes first in the arguments even though it is stored last.
   */
  public CommandResult(String issuedCommand, String stdout, String stderr, int rc) {
    this.stdout = stdout;
    this.stderr = stderr;
    this.rc = rc;
    this.issuedCommand = issuedCommand;

  }

  public String getStdout() {
    return stdout;
  }

  public String getStderr() {
    return stderr;
  }

  public int getRc() {
    return rc;
  }

  public String getIssuedCommand() {
    return issuedCommand;
  }

}
