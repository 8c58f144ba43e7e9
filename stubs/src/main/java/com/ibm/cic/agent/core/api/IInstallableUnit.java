// Stand-in for the installer host's API: the unit (package part) whose action is running.
package com.ibm.cic.agent.core.api;

public interface IInstallableUnit {
  String getName();

  String getVersion();

  String getProperty(String key);
}
