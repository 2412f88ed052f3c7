/*
 * Keeps the BXM_RUNTIME_INSTANCE table in step with the running batch daemon or file-receiver
 * process, using connections from DaemonDataSource. registerBatchDaemonInstance inserts this
 * process's row at startup, first purging stale daemon rows left on the same host.
 * removeCurrentBatchDaemonInstance deletes that row again. getFrmInstanceInfo reads the rows
 * registered for a node, and getFileTransferInfo uses it to find a live file receiver and unpack
 * its MNG_OBJ_PROPS string into key/value pairs. The property string built by getObjName is the
 * same text later matched and parsed by these lookups.
 */
package bxm.batch.daemon.datasource;

import bxm.batch.BatchApplicationContext;
import bxm.batch.daemon.control.BatchDaemonProcess;
import bxm.batch.daemon.utils.BatchDBUtils;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.CollectionUtils;
import bxm.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch demon 정보 DB관련 class
 */
public class ManageBatchDaemonInfo {

	private static final Logger logger = LoggerFactory.getLogger(ManageBatchDaemonInfo.class);
	private static final String DAEMON_DESC = "Bxm Batch Daemon";
	private static final String FILE_TRANSFER_DAEMON_DESC = "Bxm Batch Log File Transfer";
	
	private static final String INSERT_INSTANCE_INFO_SQL =
		  " INSERT INTO BXM_RUNTIME_INSTANCE(DOMAIN_ID, BXM_INSTANCE_ID, BXM_INSTANCE_NM, BXM_INSTANCE_DESC, BXM_INSTANCE_PID, "
		+ "ENV_PROPS,  MNG_SVC_URL, MNG_SVC_ENV_PROPS, MNG_OBJ_DOMAIN, MNG_OBJ_PROPS, AUTO_DEPLOY_YN, LOADING_MODE_CD) "
		+ " VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	private static final String DELETE_CURRENT_INSTANCE_INFO_SQL = 
			"DELETE FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ? AND BXM_INSTANCE_ID = ? AND BXM_INSTANCE_PID = ? ";
	
	/**
	 * Removes daemon rows whose instance id differs from the current one and whose PID column ends
	 * with '@' plus the host name, so rows from other hosts are kept.
	 */
	private static final String DELETE_NOT_ALIVE_INSTANCE_INFO_SQL = 
			" DELETE FROM BXM_RUNTIME_INSTANCE " + 
			" WHERE DOMAIN_ID = ? AND BXM_INSTANCE_ID != ? AND BXM_INSTANCE_NM = 'bxm-batch-daemon' " + 
			"AND BXM_INSTANCE_PID LIKE CONCAT('%@', ?)";
	
	/**
	 * The name list takes two binds so one query can fetch both instance kinds; binding the same
	 * name twice narrows it to one kind.
	 */
	private static final String SELECT_CURRENT_INSTANCE_INFO_SQL = 
			" SELECT BXM_INSTANCE_ID, BXM_INSTANCE_PID, MNG_SVC_URL, MNG_OBJ_PROPS " + 
			" FROM BXM_RUNTIME_INSTANCE" + 
			" WHERE DOMAIN_ID = ? AND BXM_INSTANCE_NM IN ( ?, ? ) AND BXM_INSTANCE_PID LIKE CONCAT('%@', ?) ";
	/**
	 * Appended only when not fetching all rows, to filter on the master flag text inside
	 * MNG_OBJ_PROPS.
	 */
	private static final String SUFFIX_SELECT_AND_SQL = 
			" AND MNG_OBJ_PROPS LIKE '%' || ? || '%' ";

