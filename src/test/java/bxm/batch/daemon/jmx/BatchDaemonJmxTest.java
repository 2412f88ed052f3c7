/*
 * Drives the MBean of one master, started once for the whole class, through a JMX proxy, against
 * an application home built in startMaster: a batch folder app with two jobs, an online app, an
 * app whose descriptor has no type, a folder with no descriptor and a .par archive. Job launches
 * are checked through the last line of the log at STUB_LOG, where each launch writes its arguments
 * in brackets. Because the master and the home are shared, a test that changes the home restores
 * it in finally, and endAll kills everything after the last test.
 */
package bxm.batch.daemon.jmx;

import static bxm.batch.daemon.Programs.APPS;
import static bxm.batch.daemon.Programs.DAEMON_PORT;
import static bxm.batch.daemon.Programs.DOMAIN;
import static bxm.batch.daemon.Programs.RUNS;
import static bxm.batch.daemon.Programs.STUB_LOG;
import static bxm.batch.daemon.Programs.await;
import static bxm.batch.daemon.Programs.hostName;
import static bxm.batch.daemon.Programs.mkJob;
import static bxm.batch.daemon.Programs.rowExists;
import static bxm.batch.daemon.Programs.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bxm.batch.daemon.Programs;
import bxm.batch.daemon.run.BatchExecutionStatus;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The batch daemon's MBean, called over JMX on a master started with bin/batch-daemon.sh. */
class BatchDaemonJmxTest {

    /**
     * Kept for its pid, which the getPid check and the open-file check compare against.
     */
    private static Process master;
    /**
     * Proxy used by every test, connected once after the master's row appears.
     */
    private static BatchDaemonMBean daemon;

    @BeforeAll
    static void startMaster() throws Exception {
        // reset runs here, once, because the master lives across all the tests.
        Programs.reset();
        mkJob(APPS.resolve("AppA"), "JobA");
        mkJob(APPS.resolve("AppA"), "JobB");
        // Only AppA and ParApp carry a BATCH type, so they are the only ones the application list
        // must report.
        descriptor(APPS.resolve("AppA"), "<bxm-application><type>BATCH</type></bxm-application>");
        descriptor(APPS.resolve("OnlineApp"), "<bxm-application><type>ONLINE</type></bxm-application>");
        // A descriptor with a kind element where the others have type.
        descriptor(APPS.resolve("InvalidApp"), "<bxm-application><kind>BATCH</kind></bxm-application>");
        Files.createDirectories(APPS.resolve("NoDescriptor"));
        // Entries are written out of name order, ParJob2 before ParJob1, so the expected sorted
        // list shows the daemon orders the jobs.
        par("ParApp", "META-INF/bxm-application.xml", "META-INF/jobs/ParJob2.xml", "META-INF/jobs/ParJob1.xml");
        master = start("batch-daemon.sh", Map.of(), "", "-master");
        // Any row of the domain will do, since only this master runs.
        await("the master row", 30, rowExists("SELECT 1 FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ?", DOMAIN));
        daemon = Programs.proxy(DAEMON_PORT, "batchDaemon:name=batchDaemon", BatchDaemonMBean.class);
    }

    @AfterAll
    static void endAll() throws Exception {
        Programs.endAll();
    }

    private static void descriptor(Path appDir, String xml) throws Exception {
        Files.createDirectories(appDir.resolve("META-INF"));
        Files.write(appDir.resolve("META-INF/bxm-application.xml"), xml.getBytes());
    }

