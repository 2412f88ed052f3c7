package bxm.batch.daemon.mng.jmx.dto;

import java.io.Serializable;

/**
 * <pre>
 * bxm.batch.daemon.mng.jmx.dto.RunningDaemonBatchInfo.java
 * 실행중인 데몬배치 작업 정보.
 * </pre>
 */
public class RunningDaemonBatchInfo implements Serializable {
	/** SerialVersion UID */
	private static final long serialVersionUID = 2050828483687766712L;

	/** 작업ID */
	private String jobId;
	
	/** 실행노드번호 */
	private String execNodeNo;
	
	/** 작업시작상태코드	 */
	private String jobStatusCd;
	
	/** 작업조작구분코드 */
	private String jobCtrlCd;
	
	/** 재시작회수 */
	private int restartCnt;
	
	/** 현재처리시작일시 */
	private String currProcStartDttm;
	
	/** 개별처리회수 */
	private int procExecCnt;
	
	/** 실행노드명 */
	private String execNodeNm;
	
	/** 실행프로세스ID */
	private String execPid;
	
	/** 직전처리시작일시 */
	private String prevProcStartDttm;
	
	/** 직전처리종료일시	 */
	private String prevProcEndDttm;
	
	/** 직전처리오류여부	 */
	private String prevProcErrYn;

	/** 작업시작일시	 */
	private String jobStartDttm;
	
	
	/**
	 * @return the jobId
	 */
	public String getJobId() {
		// Lists of this type are returned to JMX clients by getCurrentRunningDaemonBatch, so every
		// field must stay serializable. Keep serialVersionUID unchanged unless clients holding the
		// older class should fail to read new instances.
		return jobId;
	}

	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * @return the execNodeNo
	 */
	public String getExecNodeNo() {
		return execNodeNo;
	}

	/**
	 * @param execNodeNo the execNodeNo to set
	 */
	public void setExecNodeNo(String execNodeNo) {
		this.execNodeNo = execNodeNo;
	}

	/**
	 * @return the jobStatusCd
	 */
	public String getJobStatusCd() {
		return jobStatusCd;
	}

	/**
	 * @param jobStatusCd the jobStatusCd to set
	 */
	public void setJobStatusCd(String jobStatusCd) {
		this.jobStatusCd = jobStatusCd;
	}

	/**
	 * @return the jobCtrlCd
	 */
	public String getJobCtrlCd() {
		return jobCtrlCd;
	}

	/**
	 * @param jobCtrlCd the jobCtrlCd to set
	 */
	public void setJobCtrlCd(String jobCtrlCd) {
		this.jobCtrlCd = jobCtrlCd;
	}

	/**
	 * @return the restartCnt
	 */
	public int getRestartCnt() {
		// An unset count reads as 0, the int default, and cannot be told apart from a real zero.
		return restartCnt;
	}

	/**
	 * @param restartCnt the restartCnt to set
	 */
	public void setRestartCnt(int restartCnt) {
		this.restartCnt = restartCnt;
	}

	/**
	 * @return the currProcStartDttm
	 */
	public String getCurrProcStartDttm() {
		// All date-time fields are plain Strings. No format is checked or parsed here, so values
		// pass through exactly as set.
		return currProcStartDttm;
	}

	/**
	 * @param currProcStartDttm the currProcStartDttm to set
	 */
	public void setCurrProcStartDttm(String currProcStartDttm) {
		this.currProcStartDttm = currProcStartDttm;
	}

	/**
	 * @return the procExecCnt
	 */
	public int getProcExecCnt() {
		return procExecCnt;
	}

	/**
	 * @param procExecCnt the procExecCnt to set
	 */
	public void setProcExecCnt(int procExecCnt) {
		this.procExecCnt = procExecCnt;
	}

	/**
	 * @return the execNodeNm
	 */
	public String getExecNodeNm() {
		return execNodeNm;
	}

	/**
	 * @param execNodeNm the execNodeNm to set
	 */
	public void setExecNodeNm(String execNodeNm) {
		this.execNodeNm = execNodeNm;
	}

	/**
	 * @return the execPid
	 */
	public String getExecPid() {
		return execPid;
	}

	/**
	 * @param execPid the execPid to set
	 */
	public void setExecPid(String execPid) {
		this.execPid = execPid;
	}

	/**
	 * @return the prevProcStartDttm
	 */
	public String getPrevProcStartDttm() {
		return prevProcStartDttm;
	}

	/**
	 * @param prevProcStartDttm the prevProcStartDttm to set
	 */
	public void setPrevProcStartDttm(String prevProcStartDttm) {
		this.prevProcStartDttm = prevProcStartDttm;
	}

	/**
	 * @return the prevProcEndDttm
	 */
	public String getPrevProcEndDttm() {
		return prevProcEndDttm;
	}

	/**
	 * @param prevProcEndDttm the prevProcEndDttm to set
	 */
	public void setPrevProcEndDttm(String prevProcEndDttm) {
		this.prevProcEndDttm = prevProcEndDttm;
	}

	/**
	 * @return the prevProcErrYn
	 */
	public String getPrevProcErrYn() {
		// This is a String flag rather than a boolean. Whatever value was set is returned
		// unchanged, and it may be null.
		return prevProcErrYn;
	}

	/**
	 * @param prevProcErrYn the prevProcErrYn to set
	 */
	public void setPrevProcErrYn(String prevProcErrYn) {
		this.prevProcErrYn = prevProcErrYn;
	}
	
	/**
	 * @return the jobStartDttm
	 */
	public String getJobStartDttm() {
		return jobStartDttm;
	}

	/**
	 * @param jobStartDttm the jobStartDttm to set
	 */
	public void setJobStartDttm(String jobStartDttm) {
		this.jobStartDttm = jobStartDttm;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The output is prefixed with RunningDaemonBatchInfoDto rather than the class name, so log
		// searches must use that prefix.
		StringBuilder builder = new StringBuilder();
		builder.append("RunningDaemonBatchInfoDto [jobId=");
		builder.append(jobId);
		builder.append(", execNodeNo=");
		builder.append(execNodeNo);
		builder.append(", jobStatusCd=");
		builder.append(jobStatusCd);
		builder.append(", jobCtrlCd=");
		builder.append(jobCtrlCd);
		builder.append(", restartCnt=");
		builder.append(restartCnt);
		builder.append(", currProcStartDttm=");
		builder.append(currProcStartDttm);
		builder.append(", procExecCnt=");
		builder.append(procExecCnt);
		builder.append(", execNodeNm=");
		builder.append(execNodeNm);
		builder.append(", execPid=");
		builder.append(execPid);
		builder.append(", prevProcStartDttm=");
		builder.append(prevProcStartDttm);
		builder.append(", prevProcEndDttm=");
		builder.append(prevProcEndDttm);
		builder.append(", prevProcErrYn=");
		builder.append(prevProcErrYn);
		builder.append(", jobStartDttm=");
		builder.append(jobStartDttm);
		builder.append("]");
		
		// Every field is listed, including unset ones, which appear as "null" or 0.
		return builder.toString();
	}
}
