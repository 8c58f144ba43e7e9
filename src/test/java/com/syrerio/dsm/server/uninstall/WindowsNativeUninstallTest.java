/*
 * Runs the WindowsNativeUninstall action with an uninstaller, a product code and a log path. A
 * product code still in its ${registry64:...} form is skipped with OK. A run whose uninstaller
 * fails must be ERROR and name the log with a number added. Too few arguments are an error.
 */
package com.syrerio.dsm.server.uninstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Path;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsNativeUninstallTest {
  private static final String ACTION = WindowsNativeUninstall.class.getName();

  @TempDir
  Path dir;

  @Test
  void anUnresolvedProductCodeIsSkippedAndAFailedUninstallNamesItsLog() throws Exception {
    String log = dir.resolve("agent_uninstall.log").toString();
    assertTrue(new Host().launch(ACTION, "uninstall", "msiexec.exe", "${registry64:HKLM\\Product}", log).isOK());

    // No msiexec.exe exists under the temp folder, so this run must fail.
    IStatus failed = new Host().launch(ACTION, "uninstall", dir.resolve("msiexec.exe").toString(), "{0000-1111}", log);
    assertEquals(IStatus.ERROR, failed.getSeverity());
    // For agent_uninstall.log the expected name is agent_uninstall_<digits>.log in the same
    // folder; (?s) lets the match span lines of the message.
    assertTrue(failed.getMessage().matches("(?s).*" + dir.resolve("agent_uninstall") + "_\\d+\\.log.*"), failed.getMessage());

    assertEquals(IStatus.ERROR, new Host().launch(ACTION, "uninstall", "msiexec.exe").getSeverity());
  }
}
