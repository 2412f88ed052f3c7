/*
 * Shared harness for the process-level tests. reset prepares an application home, a config file
 * naming the test database, and empty test-domain tables; start launches a bin/ script with
 * JAVA_OPTS carrying the test ports and a run marker; endAll closes the JMX connections and kills
 * whatever was started. Each started process is kept in logs with its output file, and each
 * connection opened by proxy in connectors, until endAll clears both. The database helpers open
 * one connection per call, and await with rowExists polls a query until a program has written its
 * row.
 */
package bxm.batch.daemon;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts the programs with their bin/ scripts on test ports and a test domain, reads and writes
 * the database, and ends every process a test started by its pid.
 */
public class Programs {

    /**
     * Tests and the programs they start share this domain id; reset deletes only its rows.
     */
    public static final String DOMAIN = "T01";
    /**
     * Written into the config as batch.exec.node.no; the monitor tests place job rows on this node
     * or another.
     */
    public static final String NODE = "T1";
    /** Below the ephemeral range (32768-60999), where an anonymous RMI export or a client socket may take a port. */
    public static final int DAEMON_PORT = 23001;
    /**
     * Passed to every program as daemon.batch.mng.port.
     */
    public static final int MNG_PORT = 24001;
    /**
     * Made absolute so paths handed to child processes don't depend on their working directory.
     */
    public static final Path RUNS = Paths.get("target", "test-runs").toAbsolutePath();
    public static final Path APPS = RUNS.resolve("apps");
    public static final Path CONFIG = RUNS.resolve("bxm-batch.xml");
    public static final Path STUB_LOG = RUNS.resolve("stub.log");

    /** Carried by JAVA_OPTS into every JVM a test starts, and the ones those start in turn. */
    private static final String MARKER = "-Dtest.run=" + UUID.randomUUID();
    /**
     * Connections opened by proxy, closed by endAll before the processes are killed.
     */
    private static final List<JMXConnector> connectors = new ArrayList<JMXConnector>();
    /**
     * Each process started, with the file its merged output goes to; output reads these files and
     * endAll walks the keys.
     */
    private static final Map<Process, Path> logs = new HashMap<Process, Path>();

    /** Fresh application home, config, stand-in log and test-domain rows. */
    public static void reset() throws Exception {
        // createDirectories succeeds when APPS already exists, so reset can run before every test.
        Files.createDirectories(APPS);
        // Deleting the log means endAll finds only pids written during this test, and lastLaunch
        // reads only this run's lines.
        Files.deleteIfExists(STUB_LOG);
        // The config is rewritten each time and reaches the programs through -Dconfig-location; it
        // sets the node number, the database and APPS as the application home.
        Files.write(CONFIG, ("<bxm-instance name=\"bxm-batch\"><environment>"
                + "<system-properties>\nbatch.exec.node.no=" + NODE + "\n</system-properties>"
                + "<datasource><jdbc-datasource><driver-classname>org.postgresql.Driver</driver-classname>"
                + "<uri>jdbc:postgresql://127.0.0.1:5432/batchdaemon</uri><username>postgres</username>"
                + "<password>postgres</password></jdbc-datasource></datasource>"
                + "<loader><application-home>" + APPS + "</application-home></loader>"
                + "</environment></bxm-instance>").getBytes());
        // Only rows of DOMAIN are deleted from the four tables the programs write, so other
        // domains' data survives.
        for (String table : new String[] { "BXM_RUNTIME_INSTANCE", "BXM_JOB_DAEMON_INFO", "BXM_JOB_DAEMON_MON", "F_BATCH_JOB_REGISTRY" }) {
            update("DELETE FROM " + table + " WHERE DOMAIN_ID = ?", DOMAIN);
        }
    }

    /** Runs sh bin/&lt;script&gt; args with the test settings, then javaOpts, in JAVA_OPTS. */
    public static Process start(String script, Map<String, String> env, String javaOpts, String... args) throws IOException {
        // The script runs through sh with its absolute path, so it need not be executable and the
        // working directory doesn't matter.
        List<String> command = new ArrayList<String>();
        command.add("sh");
        command.add(Paths.get("bin", script).toAbsolutePath().toString());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // The caller's entries go in first, so the JAVA_OPTS, BATCH_STUB_LOG and
        // DAEMON_BATCH_SECONDS set below override any with the same key.
        builder.environment().putAll(env);
        // MARKER comes first, so endAll can find every JVM started with these options, and
        // javaOpts comes last, after the test defaults.
        builder.environment().put("JAVA_OPTS", MARKER + " -Dconfig-location=file:" + CONFIG + " -Dbatch.domain.id=" + DOMAIN
                + " -Dbatch.daemon.port=" + DAEMON_PORT + " -Ddaemon.batch.mng.port=" + MNG_PORT + " " + javaOpts);
        builder.environment().put("BATCH_STUB_LOG", STUB_LOG.toString());
        builder.environment().put("DAEMON_BATCH_SECONDS", "60");
        // stderr joins stdout in one file, so output shows everything and no output pipe can fill
        // up and block the process.
        builder.redirectErrorStream(true);
        // System.nanoTime keeps log names apart when the same script starts more than once in a
        // run.
        Path log = RUNS.resolve(script + "-" + System.nanoTime() + ".log");
        builder.redirectOutput(log.toFile());
        Process process = builder.start();
        logs.put(process, log);
        return process;
    }

