package com.syrerio.dsm.server.install.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.cic.agent.core.api.IMLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class LogUtilsTest {

  @Test
  void theDebugHelpersNameTheMethodThatCalledThem() {
    List<String> logged = new ArrayList<String>();
    Logger logger = Logger.getLogger("logutils.Debugged");
    logger.setLevel(Level.FINE);
    Handler recorder = new Handler() {
      public void publish(LogRecord record) {
        logged.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    logger.addHandler(recorder);
    try {
      LogUtils.debugEntry(IMLogger.getLogger("logutils.Debugged"));
      LogUtils.logDebug(IMLogger.getLogger("logutils.Debugged"), "x");
    } finally {
      logger.removeHandler(recorder);
    }
    assertEquals(List.of("ENTER: Debugged.theDebugHelpersNameTheMethodThatCalledThem()",
        "DEBUG: Debugged.theDebugHelpersNameTheMethodThatCalledThem : x"), logged);
  }
}
