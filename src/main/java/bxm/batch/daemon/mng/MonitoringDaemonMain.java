/*
 * Runs the daemon-batch monitor. main reads an optional -onlymem flag and four environment
 * tunables, starts this class as a daemon thread, then polls the shared isDown flag once a second
 * and exits the JVM when it is set. The thread's run starts the management MBean server and checks
 * this node's instances and job info. It then loops without end: each cycle it reloads the batch
 * XML list when needed, validates, fetches this node's daemon batch list, and starts, re-registers
 * or fails each job, sleeping intervalTime between cycles. Static fields carry the configuration
 * and the shutdown state between the two threads.
 */
package bxm.batch.daemon.mng;

import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.constant.DaemonControl;
import bxm.batch.core.constant.DaemonStatus;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.batch.daemon.config.BxmInstanceConfigMng;
import bxm.batch.daemon.jmx.MBeanServerMng;
import bxm.batch.daemon.mng.config.BxmBatchInfoMngDao;
import bxm.batch.daemon.mng.config.BxmDaemonBatchRegisterMng;
import bxm.batch.daemon.mng.config.dto.BxmRuntimeInstanceInfo;
import bxm.batch.daemon.mng.execute.BxmDaemonBatchRun;
import bxm.batch.daemon.mng.jmx.JobRunnerUtil;
import bxm.batch.daemon.utils.BatchFileUtils;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.StringUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch Framework 데몬배치 관리
 */
public class MonitoringDaemonMain extends Thread implements Runnable{
	private static Logger logger = LoggerFactory.getLogger(MonitoringDaemonMain.class);
	
	public static boolean isMaster 		= false;
	public static boolean isSlave 		= false;
	/**
	 * Set by the worker thread when the daemon must stop; volatile so that main's one-second poll
	 * sees it. Once it is true, main stops the MBean server and exits with status 0.
	 */
	public static volatile boolean isDown 		= false;
	/**
	 * Raised by main just before its final 300 ms pause and exit.
	 */
	public static boolean isDownCompleted 		= false;
	/**
	 * While true, jobs are still classified and loaded each cycle, but none is started or
	 * registered.
	 */
	public static boolean isLock 		= false;
	
	/**
	 * Seconds between monitoring cycles. run converts this to milliseconds in place, so a second
	 * call to run would multiply it again.
	 */
	private static int intervalTime = 10;
	/**
	 * Upper bound on registered jobs. A new start is allowed only while currentJobSize is below
	 * it, so 0 blocks every start.
	 */
	private static int maxDaemonBatchCnt = 100;
	/**
	 * Number of starts after which a cycle pauses for executeWaitTime; together the two values
	 * throttle bursts of starts.
	 */
	private static int executeSameTimeCnt = 1;
	private static int executeWaitTime = 10;
	/**
	 * Set by the -onlymem option. The worker loop then skips all job work and only sleeps between
	 * cycles.
	 */
	private static boolean onlyParamMem = false;
	
	private static final String OPT_ONLY_PARAM_MEM			= "-onlymem";
	
	private static final String ENV_INTERVAL_TIME 			= "INTERVAL_TIME";
	private static final String ENV_MAX_DAEMON_BAT_CNT 		= "MAX_DAEMON_BAT_CNT";
	private static final String ENV_EXEC_SAME_TIME_CNT 		= "EXEC_SAME_TIME_CNT";
	private static final String ENV_EXECUTE_WAIT_TIME		= "EXEC_SAME_TIME_WAIT";
	