    /** What a program started by start has written so far. */
    public static String output(Process process) throws IOException {
        // Reads the whole file on each call, so it returns everything written so far.
        return Files.readString(logs.get(process));
    }

    /**
     * Turns a read failure into false so it can serve directly as an await condition.
     */
    public static boolean outputContains(Process process, String text) {
        try {
            return output(process).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ends, by pid, every process a test started, their descendants, every JVM carrying this run's
     * marker and every stand-in process the log names; twice, for what was being started meanwhile.
     */
    public static void endAll() throws Exception {
        // Close failures are ignored, so a connection to a JVM that is already dead doesn't stop
        // the cleanup.
        for (JMXConnector connector : connectors) {
            try { connector.close(); } catch (IOException e) {}
        }
        connectors.clear();
        // Two passes, a second apart: a process started during the first pass, such as a slave
        // launched by a master, can show up only in the second.
        for (int pass = 0; pass < 2; pass++) {
            List<ProcessHandle> handles = new ArrayList<ProcessHandle>();
            // Every started script process with all of its descendants still alive.
            logs.keySet().forEach(process -> addTree(process.toHandle(), handles));
            // JVMs carrying MARKER are found by their command line even if the script that started
            // them is gone.
            ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(MARKER)).forEach(handles::add);
            if (Files.exists(STUB_LOG)) {
                // STUB_LOG may name processes as "pid N"; each one still alive is killed with its
                // descendants.
                Matcher matcher = Pattern.compile("pid (\\d+)").matcher(Files.readString(STUB_LOG));
                while (matcher.find()) {
                    ProcessHandle.of(Long.parseLong(matcher.group(1))).ifPresent(p -> addTree(p, handles));
                }
            }
            // Kills without a graceful shutdown; the sleep gives the processes time to end before
            // the next pass and before the next test reuses the ports.
            handles.forEach(ProcessHandle::destroyForcibly);
            Thread.sleep(1000);
        }
        // With logs cleared, the next test's endAll sees only its own processes.
        logs.clear();
    }

    /**
     * Descendants are added before the process itself, and the kill follows the list's order.
     */
    private static void addTree(ProcessHandle process, List<ProcessHandle> handles) {
        process.descendants().forEach(handles::add);
        handles.add(process);
    }

    public static <T> T proxy(int port, String objectName, Class<T> type) throws Exception {
        // The URL has the same form as the one the daemon registers; only the port varies.
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/batchDaemon"));
        connectors.add(connector);
        // The final true makes the proxy also implement NotificationEmitter.
        return JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName(objectName), type, true);
    }

    public static Connection db() throws SQLException {
        // The same database the config written by reset points the programs to.
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/batchdaemon", "postgres", "postgres");
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement(sql);
        // JDBC parameters are numbered from 1.
        for (int i = 0; i < params.length; i++) {
            pstmt.setObject(i + 1, params[i]);
        }
        return pstmt;
    }

    public static int update(String sql, Object... params) throws SQLException {
        try (Connection conn = db(); PreparedStatement pstmt = prepare(conn, sql, params)) {
            return pstmt.executeUpdate();
        }
    }

    /** Rows as lists of column text. */
    public static List<List<String>> query(String sql, Object... params) throws SQLException {
        // Every column is read with getString, so numbers compare as text, such as "3".
        List<List<String>> rows = new ArrayList<List<String>>();
        try (Connection conn = db(); PreparedStatement pstmt = prepare(conn, sql, params)) {
            try (ResultSet rset = pstmt.executeQuery()) {
                while (rset.next()) {
                    List<String> row = new ArrayList<String>();
                    for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++) {
                        row.add(rset.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after a failed check, so a condition true at once passes
        // even with 0 seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the wait and the test.
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    public static int rowCount(String sql, Object... params) {
        try {
            return query(sql, params).size();
        } catch (SQLException e) {
            // Rethrown unchecked so rowCount fits a BooleanSupplier; a database error then ends an
            // await at once instead of waiting out the time.
            throw new IllegalStateException(e);
        }
    }

    /** A query for await: true once it returns a row. */
    public static BooleanSupplier rowExists(String sql, Object... params) {
        return () -> rowCount(sql, params) > 0;
    }

    /**
     * A job is an XML file under META-INF/jobs of the application folder, here just an empty job
     * element.
     */
    public static void mkJob(Path appDir, String job) throws IOException {
        Files.createDirectories(appDir.resolve("META-INF/jobs"));
        Files.write(appDir.resolve("META-INF/jobs/" + job + ".xml"), "<job/>".getBytes());
    }

    public static String hostName() throws IOException {
        // Tests compare the pid@host and nodename values in rows against this name.
        return InetAddress.getLocalHost().getHostName();
    }
}
