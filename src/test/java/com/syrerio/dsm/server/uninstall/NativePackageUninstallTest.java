/*
 * Runs the NativePackageUninstall action against a scripted /bin/rpm whose behaviour is set by
 * files in the temp folder. On linux, install must fail while the package remains after erase. It
 * must succeed once erase removes the package, whatever rpm's exit code, and also when the package
 * is already gone. On win32, or without a package name, the result is an error.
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativePackageUninstallTest {
  private static final String ACTION = NativePackageUninstall.class.getName();

  @TempDir
  Path dir;
  private final Host host = new Host();

  @AfterEach
  void removeRpm() throws Exception {
    host.removeCreated();
  }

  /** An rpm for this test: the package is installed while its file exists; erase does as told. */
  private void placeRpm() throws Exception {
    // cd makes every file name relative to the temp folder. For -q oldagent, $2 is the name and
    // the query succeeds only if that file exists. For -e --nodeps oldagent, $2 is --nodeps and $3
    // the name: the file is deleted only when a file named removes exists, and the exit code is
    // always the number stored in rc.
    Path rpm = Files.writeString(dir.resolve("rpm"), "#!/bin/sh\ncd " + dir + "\n"
        + "case \"$1\" in -q) test -f \"$2\" ;; -e) test -f removes && rm -f \"$3\"; exit $(cat rc) ;; esac\n");
    Files.setPosixFilePermissions(rpm, PosixFilePermissions.fromString("rwxr-xr-x"));
    host.place(rpm, Path.of("/bin/rpm"));
  }

  @Test
  void installRemovesAnInstalledPackageAndFailsOnlyWhenItStays() throws Exception {
    placeRpm();
    Path pkg = Files.writeString(dir.resolve("oldagent"), "");
    // rc holds 1, so every erase below exits 1.
    Files.writeString(dir.resolve("rc"), "1");

    // No removes file exists yet, so oldagent stays and the result must be ERROR with the erase
    // command line in its message.
    IStatus kept = host.launch("--os=linux", ACTION, "install", "oldagent");
    assertEquals(IStatus.ERROR, kept.getSeverity());
    assertTrue(kept.getMessage().contains("/bin/rpm -e --nodeps oldagent"), kept.getMessage());

    // Now erase deletes oldagent but still exits 1; the run must be OK, so success follows from
    // the package being gone, not from rpm's exit code.
    Files.writeString(dir.resolve("removes"), "");
    assertTrue(host.launch("--os=linux", ACTION, "install", "oldagent").isOK());
    assertFalse(Files.exists(pkg));
    // oldagent no longer exists, so the query fails, and install must be OK for a package that is
    // not installed.
    assertTrue(host.launch("--os=linux", ACTION, "install", "oldagent").isOK());
  }

  @Test
  void windowsAndAWrongArgumentCountAreErrors() throws Exception {
    assertEquals(IStatus.ERROR, host.launch("--os=win32", ACTION, "install", "oldagent").getSeverity());
    // No --os option and no package name are given, and the action must return ERROR.
    assertEquals(IStatus.ERROR, host.launch(ACTION, "install").getSeverity());
  }
}
