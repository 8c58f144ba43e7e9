// Stand-in for the installer host's start: loads an action class by name and calls its run method
// as the host does, with a context built from the command line.
//
// Usage: Launcher [--option=value ...] <action class> [action arguments ...]
//   --location=DIR     install location (default: <tmp>/dsm-install)
//   --data=DIR         the cic.appDataLocation data folder, which keeps the profile's user data in
//                      userdata.properties (default: <tmp>/dsm-data)
//   --os=NAME          linux, aix, hpux, solaris or win32 (default: from os.name)
//   --arch=NAME        (default: from os.arch, amd64 as x86_64)
//   --console=BOOL     console mode or GUI mode (default: true)
//   --name=, --version=  the unit's name and version
//   --prop.KEY=VALUE   a property of the unit, e.g. --prop.gskitVersion=8.0.55.14
package com.syrerio.dsm.host;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IInstallableUnit;
import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.IProfile;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Launcher implements IInvokeContext, IProfile, IAgent, IInstallableUnit {
  private final Map<String, String> options = new HashMap<String, String>();
  private final File userDataFile;

  public Launcher(Map<String, String> given) {
    String tmp = System.getProperty("java.io.tmpdir");
    options.put("location", tmp + File.separator + "dsm-install");
    options.put("data", tmp + File.separator + "dsm-data");
    options.put("os", platform(System.getProperty("os.name")));
    String arch = System.getProperty("os.arch");
    options.put("arch", arch.equals("amd64") ? "x86_64" : arch);
    options.put("console", "true");
    options.putAll(given);
    userDataFile = new File(options.get("data"), "userdata.properties");
  }

  static String platform(String osName) {
    String name = osName.toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) return "win32";
    if (name.startsWith("aix")) return "aix";
    if (name.startsWith("hp-ux")) return "hpux";
    if (name.startsWith("sunos") || name.startsWith("solaris")) return "solaris";
    return "linux";
  }

  public IProfile getProfile() {
    return this;
  }

  public IAgent getAgent() {
    return this;
  }

  public IInstallableUnit getUnit() {
    return this;
  }

  public boolean isConsoleMode() {
    return Boolean.parseBoolean(options.get("console"));
  }

  public String getInstallLocation() {
    return options.get("location");
  }

  public String getData(String key) {
    return key.equals("cic.appDataLocation") ? options.get("data") : null;
  }

  public String getOS() {
    return options.get("os");
  }

  public String getArch() {
    return options.get("arch");
  }

  public String getName() {
    return options.get("name");
  }

  public String getVersion() {
    return options.get("version");
  }

  public String getProperty(String key) {
    return options.get("prop." + key);
  }

  private Properties userData() {
    Properties data = new Properties();
    if (userDataFile.exists()) {
      try (Reader in = new FileReader(userDataFile)) {
        data.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return data;
  }

  public String getUserData(String key) {
    return userData().getProperty(key);
  }

  public void setUserData(String key, String value) {
    Properties data = userData();
    data.setProperty(key, value);
    userDataFile.getParentFile().mkdirs();
    try (Writer out = new FileWriter(userDataFile)) {
      data.store(out, "profile user data");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Runs the action named in args after the --options, as the host runs it. Returns the status the
   * action ended with: OK when run returned, else the status of the CoreException it threw.
   */
  public static IStatus launch(String[] args, PrintWriter nativeLog) throws Exception {
    Map<String, String> given = new HashMap<String, String>();
    int i = 0;
    for (; i < args.length && args[i].startsWith("--"); i++) {
      int eq = args[i].indexOf('=');
      given.put(args[i].substring(2, eq), args[i].substring(eq + 1));
    }
    Launcher context = new Launcher(given);
    Object action = Class.forName(args[i]).getDeclaredConstructor().newInstance();
    String[] actionArgs = Arrays.copyOfRange(args, i + 1, args.length);
    try {
      action.getClass().getMethod("run", IInvokeContext.class, String[].class, PrintWriter.class)
          .invoke(action, context, actionArgs, nativeLog);
      return Status.OK_STATUS;
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof CoreException) {
        return ((CoreException) e.getCause()).getStatus();
      }
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    } finally {
      nativeLog.flush();
    }
  }

  public static void main(String[] args) throws Exception {
    IStatus status = launch(args, new PrintWriter(System.out, true));
    print(status, "");
    System.exit(status.getSeverity() == IStatus.ERROR ? 1 : 0);
  }

  private static void print(IStatus status, String indent) {
    String severity = switch (status.getSeverity()) {
      case IStatus.INFO -> "INFO";
      case IStatus.WARNING -> "WARNING";
      case IStatus.ERROR -> "ERROR";
      case IStatus.CANCEL -> "CANCEL";
      default -> "OK";
    };
    System.out.println(indent + severity + ": " + status.getMessage());
    for (IStatus child : status.getChildren()) {
      print(child, indent + "  ");
    }
  }
}
