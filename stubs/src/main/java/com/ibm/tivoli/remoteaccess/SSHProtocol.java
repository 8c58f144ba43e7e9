// Stand-in for the remote-execution library: runs commands over SSH (through JSch) on the given
// host as the given user, with the environment and working directory that were set.
package com.ibm.tivoli.remoteaccess;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

public class SSHProtocol extends BaseProtocol {
  private final String user;
  private final byte[] password;
  private final String host;
  private Session session;

  public SSHProtocol(String user, byte[] password, String host) {
    this.user = user;
    this.password = password;
    this.host = host;
  }

  @Override
  public void beginSession() throws ConnectException {
    try {
      session = new JSch().getSession(user, host, Integer.getInteger("rxa.ssh.port", 22));
      session.setPassword(password);
      session.setConfig("StrictHostKeyChecking", "no");
      session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
      session.connect(timeout);
    } catch (JSchException e) {
      throw new ConnectException(user + "@" + host + ": " + e.getMessage());
    }
    super.beginSession();
  }

  @Override
  public void endSession() {
    if (session != null) {
      session.disconnect();
    }
    super.endSession();
  }

  @Override
  public boolean inSession() {
    return super.inSession() && session != null && session.isConnected();
  }

  @Override
  public void setCurrentDirectory(String dir) throws ConnectException, FileNotFoundException {
    checkSession();
    currentDirectory = dir;
  }

  private static String quote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  @Override
  public ProgramOutput run(String command) throws ConnectException, FileNotFoundException {
    checkSession();
    StringBuilder line = new StringBuilder();
    for (Map.Entry<String, String> variable : env.entrySet()) {
      line.append("export ").append(variable.getKey()).append('=').append(quote(variable.getValue())).append("; ");
    }
    if (currentDirectory != null) {
      line.append("cd ").append(quote(currentDirectory)).append(" && ");
    }
    line.append(command);
    log(Level.FINE, "run as " + user + ": " + command);
    ChannelExec channel = null;
    try {
      channel = (ChannelExec) session.openChannel("exec");
      channel.setCommand(line.toString());
      CompletableFuture<String> stdout = drain(channel.getInputStream());
      CompletableFuture<String> stderr = drain(channel.getErrStream());
      channel.connect(timeout);
      String out = stdout.join();
      String err = stderr.join();
      while (!channel.isClosed()) {
        Thread.sleep(20);
      }
      int rc = channel.getExitStatus();
      log(Level.FINE, "rc: " + rc);
      return new ProgramOutput(command, out, err, rc);
    } catch (JSchException | java.io.IOException e) {
      throw new ConnectException(e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ConnectException("Interrupted: " + command);
    } finally {
      if (channel != null) {
        channel.disconnect();
      }
    }
  }
}
