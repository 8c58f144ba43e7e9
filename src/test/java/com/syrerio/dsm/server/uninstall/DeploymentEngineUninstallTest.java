/*
 * Runs the DeploymentEngineUninstall action with a root name. Helper scripts and a units list are
 * placed under the fixed acsi folders. Uninstall must leave the list unchanged, and install must
 * remove the units for that root. With nothing placed, install must still end OK and log that DE
 * is not installed; removeCreated is called after each test.
 */
package com.syrerio.dsm.server.uninstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentEngineUninstallTest {
  private static final String ACTION = DeploymentEngineUninstall.class.getName();
  private static final Path BIN = Path.of("/usr/ibm/common/acsi/bin");
  private static final Path UNITS = Path.of("/var/ibm/common/acsi/units.txt");
  /**
   * The install check expects only the second row to remain, so a run for DSM_SERVER_ROOT must
   * drop both the DSM_SERVER_ROOT and DSM_SERVER_ROOT_LIC rows, whose paths lie under /opt/server,
   * and keep the OTHER_ROOT row.
   */
  private static final List<String> ALL_UNITS = List.of(
      "1111-aaaa,Server,DSM_SERVER_ROOT,8.1,/opt/server",
      "2222-bbbb,Other,OTHER_ROOT,1.0,/opt/other",
      "3333-cccc,Server licenses,DSM_SERVER_ROOT_LIC,8.1,/opt/server/license");

  @TempDir
  Path tmp;
  /**
   * JUnit creates a new instance, and so a new Host, for each test by default.
   */
  private final Host host = new Host();

  @AfterEach
  void removeStandIn() throws Exception {
    host.removeCreated();
  }

  @Test
  void installDeletesTheUnitsUnderTheRootAndUninstallTouchesNothing() throws Exception {
    host.place(Path.of("stubs/de/listIU.sh"), BIN.resolve("listIU.sh"));
    host.place(Path.of("stubs/de/deleteRootIU.sh"), BIN.resolve("deleteRootIU.sh"));
    host.place(Path.of("stubs/de/setenv.sh"), UNITS.resolveSibling("setenv.sh"));
    host.place(Files.write(tmp.resolve("units.txt"), ALL_UNITS), UNITS);

    assertTrue(host.launch(ACTION, "uninstall", "DSM_SERVER_ROOT").isOK());
    // Uninstall must leave every row of the list as it was.
    assertEquals(ALL_UNITS, Files.readAllLines(UNITS));

    assertTrue(host.launch(ACTION, "install", "DSM_SERVER_ROOT").isOK());
    assertEquals(List.of(ALL_UNITS.get(1)), Files.readAllLines(UNITS));
  }

  @Test
  void withoutTheEngineInstallEndsNormally() throws Exception {
    assertTrue(host.launch(ACTION, "install", "DSM_SERVER_ROOT").isOK());
    // With nothing placed at the fixed paths, the action must log a line containing DE is not
    // installed and still return OK.
    assertTrue(host.loggedLine(".*DE is not installed.*"), host.logged.toString());
  }
}
