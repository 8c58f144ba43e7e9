// Stand-in for the installer host's API: platform operations the actions use on Windows.
package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

public interface IPlatformOperationsProvider {
  /**
   * Reads the registry value named by key, the value name after its last backslash; null when it
   * is absent or longer than maxSize.
   */
  String regRead(String key, boolean expand, int maxSize);
}