    private static Path par(String app, String... entries) throws Exception {
        // Every entry gets the same BATCH descriptor text; for the job list only the entry names
        // matter.
        Path par = APPS.resolve(app + ".par");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(par.toFile()))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write("<bxm-application><type>BATCH</type></bxm-application>".getBytes());
            }
        }
        return par;
    }

    private static String lastLaunch() throws Exception {
        // The last line is the launch of the most recent executeBatch.
        List<String> lines = Files.readAllLines(STUB_LOG);
        return lines.get(lines.size() - 1);
    }

    @Test
    void executeBatchRunsTheJobLauncherAndReportsItsExit() throws Exception {
        // The launch line shows the form: app path under APPS, app name, job, the domain as
        // @DomainId, then each parameter in its own brackets, so "a b" stays one argument.
        assertEquals(BatchExecutionStatus.COMPLETED, daemon.executeBatch(DOMAIN, "AppA", "JobA", new String[] { "p1", "a b" }));
        assertEquals("runBatchJob [" + APPS + "/AppA] [AppA] [JobA] [@DomainId:" + DOMAIN + "] [p1] [a b]", lastLaunch());

        // A job without a file comes back as FAILED_JOB_EXECUTION with the launcher's exit value,
        // 1 here, in the description.
        BatchExecutionStatus missingJob = daemon.executeBatch(DOMAIN, "AppA", "NoJob", new String[0]);
        assertEquals("FAILED_JOB_EXECUTION", missingJob.getCode());
        assertEquals("Exit Value : 1", missingJob.getDescription());
    }

    @Test
    void executeBatchPassesStepOptions() throws Exception {
        // Step option and step info go between the domain and the job parameters, each with its @
        // prefix.
        assertEquals(BatchExecutionStatus.COMPLETED, daemon.executeBatch(DOMAIN, "AppA", "JobB", new String[] { "p1" }, "RESTART", "step2"));
        assertEquals("runBatchJob [" + APPS + "/AppA] [AppA] [JobB] [@DomainId:" + DOMAIN + "] [@StepOpt:RESTART] [@StepInfo:step2] [p1]", lastLaunch());
    }

    @Test
    void executeBatchTakesItsArgumentsFromAMap() throws Exception {
        // The known keys become launch arguments and the remaining entry, date, is passed on as
        // key=value.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app.name.key", "AppA");
        params.put("job.name.key", "JobA");
        params.put("step.exec.opt", "SKIP");
        params.put("step.exec.info", "step1");
        // domain.id in the map wins over the DOMAIN argument: the launch carries T02.
        params.put("domain.id", "T02");
        params.put("date", "20261217");

        assertEquals(BatchExecutionStatus.COMPLETED, daemon.executeBatch(DOMAIN, params));
        assertEquals("runBatchJob [" + APPS + "/AppA] [AppA] [JobA] [@DomainId:T02] [@StepOpt:SKIP] [@StepInfo:step1] [date=20261217]", lastLaunch());
    }

    @Test
    void executeBatchRefusesApplicationsOutsideTheHomeAndEmptyNames() {
        // A name resolving outside APPS is NO_SUCH_APP, while empty names get FAILED_JOB_EXECUTION
        // with a message naming the empty field.
        assertEquals(BatchExecutionStatus.NO_SUCH_APP, daemon.executeBatch(DOMAIN, "../x", "JobA", new String[0]));
        assertEquals(new BatchExecutionStatus("FAILED_JOB_EXECUTION", "Batch applicationName is null or empty."), daemon.executeBatch(DOMAIN, "", "JobA", new String[0]));
        assertEquals(new BatchExecutionStatus("FAILED_JOB_EXECUTION", "Batch jobName is null or empty."), daemon.executeBatch(DOMAIN, "AppA", "", new String[0]));
    }

    @Test
    void listsTheBatchApplicationsOfTheApplicationHome() throws Exception {
        // Only BATCH-typed apps are listed, folder or .par, in sorted order; OnlineApp, InvalidApp
        // and NoDescriptor are left out.
        assertEquals(List.of("AppA", "ParApp"), daemon.getBatchApplicationList(true));

        Path moved = RUNS.resolve("apps-moved");
        // Moving the home away leaves the daemon's home directory missing; finally moves it back
        // because later tests share it.
        Files.move(APPS, moved);
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> daemon.getBatchApplicationList(true));
            assertTrue(e.getMessage().contains("dose not exist"), e.getMessage());
        } finally {
            Files.move(moved, APPS);
        }
    }

    @Test
    void listsTheJobsOfAFolderOrParApplication() throws Exception {
        assertEquals(List.of("JobA", "JobB"), daemon.getBatchJobList("AppA"));
        assertEquals(List.of("ParJob1", "ParJob2"), daemon.getBatchJobList("ParApp"));
        // An unknown application is an error naming it, not an empty list.
        RuntimeException e = assertThrows(RuntimeException.class, () -> daemon.getBatchJobList("NoApp"));
        assertTrue(e.getMessage().contains("Application Name : NoApp"), e.getMessage());

        // The daemon closes the archive it read: no file handle of the master stays on it.
        Path par = par("ClosedApp", "META-INF/jobs/Job.xml");
        try {
            assertEquals(List.of("Job"), daemon.getBatchJobList("ClosedApp"));
            // Linux lists a process's open descriptors under /proc/<pid>/fd as symbolic links to
            // their files; none of the master's may point at the archive.
            try (Stream<Path> handles = Files.list(Paths.get("/proc", String.valueOf(master.pid()), "fd"))) {
                assertEquals(0, handles.filter(fd -> par.equals(linkTarget(fd))).count());
            }
        } finally {
            // Removed so the shared home is again as startMaster built it.
            Files.delete(par);
        }
    }

    /**
     * A link that vanished or can't be read gives null, which never equals the archive path.
     */
    private static Path linkTarget(Path link) {
        try {
            return Files.readSymbolicLink(link);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void answersItsRolePidAndLogFileChecks() throws Exception {
        assertFalse(daemon.isSlave());
        assertEquals(master.pid() + "@" + hostName(), daemon.getPid());
        // Any existing file counts; the config file serves as one.
        assertTrue(daemon.existLogFile(Programs.CONFIG.toString()));
        assertFalse(daemon.existLogFile(RUNS.resolve("none.log").toString()));
    }

    @Test
    void downloadLogFileSendsTheFileToTheNodesReceiver() throws Exception {
        Path log = Files.write(RUNS.resolve("job.log"), "line 1\nline 2\n".getBytes());
        // With no receiver registered yet, the transfer fails with an error about missing receiver
        // info.
        RuntimeException e = assertThrows(RuntimeException.class, () -> daemon.downloadLogFile(hostName(), log.toString()));
        assertTrue(e.getMessage().contains("Batch log file transfer(server) info(instance) does not exist."), e.getMessage());

        Path downDir = Files.createDirectories(RUNS.resolve("received"));
        Files.deleteIfExists(downDir.resolve("job.log"));
        // Started only here, so the assertion above saw no receiver; endAll at class end stops it.
        start("batch-daemon.sh", Map.of(), "-Ddaemon.file.downdir=" + downDir, "-receiver");
        await("the receiver row", 30, rowExists("SELECT 1 FROM BXM_RUNTIME_INSTANCE WHERE DOMAIN_ID = ? AND BXM_INSTANCE_NM = 'bxm-file-receiver'", DOMAIN));

        // The return value is the path on the receiver's side: its download directory plus the
        // file name.
        assertEquals(downDir.resolve("job.log").toString(), daemon.downloadLogFile(hostName(), log.toString()));
        await("the received file", 10, () -> Files.exists(downDir.resolve("job.log")) && downDir.resolve("job.log").toFile().length() == 14);
        assertArrayEquals(Files.readAllBytes(log), Files.readAllBytes(downDir.resolve("job.log")));
    }

    @Test
    void downloadRealTimeLogFileReadsKilobyteChunksFromAPoint() throws Exception {
        // Three kilobytes holding 'a', 'b' and 'c', one letter per kilobyte, so a chunk's letters
        // show which kilobyte it came from.
        byte[] content = new byte[3 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) ('a' + i / 1024);
        }
        String log = Files.write(RUNS.resolve("realtime.log"), content).toString();

        // With the flag true and 1 kilobyte, the read takes the last kilobyte, bytes 2048 to 3072,
        // and reports 3072 as the new point.
        LogTransferDTO first = daemon.downloadRealTimeLogFile(log, true, 0, 1);
        assertTrue(first.isFileReadYn());
        assertEquals(new String(Arrays.copyOfRange(content, 2048, 3072)), first.getLogContent());
        assertEquals(3072, first.getLastFilePoint());

        // Asked again from the end, nothing is read and the point stays at 3072.
        LogTransferDTO atEnd = daemon.downloadRealTimeLogFile(log, false, first.getLastFilePoint(), 1);
        assertFalse(atEnd.isFileReadYn());
        assertEquals(3072, atEnd.getLastFilePoint());

        // With the flag false, the read starts at the given point 0 and takes 2 kilobytes, ending
        // at 2048.
        LogTransferDTO fromStart = daemon.downloadRealTimeLogFile(log, false, 0, 2);
        assertEquals(new String(Arrays.copyOfRange(content, 0, 2048)), fromStart.getLogContent());
        assertEquals(2048, fromStart.getLastFilePoint());
    }
}
