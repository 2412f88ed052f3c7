/*
 * Launches a batch job as an asynchronous external command and returns the status that
 * BatchDaemonUtils.asyncExecCommand reports. The command is built from the configured application
 * home, the application and job names, and a domain id. Two step arguments are added when either
 * one has content. Both overloads first reject an application name that resolves outside the
 * application home, and return NO_SUCH_APP without running anything.
 */
package bxm.batch.daemon.run;

import bxm.batch.daemon.config.BxmInstanceConfigMng;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchFileUtils;
import bxm.common.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteBatchJob implements ExecuteBatch {

	private static final Logger logger = LoggerFactory.getLogger(ExecuteBatchJob.class);
	
	public BatchExecutionStatus executeBatch(String domainId, String applicationName, String jobName, String[] parameters, String stepExecOpt, String stepExecInfo) {
		String applicationHome = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getLoader().getApplicationHome();
		if(isInsideApplicationHome(applicationHome, applicationName) == false) {
			logger.warn("Application location is outside of the application home : {}", applicationName);
			return BatchExecutionStatus.NO_SUCH_APP;
		}
		String applicationLocation = applicationHome+BatchFileUtils.dirSeparator+applicationName;
		String[] cmd = null;
		// Picks the shorter command when both step values are empty. Otherwise both "@StepOpt:"
		// and "@StepInfo:" are appended together, even if only one of them has content.
		if(StringUtils.isEmpty(stepExecOpt) && StringUtils.isEmpty(stepExecInfo)) {
			cmd = new String[] {BatchDaemonUtils.execCommnad, BatchFileUtils.getBatchExecFile(), applicationLocation, applicationName, jobName, "@DomainId:" + domainId};			
		}else {
			cmd = new String[] {BatchDaemonUtils.execCommnad, BatchFileUtils.getBatchExecFile(), applicationLocation, applicationName, jobName, "@DomainId:" + domainId, "@StepOpt:" + stepExecOpt, "@StepInfo:" + stepExecInfo};	
		}
		return BatchDaemonUtils.asyncExecCommand(cmd, parameters);
	}	
	
	/**
	 * Reserved keys are pulled out of the map, and every other entry becomes a "key=value" job
	 * argument. A "domain.id" entry replaces the domainId argument, so the map wins over the
	 * caller's value. Unknown keys are passed through in the map's iteration order.
	 */
	public BatchExecutionStatus executeBatch(String domainId, Map<String, String> parms) {
		String applicationName = null;
		String jobName = null;
		
		String stepExecOpt = null;
		String stepExecInfo = null;
		
		List<String> parameters = new ArrayList<>();
		
		for(String key : parms.keySet()) {			
			if(EXECUTE_BATCH_APP_NAME_KEY.equals(key)) {
				applicationName = parms.get(key);
				continue;
			}
			if(EXECUTE_BATCH_JOB_NAME_KEY.equals(key)) {
				jobName = parms.get(key);
				continue;
			}
			if(EXECUTE_BATCH_STEP_EXEC_OPT.equals(key)) {
				stepExecOpt = parms.get(key);
				continue;
			}
			if(EXECUTE_BATCH_STEP_EXEC_INFO.equals(key)) {
				stepExecInfo = parms.get(key);
				continue;
			}
			if(EXECUTE_BATCH_DOMAIN_ID.equals(key)) {
				domainId = parms.get(key);
				continue;
			}			
			parameters.add(key+"="+parms.get(key));
		}
		String applicationHome = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getLoader().getApplicationHome();
		// Runs after the map scan, so the check sees the application name taken from the
		// "app.name.key" entry.
		if(isInsideApplicationHome(applicationHome, applicationName) == false) {
			logger.warn("Application location is outside of the application home : {}", applicationName);
			return BatchExecutionStatus.NO_SUCH_APP;
		}
		String applicationLocation = applicationHome+BatchFileUtils.dirSeparator+applicationName;
		String[] cmd = null;	
		if(StringUtils.isEmpty(stepExecOpt) && StringUtils.isEmpty(stepExecInfo)) {
			cmd = new String[] {BatchDaemonUtils.execCommnad, BatchFileUtils.getBatchExecFile(), applicationLocation, applicationName, jobName, "@DomainId:" + domainId};			
		}else {
			cmd = new String[] {BatchDaemonUtils.execCommnad, BatchFileUtils.getBatchExecFile(), applicationLocation, applicationName, jobName, "@DomainId:" + domainId, "@StepOpt:" + stepExecOpt, "@StepInfo:" + stepExecInfo};	
		}
		return BatchDaemonUtils.asyncExecCommand(cmd, parameters.toArray(new String[parameters.size()]));
	}	
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the test.
	 * With home /apps, the name "../etc" resolves to /etc and is rejected. Path.startsWith
	 * compares whole name elements, so /apps2/x is not inside /apps. A null name returns true and
	 * skips the check. An I/O error during canonicalization counts as outside.
	 */
	private static boolean isInsideApplicationHome(String applicationHome, String applicationName) {
		if(applicationName == null) {
			return true;
		}
		try {
			// A null home becomes "", which canonicalizes to the current working directory.
			File base = new File(applicationHome == null ? "" : applicationHome).getCanonicalFile();
			File target = new File(base, applicationName).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}catch(IOException e) {
			return false;
		}
	}
}
