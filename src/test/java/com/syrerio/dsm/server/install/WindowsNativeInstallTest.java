/*
 * Runs the WindowsNativeInstall action through Host.launch and expects two errors. The first is an
 * agent install with a data folder and an extracts path, whose message must name a numbered
 * tsm_agent log under that folder. The second is the same install without the extracts path.
 */
package com.syrerio.dsm.server.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Path;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsNativeInstallTest {
  private static final String ACTION = WindowsNativeInstall.class.getName();

  @TempDir
  Path dir;

  @Test
  void aFailedSetupNamesItsLogAndAWrongArgumentCountIsAnError() throws Exception {
    IStatus failed = new Host().launch("--data=" + dir, ACTION, "install", "agent", dir.resolve("extracts").toString());
    assertEquals(IStatus.ERROR, failed.getSeverity());
    String logs = dir.resolve("logs/native/tsm_logs").toString();
    // (?s) lets .* span line breaks, so the log path may sit on any line of the message; \\d+
    // accepts whatever number comes between tsm_agent_ and .log.
    assertTrue(failed.getMessage().matches("(?s).*" + logs + "/tsm_agent_\\d+\\.log.*"), failed.getMessage());

    assertEquals(IStatus.ERROR, new Host().launch(ACTION, "install", "agent").getSeverity());
  }
}
