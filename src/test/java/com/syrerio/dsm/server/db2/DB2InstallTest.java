/*
 * Runs DB2Install in its own launcher JVM against a fresh DB2StandIn. It checks the printed
 * status, the level db2ls reports and the licence list, and that an update stops a started
 * instance and leaves fmc up. Media at another level than the packaged one ends in DSMI0110E with
 * an explanation and a user action.
 */
package com.syrerio.dsm.server.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class DB2InstallTest {
  private static final String ACTION = DB2Install.class.getName();

  @Test
  void installLaysDownTheCopyAndAFixpackStopsTheInstancesFirst() throws Exception {
    try (DB2StandIn db2 = new DB2StandIn()) {
      db2.mediaLevel("11.5.6.0:0:4803");
      String out = db2.launch(ACTION, "install");
      assertTrue(out.endsWith("OK: OK\n"), out);
      assertTrue(db2.installedLevel().startsWith(db2.location + "/db2:11.5.6.0:0:4803:"), db2.installedLevel());
      assertEquals("db2awse_o.lic\ndb2std_vpc.lic\ndb2hc.lic\n", Files.readString(db2.location.resolve("db2/licenses")));

      // An instance is created and started so the update has something to stop; started() then
      // reads the marker under the owner's sqllib.
      DB2StandIn.sh(db2.location + "/db2/instance/db2icrt -u " + DB2StandIn.OWNER + " " + DB2StandIn.OWNER);
      db2.asOwner("db2start");
      db2.mediaLevel("11.5.7.0:0:4803");
      out = db2.launch(ACTION, "update");
      assertTrue(out.endsWith("OK: OK\n"), out);
      assertTrue(db2.installedLevel().startsWith(db2.location + "/db2:11.5.7.0:0:4803:"), db2.installedLevel());
      assertFalse(db2.started());
      assertEquals("up\n", Files.readString(db2.location.resolve("db2/fmc")));
    }
  }

  @Test
  void aCopyAtAnotherLevelThanThePackagedOneIsAnError() throws Exception {
    try (DB2StandIn db2 = new DB2StandIn()) {
      db2.mediaLevel("11.1.4.4:4:0");
      String out = db2.launch(ACTION, "install");
      assertTrue(out.contains("ERROR: DSMI0110E: The installed DB2 level does not match"), out);
      assertTrue(out.contains("\nExplanation: ") && out.contains("\nUser action: "), out);
    }
  }
}
