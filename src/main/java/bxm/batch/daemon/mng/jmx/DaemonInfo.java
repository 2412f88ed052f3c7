package bxm.batch.daemon.mng.jmx;

import bxm.batch.daemon.jmx.MBeanServerMng;
import bxm.batch.daemon.mng.MonitoringDaemonMain;
import bxm.batch.daemon.mng.config.BxmBatchInfoMngDao;
import bxm.batch.daemon.mng.config.BxmDaemonBatchRegisterMng;
import bxm.batch.daemon.mng.jmx.dto.RunningDaemonBatchInfo;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * bxm.batch.daemon.mng.jmx.DaemonInfo.java
 * JMX Bean Interface 구현.
 * </pre>
 */
public class DaemonInfo implements DaemonInfoMBean {
	/** 로거  */
	private static Logger logger = LoggerFactory.getLogger(DaemonInfoMBean.class);
	
	/**
	 * Daemon 구동여부
	 * Master 로 구동되었는지 여부
	 * @return boolean
	 */
	public boolean isMaster() {
		return MonitoringDaemonMain.isMaster;
	}
	
	/**
	 * Daemon 구동여부
	 * Slave 로 구동되었는지 여부
	 * @return boolean
	 */
	public boolean isSlave() {
		return MonitoringDaemonMain.isSlave;
	}
	
	/**
	 * Daemon 종료 명령.
	 * 
	 * @return
	 */
	public boolean downRequest() {
		logger.info("@@@ Down Start @@@");
		// The flag is raised before waiting. The loop then polls every 100 ms until
		// isDownCompleted turns true, so this JMX call blocks with no time limit, and an interrupt
		// does not end the wait.
		MonitoringDaemonMain.isDown = true;
		while(!MonitoringDaemonMain.isDownCompleted) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		logger.info("@@@ Down End @@@");
		
		// This returns the shutdown flag as it stands after the wait, not isDownCompleted.
		return MonitoringDaemonMain.isDown;
	}
	
	/**
	 * Listen Port 정보
	 * @return int
	 */
	public int getListenPort() {
		return MBeanServerMng.getInstance().getDaemonCurrentPort();
	}
	
	
	/**
	 * 데몬배치중에 실행된 작업 정보 조회.
	 * @param jobType 
	 * 	0 : 모든 구동중정보, 작업수행중일 때나 이상일 때나.
	 * 	1 : 작업수행중일때만
	 * 	그 이외 : null 반환.
	 * 
	 * @return
	 */
	public List<RunningDaemonBatchInfo> getCurrentRunningDaemonBatch(int jobType) {
		List<RunningDaemonBatchInfo> runningDaemonBatchInfoDtos = null;
		
		try {
			// Only jobType 0 and 1 reach the DAO. Any other value returns null, and so does an
			// SQLException.
			if(jobType == 0 || jobType == 1 ) {
				runningDaemonBatchInfoDtos = BxmBatchInfoMngDao.getCurrentRunningDaemonBatch(jobType);
			}
		} catch (SQLException e) {
			// 혹시 모를.. 장애처리.
			logger.error(e.getMessage(), e);
		}
		return runningDaemonBatchInfoDtos;
	}
	
	/**
	 * 비정상 ExitCode 로 종료된 작업들을 모두 재실행시킨다.
	 */
	public int restartDaemonBatch() {
		// This stays 0 when the DAO throws, so a result of 0 means either nothing was restarted or
		// the query failed.
		int rslt = 0;
		
		try {
			rslt = BxmBatchInfoMngDao.restartDaemonBatch();
		} catch (SQLException e) {
			// 혹시 모를.. 장애처리.
			logger.error(e.getMessage(), e);
		}
		
		return rslt;
	}
	
	/**
	 * 선택 작업 재실행
	 */
	public void restartDaemonBatch(String daemonJobId) {
		// 혹시 모를.. 장애처리.
		try {
			BxmBatchInfoMngDao.restartDaemonBatch(daemonJobId);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * 특정작업에 대해 restartCount 를 0으로 초기화.
	 */
	public void initRestartCount(String daemonJobId) {
		// Both counters are cleared together, the start count first and then the normal count.
		BxmDaemonBatchRegisterMng.initRunStartCount(daemonJobId);
		BxmDaemonBatchRegisterMng.initRunNormalCount(daemonJobId);
	}
	
	/**
	 * 작업 실행을 막기위한 Lock
	 */
	public void lockStartBatch() {
		// This only sets the shared flag. No job already running is stopped here.
		MonitoringDaemonMain.isLock = true;
	}
	
	/**
	 * 작업 실행을 위해 Lock 해제.
	 */
	public void unlockStartBatch() {
		MonitoringDaemonMain.isLock = false;
	}
}
