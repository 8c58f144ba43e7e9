/*
 * Runs the DeleteDirectory action through Host.launch. Install must remove a tree holding a file
 * and a symbolic link to an outside folder. It must log the action under run and the deletion
 * under deleteDir. Uninstall must leave the tree in place, and a missing path argument is an
 * error.
 */
package com.syrerio.dsm.server.install.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteDirectoryTest {
  private static final String ACTION = DeleteDirectory.class.getName();

  @TempDir
  Path tmp;

  @Test
  void installDeletesTheTreeAndLogsUnderTheActionsMethod() throws Exception {
    Path tree = Files.createDirectories(tmp.resolve("tree/a/b"));
    Files.writeString(tree.resolve("file"), "x");
    Path outside = Files.createDirectories(tmp.resolve("outside"));
    Files.writeString(outside.resolve("kept"), "x");
    // The link points out of the tree; kept must still exist afterwards, so the deletion must
    // remove the link itself and not what it points to.
    Files.createSymbolicLink(tree.resolve("link"), outside);
    Host host = new Host();
    assertTrue(host.launch(ACTION, "install", tmp.resolve("tree").toString()).isOK());
    assertFalse(Files.exists(tmp.resolve("tree")));
    assertTrue(Files.exists(outside.resolve("kept")));
    // Both patterns expect the logged line to carry Class.method(number) before the text: run logs
    // the action name and deleteDir logs the removed path.
    assertTrue(host.loggedLine(".*DeleteDirectory\\.run\\(\\d+\\) : Action is: install"), host.logged.toString());
    assertTrue(host.loggedLine(".*DeleteDirectory\\.deleteDir\\(\\d+\\) : Deleted " + tmp.resolve("tree")), host.logged.toString());
  }

  @Test
  void uninstallKeepsTheTreeAndAWrongArgumentCountIsAnError() throws Exception {
    Path tree = Files.createDirectories(tmp.resolve("tree"));
    assertTrue(new Host().launch(ACTION, "uninstall", tree.toString()).isOK());
    assertTrue(Files.exists(tree));
    // Only the action name is given, with no path, and the result must be ERROR.
    assertEquals(IStatus.ERROR, new Host().launch(ACTION, "install").getSeverity());
  }
}
