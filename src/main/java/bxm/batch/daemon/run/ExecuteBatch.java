/*
 * Contract for launching a batch job and reporting a BatchExecutionStatus. The first group of
 * constants names system properties for executable paths. The second group names the reserved keys
 * that the map-based overload reads out of its parameter map.
 */
package bxm.batch.daemon.run;

import java.util.Map;

public interface ExecuteBatch {
	
	public static final String EXECUTE_FILE_PROP_NAME = "job.execute.file";
	public static final String EXECUTE_BATCH_PROP_NAME = "job.execute.batch";
	public static final String EXECUTE_BATCH_DAEMON_NAME = "daemon.execute.file";
	
	public static final String EXECUTE_BATCH_APP_NAME_KEY = "app.name.key";
	public static final String EXECUTE_BATCH_JOB_NAME_KEY = "job.name.key";	
	public static final String EXECUTE_BATCH_STEP_EXEC_OPT = "step.exec.opt";
	public static final String EXECUTE_BATCH_STEP_EXEC_INFO = "step.exec.info";
	public static final String EXECUTE_BATCH_DOMAIN_ID = "domain.id";

	public BatchExecutionStatus executeBatch(String domainId, String applicationName, String jobName, String[] parameters, String stepExecOpt, String stepExecInfo);
	
	public BatchExecutionStatus executeBatch(String domainId, Map<String, String> parms);
}
