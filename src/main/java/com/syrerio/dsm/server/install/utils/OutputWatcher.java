/*
 * Copies an input stream into a text buffer on its own thread. Start the thread, let the stream
 * reach its end, then call getOutput.
 */
package com.syrerio.dsm.server.install.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OutputWatcher extends Thread {

  private InputStream inStream;
  private StringBuffer output;

  public OutputWatcher(InputStream stream) {
    this.inStream = stream;
    output = new StringBuffer();
  }

  @Override
  public void run() {
    readOutput();
  }

  /**
   * Reading and getOutput lock the same object, so getOutput blocks until the stream ends.
   */
  private synchronized void readOutput() {
    int bufferSize = 512;
    char[] buffer = new char[bufferSize];
    // A null stream leaves the output empty, so getOutput returns "".
    if (this.inStream == null)
      return;
    try {
      // The reader decodes across reads, so a character split between two chunks stays whole.
      InputStreamReader reader = new InputStreamReader(this.inStream);
      int readCount = reader.read(buffer);
      // read returns -1 at end of stream.
      while (readCount > 0) {
        this.output.append(buffer, 0, readCount);
        readCount = reader.read(buffer);
      }
    }
    catch (IOException e) {
    }
  }

  public synchronized String getOutput() {
    return this.output.toString();
  }
}
