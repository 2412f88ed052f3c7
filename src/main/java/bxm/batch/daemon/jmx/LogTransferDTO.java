/*
 * Carries one slice of a polled log read back to a caller: whether bytes were read, the text that
 * was read, and the file offset to pass on the next request. It is Serializable so it can be
 * returned over remote management calls, and toString includes the full log content.
 */
package bxm.batch.daemon.jmx;

import java.io.Serializable;

public class LogTransferDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * False when the start offset was at or past the end of the file; logContent is then left
     * null.
     */
    private boolean fileReadYn;
    private long lastFilePoint;
    private String logContent;
    
    public boolean isFileReadYn() {
        return fileReadYn;
    }
    public void setFileReadYn(boolean fileReadYn) {
        this.fileReadYn = fileReadYn;
    }
    public long getLastFilePoint() {
        return lastFilePoint;
    }
    public void setLastFilePoint(long lastFilePoint) {
        this.lastFilePoint = lastFilePoint;
    }
    public String getLogContent() {
        return logContent;
    }
    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LogTransferDTO [fileReadYn=");
        builder.append(fileReadYn);
        builder.append(", lastFilePoint=");
        builder.append(lastFilePoint);
        builder.append(", logContent=");
        builder.append(logContent);
        builder.append("]");
        return builder.toString();
    }
    
}
