/*
 * Checks DaemonBatchNodeConversionFile, which keeps a job-to-node table as two files, the org and
 * the work file, with one "job|node" line per job. Their directory comes from the system property
 * daemon.job.file.dir, set once for the class. Before each test the directory is emptied and
 * checkDaemonConvDir is called. The tests cover writing both files, the guard against overwriting
 * the org file, backups named with a 14-digit suffix, and reading either file.
 */
package bxm.batch.daemon.mng.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bxm.batch.daemon.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DaemonBatchNodeConversionFileTest {

    private static final Path DIR = Programs.RUNS.resolve("daemon-job-files");
    private static final Path ORG = DIR.resolve("daemon_job_control.org.dat");
    private static final Path WORK = DIR.resolve("daemon_job_control.work.dat");

    @BeforeAll
    static void setDirectory() {
        // Set before the first test, ahead of any call to the class under test.
        System.setProperty("daemon.job.file.dir", DIR.toString());
    }

    @BeforeEach
    void emptyDirectory() throws Exception {
        // RUNS is created first, so the directory check that follows has a parent to work in.
        Files.createDirectories(Programs.RUNS);
        if (Files.exists(DIR)) {
            // Only files are deleted; a subdirectory that is not empty would survive, since
            // File.delete fails on it.
            for (File file : DIR.toFile().listFiles()) {
                file.delete();
            }
        }
        DaemonBatchNodeConversionFile.checkDaemonConvDir();
    }

    /**
     * Pairs the arguments as job then node; the LinkedHashMap keeps that order, so ("JobA",
     * "node01", "JobB", "node02") must come out as the lines "JobA|node01" and "JobB|node02" in
     * that order. An odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> jobs(String... jobNodes) {
        Map<String, String> jobs = new LinkedHashMap<String, String>();
        for (int i = 0; i < jobNodes.length; i += 2) {
            jobs.put(jobNodes[i], jobNodes[i + 1]);
        }
        return jobs;
    }

    private static List<String> backups(String name) {
        // Backups are the given file name followed by a dot and exactly 14 digits.
        return Arrays.stream(DIR.toFile().list()).filter(file -> file.matches(name + "\\.\\d{14}")).toList();
    }

    @Test
    void prepareWritesBothFilesAndRefusesToOverwriteUnlessForced() throws Exception {
        DaemonBatchNodeConversionFile.daemonBatchPrepareFileWrite(jobs("JobA", "node01", "JobB", "node02"), false);
        assertEquals(List.of("JobA|node01", "JobB|node02"), Files.readAllLines(ORG));
        assertEquals(List.of("JobA|node01", "JobB|node02"), Files.readAllLines(WORK));

        // Without force, a second prepare throws IllegalStateException and leaves the org file as
        // it was.
        assertThrows(IllegalStateException.class, () -> DaemonBatchNodeConversionFile.daemonBatchPrepareFileWrite(jobs("JobC", "node03"), false));
        assertEquals(List.of("JobA|node01", "JobB|node02"), Files.readAllLines(ORG));

        // With force, the org file is replaced and its old content goes to a single backup file.
        DaemonBatchNodeConversionFile.daemonBatchPrepareFileWrite(jobs("JobC", "node03"), true);
        assertEquals(List.of("JobC|node03"), Files.readAllLines(ORG));
        assertEquals(List.of("JobA|node01", "JobB|node02"), Files.readAllLines(DIR.resolve(backups(ORG.getFileName().toString()).get(0))));
    }

    @Test
    void workFileWriteReplacesOnlyTheWorkFile() throws Exception {
        DaemonBatchNodeConversionFile.daemonBatchPrepareFileWrite(jobs("JobA", "node01"), false);

        DaemonBatchNodeConversionFile.daemonBatchWorkFileWrite(jobs("JobA", "node02"));

        assertEquals(List.of("JobA|node02"), Files.readAllLines(WORK));
        assertEquals(List.of("JobA|node01"), Files.readAllLines(ORG));
        // Only the work file got a backup; the org file kept its single line.
        assertEquals(1, backups(WORK.getFileName().toString()).size());
    }

    @Test
    void readReturnsEveryOriginalJobWhenRecoveringElseTheWorkJobsOfMatchingNodes() throws Exception {
        DaemonBatchNodeConversionFile.daemonBatchPrepareFileWrite(jobs("JobA", "node01", "JobB", "node02", "JobC", "node011"), false);
        DaemonBatchNodeConversionFile.daemonBatchWorkFileWrite(jobs("JobA", "node02", "JobB", "node02", "JobC", "node03"));

        // When recovering, the org file is read whole and the node argument "none" filters
        // nothing.
        assertEquals(jobs("JobA", "node01", "JobB", "node02", "JobC", "node011"), DaemonBatchNodeConversionFile.daemonBatchFileRead("none", true));
        // Otherwise the work file is read and the node argument acts as a regular expression: JobA
        // and JobB on node02 match "node0[12]", JobC on node03 does not.
        assertEquals(jobs("JobA", "node02", "JobB", "node02"), DaemonBatchNodeConversionFile.daemonBatchFileRead("node0[12]", false));
    }

    @Test
    void readRefusesALineWithoutSeparator() throws Exception {
        // The second line has a space instead of "|", so the whole read must fail rather than skip
        // it.
        Files.write(WORK, "JobA|node01\nJobB node02\n".getBytes());

        assertThrows(IllegalStateException.class, () -> DaemonBatchNodeConversionFile.daemonBatchFileRead("node01", false));
    }
}
