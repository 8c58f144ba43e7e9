// Stand-in for the remote-execution library: a Windows session; this stand-in runs the command on
// this machine with the environment and working directory that were set.
package com.ibm.tivoli.remoteaccess;

import java.io.FileNotFoundException;
import java.net.ConnectException;

public class WindowsProtocol extends BaseProtocol {

  /** Runs the command; the other arguments are options this stand-in does not use. */
  public ProgramOutput run(String command, String input, int runTimeout, boolean hidden, boolean wait)
      throws ConnectException, FileNotFoundException {
    return run(command);
  }
}
