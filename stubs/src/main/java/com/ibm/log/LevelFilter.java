// Stand-in for the logging library: passes the events at or above its level to its listeners.
package com.ibm.log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LevelFilter extends Handler {
  private final List<Handler> listeners = new ArrayList<Handler>();

  public LevelFilter(String name, Level level) {
    setLevel(level);
  }

  public void addLogEventListener(Handler listener) {
    listeners.add(listener);
  }

  @Override
  public void publish(LogRecord record) {
    if (isLoggable(record)) {
      for (Handler listener : listeners) {
        listener.publish(record);
      }
    }
  }

  @Override
  public void flush() {
    listeners.forEach(Handler::flush);
  }

  @Override
  public void close() {
    listeners.forEach(Handler::close);
  }
}
