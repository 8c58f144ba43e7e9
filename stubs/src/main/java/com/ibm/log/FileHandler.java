// Stand-in for the logging library: appends the events it is given to a file, each written at once.
package com.ibm.log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class FileHandler extends StreamHandler {
  public FileHandler(String name, String fileName) throws FileNotFoundException {
    super(new FileOutputStream(fileName, true), new SimpleFormatter());
    setLevel(java.util.logging.Level.ALL);
  }

  @Override
  public synchronized void publish(LogRecord record) {
    super.publish(record);
    flush();
  }
}
