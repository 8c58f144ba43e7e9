/*
 * Runs net start or net stop on the cluster service through CmdUtils and logs the phase with the
 * action. A nonzero return code is logged as a warning and handed back, so the caller decides
 * whether to go on.
 */
package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.LogUtils;

/**
 * Starts or stops the Windows failover cluster service around DB2 checks, so clustered instances
 * can be reached while they run.
 */
public class DB2ClusterActions {

    private static ILogger mylog = IMLogger.getLogger(DB2ClusterActions.class.getCanonicalName());
    private static LogUtils imlog = new LogUtils(mylog);

    private static final String CLUSTER_SERVICE = "ClusSvc";

    /**
     * @param action start or stop
     * @param phase the install phase this is done in, for the log
     * @return the return code of the service command; a failure is only logged
     */
    public int doClusterServices(String action, String phase) {
        imlog.info("Cluster services action: " + action + ", phase: " + phase);
        // The command is built as "net <action> ClusSvc", so action "stop" gives "net stop
        // ClusSvc". The action word is not checked, so any word is passed on to net.
        int rc = CmdUtils.issueShellCommand("net " + action + " " + CLUSTER_SERVICE).getRc();
        if (rc != 0) {
            imlog.warning("Unable to " + action + " the cluster service " + CLUSTER_SERVICE + ", rc: " + rc);
        }
        return rc;
    }
}
