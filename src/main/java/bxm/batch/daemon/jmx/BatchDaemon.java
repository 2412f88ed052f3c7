/*
 * Implements the daemon's management operations by delegating to BatchDaemonProcess, ExecuteBatch,
 * BatchFileUtils and DaemonFileClient. The batch-run methods turn an Exception into a
 * FAILED_JOB_EXEC status instead of throwing, so remote callers get a status object back; the
 * listing and log methods let exceptions propagate. Log download comes in two forms: a file pushed
 * to the node's receiver, and a polled read that returns text slices.
 */
package bxm.batch.daemon.jmx;

import bxm.batch.daemon.config.BxmInstanceConfigMng;
import bxm.batch.daemon.control.BatchDaemonProcess;
import bxm.batch.daemon.file.DaemonFileClient;
import bxm.batch.daemon.run.BatchExecutionStatus;
import bxm.batch.daemon.run.ExecuteBatch;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchFileUtils;
import bxm.common.util.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDaemon implements BatchDaemonMBean {
	private static final Logger logger = LoggerFactory.getLogger(BatchDaemon.class);
	
	/**
	 * Runs with an empty step-execution option and info.
	 */
	@Override
	public BatchExecutionStatus executeBatch(String domainId, String applicationName, String jobName, String[] parameters) {
		return executeBatch(domainId, applicationName, jobName, parameters, "", "");
	}
	
	@Override
	public BatchExecutionStatus executeBatch(final String domainId, final String applicationName, final String jobName, final String [] parameters, final String stepExecOpt, final String stepExecInfo) {

		BatchExecutionStatus batchExecutionStatus = null;
        
		logger.info("Batch execution argument info : application : [{}], job : [{}], parameters : [{}], stepExecOpt : [{}], stepExecInfo : [{}]", 
				applicationName, jobName, BatchDaemonUtils.arrayToString(parameters), stepExecOpt, stepExecInfo);
		
		// Blank application or job names are thrown inside the try, so they come back as a failed
		// status carrying the message.
		try {
			if (StringUtils.isEmpty(applicationName)) {
				throw new RuntimeException("Batch applicationName is null or empty.");
			}
			if (StringUtils.isEmpty(jobName)) {
				throw new RuntimeException("Batch jobName is null or empty.");
			}

			ExecuteBatch executeBatch = BatchDaemonProcess.getExecuteBatch();
			batchExecutionStatus = executeBatch.executeBatch(domainId, applicationName, jobName, parameters, stepExecOpt, stepExecInfo);
			logger.info("Batch Execution Result : {}", batchExecutionStatus);
		} catch (Exception e) {
			logger.error("Batch job exection failed..{}", e.getMessage(), e);
			batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), e.getMessage());
		} finally {
            // Replaces a null result from ExecuteBatch, so the method never returns null.
            if (batchExecutionStatus == null) {
                logger.error("BatchExecutionStatus is null.... ");
                batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), "BatchExecutionStatus is null.");
            }
        }
		return batchExecutionStatus;
	}
	
	/**
	 * Passes the whole parameter map to ExecuteBatch without the name checks the other overload
	 * makes; failures become the same failed status.
	 */
	@Override
    public BatchExecutionStatus executeBatch(final String domainId, final Map<String, String> params) {
        BatchExecutionStatus batchExecutionStatus = null;

        try {
            ExecuteBatch executeBatch = BatchDaemonProcess.getExecuteBatch();
            batchExecutionStatus = executeBatch.executeBatch(domainId, params);
            logger.info("Batch Execution Result : {}", batchExecutionStatus);
        } catch (Exception e) {
            logger.error("Batch job exection failed..{}", e.getMessage(), e);
            batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), e.getMessage());
        } finally {
            if (batchExecutionStatus == null) {
                logger.error("BatchExecutionStatus is null.... ");
                batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), "BatchExecutionStatus is null.");
            }
        }
        return batchExecutionStatus;
    }

	@Override
	public List<String> getBatchApplicationList(boolean isLoad) {
		String batAppHome = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getLoader().getApplicationHome();
		File batAppHomeDir = new File(batAppHome);
		if (!batAppHomeDir.exists()) {
			throw new RuntimeException(String.format("Batch application home directory[%s] dose not exist.", batAppHomeDir));
		}		

		return BatchFileUtils.getBatchApplicationList();
	}


	@Override
	public List<String> getBatchJobList(String applicationName) {
		return BatchFileUtils.getJobList(applicationName);
	}
	
	@Override
	public boolean isMaster() {
		return BatchDaemonProcess.isMaster();
	}
	
	@Override
	public boolean isSlave() {
		return BatchDaemonProcess.isSlave();
	}
	
	@Override
	public String getPid() {
		return BatchDaemonUtils.getPidNHostName();
	}
	
	/**
	 * Only sets the pre-stop flag; the file server's accept loop, for one, leaves its loop the
	 * next time it checks the flag.
	 */
	@Override
    public void preStop() {
        BatchDaemonProcess.setPreStop(true);
    }

	@Override
	public void stop() {
		BatchDaemonProcess.endDaemon();
	}

	@Override
	public boolean existLogFile(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	@Override
	public String downloadLogFile(String nodeName, String fileName) {
		logger.info("downloadLogFile start... nodeName : [{}], fileName : [{}]", nodeName, fileName);
		return DaemonFileClient.downloadLogFile(nodeName, fileName, false);
	}

	@Override
	public LogTransferDTO downloadRealTimeLogFile(String fileName, boolean firstYn, long readFilePoint, int fileReadSize) {
		return DaemonFileClient.readLogFile(fileName, firstYn, readFilePoint, fileReadSize);
	}
}
