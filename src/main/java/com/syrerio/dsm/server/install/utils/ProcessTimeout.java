/*
 * Waits up to the timeout for the process to end by itself. If it has not, its descendants are
 * killed first and then the process, so a waiting caller is released.
 */
package com.syrerio.dsm.server.install.utils;

import java.util.concurrent.TimeUnit;

/**
 * Ends a process that is still running when its time is up, so that a caller blocked in waitFor
 * returns. Started on its own thread by CmdUtils when a command is given a timeout.
 */
public class ProcessTimeout implements Runnable {

  private Process process;
  private long timeoutMillis;

  public ProcessTimeout(Process process, long timeoutMillis) {
    this.process = process;
    this.timeoutMillis = timeoutMillis;
  }

  public void run() {
    try {
      if (!this.process.waitFor(this.timeoutMillis, TimeUnit.MILLISECONDS)) {
        this.process.descendants().forEach(ProcessHandle::destroyForcibly);
        this.process.destroyForcibly();
      }
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so the thread's owner can see it; the process is then left
      // running.
      Thread.currentThread().interrupt();
    }
  }
}
