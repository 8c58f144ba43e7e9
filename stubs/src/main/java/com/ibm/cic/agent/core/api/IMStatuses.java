// Stand-in for the installer host's API: builds the statuses that actions throw, with a message id,
// the message with its bindings filled in, and the explanation and user action when given.
package com.ibm.cic.agent.core.api;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public enum IMStatuses {
  ERROR(IStatus.ERROR), WARNING(IStatus.WARNING);

  private static final String PLUGIN_ID = "com.ibm.cic.agent.core.api";

  private final int severity;

  IMStatuses(int severity) {
    this.severity = severity;
  }

  public IStatus get(String id, String explanation, String userAction, int code, String message, Object... bindings) {
    StringBuilder text = new StringBuilder(id).append(": ").append(NLS.bind(message, bindings));
    if (explanation != null && !explanation.isEmpty()) {
      text.append("\nExplanation: ").append(explanation);
    }
    if (userAction != null && !userAction.isEmpty()) {
      text.append("\nUser action: ").append(userAction);
    }
    return new Status(severity, PLUGIN_ID, code, text.toString(), null);
  }
}
