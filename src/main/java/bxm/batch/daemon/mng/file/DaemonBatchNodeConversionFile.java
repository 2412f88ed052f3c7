package bxm.batch.daemon.mng.file;

import bxm.common.util.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonBatchNodeConversionFile
{
	private static final Logger logger = LoggerFactory.getLogger(DaemonBatchNodeConversionFile.class);
	private static String DAEMON_JOB_FILE_WRITE_ROOT = "";
	private static String DAEMON_JOB_FILE_ORG_NAME = "daemon_job_control.org.dat";
	private static String DAEMON_JOB_FILE_WORK_NAME = "daemon_job_control.work.dat";
	private static String DAEMON_JOB_FILE_DIR = "daemon.job.file.dir";
	
	static {
		// Read once at class load. If the property is unset, the root is null, new File in
		// checkDaemonConvDir throws NullPointerException, and the file paths begin with "null/".
		DAEMON_JOB_FILE_WRITE_ROOT = System.getProperty(DAEMON_JOB_FILE_DIR);
	}
	
	/**
	 * Creates only the last path component. Throws IllegalStateException when the root exists as a
	 * regular file.
	 */
	public static void checkDaemonConvDir() {
		File resDir = new File(DAEMON_JOB_FILE_WRITE_ROOT);
		if(!resDir.exists()) {
			resDir.mkdir();
			resDir.setExecutable(true, false);
			resDir.setReadable(true, false);
			resDir.setWritable(true, false);
		}
		else {
			if(resDir.isFile()) {
				logger.error("{} is not directory..", DAEMON_JOB_FILE_WRITE_ROOT);
				throw new IllegalStateException(DAEMON_JOB_FILE_WRITE_ROOT + " is not directory.");
			}
		}
	}
	
	/**
	 * 데몬배치 기동 준비 작업
	 * 
	 * 데몬배치 환경정보 확인 후 파일 기록
	 * 1. 파일이 존재하 경우
	 * 1.1 isForce : true 인 경우 -> 기존 파일 rename("기존파일명.날짜시각")
	 * 1.2 isForce : false 인 경우 -> IllegalStateException throw
	 * 
	 * 2. 파일이 존재하지 않은 경우
	 * 2.1 daemon.job.file.dir 하위에 기록
	 *  
	 * daemon_job_control.org.dat 파일과 daemon_job_control.work.dat 파일 생성
	 * 
	 * @param daemonBatchInfo
	 * @param isForce
	 */
	public static void daemonBatchPrepareFileWrite(Map<String, String> daemonBatchInfo, boolean isForce) throws Exception {
		// Both files receive the same content. With isForce false, an existing org file stops
		// before anything is written. An existing work file alone throws only after the org file
		// has already been written.
		daemonBatchFileWrite(daemonBatchInfo, DAEMON_JOB_FILE_WRITE_ROOT+"/"+DAEMON_JOB_FILE_ORG_NAME, isForce);
		daemonBatchFileWrite(daemonBatchInfo, DAEMON_JOB_FILE_WRITE_ROOT+"/"+DAEMON_JOB_FILE_WORK_NAME, isForce);
	}
	
	/**
	 * 데몬배치 work 파일 재생성 작업
	 * 
	 * 데몬배치 작업 결과 확인 후 파일 기록
	 * 1. 파일이 존재하는 경우
	 * 1.1 rename("파일명.날짜시각")
	 * 
	 * 2. 파일이 존재하지 않은 경우
	 * 2.1 daemon.job.file.dir 하위에 기록
	 *  
	 * daemon_job_control.work.dat 파일 생성
	 * 
	 * @param daemonBatchInfo
	 */
	public static void daemonBatchWorkFileWrite(Map<String, String> daemonBatchInfo) throws Exception {
		// Always forced: an existing work file is renamed aside, never rejected.
		daemonBatchFileWrite(daemonBatchInfo, DAEMON_JOB_FILE_WRITE_ROOT+"/"+DAEMON_JOB_FILE_WORK_NAME, true);
	}
	
	/**
	 * 데몬배치 정보를 "daemonJobId|execNode" 형식으로 파일에 기록
	 * 
	 * @param daemonBatchInfo
	 * @param fileName
	 * @param isForce
	 * @throws Exception
	 */
	public static void daemonBatchFileWrite(Map<String, String> daemonBatchInfo, String fileName, boolean isForce) throws Exception {
		File file = new File(fileName);
		
		if(file.exists()) {
			if(!isForce) {
				String errMsg = String.format("Original File [%s] is exist. Please proceed with the force prepare process, or proceed with the recovery process.", file);
				throw new IllegalStateException(errMsg);
			}
			else {
				// Each forced write keeps the previous file under a date-time suffixed name, so
				// backups accumulate in the directory.
				file.renameTo(new File(fileName+"."+DateUtils.getCurrentDate(2)+DateUtils.getCurrentTime(6)));
			}
		}
		
		file.createNewFile();
		file.setExecutable(true, false);
		file.setReadable(true, false);
		file.setWritable(true, false);
		
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(file);
			// Writes one "jobId|node" line per entry in the map's iteration order. A key or value
			// containing '|' produces a line that daemonBatchFileRead rejects. A null value is
			// written as "null".
			for(String daemonJobId : daemonBatchInfo.keySet()) {
				fileWriter.write(daemonJobId+"|"+daemonBatchInfo.get(daemonJobId));
				fileWriter.write("\n");
			}
			
			logger.info("file [{}] creation succeed...!!", file);
		}
		catch(Exception e) {
			logger.error("file : {} / {} ", new Object[]{file, e.getMessage()}, e);
			throw e;
		}
		finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 데몬배치 기동 대상 선별 작업
	 * 
	 * 데몬배치 기록 파일 확인 후 기동 대상 batch 분류
	 * 
	 * 1. isRecover : true 인 경우 org 파일, false 인 경우 work 파일을 읽음
	 * 1.1 파일이 존재하지 않는 경우 예외발생
	 * 
	 * 2. 기동 대상 선정
	 * 2.1 isRecover : true 인 경우 파일의 모든 job 반환
	 * 2.2 isRecover : false 인 경우 execNode 패턴과 일치하는 job 만 Map에 담아 return
	 * 
	 * @param execNode
	 * @param isRecover
	 * @return
	 */
	public static Map<String, String> daemonBatchFileRead(String execNode, boolean isRecover) throws Exception {
		Map<String, String> daemonJobInfo = new HashMap<String, String>();
		File file = null;
		if(isRecover) {
			file = new File(DAEMON_JOB_FILE_WRITE_ROOT+"/"+DAEMON_JOB_FILE_ORG_NAME);
		}
		else {
			file = new File(DAEMON_JOB_FILE_WRITE_ROOT+"/"+DAEMON_JOB_FILE_WORK_NAME);
		}
		
		logger.info("working file : {}", file);
		
		if(!file.exists()) {
			String errMsg = String.format("Daemon batch working file(%s) not found.", file.getName());
			logger.error(errMsg);
			throw new IllegalStateException(errMsg);
		}
		
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		String jobInfoStr = null;
		String[] jobInfo = null;
		String fDaemonJobId = null;
		String fExecNode = null;
		
		try {
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			
			while((jobInfoStr = bufferedReader.readLine()) != null) {
				// split drops trailing empty strings, so "job|" and a blank line both give length
				// 1 and are rejected.
				jobInfo = jobInfoStr.split("\\|");
				if(jobInfo.length != 2) {
					String errMsg = String.format("Invalid File[%s] Content...", file.getName());
					throw new IllegalStateException(errMsg);
				}

				fDaemonJobId = jobInfo[0];
				fExecNode = jobInfo[1];
				
				// Recovery returns every line, regardless of node.
				if(isRecover) {
					// If a job id appears twice, the later line wins.
					daemonJobInfo.put(fDaemonJobId, fExecNode);
				}
				else {
					// execNode is a regular expression matched against the whole node field. For
					// example, "node0[12]" selects node01 and node02 but not node011.
					if(fExecNode.matches(execNode)) {
						daemonJobInfo.put(fDaemonJobId, fExecNode);
					}					
				}				
			}
			
			// An empty file yields an empty map, not an error.
			return daemonJobInfo;
			
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}
			
			if(fileReader != null) {
				try {
					fileReader.close();
				} catch (Exception e) {
				}				
			}
		}
	}
}
