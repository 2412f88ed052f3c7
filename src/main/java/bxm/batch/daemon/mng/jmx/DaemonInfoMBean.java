package bxm.batch.daemon.mng.jmx;

import bxm.batch.daemon.mng.jmx.dto.RunningDaemonBatchInfo;

import java.util.List;

/**
 * <pre>
 * bxm.batch.daemon.mng.jmx.DaemonInfoMBean.java
 * JMX Bean 명세 interface.
 * </pre>
 */
public interface DaemonInfoMBean {
	/**
	 * Daemon 구동여부
	 * Master 로 구동되었는지 여부
	 * @return boolean
	 */
	boolean isMaster();
	
	/**
	 * Daemon 구동여부
	 * Slave 로 구동되었는지 여부
	 * @return boolean
	 */
	boolean isSlave();
	
	/**
	 * Daemon 종료 명령.
	 * 
	 * @return
	 */
	boolean downRequest();
	
	/**
	 * Listen Port 정보
	 * @return int
	 */
	int getListenPort();
	
	/**
	 * 데몬배치중에 실행된 작업 정보 조회.
	 * @param jobType 
	 * 	0 : 모든 구동중정보, 작업수행중일 때나 이상일 때나.
	 * 	1 : 작업수행중일때만
	 * 	그 이외 : null 반환.
	 * 
	 * @return
	 */
	List<RunningDaemonBatchInfo> getCurrentRunningDaemonBatch(int jobType);
	
	/**
	 * 작업실행을 위한 Lock
	 */
	void lockStartBatch();
	
	/**
	 * 작업실행을 위한 Lock 해제.
	 */
	void unlockStartBatch();
	
	/**
	 * 비정상 ExitCode 로 종료된 작업들을 모두 재실행시킨다.
	 */
	int restartDaemonBatch();
	
	/**
	 * RunStartCount, RunNormalCount 를 0 으로 초기화 한다.
	 * @param daemonJobId
	 */
	void initRestartCount(String daemonJobId);
	
	// 선택 작업 재실행
	void restartDaemonBatch(String daemonJobId);
}
