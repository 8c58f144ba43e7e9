/*
 * Checks the instance list round trip through DB2Info.saveInstanceList and
 * getInstanceListFromFile, and the recovery script built by DB2Instance.toScript. The list lives
 * at a fixed system path, so each test's leftovers are removed afterwards.
 */
package com.syrerio.dsm.server.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syrerio.dsm.server.install.utils.InstallConstants;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DB2InstanceTest {
  /**
   * Taken when the test instance is made, before any test writes the list, so the cleanup knows
   * whether /etc/tivoli was already there.
   */
  private final boolean hadTivoliDir = Files.exists(Path.of("/etc/tivoli"));

  @AfterEach
  void removeTheList() throws Exception {
    DB2StandIn.removeSavedList(hadTivoliDir);
  }

  @Test
  void theSavedListIsReadBackWithItsDetailsAndNoPlainPassword() throws Exception {
    DB2Instance instance = new DB2Instance("tsminst1", "tsminst1");
    instance.setPassword("pa55-word");
    // The padded home comes back trimmed in the expected string below.
    instance.setInstanceHomeDir(" /home/tsminst1 ");
    instance.setDefaultDbPath("/tsmdb");
    instance.addDatabase("TSMDB1", "TSMDB1", "/old");
    // Same alias as the line above; only the later entry is written, as the expected DATABASE line
    // shows.
    instance.addDatabase("TSMDB1", "tsmdb1", "/tsmdb");
    instance.addInstanceVar("DB2COMM=tcpip");
    instance.addUserprofileLine("export DSMI_DIR=/opt/dbbkapi");
    instance.addUsercshrcLine("setenv DSMI_DIR /opt/dbbkapi");
    DB2Info.saveInstanceList(new HashSet<DB2Instance>(List.of(instance)));

    // Read as ISO-8859-1 so every byte maps to one char and the search for the plain password
    // never fails on decoding.
    String file = new String(Files.readAllBytes(Path.of(InstallConstants.INSTANCE_LIST_FILE)), StandardCharsets.ISO_8859_1);
    assertFalse(file.contains("pa55-word"));

    DB2Instance read = DB2Info.getInstanceListFromFile().iterator().next();
    assertEquals("pa55-word", read.getPassword());
    assertEquals(instance.toInstanceString(), read.toInstanceString());
    assertEquals("instanceName=tsminst1\ninstanceUser=tsminst1\ninstanceHome=/home/tsminst1\ndftdbpath=/tsmdb\n"
        + "DATABASE=tsmdb1:TSMDB1:/tsmdb\nDB2IVAR=DB2COMM=tcpip\nPROFILE=export DSMI_DIR=/opt/dbbkapi\n"
        + "CSHRC=setenv DSMI_DIR /opt/dbbkapi\n", read.toInstanceString());
  }

  @Test
  void theRecoveryScriptRunsOnlyAsTheOwnerAndFindsTheInstance() throws Exception {
    try (DB2StandIn db2 = new DB2StandIn()) {
      Path db2ilist = Files.createDirectories(db2.base.resolve("db2/instance")).resolve("db2ilist");
      Files.writeString(db2ilist, "#!/bin/sh\necho " + DB2StandIn.OWNER + "\n");
      Path script = Files.writeString(db2.base.resolve("recreate.sh"),
          new DB2Instance(DB2StandIn.OWNER, DB2StandIn.OWNER).toScript(db2.base.resolve("db2").toString()));
      DB2StandIn.sh("chmod 755 " + db2ilist + " " + script);
      // Run as root, the script prints its refusal and exits 1. Run as the owner, it finds itself
      // in db2ilist and exits 0.
      assertEquals("Script must be ran as instance user\n1\n", DB2StandIn.sh(script + "; echo $?"));
      assertEquals("0\n", DB2StandIn.sh("su " + DB2StandIn.OWNER + " -c " + script + "; echo $?"));
    }
  }
}
