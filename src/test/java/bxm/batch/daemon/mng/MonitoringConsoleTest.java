/*
 * Checks the monitor's console and down command against a monitor started before each test with
 * bin/monitor.sh. Each test gets three BXM_JOB_DAEMON_MON rows, all END_FAIL with control STOP and
 * restart count 3: two on this node and one on T2. Setup then waits for the monitor to print its
 * listen port. The console is driven by writing menu numbers to its stdin and reading its log from
 * the offset before each line, so each answer is seen apart from earlier output.
 */
package bxm.batch.daemon.mng;

import static bxm.batch.daemon.Programs.DOMAIN;
import static bxm.batch.daemon.Programs.NODE;
import static bxm.batch.daemon.Programs.await;
import static bxm.batch.daemon.Programs.output;
import static bxm.batch.daemon.Programs.outputContains;
import static bxm.batch.daemon.Programs.query;
import static bxm.batch.daemon.Programs.start;
import static bxm.batch.daemon.Programs.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.daemon.Programs;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The monitor's console (bin/monitor-console.sh) and down command (bin/monitor-down.sh). */
class MonitoringConsoleTest {

    /**
     * Ordered by job id so the compared lists have a fixed order.
     */
    private static final String CTRL_SQL = "SELECT JOB_ID, JOB_CTRL_CD, RESTART_CNT FROM BXM_JOB_DAEMON_MON WHERE DOMAIN_ID = ? ORDER BY JOB_ID";

    private Process monitor;

    /** Rows the monitor's loop leaves alone (control code STOP), TJobA on another node. */
    @BeforeEach
    void startMonitor() throws Exception {
        Programs.reset();
        // TJobA on T2 shows which commands act on this node only.
        for (String[] row : new String[][] { { "TJobA", "T2" }, { "TJobB", NODE }, { "TJobC", NODE } }) {
            update("INSERT INTO BXM_JOB_DAEMON_MON (DOMAIN_ID, JOB_ID, EXEC_NODE_NO, JOB_STATUS_CD, JOB_CTRL_CD, RESTART_CNT) VALUES (?, ?, ?, 'END_FAIL', 'STOP', 3)", DOMAIN, row[0], row[1]);
        }
        monitor = start("monitor.sh", Map.of("INTERVAL_TIME", "60"), "");
        // The listen line shows the monitor is ready, and the console and the down command both
        // need a running monitor.
        await("the monitor", 30, () -> outputContains(monitor, "Listen Port"));
    }

    @AfterEach
    void endAll() throws Exception {
        Programs.endAll();
    }

    /** Types a line once the console waits at a prompt, and returns what it writes up to the next prompt. */
    private static String type(Process console, String line, String nextPrompt) throws Exception {
        // The output length before typing is where the answer starts; earlier output, including
        // the same prompt, is skipped.
        int from = output(console).length();
        console.getOutputStream().write((line + "\n").getBytes());
        console.getOutputStream().flush();
        // The next prompt appearing past the offset means the console has finished answering.
        await("the console's answer to " + line, 30, () -> outputFrom(console, from).contains(nextPrompt));
        return outputFrom(console, from);
    }

    private static String outputFrom(Process console, int from) {
        try {
            return output(console).substring(from);
        } catch (IOException e) {
            // A read failure counts as no output yet, so await keeps polling.
            return "";
        }
    }