	/**
	 * batch deamon 인스턴스를 등록한다.
	 * @param isReceiver
	 * @throws Exception
	 */
	public static void registerBatchDaemonInstance(boolean isReceiver) throws Exception {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement delPstmt = null;
		
		try {
			conn = DaemonDataSource.getInstance().getConnection();
			
			//일괄배치 인스턴스가 비정상종료 후, 재기동된 경우 같은 노드의 기존 인스턴스 정보가 남아는 경우 제거해준다.
			if(!isReceiver) {
				delPstmt = conn.prepareStatement(DELETE_NOT_ALIVE_INSTANCE_INFO_SQL);
				delPstmt.setString(1, BatchApplicationContext.getDomainId());
				delPstmt.setString(2, BatchDaemonProcess.getUuid());
				delPstmt.setString(3, BatchDaemonUtils.getHostName());
				delPstmt.executeUpdate();
			}
			
			pstmt = conn.prepareStatement(INSERT_INSTANCE_INFO_SQL);
			
			// seqNo is pre-incremented so bind positions run 1 to 12 in the column order of
			// INSERT_INSTANCE_INFO_SQL; a new column needs a bind at the matching position.
			int seqNo = 0;
			pstmt.setString(++seqNo, BatchApplicationContext.getDomainId()); // DOMAIN_ID
			pstmt.setString(++seqNo, BatchDaemonProcess.getUuid()); // BXM_INSTANCE_ID
			pstmt.setString(++seqNo, BatchDaemonProcess.getInstanceName()); // BXM_INSTANCE_NM
			pstmt.setString(++seqNo, getDesc()); // BXM_INSTANCE_DESC
			pstmt.setString(++seqNo, BatchDaemonUtils.getPidNHostName()); // BXM_INSTANCE_PID
			pstmt.setString(++seqNo, ""); // ENV_PROPS
			pstmt.setString(++seqNo, BatchDaemonProcess.getServiveUrl()); // MNG_SVC_URL
			pstmt.setString(++seqNo, ""); // MNG_SVC_ENV_PROPS
			pstmt.setString(++seqNo, ""); // MNG_OBJ_DOMAIN
			pstmt.setString(++seqNo, getObjName()); // MNG_OBJ_PROPS
			pstmt.setInt(++seqNo, 0); // AUTO_DEPLOY_YN
			pstmt.setInt(++seqNo, 0); // LOADING_MODE_CD

			int rslt = pstmt.executeUpdate();
			
			// An insert that affects no row is treated as a registration failure.
			if(rslt == 0) {
				throw new RuntimeException("Fails to register the daemon instance.");
			}
			
		} catch(Exception e) {
			throw e;
		} finally {
			// The delete statement, null for receivers, is closed without the connection, which is
			// released together with the insert statement.
			BatchDBUtils.closeDbConn(null, delPstmt, null);
			BatchDBUtils.closeDbConn(conn, pstmt, null);
		}
	}
	
	public static void getBatchDaemonInstance() {
		
	}
	
	/*
	 * 노드의 daemon / file-receiver 인스턴스 정보를 조회한다.
	 */
	public static List<FrmInstanceInfo> getFrmInstanceInfo(String nodeName, boolean isMaster, boolean isAll, boolean isReceiver) throws Exception {
		
		List<FrmInstanceInfo> frmInstanceInfos = new ArrayList<FrmInstanceInfo>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		try {
			int seqNo = 0;
			
			conn = DaemonDataSource.getInstance().getConnection();
			String execSql = SELECT_CURRENT_INSTANCE_INFO_SQL;
			// When isAll is false the extra placeholder is added and must be bound last, after the
			// node name.
			if(!isAll) execSql += SUFFIX_SELECT_AND_SQL;
			pstmt = conn.prepareStatement(execSql);
						
			pstmt.setString(++seqNo, BatchApplicationContext.getDomainId());
			// 종료 처리시는 bxm-batch-daemon, file-receiver 정보 조회
			// file-reciever 기동 확인시는 file-receier 정보 조회
			if(BatchDaemonProcess.isPreStop()) {
				pstmt.setString(++seqNo, "bxm-file-receiver");
				pstmt.setString(++seqNo, "bxm-batch-daemon");
			} else if(isReceiver) {
				pstmt.setString(++seqNo, "bxm-file-receiver");
				pstmt.setString(++seqNo, "bxm-file-receiver");
			} else {
				pstmt.setString(++seqNo, "bxm-batch-daemon");
				pstmt.setString(++seqNo, "bxm-batch-daemon");
			}
			pstmt.setString(++seqNo, nodeName);
			// The flag is inverted: a master caller matches rows containing 'master=false' and a
			// non-master caller matches 'master=true', that is, instances of the opposite role.
			if(!isAll) pstmt.setString(++seqNo, "master="+(!isMaster));
			
			rset = pstmt.executeQuery();
			
			// Columns are read by position in the SELECT order: id, PID, service URL, object
			// properties.
			while(rset.next()) {
				FrmInstanceInfo frmInstanceInfo = new FrmInstanceInfo();
				frmInstanceInfo.setUuid(rset.getString(1));
				frmInstanceInfo.setPid(rset.getString(2));
				frmInstanceInfo.setMgmtServiceUrl(rset.getString(3));
				frmInstanceInfo.setMgmtObjNameProps(rset.getString(4));
				
				frmInstanceInfos.add(frmInstanceInfo);
			}
			
		} catch(Exception e) {
			throw e;
		} finally {
			BatchDBUtils.closeDbConn(conn, pstmt, rset);
		}
		
		return frmInstanceInfos;
	}
	
