/*
 * Launches ILMTModify against a temporary tree whose properties/version holds the swtag template.
 * Install writes server-<version>.swtag with @InstallLocation@ replaced by the root, and removes
 * the template, the cmptag and older versioned tags. Uninstall deletes the versioned tag.
 */
package com.syrerio.dsm.server.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ILMTModifyTest {
  private static final String ACTION = ILMTModify.class.getName();

  @TempDir
  Path root;

  @Test
  void installWritesTheVersionedTagAndUninstallDeletesIt() throws Exception {
    Path version = Files.createDirectories(root.resolve("properties/version"));
    Files.writeString(version.resolve("server.swtag"), "<tag location=\"@InstallLocation@\"/>\n");
    Files.writeString(version.resolve("server.cmptag"), "old");
    Files.writeString(version.resolve("server-7.1.0.swtag"), "old");

    // Arguments are the root, component name, version and mode, with no --data or --location.
    assertTrue(new Host().launch(ACTION, root.toString(), "server", "8.1.2", "install").isOK());
    assertEquals("<tag location=\"" + root + "\"/>\n", Files.readString(version.resolve("server-8.1.2.swtag")));
    assertFalse(Files.exists(version.resolve("server.swtag")));
    assertFalse(Files.exists(version.resolve("server.cmptag")));
    assertFalse(Files.exists(version.resolve("server-7.1.0.swtag")));

    assertTrue(new Host().launch(ACTION, root.toString(), "server", "8.1.2", "uninstall").isOK());
    assertFalse(Files.exists(version.resolve("server-8.1.2.swtag")));
  }
}
