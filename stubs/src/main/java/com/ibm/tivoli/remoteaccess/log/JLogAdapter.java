// Stand-in for the remote-execution library: hands the library a logger built with com.ibm.log.
package com.ibm.tivoli.remoteaccess.log;

import com.ibm.log.PDLogger;
import java.util.logging.Logger;

public class JLogAdapter {
  public static Logger getLogger(PDLogger logger) {
    return logger;
  }
}
