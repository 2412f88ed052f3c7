/*
 * Holds the runtime state of one batch instance as plain mutable fields with getters and setters
 * and no validation. It links an instance id and process id to a management service URL, a job id,
 * a restart count and two code values for job control and job status. toString renders every field
 * in declaration order for logging.
 */
package bxm.batch.daemon.mng.config.dto;

public class BxmRuntimeInstanceInfo
{
	private String bxmInstanceId;
	private String bxmInstancePid;
	private String mgmtServiceurl;
	private String jobId;
	/**
	 * Being a primitive, the count starts at 0 until set, while every String field starts as null.
	 */
	private int restartCnt;
	private String jobCtrlCd;
	private String jobStatusCd;
	
	public String getBxmInstanceId() {
		return bxmInstanceId;
	}
	public void setBxmInstanceId(String bxmInstanceId) {
		this.bxmInstanceId = bxmInstanceId;
	}
	public String getBxmInstancePid() {
		return bxmInstancePid;
	}
	public void setBxmInstancePid(String bxmInstancePid) {
		this.bxmInstancePid = bxmInstancePid;
	}
	public String getMgmtServiceurl() {
		return mgmtServiceurl;
	}
	public void setMgmtServiceurl(String mgmtServiceurl) {
		this.mgmtServiceurl = mgmtServiceurl;
	}
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public int getRestartCnt() {
		return restartCnt;
	}
	public void setRestartCnt(int restartCnt) {
		this.restartCnt = restartCnt;
	}

	public String getJobCtrlCd() {
		return jobCtrlCd;
	}

	public void setJobCtrlCd(String jobCtrlCd) {
		this.jobCtrlCd = jobCtrlCd;
	}

	public String getJobStatusCd() {
		return jobStatusCd;
	}

	public void setJobStatusCd(String jobStatusCd) {
		this.jobStatusCd = jobStatusCd;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BxmRuntimeInstanceInfo [bxmInstanceId=");
		builder.append(bxmInstanceId);
		builder.append(", bxmInstancePid=");
		builder.append(bxmInstancePid);
		builder.append(", mgmtServiceurl=");
		builder.append(mgmtServiceurl);
		builder.append(", jobId=");
		builder.append(jobId);
		builder.append(", restartCnt=");
		builder.append(restartCnt);
		builder.append(", jobCtrlCd=");
		builder.append(jobCtrlCd);
		builder.append(", jobStatusCd=");
		builder.append(jobStatusCd);
		builder.append("]");
		return builder.toString();
	}
	
}