	public static void main(String[] args)  throws InterruptedException {
		logger.info("===============================================================================");
		logger.info("= Daemon Batch Management Start. ");
		logger.info("===============================================================================");
		
		if (args == null || args.length == 0){
		} else {
			// Only the first argument is examined; any other value leaves onlyParamMem false.
			String opt = args[0];
			
			if (OPT_ONLY_PARAM_MEM.equals(opt)){
				onlyParamMem = true;
			}
		}
		
		// Each tunable is read only when its variable has text. Integer.parseInt throws
		// NumberFormatException on non-numeric text, which ends main before the worker starts. An
		// out-of-range value is logged and the default kept; for example, INTERVAL_TIME=0 leaves
		// 10 seconds.
		if (StringUtils.hasText(System.getenv(ENV_INTERVAL_TIME))){
			int time = Integer.parseInt(System.getenv(ENV_INTERVAL_TIME));
			
			if (time > 0){
				intervalTime = time;
			} else {
				logger.warn("[{}] Validation Error.! Input value : [{}]", ENV_INTERVAL_TIME, time);
				logger.warn("set default value : [{}]", intervalTime);
			}
		}
		
		if (StringUtils.hasText(System.getenv(ENV_MAX_DAEMON_BAT_CNT))){
			int cnt = Integer.parseInt(System.getenv(ENV_MAX_DAEMON_BAT_CNT));
			
			// Zero is accepted here, unlike the other three values, and means no job may be
			// started.
			if (cnt >= 0){
				maxDaemonBatchCnt = cnt;
			} else {
				logger.warn("[{}] Validation Error.! Input value : [{}]", ENV_MAX_DAEMON_BAT_CNT, cnt);
				logger.warn("set default value : [{}]", maxDaemonBatchCnt);
			}
		}
		
		if (StringUtils.hasText(System.getenv(ENV_EXEC_SAME_TIME_CNT))){
			int cnt = Integer.parseInt(System.getenv(ENV_EXEC_SAME_TIME_CNT));
			
			if (cnt > 0){
				executeSameTimeCnt = cnt;
			} else {
				logger.warn("[{}] Validation Error.! Input value : [{}]", ENV_EXEC_SAME_TIME_CNT, cnt);
				logger.warn("set default value : [{}]", executeSameTimeCnt);
			}
		}
		
		if (StringUtils.hasText(System.getenv(ENV_EXECUTE_WAIT_TIME))){
			int time = Integer.parseInt(System.getenv(ENV_EXECUTE_WAIT_TIME));
			
			if (time > 0){
				executeWaitTime = time;
			} else {
				logger.warn("[{}] Validation Error.! Input value : [{}]", ENV_EXECUTE_WAIT_TIME, time);
				logger.warn("set default value : [{}]", executeWaitTime);
			}
		}
		
		MonitoringDaemonMain main = new MonitoringDaemonMain();
		// As a daemon thread, the worker cannot keep the JVM alive on its own; the loop below
		// keeps main running until isDown is set.
		main.setDaemon(true);
		main.start();
		
		boolean flag = true;
		
		while(flag){
			if (isDown){
				MBeanServerMng.getInstance().serverStop();
				
				logger.info("===============================================================================");
				logger.info("= Daemon Batch Management Down. ");
				logger.info("===============================================================================");
				isDownCompleted = true;
				Thread.sleep(300);
				// System.exit does not return, so the break after it is never reached.
				System.exit(0);
				break;
			}
			
			Thread.sleep(1000);
		}
	}
	
