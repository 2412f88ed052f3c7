/*
 * Runs small shell scripts through asyncExecCommand and syncExecCommnad and checks the
 * BatchExecutionStatus each returns for exit 0, exit 3, and a process that is still running.
 */
package bxm.batch.daemon.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.daemon.Programs;
import bxm.batch.daemon.run.BatchExecutionStatus;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BatchDaemonUtilsTest {

    /**
     * Writes the script under RUNS, creating the directory if needed, and returns its path for
     * "sh" to run.
     */
    private static String script(String name, String body) throws Exception {
        Files.createDirectories(Programs.RUNS);
        return Files.write(Programs.RUNS.resolve(name), body.getBytes()).toString();
    }

    @Test
    void asyncExecCommandReportsExitOrStillRunning() throws Exception {
        assertEquals(BatchExecutionStatus.COMPLETED, BatchDaemonUtils.asyncExecCommand(new String[] { "sh", script("exit0.sh", "exit 0") }));
        // A non-zero exit gives FAILED_JOB_EXECUTION, with the exit value in the description.
        assertEquals(new BatchExecutionStatus("FAILED_JOB_EXECUTION", "Exit Value : 3"),
                BatchDaemonUtils.asyncExecCommand(new String[] { "sh", script("exit3.sh", "exit 3") }));

        Path pidFile = Programs.RUNS.resolve("running.pid");
        Files.deleteIfExists(pidFile);
        // The script records its own pid and then execs sleep, so that pid stays the sleeping
        // process and the test can kill it afterwards.
        String running = script("running.sh", "echo $$ > " + pidFile + "; exec sleep 30");
        // The script is still sleeping when the async call returns, which gives EXECUTING.
        assertEquals(BatchExecutionStatus.EXECUTING, BatchDaemonUtils.asyncExecCommand(new String[] { "sh", running }));
        ProcessHandle.of(Long.parseLong(Files.readString(pidFile).trim())).ifPresent(ProcessHandle::destroyForcibly);
    }

    @Test
    void syncExecCommnadWaitsForTheExit() throws Exception {
        // The sync call returns COMPLETED only after the 2-second sleep has ended.
        assertEquals(BatchExecutionStatus.COMPLETED, BatchDaemonUtils.syncExecCommnad(new String[] { "sh", script("sleep2.sh", "sleep 2") }));
        BatchExecutionStatus failed = BatchDaemonUtils.syncExecCommnad(new String[] { "sh", script("exit3.sh", "exit 3") });
        assertEquals("FAILED_JOB_EXECUTION", failed.getCode());
        assertTrue(failed.getDescription().contains("3"), failed.getDescription());
    }
}
