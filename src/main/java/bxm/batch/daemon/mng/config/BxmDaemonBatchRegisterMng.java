package bxm.batch.daemon.mng.config;

import bxm.common.util.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static registry of running daemon jobs, keyed by daemon job id and holding each
 * job's service URL, plus per-job counters for start attempts and normal-run checks.
 */
public class BxmDaemonBatchRegisterMng
{
	private static Map<String, String> currentJob = new HashMap<String, String>();
	private static Map<String, Integer> jobRunStartCountCheck = new HashMap<String, Integer>();
	private static Map<String, Integer> jobRunNormalCountCheck = new HashMap<String, Integer>();	
	public static int FAIL_RUN_CHECK_COUNT = 5;
	public static int NORMAL_RUN_CHECK_COUNT = 5;
	public static final String PREFIX_PID_NAME = "daemon";
	
	/**
	 * 기동 중인 배치 확인
	 * 
	 * @param daemonJobId
	 * @return
	 */
	public static boolean isContain(String daemonJobId) {
		return currentJob.containsKey(daemonJobId);
	}

	/**
	 * 기동 중인 배치 등록
	 * 
	 * @param daemonJobId
	 * @param svcUrl
	 */
	public static void registerBatch(String daemonJobId, String svcUrl) {
		if(!isContain(daemonJobId)) {
			currentJob.put(daemonJobId, svcUrl);
		}
		else {
			// For an id already registered, the URL is replaced only by a different non-blank
			// value. A null or blank URL keeps the stored one.
			if(StringUtils.hasText(svcUrl)) {
				if(!svcUrl.equals(currentJob.get(daemonJobId))) {
					currentJob.put(daemonJobId, svcUrl);
				}
			}
		}
	}

	/**
	 * Returns null both for an unregistered id and for an id registered with a null URL.
	 */
	public static String getBatchSvcUrl(String daemonJobId) {
		if(isContain(daemonJobId)) {
			return currentJob.get(daemonJobId);
		}
		else {
			return null;
		}
	}	
	
	/**
	 * 기동 중인 배치 삭제
	 * 
	 * @param daemonJobId
	 */
	public static void unregisterBatch(String daemonJobId) {
		if(isContain(daemonJobId)) {
			currentJob.remove(daemonJobId);
		}
	}

	/**
	 * 현재 수행 가능 JOB 정보
	 * 
	 * @return
	 */
	public static int currentJobSize() {
		return currentJob.size();
	}
	
	/**
	 * Fail Run 피수체크 호출 작업
	 * 
	 * @param daemonJobId
	 * @throws SQLException 
	 */
	public static void addRunStartCount(String daemonJobId, String nodeNo) throws SQLException {
		int count = 0;
		if(jobRunStartCountCheck.containsKey(daemonJobId)) {
			count = jobRunStartCountCheck.get(daemonJobId);
		}
		count++;
		
		// The database is updated before the in-memory counter is stored. If the update throws
		// SQLException, the counter keeps its old value. For example, a stored 2 writes 3, and 3
		// is kept only after the update succeeds.
		BxmBatchInfoMngDao.updateRestartCount(daemonJobId, count, nodeNo);
		
		jobRunStartCountCheck.put(daemonJobId, count);
	}
	
	/**
	 * Fail Run 피수체크 호출 작업 초기화
	 * 
	 * @param daemonJobId
	 */
	public static void initRunStartCount(String daemonJobId) {
		jobRunStartCountCheck.put(daemonJobId, 0);
	}
	
	/**
	 * Fail Run 피수체크 호출 건수 획득
	 * 
	 * @param daemonJobId
	 * @return
	 */
	public static int getRunStartCount(String daemonJobId) {
		// An id that was never counted or initialised reads as 0.
		int count = 0;
		if(jobRunStartCountCheck.containsKey(daemonJobId)) {
			count = jobRunStartCountCheck.get(daemonJobId);
		}
		return count;
	}
	
	/**
	 * Normal Run 피수체크 호출 작업
	 * 
	 * @param daemonJobId
	 */
	public static void addRunNormalCount(String daemonJobId) {
		int count = 0;
		if(jobRunNormalCountCheck.containsKey(daemonJobId)) {
			count = jobRunNormalCountCheck.get(daemonJobId);
		}
				
		jobRunNormalCountCheck.put(daemonJobId, ++count);
	}
	
	/**
	 * Normal Run 피수체크 호출 작업 초기화
	 * 
	 * @param daemonJobId
	 */
	public static void initRunNormalCount(String daemonJobId) {
		jobRunNormalCountCheck.put(daemonJobId, 0);
	}
	
	/**
	 * Normal Run 피수체크 호출 건수 획득
	 * 
	 * @param daemonJobId
	 * @return
	 */
	public static int getRunNormalCount(String daemonJobId) {
		int count = 0;
		if(jobRunNormalCountCheck.containsKey(daemonJobId)) {
			count = jobRunNormalCountCheck.get(daemonJobId);
		}
		return count;
	}
}