	public static void modifyBatchDaemonInstance() {
		
	}
	
	/**
	 * batch deamon 인스턴스를 삭제한다.
	 * @throws Exception
	 */
	public static void removeCurrentBatchDaemonInstance() throws Exception {
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			int seqNo = 0;
			
			conn = DaemonDataSource.getInstance().getConnection();
			pstmt = conn.prepareStatement(DELETE_CURRENT_INSTANCE_INFO_SQL);

			pstmt.setString(++seqNo, BatchApplicationContext.getDomainId());
			pstmt.setString(++seqNo, BatchDaemonProcess.getUuid()); // BXM_INSTANCE_ID
			pstmt.setString(++seqNo, BatchDaemonUtils.getPidNHostName()); // BXM_INSTANCE_PID

			// Only the row matching this process's domain, id and PID value is deleted; zero
			// deleted rows is just logged, not treated as an error.
			int rslt = pstmt.executeUpdate();
			
			logger.debug("current instance info delete result : {}/{}/{}", rslt, BatchDaemonProcess.getUuid(), BatchDaemonUtils.getPidNHostName());
			
		} catch(Exception e) {
			throw e;
		} finally {
			BatchDBUtils.closeDbConn(conn, pstmt, null);
		}
	}
	
	/*
	 * 살아있는 file-receiver 인스턴스의 MNG_OBJ_PROPS 를 key/value 로 반환한다.
	 */
	public static Map<String, String> getFileTransferInfo(String nodeName) throws Exception {
		
		Map<String, String> fileTransferInfo = new HashMap<String, String>();
		boolean isAlive = false;
		
		// Fetches receiver rows for the node, without the master filter.
		List<FrmInstanceInfo> frmInstanceInfos = getFrmInstanceInfo(nodeName, false, true, true);
		
		if(CollectionUtils.isEmpty(frmInstanceInfos)) {
			throw new RuntimeException("Batch log file transfer(server) info(instance) does not exist.");
		}
		
		for(FrmInstanceInfo frmInstanceInfo : frmInstanceInfos) {
			
			//live check
			isAlive  = BatchJmxUtils.daemonCheck(frmInstanceInfo);
			if(!isAlive) continue;
			
			String mgmtObjNameProps = frmInstanceInfo.getMgmtObjNameProps();
			
			if(StringUtils.isEmpty(mgmtObjNameProps)) {
				throw new RuntimeException("MGMT_OBJ_NAME_PROPS info is null or empry.");
			}
			
			// Example: 'batchDaemon:name=batchDaemon,transfer=true,port=9002' yields keys
			// 'batchDaemon:name', 'transfer' and 'port'; each comma-separated pair needs an '='
			// with text after it.
			String[] propInfos = mgmtObjNameProps.split(",");
			for(String propInfo : propInfos) {
				String[] prop = propInfo.split("=");
				fileTransferInfo.put(prop[0], prop[1]);
			}
			break;
		}
		if(!isAlive) {
			throw new RuntimeException("Batch log file transfer(server) does not exist.");
		}
			
		return fileTransferInfo;
	}
	
	/* daemon instance 관련 */
	private static String getObjName() {
		
		StringBuilder sb = new StringBuilder();
		
		// Daemons record their master role, user and host; the master=true/false text is what
		// getFrmInstanceInfo's LIKE filter matches.
		if(!BatchDaemonProcess.isReceiver()) {
			sb.append("batchDaemon:name=batchDaemon");
			sb.append(",master=").append(BatchDaemonProcess.isMaster());
			sb.append(",username=").append(System.getProperty("user.name"));
			sb.append(",nodename=").append(BatchDaemonUtils.getHostName());
		} else {
			sb.append("batchDaemon:name=batchDaemon");
			sb.append(",transfer=true");
			sb.append(",").append("url").append("=").append(BatchDaemonUtils.getServerAddr());
			// The advertised transfer port is two above the standard port, for example 9000 gives
			// 9002.
			sb.append(",").append("port").append("=").append(BatchDaemonProcess.getStandartPort()+2);
			sb.append(",").append("downdir").append("=").append(BatchDaemonProcess.getDownloadDirectory());
		}
		
		return sb.toString();
	}
	
	private static String getDesc() {
		if(BatchDaemonProcess.isReceiver()) return FILE_TRANSFER_DAEMON_DESC;
		return DAEMON_DESC;
	}
}
