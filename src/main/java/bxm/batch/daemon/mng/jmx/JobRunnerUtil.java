package bxm.batch.daemon.mng.jmx;

import bxm.batch.daemon.mng.config.BxmBatchInfoMngDao;
import bxm.batch.daemon.mng.config.BxmDaemonBatchRegisterMng;
import bxm.batch.daemon.mng.config.dto.BxmRuntimeInstanceInfo;
import bxm.batch.daemon.utils.BatchFileUtils;
import bxm.common.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.ServiceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * bxm.batch.daemon.mng.jmx.JobRunnerUtil.java
 * 작업 실행 관련 유틸..
 * </pre>
 */
public class JobRunnerUtil {
	/** 로거  */
	private static Logger logger = LoggerFactory.getLogger(JobRunnerUtil.class);
	
	/**
	 * 배치슬레이브 또는 동기화슬레이브 데몬잡이 실행중인 작업의 현재 구동 작업목록을 홀딩하고 있는 객체인 배치 프레임워크 데몬 정보 목록에 대해 
	 * 배치 프레임워크 데몬잡이 수행하는 JMX 연결 점검 또는 JMX 연결 점검 결과에 대한 후처리를 수행하는 서비스 메소드.
	 * 
	 * @param frmInstances
	 * @throws SQLException
	 */
	public static void jobRunnerCheck(List<BxmRuntimeInstanceInfo> frmInstances, String nodeNo) throws SQLException {
		// Ids are collected during the loop and removed from the DB in one call afterwards. The
		// list may be empty.
		List<String> removeFrmInstIds = new ArrayList<String>();
		
		// 기존 정보를 확인하며 실행중인 프레임워크 데몬에 한해 신규 추가한다.
		for(BxmRuntimeInstanceInfo frmInstanceInfoDto : frmInstances) {
			// Passing true lets a failed JMX check fall back to a process check. Each call also
			// registers or unregisters the job in memory.
			boolean isRunning = jobRunnerCheck(frmInstanceInfoDto, true);
			
			if(!isRunning) {
				// 목록에서 제거.
				removeFrmInstIds.add(frmInstanceInfoDto.getBxmInstanceId());
			}
		}
		
		logger.debug("===============================================================================");
		logger.debug("JMX Connection Check.");
		logger.debug("===============================================================================");
		
		// DB 에서 삭제 
		BxmBatchInfoMngDao.removeFrmInstanceInfo(removeFrmInstIds, nodeNo);
		
		logger.debug("===============================================================================");
	}
	
	/**
	 * 대상정보에 대해 JMX가 구동돼있는지 여부를 판단한다.
	 * 
	 * @param frmInstance
	 * @param processCheck 프로세스체크여부
	 * @return
	 */
	public static boolean jobRunnerCheck(BxmRuntimeInstanceInfo frmInstance, boolean processCheck) {
		boolean isRunning = false;
		
		// With an empty job id the method returns false before touching the registry. The caller
		// then queues that instance for DB removal.
		if(StringUtils.isEmpty(frmInstance.getJobId())) {
			logger.debug(".....skip...........");
			return false;
		}
		
		if(StringUtils.hasText(frmInstance.getMgmtServiceurl())) {
			if(StringUtils.hasText(frmInstance.getJobId())) {
				logger.debug("Connection Check Url : {}, Daemon Job Id : {}", 
						frmInstance.getMgmtServiceurl(), frmInstance.getJobId());
			} else {
				logger.debug("Connection Check Url : {}", 
						frmInstance.getMgmtServiceurl());
			}
			
			// JMX 연결 점검 수행.
			isRunning = jobRunnerCheck(frmInstance.getMgmtServiceurl(), true);
		} else {
			logger.debug("Daemon Job Id : [{}]. MgmtServiceurl is null or empty.", frmInstance.getJobId());
		}
		
		// JMX 연결이 안되면 프로세스 존재 여부로 재확인
		if(!isRunning) {
			if(StringUtils.hasText(frmInstance.getJobId())) {
				logger.info("Jmx Check.. Daemon Job Id : [{}] is not running.", frmInstance.getJobId());
			} else {
				logger.info("Jmx Check.. Batch is not running.");
			}
			
			if(processCheck) {
				// The process lookup by pid and job id runs only after the JMX check failed and
				// only when processCheck is true.
				isRunning = BatchFileUtils.isExistProcess(frmInstance.getBxmInstancePid(), frmInstance.getJobId(), true);
			}
		}
		
		// This keeps the in-memory registry in step with the result of every check, adding the job
		// when it is alive and dropping it when it is not.
		if(!isRunning) {
			// 메모리에서 제거 
			BxmDaemonBatchRegisterMng.unregisterBatch(frmInstance.getJobId());
		} else {
			// 메모리에 등록(누락되었을때만)
			BxmDaemonBatchRegisterMng.registerBatch(frmInstance.getJobId(),frmInstance.getMgmtServiceurl());
		}
		
		return isRunning;
	}
	
