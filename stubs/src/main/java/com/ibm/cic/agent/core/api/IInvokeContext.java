// Stand-in for the installer host's API: what the host hands to an action's run method.
package com.ibm.cic.agent.core.api;

public interface IInvokeContext {
  IProfile getProfile();

  IAgent getAgent();

  IInstallableUnit getUnit();
}