	/**
	 * Worker body, run once on the thread started by main.
	 */
	public void run(){
		final String hostName = BatchCommonUtil.getHostName();
		String nodeNo = null;
		boolean isFileListReLoad = false;
		
		String bxmName = BxmInstanceConfigMng.getBxmInstance().getName();
		String appHome = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getLoader().getApplicationHome();
		BxmInstanceConfigMng.setSystemProperties();
		
		try {
			// Failure to start the MBean server is fatal: isDown is set and the JVM exits at once
			// with status 1.
			MBeanServerMng.getInstance().loadDaemonBatchMngPort(true);
			MBeanServerMng.getInstance().createDaemonMngMBeanServer(true, false);
			isMaster = true;
			isSlave = true;
		} catch (Exception e){
			logger.error("MBean Server Creation Failed. Daemon Error Exit...", e);
			isDown = true;
			System.exit(1);
		}
		
		try {
			
			nodeNo = BxmBatchConstants.PROP_EXEC_NODE_NO;
			
			logger.info("===============================================================================");
			logger.info(" Daemon Batch Monitoring Daemon Property ");
			logger.info("===============================================================================");
			logger.info(" HostName             : {}", hostName);
			logger.info(" Node No.             : {}", nodeNo);
			logger.info(" bxmName              : {}", bxmName);
			logger.info(" appHome              : {}", appHome);
			logger.info(" intervalTime         : {}", intervalTime);
			logger.info(" maxDaemonBatchCnt    : {}", maxDaemonBatchCnt);
			logger.info(" executeSameTimeCnt   : {}", executeSameTimeCnt);
			logger.info(" executeWaitTime      : {}", executeWaitTime);
			logger.info(" Listen Port          : {}", MBeanServerMng.getInstance().getDaemonCurrentPort());
			logger.info("===============================================================================");

			// Seconds become milliseconds here, after they are logged; for example, the defaults
			// of 10 and 10 become 10000 ms each.
			intervalTime = intervalTime * 1000;
			executeWaitTime = executeWaitTime * 1000;
			
			List<BxmRuntimeInstanceInfo> frmInstances = BxmBatchInfoMngDao.getListFrmInstanceInfo(bxmName, hostName, nodeNo);
			
			for (BxmRuntimeInstanceInfo frmInstanceInfoDto : frmInstances) {
				if(!BatchJmxUtils.jobRunnerCheck(frmInstanceInfoDto.getMgmtServiceurl())){
				}
			}
			
			// Any exception in this setup stops the MBean server and ends run with isDown set, so
			// main then exits.
			BxmBatchInfoMngDao.checkCurrNodeDaemonBatchJobInfo(nodeNo);
			// Forces the batch XML listing on the first loop pass.
			isFileListReLoad = true;
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			isDown = true;
			MBeanServerMng.getInstance().serverStop();
			return;
		}
		
		boolean flag = true;

		while (flag) {
			// Counts the starts attempted in this cycle, for throttling. It is declared inside the
			// loop, so it resets every cycle.
			int checkCount = 0;
			try {
				// continue still runs the finally block, so in -onlymem mode the thread just
				// sleeps intervalTime per cycle.
				if (onlyParamMem){
					continue;
				}
				
				if (isFileListReLoad){
					BatchFileUtils.listUpBatchXml(appHome);
					isFileListReLoad = false;
				}
				
				// A failed validation shuts the daemon down; the finally sleep still runs once
				// before the loop ends.
				if(!BxmDaemonBatchRun.runValidationCheck()) {
					isDown = true;
					MBeanServerMng.getInstance().serverStop();
					break;
				}
				
				BxmBatchInfoMngDao.checkStartedDaemonBatchJobInfo();
				List<BxmRuntimeInstanceInfo> batchList = BxmBatchInfoMngDao.getDaemonBatchList(nodeNo);
				logger.debug("===============================================================================");
				logger.debug(" Daemon Batch Job Check Start.. check count : {}", batchList.size());
				logger.debug("===============================================================================");
				for (BxmRuntimeInstanceInfo daemonBatch : batchList) {
					// A job is examined further only when its control code is empty, START or
					// RESTART. Any other control code skips the job. The exception is a job
					// already in RUN_PROC or RUN_WAIT with a positive restart count: its restart
					// count and start counter are reset and its normal count raised first.
					if ((StringUtils.hasText(daemonBatch.getJobCtrlCd()) &&
								  (DaemonControl.RESTART.name().equals(daemonBatch.getJobCtrlCd())
							   || DaemonControl.START.name().equals(daemonBatch.getJobCtrlCd())))
							   || StringUtils.isEmpty(daemonBatch.getJobCtrlCd())){					
						// A short pause before each examined job spaces out the checks.
						Thread.sleep(100);
					} else if (StringUtils.hasText(daemonBatch.getJobStatusCd())
								&& (DaemonStatus.RUN_PROC.name().equals(daemonBatch.getJobStatusCd())
							    || DaemonStatus.RUN_WAIT.name().equals(daemonBatch.getJobStatusCd()))
							    && daemonBatch.getRestartCnt() > 0){
						BxmBatchInfoMngDao.updateRestartCount(daemonBatch.getJobId(), 0, nodeNo);
						BxmDaemonBatchRegisterMng.initRunStartCount(daemonBatch.getJobId());
						BxmDaemonBatchRegisterMng.addRunNormalCount(daemonBatch.getJobId());
						continue;
					} else {
						continue;
					}
					
					try{
						String applicationName = BatchFileUtils.getApplicationName(daemonBatch.getJobId());
						
						logger.debug("Daemon Batch Check : [{}]/[{}]", applicationName, daemonBatch.getJobId());
						
						// An unknown application marks the job failed, drops its registration and
						// schedules an XML reload for the next cycle.
						if (StringUtils.isEmpty(applicationName)){
							logger.error("Applcation of Daemon Job Id [{}] is not found. (Please ckeck batch xml file..)", daemonBatch.getJobId());
							BxmBatchInfoMngDao.updateErrFailDaemonBatchJob(daemonBatch.getJobId());
							BxmDaemonBatchRegisterMng.unregisterBatch(daemonBatch.getJobId());
							isFileListReLoad = true;
							continue;
						}
						
						boolean isRunning = JobRunnerUtil.jobRunnerCheck(daemonBatch, true);
						
						// A restart count of zero is treated as a fresh start: the start counter
						// is reset and the job info reloaded before deciding.
						if (daemonBatch.getRestartCnt() == 0){
							BxmDaemonBatchRegisterMng.initRunStartCount(daemonBatch.getJobId());
							BxmBatchInfoMngDao.loadDaemonBatchJob(daemonBatch.getJobId());
						}
						
						if (!isLock){
							if (!isRunning){
								// Drops any stale registration before deciding whether to start.
								// The job is registered again below only when a start is
								// attempted.
								BxmDaemonBatchRegisterMng.unregisterBatch(daemonBatch.getJobId());
								
								if (BxmDaemonBatchRegisterMng.currentJobSize() < maxDaemonBatchCnt){
									logger.info("[{}] Batch is not running. Batch Start. restart count [{}]", daemonBatch.getJobId(), BxmDaemonBatchRegisterMng.getRunStartCount(daemonBatch.getJobId()));
									
									// Once a job has been started FAIL_RUN_CHECK_COUNT times
									// without a reset, it is marked failed instead of being
									// started again.
									if (BxmDaemonBatchRegisterMng.getRunStartCount(daemonBatch.getJobId()) >= BxmDaemonBatchRegisterMng.FAIL_RUN_CHECK_COUNT){
										logger.warn("(WARNING) [{}] Batch start is Failed..", daemonBatch.getJobId());
										BxmBatchInfoMngDao.updateErrFailDaemonBatchJob(daemonBatch.getJobId());
										continue;
									}
									
									checkCount++;
									
									// Success records BOOTING and failure records END_FAIL. Either
									// way the job is registered and its start count raised, so
									// repeated failed starts reach FAIL_RUN_CHECK_COUNT.
									if (BxmDaemonBatchRun.runDaemonBatch(applicationName, daemonBatch.getJobId())){
										BxmBatchInfoMngDao.updateDaemonBatchJobExecution(daemonBatch.getJobId(), DaemonStatus.BOOTING.name());
									} else {
										BxmBatchInfoMngDao.updateDaemonBatchJobExecution(daemonBatch.getJobId(), DaemonStatus.END_FAIL.name());
									}
									
									BxmDaemonBatchRegisterMng.registerBatch(daemonBatch.getJobId(), daemonBatch.getMgmtServiceurl());
									BxmDaemonBatchRegisterMng.addRunStartCount(daemonBatch.getJobId(), nodeNo);
									
								} else {
									logger.error("Daemon batch.. max[{}] execution count is over.... Daemon Job Id : [{}]", maxDaemonBatchCnt, daemonBatch.getJobId());
								}
							} else {
								// A running job stays registered. A positive restart count means
								// it came back up, so its counters are reset.
								BxmDaemonBatchRegisterMng.registerBatch(daemonBatch.getJobId(), daemonBatch.getMgmtServiceurl());
								
								if (daemonBatch.getRestartCnt() > 0){
									BxmBatchInfoMngDao.updateRestartCount(daemonBatch.getJobId(), 0, nodeNo);
									BxmDaemonBatchRegisterMng.initRunStartCount(daemonBatch.getJobId());
									BxmDaemonBatchRegisterMng.addRunNormalCount(daemonBatch.getJobId());
								}
							}
						}
					} catch (Exception e){
						// An error on one job is logged, and the loop moves on to the next job.
						logger.error(e.getMessage(), e);
					} finally {
						logger.info("JobId : {} / Normal Count : {} / RunStartCount : {}", daemonBatch.getJobId(), BxmDaemonBatchRegisterMng.getRunNormalCount(daemonBatch.getJobId()), BxmDaemonBatchRegisterMng.getRunStartCount(daemonBatch.getJobId()));
						// After every executeSameTimeCnt starts, the thread pauses for
						// executeWaitTime. For example, with 3 and 10 seconds, the third start is
						// followed by a 10000 ms pause and the count returns to 0.
						if (checkCount > 0 && checkCount % executeSameTimeCnt == 0){
							try{Thread.sleep(executeWaitTime);} catch (Exception e){}
							checkCount = 0;
						}	
					}
				}
				logger.debug("===============================================================================");
				logger.debug(" Daemon Batch Job Check End..");
				logger.debug("===============================================================================");
			} catch (Exception e) {
				// Errors in a cycle are logged, and the next cycle starts after the usual interval
				// sleep.
				logger.error(e.getMessage(), e);
				continue;
			} finally {
				// An interrupt during the interval sleep is swallowed, so interrupting this thread
				// does not stop the loop.
				try{Thread.sleep(intervalTime);} catch (InterruptedException e){}
			}
		}
	}
}
