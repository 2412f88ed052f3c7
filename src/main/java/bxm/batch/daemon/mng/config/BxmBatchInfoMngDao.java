/*
 * Static JDBC access for daemon batch jobs, covering the per-node monitor table
 * BXM_JOB_DAEMON_MON, the runtime instance table and the job registry. Every method takes its own
 * connection from the DaemonDataSource singleton, binds the domain id from BatchApplicationContext
 * and closes what it opened in a finally block, so no connection or statement is shared between
 * calls. Some methods take the node number as an argument; others read
 * BxmBatchConstants.PROP_EXEC_NODE_NO. getDaemonBatchList calls updateErrFailDaemonBatchJob for
 * jobs that have no usable schedule. The two check methods pass each row they select to
 * statusProcDaemonBatchJobInfo, which asks JMX whether the job runner is alive.
 */
package bxm.batch.daemon.mng.config;

import bxm.batch.BatchApplicationContext;
import bxm.batch.core.constant.BatchCommYN;
import bxm.batch.core.constant.BxmBatchConstants;
import bxm.batch.core.constant.DaemonControl;
import bxm.batch.core.constant.DaemonStatus;
import bxm.batch.core.context.util.BatchCommonUtil;
import bxm.batch.daemon.datasource.DaemonDataSource;
import bxm.batch.daemon.mng.config.dto.BxmRuntimeInstanceInfo;
import bxm.batch.daemon.mng.jmx.dto.RunningDaemonBatchInfo;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BxmBatchInfoMngDao  {
	
	private static Logger logger = LoggerFactory.getLogger(BxmBatchInfoMngDao.class);
	
	/**
	 * Selects instances in the domain that have the given name and whose PID matches the pattern
	 * '%@' concatenated with the bound host name, so "1234@node1" matches host "node1". PIDs that
	 * already back a monitor row for the node are excluded.
	 */
	private static String SELECT_BXM_FRM_INST_SQL = " SELECT BXM_INSTANCE_ID, BXM_INSTANCE_PID, MNG_SVC_URL " + 
			" FROM BXM_RUNTIME_INSTANCE " + 
			" WHERE DOMAIN_ID = ? AND BXM_INSTANCE_NM = ? AND BXM_INSTANCE_PID LIKE '%@' || ? " + 
			" AND BXM_INSTANCE_PID NOT IN " + 
			" (SELECT BXM_INSTANCE_PID FROM BXM_JOB_DAEMON_MON WHERE DOMAIN_ID = ? AND EXEC_NODE_NO = ? )";
	
	/**
	 * The %s is replaced with a placeholder list built by removeFrmInstanceInfo, and parameter 1
	 * is always the domain.
	 */
	private static String DELETE_BXM_JOB_REG_BY_INST_CHK_SQL = " DELETE FROM F_BATCH_JOB_REGISTRY " + 
			" WHERE DOMAIN_ID = ? AND FRM_INSTANCE_ID IN (%s) ";
	
	private static String DELETE_BXM_FRM_INST_BY_INST_CHK_SQL = " DELETE FROM BXM_RUNTIME_INSTANCE " + 
			" WHERE DOMAIN_ID = ? AND BXM_INSTANCE_ID IN (%s) ";
	
	/**
	 * The inner query joins monitor rows to info rows for enabled jobs on one node. It rebuilds
	 * the instance PID as EXEC_PID@EXEC_NODE_NM so the outer LEFT JOIN can match
	 * BXM_RUNTIME_INSTANCE. Jobs with no matching instance are kept, and their PID, instance id
	 * and URL columns come back null. The column positions are the indexes read in
	 * getDaemonBatchList.
	 */
	private static String SELECT_BXM_DAEMON_BATCH_LIST_SQL = " SELECT DMON.JOB_ID, INST.BXM_INSTANCE_PID, INST.BXM_INSTANCE_ID, INST.MNG_SVC_URL, DMON.RESTART_CNT " + 
			" , DMON.CRON_EXEC_CFG_VAL, DMON.EXEC_INTERVAL_SEC, DMON.EXEC_NODE_NO, DMON.JOB_CTRL_CD, DMON.JOB_STATUS_CD " + 
			" FROM ( " + 
			" 	SELECT INFO.JOB_ID, MON.EXEC_NODE_NO, MON.EXEC_PID || '@' || MON.EXEC_NODE_NM AS BXM_INSTANCE_PID " + 
			"	, MON.RESTART_CNT, INFO.EXEC_INTERVAL_SEC, INFO.CRON_EXEC_CFG_VAL, MON.JOB_CTRL_CD, MON.JOB_STATUS_CD " + 
			"	FROM BXM_JOB_DAEMON_MON MON, BXM_JOB_DAEMON_INFO INFO " + 
			"	WHERE MON.DOMAIN_ID = INFO.DOMAIN_ID AND MON.JOB_ID = INFO.JOB_ID AND INFO.USE_YN = ? "  + 
			"   AND INFO.DOMAIN_ID = ? AND MON.EXEC_NODE_NO = ? " + 
			"	ORDER BY INFO.EXEC_INTERVAL_SEC) DMON " + 
			" LEFT OUTER JOIN BXM_RUNTIME_INSTANCE INST ON DMON.BXM_INSTANCE_PID = INST.BXM_INSTANCE_PID ";
	
	/**
	 * Base select that is never run alone; one of the suffixes below is appended. Column 9 is
	 * EXEC_PID, which checkCurrNodeDaemonBatchJobInfo reads by position.
	 */
	private static String SELECT_CURRENT_RUN_DAEMON_BATCH_SQL = " SELECT JOB_ID, EXEC_NODE_NO, JOB_STATUS_CD, JOB_CTRL_CD, RESTART_CNT, CURR_PROC_START_DTTM " + 
			" , PROC_EXEC_CNT, EXEC_NODE_NM, EXEC_PID, PREV_PROC_START_DTTM, PREV_PROC_END_DTTM, PREV_PROC_ERR_YN, JOB_START_DTTM " +
			" FROM BXM_JOB_DAEMON_MON ";
	
	private static String SELECT_CURRENT_RUN_DAEMON_BATCH_WHERE_SQL = " WHERE DOMAIN_ID = ? AND EXEC_NODE_NO = ? ";

	/**
	 * Filters on domain only and orders by job then node; chosen by type 0 in
	 * getCurrentRunningDaemonBatch.
	 */
	private static String SELECT_CURRENT_RUN_DAEMON_BATCH_ORDER_BY_SQL = " WHERE DOMAIN_ID = ? ORDER BY JOB_ID, EXEC_NODE_NO ";
	
	/**
	 * Filters on domain only and orders by node then job; chosen by type 1.
	 */
	private static String SELECT_CURRENT_RUN_DAEMON_BATCH_ORDER_BY_NODE_SQL = " WHERE DOMAIN_ID = ? ORDER BY EXEC_NODE_NO, JOB_ID ";
	
	/**
	 * Sets the control code and resets RESTART_CNT to 0 for every job on the node, unless the
	 * JOB_ID suffix below is appended.
	 */
	private static String UPDATE_SET_DAEMON_BATCH_RESTART_FLAG_Y_SQL = " UPDATE BXM_JOB_DAEMON_MON SET JOB_CTRL_CD = ? " + 
			" , RESTART_CNT = 0 WHERE DOMAIN_ID = ? AND EXEC_NODE_NO = ? ";
	
	private static String UPDATE_SET_DAEMON_BATCH_RESTART_FLAG_Y_JOB_ID_SQL = " AND JOB_ID = ? ";
	
	private static String UPDATE_RESTART_COUNT_SQL = " UPDATE BXM_JOB_DAEMON_MON SET RESTART_CNT = ? " + 
			" WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ";
	
	private static String SELECT_DAEMON_BATCH_JOB_YN_SQL = " SELECT COUNT(*) AS CNT FROM BXM_JOB_DAEMON_MON " + 
			" WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ";

	private static String INSERT_DAEMON_BATCH_JOB_ADD_SQL = " INSERT INTO BXM_JOB_DAEMON_MON " + 
			" ( DOMAIN_ID, JOB_ID, EXEC_NODE_NO, EXEC_NODE_NM, JOB_STATUS_CD, JOB_CTRL_CD ) VALUES " + 
			" ( ?, ? , ? , ? , ? , ? ) ";
	
	/**
	 * Setting a new status also clears the pending control code, so a restart request does not
	 * survive a failure mark.
	 */
	private static String UPDATE_DAEMON_BATCH_JOB_MONITOR_STATUS_SQL = " UPDATE BXM_JOB_DAEMON_MON " + 
			" SET JOB_STATUS_CD = ? , JOB_CTRL_CD = NULL " + 
			" WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ";

	/**
	 * Picks RUN_PROC rows on the node whose job start time is missing or earlier than the bound
	 * cutoff string.
	 */
	private static String SELECT_DAEMON_BATCH_NOT_COMPLETED_SQL = " SELECT JOB_ID, EXEC_PID FROM BXM_JOB_DAEMON_MON " + 
			" WHERE DOMAIN_ID = ? AND JOB_STATUS_CD = ? " + 
			" AND (JOB_START_DTTM IS NULL OR JOB_START_DTTM < ? ) " + 
			" AND EXEC_NODE_NO = ? ";
	
	/**
	 * Also matches on EXEC_PID and EXEC_NODE_NM, so only a row still owned by that process on this
	 * host changes.
	 */
	private static String UPDATE_DAEMON_BATCH_JOB_STATUS_SQL = " UPDATE BXM_JOB_DAEMON_MON " + 
			" SET JOB_STATUS_CD = ? " + 
			" WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_PID = ? AND EXEC_NODE_NM = ? ";

	/**
	 * Finds the management URL of the instance that registered the job, matched by instance PID in
	 * the form pid@host.
	 */
	private static String SELECT_BATCH_SERVICE_URL_SQL = " SELECT DISTINCT INST.MNG_SVC_URL " + 
			" FROM BXM_RUNTIME_INSTANCE INST, F_BATCH_JOB_REGISTRY REG " + 
			" WHERE INST.BXM_INSTANCE_ID = REG.FRM_INSTANCE_ID AND INST.DOMAIN_ID = REG.DOMAIN_ID " + 
			" AND INST.DOMAIN_ID = ? AND REG.JOB_NAME = ? AND INST.BXM_INSTANCE_PID = ? ";

	/**
	 * Writes the new status and returns every per-run column to null, or 0 for the execution
	 * count, leaving a clean row for the next run.
	 */
	private static String UPDATE_BATCH_DAEMON_JOB_EXECUTION_SQL = " UPDATE BXM_JOB_DAEMON_MON " + 
			" SET JOB_STATUS_CD = ? , JOB_CTRL_CD = NULL , CURR_PROC_START_DTTM = NULL " + 
			" , PROC_EXEC_CNT = 0, EXEC_NODE_NM = NULL, EXEC_PID = NULL " + 
			" , PREV_PROC_START_DTTM = NULL " + 
			" , PREV_PROC_END_DTTM = NULL " + 
			" , PREV_PROC_ERR_YN = NULL " + 
			" , JOB_START_DTTM = NULL " + 
			" WHERE DOMAIN_ID = ? AND JOB_ID = ? AND EXEC_NODE_NO = ? ";

	/**
	 * Returns runtime instances on this host that no monitor row of the node refers to. A
	 * SQLException is logged and not rethrown, so the caller gets whatever rows were collected
	 * before the failure, possibly none.
	 */
	public static List<BxmRuntimeInstanceInfo> getListFrmInstanceInfo(String bxmName, String hostName, String nodeNo) throws SQLException {
		
		List<BxmRuntimeInstanceInfo> frmInstances = new ArrayList<BxmRuntimeInstanceInfo>();
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(SELECT_BXM_FRM_INST_SQL);
			// The domain is bound twice, at positions 1 and 4, because the subquery filters by
			// domain as well.
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, bxmName);
			pstmt.setString(3, hostName);
			pstmt.setString(4, BatchApplicationContext.getDomainId());
			pstmt.setString(5, nodeNo);
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				
				BxmRuntimeInstanceInfo frmInstanceInfoDto = new BxmRuntimeInstanceInfo();
				frmInstanceInfoDto.setBxmInstanceId(rset.getString(1));
				frmInstanceInfoDto.setBxmInstancePid(rset.getString(2));
				frmInstanceInfoDto.setMgmtServiceurl(rset.getString(3));
				frmInstances.add(frmInstanceInfoDto);
				
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
	
		return frmInstances;
		
	}
	
	/**
	 * Deletes registry rows for the given instance ids first, then the instance rows themselves,
	 * with both statements on one connection. An empty list still opens and closes a connection
	 * but runs no statement.
	 */
	public static void removeFrmInstanceInfo(List<String> removeFrmInstIds, String nodeNo) throws SQLException {

		// one bind placeholder per instance id for the IN clause
		StringBuilder insts = new StringBuilder();
		// With three ids the loop builds "?, ?, ?": a separator is appended after each placeholder
		// except the one that reaches the list size.
		int currentCount = 0;
		for(String frmInstId : removeFrmInstIds) {
			
			currentCount = currentCount + 1;
			insts.append("?");
			if(currentCount != removeFrmInstIds.size()) {
				insts.append(", ");
			}
			
		}
		
		// The connection is taken outside the try, so a failure here propagates without reaching
		// the finally block.
		Connection connection = DaemonDataSource.getInstance().getConnection();
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		try {
			
			int rsltCount = 0;
			
			if(removeFrmInstIds != null && !removeFrmInstIds.isEmpty()) {
				
				pstmt1 = connection.prepareStatement( String.format(DELETE_BXM_JOB_REG_BY_INST_CHK_SQL, insts.toString()) );
				pstmt1.setString(1, BatchApplicationContext.getDomainId());
				// Ids bind from position 2 because position 1 holds the domain; the same ordering
				// is repeated for the second statement.
				int paramIndex = 2;
				for(String frmInstId : removeFrmInstIds) {
					pstmt1.setString(paramIndex++, frmInstId);
				}
				
				rsltCount = pstmt1.executeUpdate();
				logger.debug("F_BATCH_JOB_REGISTRY data delete.. delete count : {}", rsltCount);
				
				// Reuses the same placeholder string, since both deletes take the same id list in
				// the same order.
				pstmt2 = connection.prepareStatement( String.format(DELETE_BXM_FRM_INST_BY_INST_CHK_SQL, insts.toString()) );
				pstmt2.setString(1, BatchApplicationContext.getDomainId());
				paramIndex = 2;
				for(String frmInstId : removeFrmInstIds) {
					pstmt2.setString(paramIndex++, frmInstId);
				}
				
				rsltCount = pstmt2.executeUpdate();
				logger.debug("BXM_RUNTIME_INSTANCE data delete.. delete count : {}", rsltCount);
				
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if(pstmt2 != null) try { pstmt2.close(); } catch (Exception e){}
			if(pstmt1 != null) try { pstmt1.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}
	
	/**
	 * Returns the enabled daemon jobs of a node with their instance data. Jobs with neither a
	 * positive interval nor cron text are marked END_FAIL and dropped from the result. A
	 * SQLException is rethrown after logging.
	 */
	public static List<BxmRuntimeInstanceInfo> getDaemonBatchList(String nodeNo) throws SQLException {
		
		List<BxmRuntimeInstanceInfo> bxmInstances = new ArrayList<BxmRuntimeInstanceInfo>();
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(SELECT_BXM_DAEMON_BATCH_LIST_SQL);

			// Binds "Y" from BatchCommYN so only jobs whose info row has USE_YN set to it are
			// returned.
			pstmt.setString(1, BatchCommYN.Y.name());
			pstmt.setString(2, BatchApplicationContext.getDomainId());
			pstmt.setString(3, nodeNo);
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				
				BxmRuntimeInstanceInfo bxmRuntimeInstanceInfo = new BxmRuntimeInstanceInfo();
				
				bxmRuntimeInstanceInfo.setJobId(rset.getString(1));
				bxmRuntimeInstanceInfo.setBxmInstancePid(rset.getString(2));
				bxmRuntimeInstanceInfo.setBxmInstanceId(rset.getString(3));
				bxmRuntimeInstanceInfo.setMgmtServiceurl(rset.getString(4));
				// getInt gives 0 for SQL NULL, which the JDBC standard defines, so a job that has
				// never restarted reads as 0.
				bxmRuntimeInstanceInfo.setRestartCnt(rset.getInt(5));
				
				// Cron text and interval are read only for the validity check below and are not
				// stored on the result object; column 8 is not read at all.
				String cronTime = rset.getString(6);
				int intervalTime = rset.getInt(7);
				
				bxmRuntimeInstanceInfo.setJobCtrlCd(rset.getString(9));
				bxmRuntimeInstanceInfo.setJobStatusCd(rset.getString(10));
				
				// Interval 0 with null cron is rejected; interval 30 with null cron, or interval 0
				// with cron text, is kept. A NULL interval reads as 0.
				if(intervalTime <= 0 && !StringUtils.hasText(cronTime)) {
					logger.error("Invalid Batch Schedule Time. Daemon Job ID : [{}], Cron Time : [{}], Interval Time : [{}]", bxmRuntimeInstanceInfo.getJobId(), cronTime, intervalTime);
					// Runs on its own connection while this result set is still open, and any
					// SQLException it throws ends the loop through the catch below.
					updateErrFailDaemonBatchJob(bxmRuntimeInstanceInfo.getJobId());
				} else {
					bxmInstances.add(bxmRuntimeInstanceInfo);
				}
				
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
	
		return bxmInstances;
		
	}

	/**
	 * Lists all monitor rows of the domain across nodes; type 0 orders by job then node, type 1 by
	 * node then job. Only these two values prepare a statement.
	 */
	public static List<RunningDaemonBatchInfo> getCurrentRunningDaemonBatch(int type) throws SQLException {
	
		List<RunningDaemonBatchInfo> runningDaemonBatchInfoDtos = new ArrayList<RunningDaemonBatchInfo>();
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			
			connection = DaemonDataSource.getInstance().getConnection();
			if(type == 0) {
				pstmt = connection.prepareStatement(SELECT_CURRENT_RUN_DAEMON_BATCH_SQL + SELECT_CURRENT_RUN_DAEMON_BATCH_ORDER_BY_SQL);
			} else if(type == 1) {
				pstmt = connection.prepareStatement(SELECT_CURRENT_RUN_DAEMON_BATCH_SQL + SELECT_CURRENT_RUN_DAEMON_BATCH_ORDER_BY_NODE_SQL);
			}
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				
				RunningDaemonBatchInfo runningDaemonBatchInfoDto = new RunningDaemonBatchInfo();
				
				runningDaemonBatchInfoDto.setJobId(rset.getString(1));
				runningDaemonBatchInfoDto.setExecNodeNo(rset.getString(2));
				runningDaemonBatchInfoDto.setJobStatusCd(rset.getString(3));
				// Each text column that the isEmpty check flags is replaced with "", so consumers
				// of the returned objects receive non-null strings for these fields.
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getJobStatusCd())) {
					runningDaemonBatchInfoDto.setJobStatusCd("");
				}
				runningDaemonBatchInfoDto.setJobCtrlCd(rset.getString(4));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getJobCtrlCd())) {
					runningDaemonBatchInfoDto.setJobCtrlCd("");
				}
				// Numeric columns go through getInt and become 0 when NULL, so they need no such
				// replacement.
				runningDaemonBatchInfoDto.setRestartCnt(rset.getInt(5));
				runningDaemonBatchInfoDto.setCurrProcStartDttm(rset.getString(6));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getCurrProcStartDttm())) {
					runningDaemonBatchInfoDto.setCurrProcStartDttm("");
				}				
				runningDaemonBatchInfoDto.setProcExecCnt(rset.getInt(7));
				runningDaemonBatchInfoDto.setExecNodeNm(rset.getString(8));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getExecNodeNm())) {
					runningDaemonBatchInfoDto.setExecNodeNm("");
				}
				runningDaemonBatchInfoDto.setExecPid(rset.getString(9));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getExecPid())) {
					runningDaemonBatchInfoDto.setExecPid("");
				}
				runningDaemonBatchInfoDto.setPrevProcStartDttm(rset.getString(10));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getPrevProcStartDttm())) {
					runningDaemonBatchInfoDto.setPrevProcStartDttm("");
				}
				runningDaemonBatchInfoDto.setPrevProcEndDttm(rset.getString(11));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getPrevProcEndDttm())) {
					runningDaemonBatchInfoDto.setPrevProcEndDttm("");
				}
				runningDaemonBatchInfoDto.setPrevProcErrYn(rset.getString(12));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getPrevProcErrYn())) {
					runningDaemonBatchInfoDto.setPrevProcErrYn("");
				}
				runningDaemonBatchInfoDto.setJobStartDttm(rset.getString(13));
				if(StringUtils.isEmpty(runningDaemonBatchInfoDto.getJobStartDttm())) {
					runningDaemonBatchInfoDto.setJobStartDttm("");
				}
				runningDaemonBatchInfoDtos.add(runningDaemonBatchInfoDto);
				
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
		return runningDaemonBatchInfoDtos;
		
	}

	/**
	 * Passing null applies the restart request to every job on this node.
	 */
	public static int restartDaemonBatch() throws SQLException {
		
		return BxmBatchInfoMngDao.restartDaemonBatch(null);
		
	}
	
	/**
	 * Sets JOB_CTRL_CD to RESTART and restart count to 0 on the node from PROP_EXEC_NODE_NO, for
	 * one job or, when the id is null, for all jobs. Returns the number of rows changed; for
	 * example, three jobs on the node and a null id give 3.
	 */
	public static int restartDaemonBatch(String daemonJobId)  throws SQLException {
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		
		int rsltCount = 0;
		
		try {
			
			connection = DaemonDataSource.getInstance().getConnection();
			if(daemonJobId != null) {
				// The JOB_ID suffix adds a fourth parameter, so the binding differs between the
				// two branches.
				pstmt = connection.prepareStatement(UPDATE_SET_DAEMON_BATCH_RESTART_FLAG_Y_SQL + UPDATE_SET_DAEMON_BATCH_RESTART_FLAG_Y_JOB_ID_SQL);
				pstmt.setString(1, DaemonControl.RESTART.name());
				pstmt.setString(2, BatchApplicationContext.getDomainId());
				pstmt.setString(3, BxmBatchConstants.PROP_EXEC_NODE_NO);
				pstmt.setString(4, daemonJobId);
			} else {
				pstmt = connection.prepareStatement(UPDATE_SET_DAEMON_BATCH_RESTART_FLAG_Y_SQL);
				pstmt.setString(1, DaemonControl.RESTART.name());
				pstmt.setString(2, BatchApplicationContext.getDomainId());
				pstmt.setString(3, BxmBatchConstants.PROP_EXEC_NODE_NO);
			}
			
			rsltCount = pstmt.executeUpdate();
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
		return rsltCount;
		
	}

	/**
	 * Writes an absolute restart count for one job on the given node. A zero-row update is only
	 * logged, while a SQLException is rethrown.
	 */
	public static void updateRestartCount(String daemonJobId, int restartCnt, String nodeNo) throws SQLException {
		
		Connection connection =null;
		PreparedStatement pstmt = null;
		
		try {
			
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(UPDATE_RESTART_COUNT_SQL);

			pstmt.setInt(1, restartCnt);
			pstmt.setString(2, BatchApplicationContext.getDomainId());
			pstmt.setString(3, daemonJobId);
			pstmt.setString(4, nodeNo);

			int result = pstmt.executeUpdate();
			if(result == 0) {
				logger.error("Daemon Batch Restart Count Update Result is 0. Bat Code : [{}]", daemonJobId);
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}

	/**
	 * Ensures a monitor row exists for the job on this node by inserting one in BOOTING status
	 * when the count is 0; an existing row is left unchanged.
	 */
	public static void loadDaemonBatchJob(String daemonJobId) throws SQLException {
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		PreparedStatement addPstmt = null;
		ResultSet rset = null;

		try {
			
			// The node number comes from the constant, not from a parameter, so the row is always
			// created for this node.
			String nodeNo = BxmBatchConstants.PROP_EXEC_NODE_NO;
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(SELECT_DAEMON_BATCH_JOB_YN_SQL);
			
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, daemonJobId);
			pstmt.setString(3, nodeNo);
			rset = pstmt.executeQuery();
			
			if(rset.next()) {
				
				int count = rset.getInt(1);
				if(count == 0) {
					
					addPstmt = connection.prepareStatement(INSERT_DAEMON_BATCH_JOB_ADD_SQL);
					addPstmt.setString(1, BatchApplicationContext.getDomainId());
					addPstmt.setString(2, daemonJobId);
					addPstmt.setString(3, nodeNo);
					// The host name is stored as EXEC_NODE_NM; other methods match on it, joined
					// with EXEC_PID, as pid@host.
					addPstmt.setString(4, BatchCommonUtil.getHostName());
					addPstmt.setString(5, DaemonStatus.BOOTING.name());
					addPstmt.setString(6, "");
					int result = addPstmt.executeUpdate();
					if(result == 0) {
						logger.error("Daemon batch job info add result is 0. [{}]", daemonJobId);
					}
					
				}
				
			}

		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (addPstmt != null) try { addPstmt.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}

	/**
	 * Sets the given status and clears all run columns for the job on this node. A missing row
	 * gives a zero-row update that is only logged.
	 */
	public static void updateDaemonBatchJobExecution(String daemonJobId, String status) throws SQLException {

		Connection connection = null;
		PreparedStatement pstmt = null;
		
		try {

			String nodeNo = BxmBatchConstants.PROP_EXEC_NODE_NO;
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(UPDATE_BATCH_DAEMON_JOB_EXECUTION_SQL);
			pstmt.setString(1, status);
			pstmt.setString(2, BatchApplicationContext.getDomainId());
			pstmt.setString(3, daemonJobId);
			pstmt.setString(4, nodeNo);
			
			int result = pstmt.executeUpdate();
			if(result == 0) {
				logger.error("Daemon batch update result is 0. [{}]", daemonJobId);
			}

		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}
	
	/**
	 * Marks the job END_FAIL on this node, inserting a fresh row when none exists and otherwise
	 * updating the status and clearing the control code. The same count query as
	 * loadDaemonBatchJob decides which path runs.
	 */
	public static void updateErrFailDaemonBatchJob(String daemonJobId) throws SQLException {
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		PreparedStatement dmlPstmt = null;
		ResultSet rset = null;
		
		try {

			String nodeNo = BxmBatchConstants.PROP_EXEC_NODE_NO;
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(SELECT_DAEMON_BATCH_JOB_YN_SQL);
			
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, daemonJobId);
			pstmt.setString(3, nodeNo);
			// Starts at 0, so an empty count result takes the insert path.
			int count = 0;
			rset = pstmt.executeQuery();
			if(rset.next()) {
				count = rset.getInt(1);
			}
			
			if(count == 0) {
				
				dmlPstmt = connection.prepareStatement(INSERT_DAEMON_BATCH_JOB_ADD_SQL);
				dmlPstmt.setString(1, BatchApplicationContext.getDomainId());
				dmlPstmt.setString(2, daemonJobId);
				dmlPstmt.setString(3, nodeNo);
				dmlPstmt.setString(4, BatchCommonUtil.getHostName());
				dmlPstmt.setString(5, DaemonStatus.END_FAIL.name());
				dmlPstmt.setString(6, "");
				int result = dmlPstmt.executeUpdate();
				if(result == 0) {
					logger.error("Daemon batch error insert result is 0. [{}]", daemonJobId);
				}
				
			} else {
				
				dmlPstmt = connection.prepareStatement(UPDATE_DAEMON_BATCH_JOB_MONITOR_STATUS_SQL);
				dmlPstmt.setString(1, DaemonStatus.END_FAIL.name());
				dmlPstmt.setString(2, BatchApplicationContext.getDomainId());
				dmlPstmt.setString(3, daemonJobId);
				dmlPstmt.setString(4, nodeNo);
				int result = dmlPstmt.executeUpdate();
				if(result == 0) {
					logger.error("Daemon batch error update result is 0. [{}]", daemonJobId);
				}
				
			}

		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (dmlPstmt != null) try { dmlPstmt.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}
	
	/**
	 * Finds jobs stuck in RUN_PROC on this node with a start time older than the cutoff, and marks
	 * each as END_FAIL unless its runner still answers over JMX. Errors are logged and never
	 * rethrown.
	 */
	public static void checkStartedDaemonBatchJobInfo() throws SQLException {
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			
			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(SELECT_DAEMON_BATCH_NOT_COMPLETED_SQL);
			
			// 5 * 60 * 1000 = 300000 ms, a five-minute offset; the string getBeforeTime returns
			// for it is compared against JOB_START_DTTM in the query.
			String before5MinTime = BatchDaemonUtils.getBeforeTime(5 * 60 * 1000L);

			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, DaemonStatus.RUN_PROC.name());
			pstmt.setString(3, before5MinTime);
			pstmt.setString(4, BxmBatchConstants.PROP_EXEC_NODE_NO);
			rset = pstmt.executeQuery();

			while(rset.next()) {
				// Each row is handled in its own try, so one failing job does not stop the scan of
				// the rest.
				try {
					String daemonJobId = rset.getString(1);
					String pid = rset.getString(2);
					statusProcDaemonBatchJobInfo(daemonJobId, pid, DaemonStatus.END_FAIL.name(), true);
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}

	/**
	 * Checks every monitor row of the given node, in log-only mode: status is null and no update
	 * is made, so unreachable jobs are just reported.
	 */
	public static void checkCurrNodeDaemonBatchJobInfo(String nodeNo) throws SQLException {
		
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {

			connection = DaemonDataSource.getInstance().getConnection();
			pstmt = connection.prepareStatement(SELECT_CURRENT_RUN_DAEMON_BATCH_SQL + SELECT_CURRENT_RUN_DAEMON_BATCH_WHERE_SQL);
			pstmt.setString(1, BatchApplicationContext.getDomainId());
			pstmt.setString(2, nodeNo);
			rset = pstmt.executeQuery();
			
			while(rset.next()) {
				try {
					String daemonJobId = rset.getString(1);
					// Column 9 is EXEC_PID in the base select.
					String pid = rset.getString(9);
					statusProcDaemonBatchJobInfo(daemonJobId, pid, null, false);
				} catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}
	
	/**
	 * Decides whether a job's runner process is still alive. It looks up the management URL
	 * registered for pid@host and asks BatchJmxUtils.jobRunnerCheck. If there is no URL, or the
	 * check returns false, it either writes the status to the row owned by that pid and host
	 * (isUpdate true) or only logs a warning. A SQLException is logged and not passed on.
	 */
	public static void statusProcDaemonBatchJobInfo(String daemonJobId, String pid, String status, boolean isUpdate) {

		Connection connection = null;
		PreparedStatement pstmtSvcUrl = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {

			// Starts true, so a job with no registered URL is handled the same way as a job whose
			// runner is down.
			boolean isProcess = true;
			
			connection = DaemonDataSource.getInstance().getConnection();
			pstmtSvcUrl = connection.prepareStatement(SELECT_BATCH_SERVICE_URL_SQL);
			
			pstmtSvcUrl.setString(1, BatchApplicationContext.getDomainId());
			pstmtSvcUrl.setString(2, daemonJobId);
			// Java string concatenation turns a null pid into "null@host", which then matches no
			// instance PID.
			pstmtSvcUrl.setString(3, pid + "@" + BatchCommonUtil.getHostName());
			rset = pstmtSvcUrl.executeQuery();
			
			// Only the first URL returned is checked, even though the query uses DISTINCT.
			if(rset.next()) {

				String serviceUrl = rset.getString(1);
				boolean isRunning = BatchJmxUtils.jobRunnerCheck(serviceUrl);
				if(isRunning) {
					isProcess = false;
				}

			}
			
			if(isProcess) {

				if(isUpdate) {
					
					pstmt = connection.prepareStatement(UPDATE_DAEMON_BATCH_JOB_STATUS_SQL);
					
					pstmt.setString(1, status);
					pstmt.setString(2, BatchApplicationContext.getDomainId());
					pstmt.setString(3, daemonJobId);
					pstmt.setString(4, pid);
					pstmt.setString(5, BatchCommonUtil.getHostName());
					// The row count is not checked; the warning below is logged even when no row
					// matched the pid and host.
					pstmt.executeUpdate();
					
					logger.warn("(Not Completed Status Check) Daemon Job Id : [{}], Pid : [{}]. Status({}) Update. ", daemonJobId, pid, status);
					
				} else {
					logger.warn("(Daemon Batch Job Info Check Error) Daemon Job Id : [{}], Pid : [{}].", daemonJobId, pid);
				}
				
			}
			
		} catch(SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rset != null) try { rset.close(); } catch (Exception e){}
			if (pstmtSvcUrl != null) try { pstmtSvcUrl.close(); } catch (Exception e){}
			if (pstmt != null) try { pstmt.close(); } catch (Exception e){}
			if (connection != null) try { connection.close(); } catch (Exception e){}
		}
		
	}

}
