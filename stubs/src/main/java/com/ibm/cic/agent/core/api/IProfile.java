// Stand-in for the installer host's API: the profile (install location, platform, saved user data).
package com.ibm.cic.agent.core.api;

public interface IProfile {
  String getInstallLocation();

  String getData(String key);

  String getOS();

  String getArch();

  String getUserData(String key);

  void setUserData(String key, String value);
}
