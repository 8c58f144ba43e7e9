/*
 * Starts the FinalSummary action through Launcher, discards its printed output, and checks the
 * status it ends with. Install in console mode gives INFO with the three summary messages on
 * separate lines. Update in GUI mode gives INFO with the second message as an HTML link. Uninstall
 * gives OK.
 */
package com.syrerio.dsm.server.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.host.Launcher;
import com.syrerio.dsm.server.summary.internal.Messages;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class FinalSummaryTest {

  private static IStatus launch(String... args) throws Exception {
    // The printed output goes to a StringWriter that is never read; only the returned status is
    // checked.
    return Launcher.launch(args, new PrintWriter(new StringWriter()));
  }

  @Test
  void installInConsoleModeEndsInInfoWithTheSummaryText() throws Exception {
    IStatus status = launch("--console=true", FinalSummary.class.getName(), "install");
    assertEquals(IStatus.INFO, status.getSeverity());
    assertEquals(Messages.FinalSummaryMsg1 + "\n" + Messages.FinalSummaryMsg2 + "\n" + Messages.FinalSummaryMsg3, status.getMessage());
    // The second message must be an https address, which the GUI case below wraps in an anchor as
    // both target and text.
    assertTrue(Messages.FinalSummaryMsg2.startsWith("https://"));
  }

  @Test
  void updateInGuiModeLinksTheAddressAndUninstallSaysNothing() throws Exception {
    IStatus status = launch("--console=false", FinalSummary.class.getName(), "update");
    assertEquals(IStatus.INFO, status.getSeverity());
    assertTrue(status.getMessage().contains("<a href=\"" + Messages.FinalSummaryMsg2 + "\">" + Messages.FinalSummaryMsg2 + "</a>"));
    // Uninstall, with no console option given, must end OK rather than INFO.
    assertTrue(launch(FinalSummary.class.getName(), "uninstall").isOK());
  }
}
