/*
 * Stand-in for the framework class bxm.batch.core.constant.BxmBatchConstants: only the members
 * this project calls. The node number is the system property batch.exec.node.no, read when the
 * class is first used.
 */
package bxm.batch.core.constant;

public class BxmBatchConstants {

    public static final String PROP_EXEC_NODE_NO = System.getProperty("batch.exec.node.no");
}
