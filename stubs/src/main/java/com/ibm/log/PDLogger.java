// Stand-in for the logging library: a logger that hands its events to the listeners added to it.
package com.ibm.log;

import java.util.logging.Handler;
import java.util.logging.Logger;

public class PDLogger extends Logger {
  public PDLogger() {
    super(null, null);
    setUseParentHandlers(false);
  }

  public void addLogEventListener(Handler listener) {
    addHandler(listener);
  }
}
