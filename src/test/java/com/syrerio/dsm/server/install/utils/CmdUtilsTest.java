/*
 * Exercises CmdUtils by running real shell commands on this machine. It covers output, error text
 * and exit code, environment and working folder, masking of a hidden value in what is logged, time
 * limits and a missing program. It also covers the as-user calls, which are expected to give null.
 * Every call is handed out, whose text collects in log for the checks.
 */
package com.syrerio.dsm.server.install.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.server.Host;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmdUtilsTest {
  private final StringWriter log = new StringWriter();
  private final PrintWriter out = new PrintWriter(log);

  @TempDir
  Path dir;

  @Test
  void aShellCommandGivesItsStdoutStderrAndRcInItsFolderAndEnvironment() throws Exception {
    // The arguments after the command are the environment as NAME=value entries, the working
    // folder, the value to hide (none here) and the writer for its log; exit 3 sets the rc checked
    // below.
    CommandResult result = CmdUtils.issueShellCommand("echo $GREETING; pwd; echo problem >&2; exit 3",
        new String[] {"GREETING=hello"}, dir.toString(), null, out);
    // pwd prints the resolved folder, so the expected text is built from toRealPath, which differs
    // from dir when the temp folder lies under a symbolic link.
    assertEquals("hello\n" + dir.toRealPath() + "\n", result.getStdout());
    assertEquals("problem\n", result.getStderr());
    assertEquals(3, result.getRc());
    // issueInternalCmd takes the environment too; printenv shows that GREETING reached the child
    // process.
    assertEquals("hello\n", CmdUtils.issueInternalCmd("printenv GREETING", new String[] {"GREETING=hello"}, null).getStdout());
  }

  @Test
  void withoutAConnectionACommandAsAUserGivesNoResult() throws Exception {
    Host host = new Host();
    // An empty marker file is placed under the native tsm_logs folder first, and the finally block
    // calls removeCreated even when an assertion fails.
    host.place(Files.createFile(dir.resolve("marker")), Path.of("/var/ibm/InstallationManager/logs/native/tsm_logs/marker"));
    try {
      // Both as-user calls, the second with the password as bytes, must return null rather than a
      // result carrying an error code.
      assertNull(CmdUtils.issueShellCommandAsUser("true", null, null, "nobody", null, out));
      assertNull(CmdUtils.issueCommandAsUser("true", null, null, "nobody", "pw".getBytes(), out));
    } finally {
      host.removeCreated();
    }
  }

  @Test
  void anObscuredValueIsMaskedInTheLoggedCommandButNotInTheRun() {
    // The fourth argument is the text to hide: the recorded command shows xxx in its place while
    // stdout holds the real text, so only the logged form is masked.
    CommandResult shell = CmdUtils.issueShellCommand("echo s3cr.t", null, null, "s3cr.t", out);
    assertEquals("echo xxx", shell.getIssuedCommand());
    assertEquals("s3cr.t\n", shell.getStdout());
    // The result of issueCommandExt is not kept; only the Command: line it writes to the log is
    // checked.
    CmdUtils.issueCommandExt("echo s3cr.t", null, null, "s3cr.t", out);
    assertTrue(log.toString().contains("Command: echo xxx"), log.toString());
    assertFalse(log.toString().contains("Command: echo s3cr.t"), log.toString());
  }

  @Test
  void aTimeoutEndsACommandThatWouldRunOn() {
    long start = System.nanoTime();
    // With a limit of 500 the sleep must be cut short: 20_000_000_000 ns is 20 s, a third of the
    // 60 s the command would take, so a pass shows the limit ended it.
    assertFalse(CmdUtils.checkCmd("sleep 60", 500));
    assertTrue(System.nanoTime() - start < 20_000_000_000L);
    // A command ended by the limit must not report rc 0.
    assertNotEquals(0, CmdUtils.issueCommand("sleep 60", null, out, 500).getRc());
  }

  @Test
  void aMissingCommandGivesTheCommandNotFoundResult() {
    // This path under the temp folder was never created, so no such program exists.
    CommandResult result = CmdUtils.issueCommand(dir.resolve("missing").toString(), null, out);
    assertEquals(InstallConstants.RC_COMMAND_NOT_FOUND, result.getRc());
    assertEquals("COMMAND_NOT_FOUND", result.getStdout());
  }
}
