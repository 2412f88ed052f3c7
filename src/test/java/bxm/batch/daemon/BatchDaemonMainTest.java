/*
 * Starts bin/batch-daemon.sh as real processes with each role argument, then checks what each run
 * leaves behind: its BXM_RUNTIME_INSTANCE rows for the test domain, its MBean over JMX, the
 * receiver's file socket, and the log and exit for wrong arguments. Each test begins with
 * Programs.reset, which clears the domain's rows, and ends with Programs.endAll, which kills every
 * process started, so rows and ports never carry over from one test to the next. As the assertions
 * show, the master listens on DAEMON_PORT, the slave on DAEMON_PORT + 1 and the receiver's socket
 * on DAEMON_PORT + 2.
 */
package bxm.batch.daemon;

import static bxm.batch.daemon.Programs.DAEMON_PORT;
import static bxm.batch.daemon.Programs.DOMAIN;
import static bxm.batch.daemon.Programs.RUNS;
import static bxm.batch.daemon.Programs.await;
import static bxm.batch.daemon.Programs.hostName;
import static bxm.batch.daemon.Programs.output;
import static bxm.batch.daemon.Programs.proxy;
import static bxm.batch.daemon.Programs.query;
import static bxm.batch.daemon.Programs.rowExists;
import static bxm.batch.daemon.Programs.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.daemon.jmx.BatchDaemonMBean;

import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Batch daemon start, receiver, stop, argument check and counterpart keep-alive (bin/batch-daemon.sh). */
class BatchDaemonMainTest {

    /**
     * Reads the four columns the tests compare, for the test domain only, so rows of other domains
     * in the same database are never seen.
     */
    private static final String ROWS_SQL = "SELECT BXM_INSTANCE_NM, BXM_INSTANCE_PID, MNG_SVC_URL, MNG_OBJ_PROPS FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ?";
    /**
     * Adds a LIKE pattern on the management object properties, so "%master=true%" or
     * "%master=false%" tells the master row from the slave row.
     */
    private static final String ROLE_SQL = ROWS_SQL + " AND MNG_OBJ_PROPS LIKE ?";

    @BeforeEach
    void reset() throws Exception {
        Programs.reset();
    }

    @AfterEach
    void endAll() throws Exception {
        Programs.endAll();
    }

    @ParameterizedTest
    @ValueSource(strings = { "-master", "-start", "" })
    void startsAsMasterAndRemovesStaleRowsOfItsHost(String arg) throws Exception {
        // Plants a row under this host's name with pid 1 before the start, so the single-row
        // assertion below passes only if the starting master removed it.
        Programs.update("INSERT INTO BXM_RUNTIME_INSTANCE (DOMAIN_ID, BXM_INSTANCE_ID, BXM_INSTANCE_NM, BXM_INSTANCE_PID) VALUES (?, 'stale', 'bxm-batch-daemon', ?)", DOMAIN, "1@" + hostName());
        // The empty case passes no argument at all rather than an empty one, checking that a start
        // with no argument also makes a master.
        Process master = arg.isEmpty() ? start("batch-daemon.sh", Map.of(), "") : start("batch-daemon.sh", Map.of(), "", arg);

        // The row appears only after JVM start-up, so this polls for up to 30 seconds instead of
        // querying at once.
        await("the master row", 30, rowExists(ROLE_SQL, DOMAIN, "%master=true%"));
        List<List<String>> rows = query(ROWS_SQL, DOMAIN);
        // The whole row is compared: pid@host, a JMX RMI URL on DAEMON_PORT with the path
        // batchDaemon, and properties naming the role, the OS user and the host.
        assertEquals(List.of(List.of("bxm-batch-daemon", master.pid() + "@" + hostName(),
                "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + DAEMON_PORT + "/batchDaemon",
                "batchDaemon:name=batchDaemon,master=true,username=" + System.getProperty("user.name") + ",nodename=" + hostName())), rows);
        assertTrue(proxy(DAEMON_PORT, "batchDaemon:name=batchDaemon", BatchDaemonMBean.class).isMaster());
    }

