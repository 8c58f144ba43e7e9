// Stand-in for the installer host's API: the running installer.
package com.ibm.cic.agent.core.api;

public interface IAgent {
  boolean isConsoleMode();
}
