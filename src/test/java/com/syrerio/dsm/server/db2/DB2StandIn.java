/*
 * Backs the DB2 tests. The constructor recreates the owner account and lays out
 * base/media/db2tmp/ese from stubs/db2/ese, plus base/location and base/data. mediaLevel picks
 * what db2setup installs and launch runs an action, while sh, asOwner, installedLevel and started
 * read back the result. The shell commands run as root and need a Linux shell.
 */
package com.syrerio.dsm.server.db2;

import com.syrerio.dsm.host.Launcher;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The DB2 stand-in's media, an install location and a data folder in a temporary folder, and a
 * throwaway instance owner. Actions run in their own launcher JVM, as the host starts them, since
 * DB2Info keeps what it found in static fields. close removes all it created.
 */
class DB2StandIn implements AutoCloseable {
  static final String OWNER = "dsmdb2t";
  final Path base;
  final Path media;
  final Path location;
  final Path data;
  final Path home;
  private final boolean hadTivoliDir = Files.exists(Path.of("/etc/tivoli"));

  DB2StandIn() throws Exception {
    // userdel first clears an owner left by an earlier run, so useradd -m starts from an empty
    // home; its error is silenced when there is none.
    sh("userdel -r " + OWNER + " 2>/dev/null; useradd -m -s /bin/sh " + OWNER);
    // The home folder is read from passwd rather than assumed.
    home = Path.of(sh("getent passwd " + OWNER + " | cut -d: -f6").trim());
    base = Files.createTempDirectory("db2standin");
    media = base.resolve("media/db2tmp/ese");
    location = base.resolve("location");
    data = base.resolve("data");
    Files.createDirectories(location);
    Files.createDirectories(media.getParent());
    // 755 lets the owner account pass through the temp folder, which createTempDirectory makes
    // owner-only; cp -a keeps the stubs' modes.
    sh("chmod 755 " + base + " && cp -a stubs/db2/ese " + media.getParent());
  }

  /** Sets the DB2 level that the media lays down, as VRMF:FIXPACK:SPECIAL. */
  void mediaLevel(String level) throws IOException {
    Files.writeString(media.resolve("level"), level + "\n");
  }

  /** The installed copy's db2ls -c line for the install location. */
  String installedLevel() throws Exception {
    return sh("cd " + location + "/db2/install && ./db2ls -c | grep -v '^#'").trim();
  }

  /** Runs an action in a launcher JVM; returns what it printed, ending in its status line. */
  String launch(String... args) throws Exception {
    List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
        "-DDB2TMPDIR=" + media.getParent().getParent(), "-cp", System.getProperty("java.class.path"),
        Launcher.class.getName(), "--location=" + location, "--data=" + data, "--os=linux"));
    command.addAll(List.of(args));
    File out = base.resolve("launch.out").toFile();
    // Stdout and stderr go to one file, and waitFor blocks until the JVM exits before the file is
    // read.
    new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start().waitFor();
    return Files.readString(out.toPath());
  }

  /** Runs a shell command as root; returns its stdout. */
  static String sh(String command) throws Exception {
    Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
    // Output is read to its end before waitFor, so a chatty command never stalls on a full pipe.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    process.waitFor();
    return out;
  }

  /** Runs a command as the instance owner with the instance's profile sourced. */
  String asOwner(String command) throws Exception {
    // command sits inside single quotes, so it must hold none of its own; DB2UpgradeTest quotes
    // its value with double quotes for this reason.
    return sh("su - " + OWNER + " -c '. " + home + "/sqllib/db2profile; " + command + "'");
  }

  boolean started() {
    return Files.exists(home.resolve("sqllib/stub/started"));
  }

  public void close() throws Exception {
    // userdel -r also takes the owner's home and with it sqllib.
    sh("userdel -r " + OWNER + " 2>/dev/null; rm -rf " + base);
    removeSavedList(hadTivoliDir);
  }

  /** Removes the saved instance list, and /etc/tivoli too when it was not there before. */
  static void removeSavedList(boolean hadTivoliDir) throws Exception {
    sh("rm -rf " + (hadTivoliDir ? InstallConstants.INSTANCE_LIST_FILE : "/etc/tivoli"));
  }
}
