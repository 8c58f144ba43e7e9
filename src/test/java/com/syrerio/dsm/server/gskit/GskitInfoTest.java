/*
 * Checks the command lines GskitInfo builds for each platform and architecture to install and
 * remove GSKit, and its rule for when an installed level is too old. The commands differ in tool,
 * package names and how the package folder is given. Linux names .deb files by version and
 * architecture, and Windows gets null.
 */
package com.syrerio.dsm.server.gskit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

class GskitInfoTest {
  private static final Version V8 = new Version("8.0.55.14");
  /**
   * Output sink for getInstallCmds; what it receives is not checked.
   */
  private final PrintWriter out = new PrintWriter(new StringWriter());

  @Test
  void installCommandsForEachPlatform() {
    assertArrayEquals(new String[] {
        "/usr/sbin/swinstall -x ask=as_needed -x mount_all_filesystems=false -s /tmp/g/gskcrypt64 gskcrypt64",
        "/usr/sbin/swinstall -x ask=as_needed -x mount_all_filesystems=false -s /tmp/g/gskssl64 gskssl64"},
        GskitInfo.getInstallCmds("hpux", "ia64", "/tmp/g", V8, out));
    assertArrayEquals(new String[] {"/usr/sbin/pkgadd -n -a /tmp/g/admin -d /tmp/g gsk8cry64 gsk8ssl64"},
        GskitInfo.getInstallCmds("solaris", "sparc", "/tmp/g", V8, out));
    assertArrayEquals(new String[] {"/usr/sbin/installp -acg -d /tmp/g GSKit8.gskssl64.ppc.rte GSKit8.gskcrypt64.ppc.rte"},
        GskitInfo.getInstallCmds("aix", "ppc64", "/tmp/g", V8, out));
    // this machine is Debian-based
    assertArrayEquals(new String[] {"/usr/bin/dpkg -i gskcrypt64-8.0.55.14.linux.x86_64.deb gskssl64-8.0.55.14.linux.x86_64.deb"},
        GskitInfo.getInstallCmds("linux", "x86_64", "/tmp/g", V8, out));
    // ppcle gives the _ppc64el suffix, while x86_64 gives .linux.x86_64.
    assertArrayEquals(new String[] {"/usr/bin/dpkg -i gskcrypt64-8.0.55.14_ppc64el.deb gskssl64-8.0.55.14_ppc64el.deb"},
        GskitInfo.getInstallCmds("linux", "ppcle", "/tmp/g", V8, out));
    // Windows gets no command array at all: null, not an empty one.
    assertNull(GskitInfo.getInstallCmds("win32", "x86_64", "/tmp/g", V8, out));
  }

  @Test
  void uninstallCommandsForEachPlatform() {
    assertArrayEquals(new String[] {"/usr/bin/dpkg -r gskcrypt64 gskssl64"}, GskitInfo.getNormalUninstallCmds("linux", "x86_64", "8.0.55.14"));
    // HP-UX removes ssl before crypto in two commands, the reverse of the install order.
    assertArrayEquals(new String[] {"/usr/sbin/swremove -x mount_all_filesystems=false gskssl64", "/usr/sbin/swremove -x mount_all_filesystems=false gskcrypt64"},
        GskitInfo.getNormalUninstallCmds("hpux", "ia64", "8.0.55.14"));
    assertArrayEquals(new String[] {"/usr/sbin/pkgrm -n gsk8ssl64 gsk8cry64"}, GskitInfo.getNormalUninstallCmds("solaris", "sparc", "8.0.55.14"));
    // The force forms: AIX uses installp -u, Linux tells dpkg to ignore dependencies on the two
    // packages, and Solaris pkgrm uses an admin file.
    assertArrayEquals(new String[] {"/usr/sbin/installp -u GSKit8.gskssl64.ppc.rte GSKit8.gskcrypt64.ppc.rte"}, GskitInfo.getForceUninstallCmds("aix", "ppc64", "8.0.55.14"));
    assertArrayEquals(new String[] {"/usr/bin/dpkg --ignore-depends=gskcrypt64,gskssl64 -r gskcrypt64 gskssl64"}, GskitInfo.getForceUninstallCmds("linux", "x86_64", "8.0.55.14"));
    assertArrayEquals(new String[] {"/usr/sbin/pkgrm -n -a ./admin gsk8cry64 gsk8ssl64"}, GskitInfo.getForceUninstallCmds("solaris", "sparc", "8.0.55.14"));
  }

  @Test
  void anInstalledLevelIsDownlevelOnlyBelowTheSameMajor() {
    // On Linux a dash counts like a dot, and a level with only three parts, 8.0.55, is below
    // 8.0.55.14.
    assertTrue(GskitInfo.isInstalledGskitDownlevel("linux", "8.0-55.9", V8));
    assertTrue(GskitInfo.isInstalledGskitDownlevel("linux", "8.0.55", V8));
    assertTrue(GskitInfo.isInstalledGskitDownlevel("aix", "8.0.50.88", V8));
    assertFalse(GskitInfo.isInstalledGskitDownlevel("linux", "8.0-55.14", V8));
    // Parts compare as numbers, so 100 is above 14.
    assertFalse(GskitInfo.isInstalledGskitDownlevel("linux", "8.0.55.100", V8));
    assertFalse(GskitInfo.isInstalledGskitDownlevel("solaris", "8.1.0.0", V8));
    assertFalse(GskitInfo.isInstalledGskitDownlevel("linux", "7.0.4.50", V8));
    assertFalse(GskitInfo.isInstalledGskitDownlevel("hpux", "9.0.0.1", V8));
  }
}
