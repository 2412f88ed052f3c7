/*
 * Stand-in for the framework enum bxm.batch.core.constant.DaemonControl (JOB_CTRL_CD values):
 * only the members this project calls.
 */
package bxm.batch.core.constant;

public enum DaemonControl {
    START,
    RESTART
}
