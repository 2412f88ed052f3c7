/*
 * Stand-in for the framework enum bxm.batch.core.constant.BatchCommYN: only the members this
 * project calls.
 */
package bxm.batch.core.constant;

public enum BatchCommYN {
    Y
}
