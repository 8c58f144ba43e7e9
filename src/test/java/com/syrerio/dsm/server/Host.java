package com.syrerio.dsm.server;

import com.syrerio.dsm.host.Launcher;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.eclipse.core.runtime.IStatus;

/** Runs actions through the launcher as the host does, and records what they log. */
public class Host {
  public final StringWriter nativeLog = new StringWriter();
  public final List<String> logged = new ArrayList<String>();

  public IStatus launch(String... args) throws Exception {
    Handler recorder = new Handler() {
      public void publish(LogRecord record) {
        logged.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    Logger root = Logger.getLogger("");
    root.addHandler(recorder);
    try {
      return Launcher.launch(args, new PrintWriter(nativeLog));
    } finally {
      root.removeHandler(recorder);
    }
  }

  public boolean loggedLine(String regex) {
    return logged.stream().anyMatch(line -> line.matches(regex));
  }
}
