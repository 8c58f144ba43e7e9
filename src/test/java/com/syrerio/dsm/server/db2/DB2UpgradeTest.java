package com.syrerio.dsm.server.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An upgrade from an older DB2 release, one action a step in the host's order, then the uninstall.
 * The instance list is seeded as the host's instance panel leaves it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
class DB2UpgradeTest {
  private static final String OWNER = DB2StandIn.OWNER;
  private DB2StandIn db2;
  private Path dbPath;

  @BeforeAll
  void olderReleaseWithAnInstanceAndADatabase() throws Exception {
    db2 = new DB2StandIn();
    dbPath = Files.createDirectories(db2.base.resolve("tsmdb"));
    db2.mediaLevel("11.1.4.4:4:0");
    Path response = Files.writeString(db2.base.resolve("resp"), "FILE=" + db2.location + "/db2\n");
    DB2StandIn.sh(db2.media + "/db2setup -r " + response + " && chown " + OWNER + ": " + dbPath
        + " && " + db2.location + "/db2/instance/db2icrt -u " + OWNER + " " + OWNER);
    // DB2_VAR holds a space and uses double quotes because asOwner wraps the command in single
    // quotes; step 2 expects it back as "a b".
    db2.asOwner("db2start; db2set DB2COMM=tcpip; db2set DB2_VAR=\"a b\"; db2 catalog db TSMDB1 on " + dbPath
        + "; db2 update dbm cfg using DFTDBPATH " + dbPath + "; echo export DSMI_DIR=/old >> ~/sqllib/userprofile");
    // The list the later steps rely on is written now, from the system, before any action runs.
    DB2Info.saveInstanceList(DB2Info.getInstanceListFromSystem(db2.location.toString()));
    // Switched after the old release is in place, so every action sees newer media than the
    // installed copy.
    db2.mediaLevel("11.5.7.0:0:4803");
  }

  @AfterAll
  void removeAll() throws Exception {
    db2.close();
  }

  @Test
  @Order(1)
  void preInstallChecksEachSavedInstanceAndFailsWithoutDb2ckupgrade() throws Exception {
    String out = db2.launch(DB2PreInstall.class.getName(), "update");
    assertTrue(out.endsWith("OK: OK\n"), out);
    // db2ckupgrade writes one log per instance owner under the data folder's native logs, and the
    // check leaves the instance stopped.
    assertTrue(Files.readString(db2.data.resolve("logs/native/tsm_logs/db2ckupgrade_" + OWNER + ".log")).contains("can be upgraded"));
    assertFalse(db2.started());

    // The tool is moved aside for this launch only and back before the assertion, so a failing
    // assertion does not leave the media broken for later steps.
    Files.move(db2.media.resolve("db2ckupgrade"), db2.base.resolve("db2ckupgrade"));
    out = db2.launch(DB2PreInstall.class.getName(), "update");
    Files.move(db2.base.resolve("db2ckupgrade"), db2.media.resolve("db2ckupgrade"));
    assertTrue(out.endsWith("ERROR: The db2ckupgrade cannot be located on the db2 installation media.\n"), out);
  }

  @Test
  @Order(2)
  void uninstallForTheUpdateSavesTheInstanceDropsItAndRemovesTheOldRelease() throws Exception {
    String out = db2.launch(DB2Uninstall.class.getName(), "update", "update");
    assertTrue(out.endsWith("OK: OK\n"), out);
    assertFalse(Files.exists(db2.location.resolve("db2")));
    assertFalse(Files.exists(db2.home.resolve("sqllib")));

    // Read in this JVM straight from the file the action wrote.
    DB2Instance saved = DB2Info.getInstanceListFromFile().iterator().next();
    assertEquals(OWNER, saved.getInstanceUser());
    assertEquals(dbPath.toString(), saved.getDefaultDbPath());
    // Registry variables keep their order and their inner space; the profile line is the one
    // appended in setup.
    assertEquals(List.of("DB2COMM=tcpip", "DB2_VAR=a b"), saved.getInstanceVars());
    assertEquals(List.of("export DSMI_DIR=/old"), saved.getUserprofile());
    assertEquals(dbPath.toString(), saved.getDatabases().get(0).getDatabaseDirectory());
  }

  @Test
  @Order(3)
  void installForTheUpdateLaysDownTheNewRelease() throws Exception {
    String out = db2.launch(DB2Install.class.getName(), "update");
    assertTrue(out.endsWith("OK: OK\n"), out);
    assertTrue(db2.installedLevel().startsWith(db2.location + "/db2:11.5.7.0:0:4803:"), db2.installedLevel());
  }

  @Test
  @Order(4)
  void postInstallRecreatesTheInstanceAndUpgradesItsDatabase() throws Exception {
    // Records a GSKit version in the data folder's user data before the post-install reads it.
    new Launcher(Map.of("data", db2.data.toString())).setUserData("user.TSM_GSKIT_INSTALLED_VERSION", "8.0.55.14");
    String out = db2.launch(DB2PostInstall.class.getName(), "update");
    assertTrue(out.endsWith("OK: OK\n"), out);

    // DB2NOEXITLIST=ON is added after the saved variables.
    assertEquals("DB2COMM=tcpip\nDB2_VAR=a b\nDB2NOEXITLIST=ON\n", db2.asOwner("db2set -i"));
    assertTrue(db2.asOwner("db2 get dbm cfg").contains("(DFTDBPATH) = " + dbPath), db2.asOwner("db2 get dbm cfg"));
    // The saved DSMI_DIR line is not copied back; it now points at the new location's dbbkapi.
    assertEquals("export DSMI_DIR=" + db2.location + "/server/bin/dbbkapi\n", Files.readString(db2.home.resolve("sqllib/userprofile")));
    assertTrue(db2.asOwner("db2 list database directory").contains("Database release level               = 11.5"));
    assertFalse(db2.started());
    // After the rebuild the saved list is gone, which leaves step 5 without one.
    assertFalse(Files.exists(Path.of("/etc/tivoli/tsm/instanceList.obj")));
  }

  @Test
  @Order(5)
  void postInstallWithoutASavedListUpdatesTheDatabasesOfTheInstancesThere() throws Exception {
    // nor a recorded GSKit version, so the gskit link is left alone
    Files.delete(db2.data.resolve("userdata.properties"));
    String out = db2.launch(DB2PostInstall.class.getName(), "update");
    assertTrue(out.endsWith("OK: OK\n"), out);
    // Without the list, the action finds the instance on the system and runs db2updv111 on its
    // TSMDB1.
    assertTrue(out.contains("db2updv111 completed successfully for database 'TSMDB1'."), out);
  }

  @Test
  @Order(6)
  void uninstallStopsAndDropsTheInstancesAndRemovesDB2() throws Exception {
    // Started first, so the uninstall must stop a running instance before dropping it.
    db2.asOwner("db2start");
    String out = db2.launch(DB2Uninstall.class.getName(), "uninstall", "uninstall");
    assertTrue(out.endsWith("OK: OK\n"), out);
    assertFalse(Files.exists(db2.location.resolve("db2")));
    assertFalse(Files.exists(db2.home.resolve("sqllib")));
  }
}
