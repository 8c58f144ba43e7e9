/*
 * Runs the ShellCmdUninstall action with a folder, a fail-on-error flag, a command and optional
 * arguments. Install must not run the command. Uninstall must run it in that folder with its
 * arguments, including a command path relative to the folder. A failing command is an error only
 * when the flag reads true in any letter case, and a missing folder or command is an error.
 */
package com.syrerio.dsm.server.uninstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellCmdUninstallTest {
  private static final String ACTION = ShellCmdUninstall.class.getName();

  @TempDir
  Path dir;

  @Test
  void uninstallRunsTheCommandInPathWithItsArguments() throws Exception {
    // The script records its working folder, then its arguments, in removed; it has no execute
    // permission yet, so it is run through /bin/sh. pwd > removed truncates the file, so each run
    // leaves only its own output.
    Path script = Files.writeString(dir.resolve("remove.sh"), "pwd > removed; echo \"$@\" >> removed\n");
    // For install the folder, flag and command are given, and no removed file may appear.
    assertTrue(new Host().launch(ACTION, "install", dir.toString(), "true", "/bin/sh").isOK());
    assertFalse(Files.exists(dir.resolve("removed")));

    // The last argument holds the script path and a b in one string; the expected file shows the
    // script ran in dir with a b as its arguments.
    assertTrue(new Host().launch(ACTION, "uninstall", dir.toString(), "true", "/bin/sh", script + " a b").isOK());
    assertEquals(dir.toRealPath() + "\na b\n", Files.readString(dir.resolve("removed")));

    // With the owner execute bit set, the script runs directly as ./remove.sh, resolved against
    // the folder given as first argument.
    Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
    assertTrue(new Host().launch(ACTION, "uninstall", dir.toString(), "true", "./remove.sh", "c").isOK());
    assertEquals(dir.toRealPath() + "\nc\n", Files.readString(dir.resolve("removed")));
  }

  @Test
  void aFailingCommandIsAnErrorOnlyWithFailOnError() throws Exception {
    // TRUE in capitals still turns the non-zero exit of /bin/false into ERROR; with false the same
    // failure ends OK.
    assertEquals(IStatus.ERROR, new Host().launch(ACTION, "uninstall", dir.toString(), "TRUE", "/bin/false").getSeverity());
    assertTrue(new Host().launch(ACTION, "uninstall", dir.toString(), "false", "/bin/false").isOK());
    // A folder that does not exist is ERROR even for /bin/true, and so is a call with no flag and
    // no command.
    assertEquals(IStatus.ERROR, new Host().launch(ACTION, "uninstall", dir.resolve("missing").toString(), "true", "/bin/true").getSeverity());
    assertEquals(IStatus.ERROR, new Host().launch(ACTION, "uninstall", dir.toString()).getSeverity());
  }
}