    @Test
    void startsAsSlave() throws Exception {
        start("batch-daemon.sh", Map.of(), "", "-slave");

        await("the slave row", 30, rowExists(ROLE_SQL, DOMAIN, "%master=false%"));
        // The slave's JMX server listens one port above the master's.
        BatchDaemonMBean slave = proxy(DAEMON_PORT + 1, "batchDaemon:name=batchDaemon", BatchDaemonMBean.class);
        assertTrue(slave.isSlave());
        assertFalse(slave.isMaster());
    }

    @Test
    void receiverRegistersItsTransferInfoAndAcceptsFiles() throws Exception {
        Path downDir = Files.createDirectories(RUNS.resolve("down"));
        start("batch-daemon.sh", Map.of(), "-Ddaemon.file.downdir=" + downDir, "-receiver");

        // The receiver registers under its own instance name, so this waits for that row and not
        // just any row.
        await("the receiver row", 30, rowExists(ROWS_SQL + " AND BXM_INSTANCE_NM = 'bxm-file-receiver'", DOMAIN));
        // The only row of the domain, so get(0) is the receiver's; its properties carry where to
        // send files: host, port DAEMON_PORT + 2 and the directory given by -Ddaemon.file.downdir.
        assertEquals("batchDaemon:name=batchDaemon,transfer=true,url=127.0.0.1,port=" + (DAEMON_PORT + 2) + ",downdir=" + downDir,
                query(ROWS_SQL, DOMAIN).get(0).get(3));

        Path received = downDir.resolve("sent.log");
        Files.deleteIfExists(received);
        // As written here, the receiver is sent the target path with writeUTF followed by the raw
        // bytes; closing the stream at the end of the try ends the file.
        try (DataOutputStream out = new DataOutputStream(new Socket("127.0.0.1", DAEMON_PORT + 2).getOutputStream())) {
            out.writeUTF(received.toString());
            out.write("log line".getBytes());
        }
        // 8 is the byte length of "log line", so this waits until all bytes are in the file, not
        // just until the file exists.
        await("the received file", 10, () -> Files.exists(received) && received.toFile().length() == 8);
    }

    @Test
    void stopEndsEveryDaemonAndReceiverOfThisHost() throws Exception {
        Process master = start("batch-daemon.sh", Map.of(), "", "-master");
        Process receiver = start("batch-daemon.sh", Map.of(), "-Ddaemon.file.downdir=" + RUNS, "-receiver");
        // Both processes must have registered before -stop runs, so the check below covers both.
        await("both rows", 30, () -> Programs.rowCount(ROWS_SQL, DOMAIN) == 2);

        Process stop = start("batch-daemon.sh", Map.of(), "", "-stop");

        assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
        assertTrue(master.waitFor(30, TimeUnit.SECONDS));
        assertTrue(receiver.waitFor(30, TimeUnit.SECONDS));
        // Besides ending both processes, -stop leaves no rows for the domain.
        assertEquals(List.of(), query(ROWS_SQL, DOMAIN));
    }

    @ParameterizedTest
    @ValueSource(strings = { "-unknown", "-master -slave" })
    void refusesAWrongArgument(String args) throws Exception {
        // "-master -slave" splits into two arguments, checking that two roles together are refused
        // like an unknown one.
        Process daemon = start("batch-daemon.sh", Map.of(), "", args.split(" "));

        assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
        // The log text is the failure message, so a failing run shows what the daemon printed.
        assertTrue(output(daemon).contains("ERROR bxm.batch.daemon.BatchDaemonMain - Invalid argument"), output(daemon));
        assertEquals(List.of(), query(ROWS_SQL, DOMAIN));
    }

    @Test
    void masterWithNoLiveSlaveStartsOne() throws Exception {
        // -Drun.slave.daemon=true lets the master start a slave when none is alive; after reset
        // none is.
        start("batch-daemon.sh", Map.of(), "-Drun.slave.daemon=true", "-master");

        await("a slave row", 30, rowExists(ROLE_SQL, DOMAIN, "%master=false%"));
        // Takes the pid part of "pid@host" from the slave row to find the slave's process.
        long slavePid = Long.parseLong(query(ROLE_SQL, DOMAIN, "%master=false%").get(0).get(1).split("@")[0]);
        // The slave is a JVM started by the master with main class BatchDaemonMain and -slave, not
        // through the script.
        assertTrue(ProcessHandle.of(slavePid).get().info().commandLine().get().endsWith("bxm.batch.daemon.BatchDaemonMain -slave"));
    }
}
