/*
 * Checks how DB2Info classifies a copy against the packaged level. Each case lays down a copy at a
 * chosen level with db2setup from DB2StandIn's media, forces a fresh read and asserts the version
 * string and the install decisions. DB2Info keeps what it found in static fields, so
 * isReCheckDB2Current is called before each read.
 */
package com.syrerio.dsm.server.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The decisions against the packaged level, 11.5.7.0s4803 here, for copies the stand-in lays down. */
class DB2InfoTest {

  /** Lays down a copy at the level and reads it afresh, as the recheck after an install does. */
  private static String copyAt(DB2StandIn db2, String level) throws Exception {
    db2.mediaLevel(level);
    // A response file holding only FILE= points db2setup at location/db2.
    Path response = Files.writeString(db2.base.resolve("resp"), "FILE=" + db2.location + "/db2\n");
    DB2StandIn.sh(db2.media + "/db2setup -r " + response);
    // Its result is ignored; the call refreshes what getCurrentVersion returns next.
    DB2Info.isReCheckDB2Current(false, db2.location.toString());
    return DB2Info.getCurrentVersion(false, db2.location.toString());
  }

  @Test
  void anOlderFixpackOfTheSameReleaseIsAFixpackAndAnOlderReleaseIsARelease() throws Exception {
    try (DB2StandIn db2 = new DB2StandIn()) {
      String location = db2.location.toString();
      assertEquals("11.5.6.0s4803", copyAt(db2, "11.5.6.0:0:4803"));
      assertTrue(DB2Info.installDB2Fixpack(false, location));
      assertFalse(DB2Info.installDB2Release(false, location));
      assertFalse(DB2Info.isDB2Current(false, location));
      // A lower fixpack of the packaged release still passes the recheck even though isDB2Current
      // rejects it.
      assertTrue(DB2Info.isReCheckDB2Current(false, location));

      assertEquals("11.1.4.4s0", copyAt(db2, "11.1.4.4:4:"));
      assertFalse(DB2Info.installDB2Fixpack(false, location));
      assertTrue(DB2Info.installDB2Release(false, location));
      assertFalse(DB2Info.isReCheckDB2Current(false, location));

      assertEquals("11.5.7.0s4803", copyAt(db2, "11.5.7.0:0:4803"));
      assertTrue(DB2Info.isDB2Current(false, location));

      // A level above the packaged one asks for neither a fixpack nor a release install.
      assertEquals("11.5.8.0s5000", copyAt(db2, "11.5.8.0:0:5000"));
      assertFalse(DB2Info.installDB2Fixpack(false, location));
      assertFalse(DB2Info.installDB2Release(false, location));

      assertEquals("11.5.10.0s4803", copyAt(db2, "11.5.10.0:0:4803"));
      assertFalse(DB2Info.installDB2Fixpack(false, location));
    }
  }

  @Test
  void noCopyOrACopyOfAnotherPathIsNotInstalled() throws Exception {
    try (DB2StandIn db2 = new DB2StandIn()) {
      DB2Info.isReCheckDB2Current(false, db2.location.toString());
      assertFalse(DB2Info.isDB2Installed(false, db2.location.toString()));

      copyAt(db2, "11.5.7.0:0:4803");
      // Rewrites the copy's recorded install path so the copy found belongs to another path.
      Files.writeString(db2.location.resolve("db2/install/path"), "/opt/elsewhere/db2\n");
      assertFalse(DB2Info.isReCheckDB2Current(false, db2.location.toString()));
      assertFalse(DB2Info.isDB2Installed(false, db2.location.toString()));
    }
  }

  @Test
  void withoutALocationTheCopyInTheDefaultPathIsRead() throws Exception {
    Path copy = Path.of(DB2Info.DB2_UNIX_DEFAULT_PATH, "db2");
    // Skipped on a machine with a real copy in the default path, which the test would otherwise
    // read and write over.
    Assumptions.assumeFalse(Files.exists(copy), "a DB2 copy is in the default path");
    Host host = new Host();
    try (DB2StandIn db2 = new DB2StandIn()) {
      // place records the new folders under the default path, and the finally removes them even
      // when an assertion fails.
      host.place(Files.writeString(db2.base.resolve("resp"), "FILE=" + copy + "\n"), copy.resolve("resp"));
      DB2StandIn.sh(db2.media + "/db2setup -r " + copy.resolve("resp"));
      assertTrue(DB2Info.isReCheckDB2Current(false, null));
    } finally {
      host.removeCreated();
    }
  }
}
