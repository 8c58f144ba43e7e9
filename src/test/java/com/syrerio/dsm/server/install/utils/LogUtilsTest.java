/*
 * Checks that LogUtils.debugEntry and logDebug write lines naming the logger's last name segment
 * and the method that called them, by recording what reaches the java.util.logging logger of the
 * same name.
 */
package com.syrerio.dsm.server.install.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.cic.agent.core.api.IMLogger;
import com.syrerio.dsm.server.Host;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class LogUtilsTest {

  @Test
  void theDebugHelpersNameTheMethodThatCalledThem() {
    Host host = new Host();
    Logger logger = Logger.getLogger("logutils.Debugged");
    // FINE lets the debug lines through; the recorder is detached in finally even when a call
    // throws.
    logger.setLevel(Level.FINE);
    logger.addHandler(host.recorder);
    try {
      LogUtils.debugEntry(IMLogger.getLogger("logutils.Debugged"));
      LogUtils.logDebug(IMLogger.getLogger("logutils.Debugged"), "x");
    } finally {
      logger.removeHandler(host.recorder);
    }
    // Debugged is the part of logutils.Debugged after its last dot, and the method named is this
    // test method, the caller of both helpers.
    assertEquals(List.of("ENTER: Debugged.theDebugHelpersNameTheMethodThatCalledThem()",
        "DEBUG: Debugged.theDebugHelpersNameTheMethodThatCalledThem : x"), host.logged);
  }
}