    @Test
    void consoleListsRestartsResetsAndBringsTheMonitorDown() throws Exception {
        String prompt = " Input Commnad : ";
        String jobIdPrompt = " Input Daemon Job Id : ";
        Process console = start("monitor-console.sh", Map.of(), "");
        await("the console's menu", 30, () -> outputContains(console, prompt));

        // Option 1 lists every job with its node, from both nodes.
        assertTrue(type(console, "1", prompt).matches("(?s).* TJobA +T2 .* TJobB +T1 .* TJobC +T1 .*"));
        // Option 2 groups the jobs under one header per node, T1 before T2.
        assertTrue(type(console, "2", prompt).matches("(?s).*<<< Exec Node No : T1 >>>.* TJobB .* TJobC .*<<< Exec Node No : T2 >>>.* TJobA .*"));

        // Option 4 asks for a job id; TJobB then becomes RESTART with its count reset to 0, and
        // the others stay unchanged.
        type(console, "4", jobIdPrompt);
        type(console, "TJobB", prompt);
        assertEquals(List.of(List.of("TJobA", "STOP", "3"), List.of("TJobB", "RESTART", "0"), List.of("TJobC", "STOP", "3")), query(CTRL_SQL, DOMAIN));

        // Option 3 updates every job of this node, TJobB and TJobC, hence the count 2; TJobA on T2
        // stays on STOP.
        assertTrue(type(console, "3", prompt).contains("Update Count : 2"));
        assertEquals(List.of(List.of("TJobA", "STOP", "3"), List.of("TJobB", "RESTART", "0"), List.of("TJobC", "RESTART", "0")), query(CTRL_SQL, DOMAIN));

        // Option 6 also asks for a job id and confirms the count reset.
        type(console, "6", jobIdPrompt);
        assertTrue(type(console, "TJobC", prompt).contains("Request Initalize Batch Restart Count. Daemon Job Id : [TJobC]"));

        // Option 5 asks the monitor to shut down, and the monitor process must then end.
        assertTrue(type(console, "5", prompt).contains("Down Daemon Batch Request."));
        assertTrue(monitor.waitFor(30, TimeUnit.SECONDS));

        // Written directly instead of through type, because after 7 the console exits rather than
        // printing a prompt; exit code 0 marks a normal exit.
        console.getOutputStream().write("7\n".getBytes());
        console.getOutputStream().flush();
        assertTrue(console.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, console.exitValue());
    }

    @Test
    void consoleWithNoMonitorSaysSoAndExits() throws Exception {
        // The monitor is killed and awaited first, so the console finds none.
        monitor.destroyForcibly().waitFor();
        Process console = start("monitor-console.sh", Map.of(), "");

        assertTrue(console.waitFor(30, TimeUnit.SECONDS));
        // With no monitor, the console exits with 1 and says so.
        assertEquals(1, console.exitValue());
        assertTrue(output(console).contains("Not Found Daemon Batch Monitoring Daemon."));
    }

    /**
     * -stop leaves this node's jobs on STOP while -stopall sets them to RESTART; TJobA on the
     * other node stays STOP either way.
     */
    @ParameterizedTest
    @CsvSource({ "-stop, STOP", "-stopall, RESTART" })
    void downCommandBringsTheMonitorDown(String option, String nodeJobsControl) throws Exception {
        Process down = start("monitor-down.sh", Map.of(), "", option);

        assertTrue(down.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, down.exitValue());
        assertTrue(monitor.waitFor(30, TimeUnit.SECONDS));
        assertEquals(List.of(List.of("TJobA", "STOP"), List.of("TJobB", nodeJobsControl), List.of("TJobC", nodeJobsControl)),
                query("SELECT JOB_ID, JOB_CTRL_CD FROM BXM_JOB_DAEMON_MON WHERE DOMAIN_ID = ? ORDER BY JOB_ID", DOMAIN));
    }

    @ParameterizedTest
    @ValueSource(strings = { "", "-down" })
    void downCommandRefusesAMissingOrWrongOption(String option) throws Exception {
        // The empty case passes no argument at all.
        Process down = option.isEmpty() ? start("monitor-down.sh", Map.of(), "") : start("monitor-down.sh", Map.of(), "", option);

        assertTrue(down.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, down.exitValue());
        // The usage text is matched exactly as printed, $SHELLNM included.
        assertTrue(output(down).contains("Usage : $SHELLNM option[ -stop/-stopall ]"));
        // A refused command leaves the monitor running.
        assertTrue(outputContains(monitor, "Listen Port") && monitor.isAlive());
    }
}
