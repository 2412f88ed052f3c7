/*
 * Immutable status value for a batch launch, made of a code and a free-text description.
 * Predefined constants cover the usual outcomes, and and() merges two statuses. The merge keeps
 * the code with the higher severity and joins both descriptions. Equality and hashing use the
 * whole "code=...;description=..." text, so two statuses with the same code but different
 * descriptions are not equal.
 */
package bxm.batch.daemon.run;

import bxm.common.util.StringUtils;

import java.io.Serializable;

public class BatchExecutionStatus implements Serializable, Comparable<BatchExecutionStatus>{
	
	private static final long serialVersionUID = -2917201866754462560L;
	
	public static final BatchExecutionStatus UNKNOWN = new BatchExecutionStatus("UNKNOWN");	
	public static final BatchExecutionStatus EXECUTING = new BatchExecutionStatus("EXECUTING");	
	public static final BatchExecutionStatus COMPLETED = new BatchExecutionStatus("COMPLETED");	
	public static final BatchExecutionStatus FAILED = new BatchExecutionStatus("FAILED");	
	public static final BatchExecutionStatus STOPPED = new BatchExecutionStatus("STOPPED");
	public static final BatchExecutionStatus FAILED_JOB_EXEC = new BatchExecutionStatus("FAILED_JOB_EXECUTION");	
	public static final BatchExecutionStatus NO_SUCH_APP = new BatchExecutionStatus("FAILED_NO_SUCH_APPLICATION");	
	public static final BatchExecutionStatus NO_SUCH_JOB = new BatchExecutionStatus("FAILED_NO_SUCH_JOB");
	
	private final String code;
	private final String description;
	
    public BatchExecutionStatus(String code) {
        this(code, "");
    }
    

	public BatchExecutionStatus(String code, String description) {
		this.code = code;
		// A null description is stored as "", so later equals() calls on it cannot fail.
		this.description = description==null ? "" : description;
	}	 
	    
	public String getCode() {
		return this.code;
	}

    public String getDescription() {
        return description;
    }
    
    	
	/**
	 * Worked example: COMPLETED.and(FAILED) checks severity 2 against 4, so the result carries
	 * code FAILED with the joined descriptions. A null argument returns this instance unchanged.
	 */
	public BatchExecutionStatus and(BatchExecutionStatus status) {
		if(status == null) {
			return this;
		}
        BatchExecutionStatus result = addDescription(status.description);
        if (compareTo(status) < 0) {
        	result = result.replaceCode(status.code);
        }
        return result;
    }
	
	/**
	 * Matching uses startsWith and is tried in the order below, so the first matching prefix
	 * decides the rank. A code that matches none of the prefixes ranks 9, above UNKNOWN.
	 */
	private int severity(BatchExecutionStatus status) {
		if(status.code.startsWith(EXECUTING.code)) {
			return 1;
		}
		if(status.code.startsWith(COMPLETED.code)) {
			return 2;
		}
		if(status.code.startsWith(STOPPED.code)) {
			return 3;
		}
		if(status.code.startsWith(FAILED.code)) {
			return 4;
		}
		if(status.code.startsWith(FAILED_JOB_EXEC.code)) {
			return 5;
		}
		if(status.code.startsWith(NO_SUCH_APP.code)) {
			return 6;
		}
		if(status.code.startsWith(NO_SUCH_JOB.code)) {
			return 7;
		}
		if(status.code.startsWith(UNKNOWN.code)) {
			return 8;
		}
		return 9;
	}	
	
	public boolean isRunning() {
		// UNKNOWN counts as running, so a status whose result is not known yet is not treated as
		// finished.
		return "EXECUTING".equals(code) || "UNKNOWN".equals(code);
	}
	
	public BatchExecutionStatus replaceCode(String code) {
		return new BatchExecutionStatus(code, this.description);
	}
	
	/**
	 * Returns a new instance with the same code. For "a" plus "b" the result is "a; b". Adding "a"
	 * to "a", or adding blank text, keeps "a". Adding to an empty description gives just the new
	 * text.
	 */
	public BatchExecutionStatus addDescription(String description) {
		StringBuffer buffer = new StringBuffer();
        boolean changed = StringUtils.hasText(description) && !(this.description.equals(description));
        if (StringUtils.hasText(this.description)) {
            buffer.append(this.description);
            if (changed) {
                buffer.append("; ");
            }
        }
        if (changed) {
            buffer.append(description);
        }
		return new BatchExecutionStatus(this.code, buffer.toString());
	}
	
    /**
     * Orders by severity first and breaks ties by plain string order of the codes, so a lower rank
     * sorts first.
     */
    public int compareTo(BatchExecutionStatus status){
    	if(severity(status) > severity(this)) {
        	return -1;    		
    	}
    	if(severity(status) < severity(this)) {
        	return 1;    		
    	} 
    	return getCode().compareTo(status.getCode());
    }
    
    public String toString(){
    	return String.format("code=%s;description=%s", this.code, this.description);
    }
    
    public boolean equals(Object obj) {
    	if(obj == null){
    		return false;
    	}
    	return this.toString().equals(obj.toString());
    }
    
    public int hashCode() {
    	return this.toString().hashCode();
    }
}