	/**
	 * 특정 작업 관리 서버의 JMX가 구동돼있는지 여부를 판단한다.
	 * Connection 만 체크하는 것으로, 런타임 운영에 사용하면 안됨
	 * 헬스체크시에 스냅샷을 위해 잠시 사용하는 방식으로만 사용할것.
	 * 
	 * @param serviceUrl
	 * @return
	 */
	public static boolean jobRunnerCheck(String serviceUrl, boolean logging) {
		// The result starts true and only the catch clears it. So true means a connector was
		// obtained within 2000 ms and connect() did not throw.
		boolean isRunning = true;
		JMXConnector connector = null;
		ExecutorService executorService = null;
		try {
			final JMXServiceURL url = new JMXServiceURL(serviceUrl);
			
			final Map<String, String> env = new HashMap<String, String>();
			// These JNDI settings point the RMI registry lookup at the host and port taken from
			// the service URL.
			env.put("java.naming.factory.initial", "com.sun.jndi.rmi.registry.RegistryContextFactory");
			env.put("java.naming.provider.url", "rmi://" + url.getHost() + ":" + url.getPort());
			
			// The connect runs on its own thread so that future.get can bound the wait at 2000 ms.
			// shutdownNow in finally interrupts a connect that is still pending.
			executorService = Executors.newSingleThreadExecutor();
			Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>(){
			   public JMXConnector call() throws Exception {
			    return JMXConnectorFactory.connect(url, env);
			   }});

			// Use with 2 second time limit.
			connector = future.get(2000, TimeUnit.MILLISECONDS);
			connector.connect();
			
		} catch(Exception e) {
			// Timeouts and an unavailable service log as warnings, and everything else logs as an
			// error. All of them return false, and with logging off nothing is written.
			if(e instanceof TimeoutException) {
				if(logging) {
					logger.warn("JMX Connection Check.. Timeout..! Skip..! {}", serviceUrl);
					logger.warn(e.getMessage());
				}
			} else if(e.getCause() instanceof IOException 
					&& e.getCause().getCause() != null
					&& e.getCause().getCause() instanceof ServiceUnavailableException) {
				if(logging) {
					logger.warn("JMX Connection Check.. ServiceUnavailableException..! Skip..! {}", serviceUrl);
					logger.warn(e.getMessage());
				}
			} else {
				if(logging) {
					logger.error("JMX Connection Check.. Error.! {}", serviceUrl);
					logger.error(e.getMessage(), e);
				}
			}
			isRunning = false;
		} finally {
			// The connector is always closed, because this check only needs a momentary
			// connection.
			if(connector != null) {
				try {
					connector.close();
				} catch (IOException e) {}
			}
			if(executorService != null) {
				try {
					executorService.shutdownNow();
				} catch (Exception e) {}
			}
		}
		
		return isRunning;
	}
	
	/**
	 * 특정 작업 관리 서버에 대한 JMXConnector 를 얻는다.
	 * 연결에 실패하면 null 을 반환한다.
	 * 
	 * @param serviceUrl
	 * @return
	 */
	public static JMXConnector getJMXConnector(String serviceUrl) {
		// This returns null on a bad URL, a failure or a 2000 ms timeout. A returned connector
		// stays open, and the caller must close it.
		JMXConnector connector = null;
		ExecutorService executorService = null;
		try {
			final JMXServiceURL url = new JMXServiceURL(serviceUrl);
			
			executorService = Executors.newSingleThreadExecutor();
			Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>(){
			   public JMXConnector call() throws Exception {
			    return JMXConnectorFactory.connect(url, null);
			   }});

			// Use with 2 second time limit.
			connector = future.get(2000, TimeUnit.MILLISECONDS);
			
		} catch(Exception e) {
			// Failures are logged at debug level only, so callers see just the null.
			logger.debug("Jmx Connect check Failed, {}", e.getMessage());
		} finally {
			if(executorService != null) {
				try {
					executorService.shutdownNow();
				} catch (Exception e) {}
			}
		}
		
		return connector;
	}
}
