/*
 * Puts the stubs' spObjectAgent script at /etc/init.d and starts it, then runs ObjectAgentSvcUtils
 * to stop and start the service. Each step checks the status text in the launcher's native output.
 * The test writes to /etc/init.d, so it needs write access there.
 */
package com.syrerio.dsm.server.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectAgentSvcUtilsTest {
  private static final String ACTION = ObjectAgentSvcUtils.class.getName();
  private static final Path SCRIPT = Path.of("/etc/init.d/spObjectAgent");

  @TempDir
  Path data;
  private final Host host = new Host();

  @AfterEach
  void removeStandIn() throws Exception {
    // Stopped before removal so no service process outlives its script.
    new ProcessBuilder(SCRIPT.toString(), "stop").start().waitFor();
    host.removeCreated();
  }

  @Test
  void stopThenStartTheServiceAndReadItsStatusBack() throws Exception {
    host.place(Path.of("stubs/objectagent/spObjectAgent"), SCRIPT);
    new ProcessBuilder(SCRIPT.toString(), "start").start().waitFor();

    assertTrue(host.launch("--data=" + data, ACTION, "install", "stop").isOK());
    assertTrue(host.nativeLog.toString().contains("spObjectAgent is stopped"), host.nativeLog.toString());

    // nativeLog still holds the first launch's text, so this check reads both outputs together.
    assertTrue(host.launch("--data=" + data, ACTION, "install", "start").isOK());
    assertTrue(host.nativeLog.toString().contains("spObjectAgent is running"), host.nativeLog.toString());
  }
}
