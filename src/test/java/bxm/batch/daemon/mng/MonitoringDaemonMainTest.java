/*
 * Runs the monitor script as a child process against tables and an application directory prepared
 * through Programs. Each test then checks what the monitor leaves in BXM_JOB_DAEMON_MON and which
 * start calls land in STUB_LOG. Each test first resets through Programs and places TJobA under the
 * application AppM; Programs.endAll runs after each test. daemonJob registers a job, mon reads its
 * status and restart count, and starts counts its start calls.
 */
package bxm.batch.daemon.mng;

import static bxm.batch.daemon.Programs.APPS;
import static bxm.batch.daemon.Programs.DOMAIN;
import static bxm.batch.daemon.Programs.NODE;
import static bxm.batch.daemon.Programs.RUNS;
import static bxm.batch.daemon.Programs.STUB_LOG;
import static bxm.batch.daemon.Programs.await;
import static bxm.batch.daemon.Programs.hostName;
import static bxm.batch.daemon.Programs.outputContains;
import static bxm.batch.daemon.Programs.query;
import static bxm.batch.daemon.Programs.start;
import static bxm.batch.daemon.Programs.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import bxm.batch.daemon.Programs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The monitor's loop (bin/monitor.sh) over BXM_JOB_DAEMON_INFO / BXM_JOB_DAEMON_MON rows. */
class MonitoringDaemonMainTest {

    @BeforeEach
    void reset() throws Exception {
        // Programs.reset comes before mkJob, so the TJobA that the first test expects to be
        // started from AppM is in place before each test body runs.
        Programs.reset();
        Programs.mkJob(APPS.resolve("AppM"), "TJobA");
    }

    @AfterEach
    void endAll() throws Exception {
        Programs.endAll();
    }

    /**
     * Registers a job in use with the given interval (null leaves it without a schedule, as TJobN
     * shows), plus a monitor row for this node and host whose status and restart count start out
     * unset.
     */
    private static void daemonJob(String jobId, Integer intervalSec) throws Exception {
        update("INSERT INTO BXM_JOB_DAEMON_INFO (DOMAIN_ID, JOB_ID, USE_YN, EXEC_INTERVAL_SEC) VALUES (?, ?, 'Y', ?)", DOMAIN, jobId, intervalSec);
        update("INSERT INTO BXM_JOB_DAEMON_MON (DOMAIN_ID, JOB_ID, EXEC_NODE_NO, EXEC_NODE_NM) VALUES (?, ?, ?, ?)", DOMAIN, jobId, NODE, hostName());
    }

    /** JOB_STATUS_CD and RESTART_CNT of the job's row. */
    private static List<String> mon(String jobId) {
        try {
            // Takes the first row, so a job without a monitor row fails with
            // IndexOutOfBoundsException; unset columns come back as null entries, which is why
            // results are compared with Arrays.asList rather than List.of.
            return query("SELECT JOB_STATUS_CD, RESTART_CNT FROM BXM_JOB_DAEMON_MON WHERE DOMAIN_ID = ? AND JOB_ID = ?", DOMAIN, jobId).get(0);
        } catch (SQLException e) {
            // Wrapped unchecked so callers of mon need not declare SQLException.
            throw new IllegalStateException(e);
        }
    }

    private static long starts(String jobId) throws Exception {
        // A missing log means nothing was started, so it counts 0; otherwise each line holding
        // "[TJobA]", such as "quickStart [AppM] [TJobA]", counts as one start.
        return Files.exists(STUB_LOG) ? Files.readAllLines(STUB_LOG).stream().filter(line -> line.contains("[" + jobId + "]")).count() : 0;
    }

    @Test
    void startsANotRunningJobAndFailsTheJobsItCannotRun() throws Exception {
        // Four cases: TJobA is held by AppM, TJobX by no application, TJobN has no interval, and
        // TJobS has only a monitor row claiming RUN_PROC under pid 999999.
        daemonJob("TJobA", 10);
        daemonJob("TJobX", 10);
        daemonJob("TJobN", null);
        update("INSERT INTO BXM_JOB_DAEMON_MON (DOMAIN_ID, JOB_ID, EXEC_NODE_NO, EXEC_NODE_NM, EXEC_PID, JOB_STATUS_CD, JOB_START_DTTM)"
                + " VALUES (?, 'TJobS', ?, ?, '999999', 'RUN_PROC', '20260101000000')", DOMAIN, NODE, hostName());

        start("monitor.sh", Map.of("INTERVAL_TIME", "60", "EXEC_SAME_TIME_WAIT", "1"), "");

        await("TJobA booting", 30, () -> mon("TJobA").equals(Arrays.asList("BOOTING", "1")));
        // The " pid ..." tail of each log line is cut off before comparing, so the assertion pins
        // down exactly one start: TJobA from AppM.
        assertEquals(List.of("startDaemonBatch [AppM] [TJobA]"), Files.readAllLines(STUB_LOG).stream().map(line -> line.replaceAll(" pid .*", "")).toList());
        // Waits until TJobX and TJobN have any status and TJobS is END_FAIL; the next two lines
        // then demand END_FAIL for both.
        await("the failed jobs", 30, () -> mon("TJobX").get(0) != null && mon("TJobN").get(0) != null && "END_FAIL".equals(mon("TJobS").get(0)));
        assertEquals("END_FAIL", mon("TJobX").get(0), "no application holds TJobX");
        assertEquals("END_FAIL", mon("TJobN").get(0), "TJobN has no schedule");
    }

    @Test
    void aJobWhoseStartNeverSticksEndsFailedAfterFiveStarts() throws Exception {
        daemonJob("TJobA", 10);
        // The start script only logs its two arguments and exits, so no start of TJobA ever stays
        // running.
        Path quickStart = Files.write(RUNS.resolve("quickStart.sh"), ("#!/bin/sh\necho \"quickStart [$1] [$2]\" >> " + STUB_LOG + "\n").getBytes());
        quickStart.toFile().setExecutable(true);

        // START_SHELL_FILE points the monitor at that script, and a 1-second interval lets it
        // retry quickly.
        start("monitor.sh", Map.of("INTERVAL_TIME", "1", "EXEC_SAME_TIME_WAIT", "1", "START_SHELL_FILE", quickStart.toString()), "");

        await("END_FAIL after five starts", 60, () -> mon("TJobA").equals(Arrays.asList("END_FAIL", "5")));
        // Three more intervals pass before the checks, so a sixth start or a later status change
        // would show up.
        Thread.sleep(3000);
        assertEquals(Arrays.asList("END_FAIL", "5"), mon("TJobA"));
        assertEquals(5, starts("TJobA"));
    }

    @ParameterizedTest
    @CsvSource({ "-onlymem, 100", "'', 0" })
    void startsNothingWithOnlymemOrNoRoomForJobs(String option, String maxCount) throws Exception {
        daemonJob("TJobA", 10);

        // An empty option passes no extra argument rather than an empty one.
        Process monitor = option.isEmpty() ? start("monitor.sh", Map.of("INTERVAL_TIME", "1", "MAX_DAEMON_BAT_CNT", maxCount), "")
                : start("monitor.sh", Map.of("INTERVAL_TIME", "1", "MAX_DAEMON_BAT_CNT", maxCount), "", option);

        // "Listen Port" in the output shows the monitor is up, so the 4-second wait below covers
        // about four of its 1-second intervals.
        await("the monitor's settings", 30, () -> outputContains(monitor, "Listen Port"));
        Thread.sleep(4000);
        assertFalse(Files.exists(STUB_LOG));
        assertEquals(Arrays.asList(null, null), mon("TJobA"));
    }
}
