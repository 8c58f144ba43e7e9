// Stand-in for the installer host's API: reads the Windows registry with reg query.
package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlatformOperationsProvider implements IPlatformOperationsProvider {

  public static IPlatformOperationsProvider getProvider() {
    return new PlatformOperationsProvider();
  }

  public String regRead(String key, boolean expand, int maxSize) {
    int split = key.lastIndexOf('\\');
    String path = key.substring(0, split);
    String name = key.substring(split + 1);
    try {
      Process process = new ProcessBuilder("reg", "query", path, "/v", name).redirectErrorStream(true).start();
      String value = null;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        // A value line reads: <name> <REG_type> <data>, separated by runs of blanks.
        for (String line; (line = reader.readLine()) != null;) {
          String[] fields = line.trim().split("\\s{2,}|\\t", 3);
          if (fields.length == 3 && fields[0].equalsIgnoreCase(name) && fields[1].startsWith("REG_")) {
            value = fields[2];
          }
        }
      }
      if (process.waitFor() != 0 || value == null || value.length() > maxSize) {
        return null;
      }
      return value;
    } catch (IOException e) {
      return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
