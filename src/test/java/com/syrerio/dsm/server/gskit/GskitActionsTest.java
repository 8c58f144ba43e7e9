/*
 * Runs the GSKit install and uninstall actions in this JVM through Host against a temporary
 * folder, then reads the launcher's user data for the dependent count. With no GSKit here, install
 * fails and records nothing, and uninstall only lowers the count until the last dependent, which
 * then reports GSKit missing.
 */
package com.syrerio.dsm.server.gskit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.host.Launcher;
import com.syrerio.dsm.server.Host;
import java.nio.file.Path;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GSKit is not installed here and no test installs it. */
class GskitActionsTest {
  private static final String DEPENDENTS = "user.TSM_GSKIT_DEPENDENTS";

  @TempDir
  Path dir;

  private IStatus launch(String action, String word) throws Exception {
    // One temporary folder serves as both data and location, and the version property gives the
    // level the actions work with.
    return new Host().launch("--data=" + dir, "--location=" + dir, "--prop.gskitVersion=8.0.55.14", action, word);
  }

  private Launcher profile() {
    return new Launcher(Map.of("data", dir.toString()));
  }

  @Test
  void aFailedInstallIsAnErrorAndCountsNoDependent() throws Exception {
    IStatus status = launch(GskitInstall.class.getName(), "install");
    assertEquals(IStatus.ERROR, status.getSeverity());
    assertNull(profile().getUserData(DEPENDENTS));
    assertNull(profile().getUserData("user.TSM_GSKIT_INSTALLED_VERSION"));
  }

  @Test
  void uninstallCountsOneDependentLessAndRemovesOnlyWithTheLast() throws Exception {
    profile().setUserData(DEPENDENTS, "2");
    assertTrue(launch(GskitUninstall.class.getName(), "uninstall").isOK());
    assertEquals("1", profile().getUserData(DEPENDENTS));

    Host host = new Host();
    // Launched without --location. Going from 1 to 0 makes this the last dependent, so the action
    // looks for GSKit to remove and logs that it is not there.
    assertTrue(host.launch("--data=" + dir, "--prop.gskitVersion=8.0.55.14", GskitUninstall.class.getName(), "uninstall").isOK());
    assertEquals("0", profile().getUserData(DEPENDENTS));
    assertTrue(host.loggedLine(".*GSKIT is not installed on the machine"), host.logged.toString());
  }
}
