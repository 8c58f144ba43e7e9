// Stand-in for the remote-execution library: the outcome of one command.
package com.ibm.tivoli.remoteaccess;

public class ProgramOutput {
  private final String commandLine;
  private final String stdout;
  private final String stderr;
  private final int returnCode;

  public ProgramOutput(String commandLine, String stdout, String stderr, int returnCode) {
    this.commandLine = commandLine;
    this.stdout = stdout;
    this.stderr = stderr;
    this.returnCode = returnCode;
  }

  public String getCommandLine() {
    return commandLine;
  }

  public String getStdout() {
    return stdout;
  }

  public String getStderr() {
    return stderr;
  }

  public int getReturnCode() {
    return returnCode;
  }
}
