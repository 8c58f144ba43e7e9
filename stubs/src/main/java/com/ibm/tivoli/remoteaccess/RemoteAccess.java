// Stand-in for the remote-execution library: a session on which commands can run.
package com.ibm.tivoli.remoteaccess;

import java.net.ConnectException;

public interface RemoteAccess {
  void beginSession() throws ConnectException;

  void endSession();

  boolean inSession();
}
