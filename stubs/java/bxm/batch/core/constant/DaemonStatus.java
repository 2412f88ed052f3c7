/*
 * Stand-in for the framework enum bxm.batch.core.constant.DaemonStatus (JOB_STATUS_CD values):
 * only the members this project calls.
 */
package bxm.batch.core.constant;

public enum DaemonStatus {
    BOOTING,
    RUN_WAIT,
    RUN_PROC,
    END_FAIL
}
