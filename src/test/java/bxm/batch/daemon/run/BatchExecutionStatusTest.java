/*
 * Checks how BatchExecutionStatus values combine with and, how they sort, and which of them count
 * as running.
 */
package bxm.batch.daemon.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class BatchExecutionStatusTest {

    @Test
    void andKeepsTheMoreSevereCodeAndJoinsDescriptions() {
        BatchExecutionStatus failed = new BatchExecutionStatus("FAILED", "disk");

        // Combining COMPLETED with FAILED yields the FAILED status.
        assertEquals(failed, BatchExecutionStatus.COMPLETED.and(failed));
        // Both codes differ, so the FAILED code wins and the two descriptions are joined with ";
        // ".
        assertEquals(new BatchExecutionStatus("FAILED", "disk; late"), failed.and(new BatchExecutionStatus("COMPLETED", "late")));
        // An identical description is not repeated, so the result equals failed unchanged.
        assertEquals(failed, failed.and(new BatchExecutionStatus("EXECUTING", "disk")));
        // A null partner returns the very same instance.
        assertSame(failed, failed.and(null));
    }

    @Test
    void compareToOrdersBySeverityThenCode() {
        BatchExecutionStatus custom = new BatchExecutionStatus("CUSTOM");
        List<BatchExecutionStatus> statuses = new ArrayList<BatchExecutionStatus>(List.of(custom, BatchExecutionStatus.UNKNOWN,
                BatchExecutionStatus.NO_SUCH_JOB, BatchExecutionStatus.NO_SUCH_APP, BatchExecutionStatus.FAILED_JOB_EXEC,
                BatchExecutionStatus.FAILED, BatchExecutionStatus.STOPPED, BatchExecutionStatus.COMPLETED, BatchExecutionStatus.EXECUTING));
        // Shuffling first makes the sorted result independent of the order in which the list was
        // built.
        Collections.shuffle(statuses);
        Collections.sort(statuses);

        // A code that is none of the constants, such as "CUSTOM", sorts after UNKNOWN.
        assertEquals(List.of(BatchExecutionStatus.EXECUTING, BatchExecutionStatus.COMPLETED, BatchExecutionStatus.STOPPED,
                BatchExecutionStatus.FAILED, BatchExecutionStatus.FAILED_JOB_EXEC, BatchExecutionStatus.NO_SUCH_APP,
                BatchExecutionStatus.NO_SUCH_JOB, BatchExecutionStatus.UNKNOWN, custom), statuses);
        // Only the code takes part in the ordering; different descriptions still compare as 0.
        assertTrue(new BatchExecutionStatus("COMPLETED", "a").compareTo(new BatchExecutionStatus("COMPLETED", "b")) == 0);
    }

    @Test
    void isRunningHoldsForAnExecutingJob() {
        assertTrue(BatchExecutionStatus.EXECUTING.isRunning());
        assertFalse(BatchExecutionStatus.COMPLETED.isRunning());
    }
}
