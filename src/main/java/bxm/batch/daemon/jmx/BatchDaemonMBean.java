/*
 * Declares the operations the daemon exposes for remote management. Under the standard MBean
 * naming rule BatchDaemon implements it, the boolean and getter methods become attributes, and the
 * rest become operations callable from a management client.
 */
package bxm.batch.daemon.jmx;

import bxm.batch.daemon.run.BatchExecutionStatus;

import java.util.List;
import java.util.Map;

public interface BatchDaemonMBean {

	public boolean isMaster();
	public boolean isSlave();
	public String getPid();
	
	public List<String> getBatchApplicationList(boolean isLoad);

	public List<String> getBatchJobList(String applicationName);
	
	public BatchExecutionStatus executeBatch(final String domainId, final String applicationName, final String jobName, final String [] parameters);
	public BatchExecutionStatus executeBatch(final String domainId, final String applicationName, final String jobName, final String [] parameters, final String stepExecOpt, final String stepExecInfo);

	public BatchExecutionStatus executeBatch(final String domainId, final Map<String, String> params);

	public void preStop();
	
	public void stop();

	public boolean existLogFile(String fileName);

	public String downloadLogFile(String nodeName, String fileName);

	public LogTransferDTO downloadRealTimeLogFile(String fileName, boolean firstYn, long readFilePoint, int fileReadSize);
}
