package bxm.batch.daemon.datasource;

/**
 * One BXM_RUNTIME_INSTANCE row of a batch daemon or file receiver: instance id, "pid@host",
 * management service URL and management object properties, plus the result of its live check.
 */
public class FrmInstanceInfo {

	private String uuid;
	private String pid;
	private String mgmtServiceUrl;
	private String mgmtObjNameProps;
	private boolean run;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getMgmtServiceUrl() {
		return mgmtServiceUrl;
	}
	public void setMgmtServiceUrl(String mgmtServiceUrl) {
		this.mgmtServiceUrl = mgmtServiceUrl;
	}
	public String getMgmtObjNameProps() {
		return mgmtObjNameProps;
	}
	public void setMgmtObjNameProps(String mgmtObjNameProps) {
		this.mgmtObjNameProps = mgmtObjNameProps;
	}
	public void setRun(boolean run) {
		this.run = run;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FrmInstanceInfo [uuid=");
		builder.append(uuid);
		builder.append(", pid=");
		builder.append(pid);
		builder.append(", mgmtServiceUrl=");
		builder.append(mgmtServiceUrl);
		builder.append(", mgmtObjNameProps=");
		builder.append(mgmtObjNameProps);
		builder.append(", run=");
		builder.append(run);
		builder.append("]");
		return builder.toString();
	}
}
