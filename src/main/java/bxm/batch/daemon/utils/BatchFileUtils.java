/*
 * Locates batch applications under the loader's application home and resolves their job
 * definitions, from either unpacked folders or .par archives, reading each
 * META-INF/bxm-application.xml through a schema-validated JAXB unmarshal. listUpBatchXml fills the
 * static jobInfos map (job name to application name) that getApplicationName later reads. It uses
 * per-archive modification times so an unchanged .par is not rescanned, and
 * clearJobInfoByApplication drops an application's jobs before its archive is reread.
 * getBatchExecFile lazily validates and caches the launcher path from the job.execute.file system
 * property, and isExistProcess decides whether a batch run is still alive by checking /proc and
 * counting matching ps lines through sh.
 */
package bxm.batch.daemon.utils;

import bxm.Configurable;
import bxm.batch.daemon.config.BxmInstanceConfigMng;
import bxm.batch.daemon.mng.config.BxmBatchInfoMngDao;
import bxm.common.instance.config.ApplicationType;
import bxm.common.instance.config.BxmApplication;
import bxm.common.util.CollectionUtils;
import bxm.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch 데몬에 쓰이는 File utility 이다.
 */

public class BatchFileUtils {

    // Logger property
    private static Logger logger = LoggerFactory.getLogger(BatchFileUtils.class);

    /**
     * Launcher path cached by loadBatchExecFile. It stays unset until a load succeeds, so
     * getBatchExecFile repeats the property lookup on every call until then.
     */
    private static String batExecFile;

    // operating system check , only linux, unix, windows
    protected static String OS = (System.getProperty("os.name")).toLowerCase();

    private static final String winDirSeparator = "\\";

    private static final String unixDirSeparator = "/";

    /**
     * Chosen once at class load: an os.name containing "win" after lowercasing gives a backslash,
     * anything else a forward slash. It is only used to build file-system paths; archive entry
     * names and jar: URLs are built with unixDirSeparator instead.
     */
    public static final String dirSeparator = (OS.indexOf("win") >= 0) ? winDirSeparator : unixDirSeparator;

    private static final String metaInf = "META-INF";

    private static final String jobs = "jobs";

    private static final String extPar = ".par";

    private static final String bxmAppConfName = "bxm-application.xml";

    /**
     * On Unix this is "/META-INF/bxm-application.xml". It is appended to a deployment folder path;
     * a "jar:" URL names the entry with "/".
     */
    private static String bxmAppFileLoc = dirSeparator + metaInf + dirSeparator + bxmAppConfName;

    /**
     * On Unix this is "META-INF/jobs". It is used as a suffix on deployment folders; archive entry
     * names always use "/".
     */
    private static String metaInfDir = metaInf + dirSeparator + jobs;

    /**
     * Appended to an application folder path to reach its job definitions, e.g. "/META-INF/jobs"
     * on Unix, giving "<home>/PayBatch/META-INF/jobs".
     */
    private static String jobsDirName = dirSeparator + metaInfDir;

    /**
     * Maps a job name (the job XML file name up to its first dot) to its owning application name;
     * listUpBatchXml, clearJobInfoByApplication and getApplicationName all share it. Because it is
     * a concurrent map, clearJobInfoByApplication can remove entries while iterating its key set
     * without a ConcurrentModificationException.
     */
    private static Map<String, String> jobInfos = new ConcurrentHashMap<String, String>();

    /**
     * Maps a .par file name to the lastModified value seen at its last scan; listUpBatchXml skips
     * an archive whose current value equals this one.
     */
    private static Map<String, Long> jobModifyInfo = new HashMap<String, Long>();

    /**
     * Maps a job name to its archive entry's modification time (JarEntry.getTime, -1 when
     * unknown), recorded only for jobs loaded from .par archives.
     */
    private static Map<String, Long> jobXmlFileTime = new HashMap<String, Long>();

    /**
     * Returns the cached path, loading it on first use; a failed load throws RuntimeException and
     * leaves the cache empty.
     */
    public static String getBatchExecFile() {
        if (StringUtils.isEmpty(batExecFile)) {
            loadBatchExecFile();
        }

        return batExecFile;
    }

    private static void loadBatchExecFile() {
        // The path must come from the job.execute.file system property; an unset or empty value is
        // rejected rather than defaulted.
        String propBatExecFile = System.getProperty("job.execute.file");
        if (StringUtils.isEmpty(propBatExecFile)) {
            throw new RuntimeException("Not found Batch execution file property.");
        }

        File batShlFile = new File(propBatExecFile);
        // Existence is checked only while loading; once the path is cached, later calls return it
        // without rechecking the file.
        if (!batShlFile.exists()) {
            throw new RuntimeException("Batch execution file dose not exist.");
        }
        batExecFile = propBatExecFile;
    }

    /**
     * Batch application 폴더리스트를 조회
     * bxm-application.xml 를 취합하여 type을 check하여 BATCH 형태만 리스트업
     *
     * @return batch application list
     */
    public static List<String> getBatchApplicationList() {

        List<String> appList = new ArrayList<String>();

        // Both deployment forms sit directly under this home: one unpacked folder per application,
        // or a <name>.par archive.
        String batchAppHome = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getLoader().getApplicationHome();

        // batch home 폴더 이하의 directory list하여 출력
        File appDir = new File(batchAppHome);
        File[] appDirFiles = appDir.listFiles();
        // Each entry is either a folder deployment, whose descriptor is read from disk, or a file;
        // files not ending in .par are ignored.
        for (File findApp : appDirFiles) {
            if (findApp.isDirectory()) { // 디렉토리 배포 타입
                File bxmAppXmlFile = new File(findApp.getPath() + bxmAppFileLoc);
                if (!bxmAppXmlFile.exists()) {
                    logger.info("bxm-application.xml file dose not exits. {}", bxmAppXmlFile);
                } else {
                    // Returns null when the descriptor cannot be read or fails schema validation,
                    // so such folders are skipped without being reported.
                    BxmApplication conf = marshallApplicationDescriptor(bxmAppXmlFile);
                    if (conf != null) { // conf null 일수 있음
                        ApplicationType appType = conf.getType();
                        // batch 타입인 경우만 list에 add
                        if (ApplicationType.BATCH.equals(appType)) {
                            appList.add(findApp.getName());
                        }
                    }
                }
            } else { // .par 배포
                if (findApp.getName().endsWith(extPar)) {
                    InputStream inputStream = null;
                    try {
                        // A jar: URL reads the descriptor straight out of the archive without
                        // unpacking it, and the entry part after "!" always uses "/", e.g.
                        // jar:file:/apps/PayBatch.par!/META-INF/bxm-application.xml. A missing
                        // entry makes openStream throw an IOException, which is logged and the
                        // archive skipped.
                        URL url = new URL("jar:file:" + findApp.getPath() + "!" + unixDirSeparator + metaInf + unixDirSeparator + bxmAppConfName);
                        inputStream = url.openStream();

                        BxmApplication conf = marshallApplicationDescriptor(inputStream);
                        if (conf == null) {
                            continue;
                        }

                        ApplicationType appType = conf.getType();
                        // batch 타입인 경우만 list에 add
                        if (ApplicationType.BATCH.equals(appType)) {
                            // split takes a regex, so the dot is escaped; "PayBatch.par" yields
                            // "PayBatch", the same form a folder deployment's name has.
                            appList.add(findApp.getName().split("\\" + extPar)[0]);
                        }

                    } catch (MalformedURLException e) {
                        logger.error(e.getMessage(), e);
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(appList)) {
            // Sorting makes the result independent of the order listFiles returns, which the
            // platform does not fix.
            Collections.sort(appList);
        }

        return appList;

    }

    /**
     * Application 의 jobName(jobXmlName)을 추출한다.
     *
     * @param applciationName application 이름
     * @return job name list
     */
    public static List<String> getJobList(String applciationName) {

        List<String> jobList = new ArrayList<String>();

        String batchAppHome = BxmInstanceConfigMng.getBxmInstance().getEnvironment().getLoader().getApplicationHome();

        // When both an archive and a folder exist for the name, the archive wins and the folder is
        // never read.
        File appParLoc = new File(batchAppHome + dirSeparator + applciationName + extPar);
        File appDir = new File(batchAppHome + dirSeparator + applciationName);
        if (appParLoc.exists()) {
            JarFile jarFile = null;
            try {

                jarFile = new JarFile(appParLoc.getPath());
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Archive entry names always use "/", so unixDirSeparator is used here
                    // whatever the OS.
                    if (entryName.startsWith(metaInf + unixDirSeparator + jobs)) {
                        if (entryName.endsWith(".xml")) {
                            String[] splits = entryName.split(unixDirSeparator);
                            // Only entries exactly one level under META-INF/jobs count.
                            // "META-INF/jobs/PayJob.xml" splits into three parts and yields
                            // "PayJob", while "META-INF/jobs/sub/X.xml" gives four parts and is
                            // skipped. The name is cut at its first dot, so "a.b.xml" becomes "a".
                            if (splits != null && splits.length == 3) {
                                String jobName = splits[2].split("\\.")[0];
                                jobList.add(jobName);
                            }
                        }
                    }

                }
            } catch (MalformedURLException e) {
                logger.error(e.getMessage(), e);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (jarFile != null) {
                    try {
                        jarFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            if (!appDir.exists()){
                // When neither a .par nor a folder exists for the name, the caller gets an
                // exception rather than an empty list.
                throw new RuntimeException("Bxm applccation dose not found. Application Name : " + applciationName);
            }
            File jobsDir = new File(appDir.getPath() + jobsDirName);
            File[] listUpFiles = jobsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The dir argument is always jobsDir, whose path contains metaInfDir by
                    // construction, so in effect only the .xml suffix filters.
                    return (name.endsWith(".xml") && dir.getPath()
                            .contains(metaInfDir));
                }
            });
            for (File jobFile : listUpFiles) {
                String jobFileName = jobFile.getName();
                // The name is cut at the first dot as in the archive branch, so both deployment
                // forms give the same job name for the same file.
                String jobName = jobFileName.split("\\.")[0];
                jobList.add(jobName);
            }
        }

        if (!CollectionUtils.isEmpty(jobList)) {
            Collections.sort(jobList);
        }

        return jobList;
    }

    /**
     * Application descriptor(bxm-application.xml) 을 이용하여 BxmApplication 객체로 맵핑한다.
     *
     * @param bxmAppXmlFile
     * @return BxmApplication 객체
     */
    public static BxmApplication marshallApplicationDescriptor(File bxmAppXmlFile) {

        BxmApplication bxmApplication = null;
        InputStream inStream = null;

        // Any failure here, including a missing file, is caught and only its message logged; the
        // caller sees null.
        try {
            inStream = new FileInputStream(bxmAppXmlFile);
            bxmApplication = marshallApplicationDescriptor(inStream);
        } catch (Throwable th) {
            logger.error(th.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }

        return bxmApplication;
    }

    /**
     * The caller owns inStream: it is read here but not closed.
     */
    public static BxmApplication marshallApplicationDescriptor(InputStream inStream) {
        BxmApplication bxmApplication = null;

        if (inStream == null) {
            logger.error("InputStream is null. It needs to be checked bxm-application.xml file and batch application home directory.");
            return null;
        }

        try {
            // A new JAXB context and schema are built on every call; nothing is cached between
            // descriptors.
            JAXBContext jaxbContext = JAXBContext
                    .newInstance(Configurable.APPLICATION_JAXB_CONTEXT_CLASS);

            SchemaFactory sfac = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

            // The XSD is looked up on the thread's context class loader. If it is not found,
            // getResource returns null and newSchema fails, and the catch below turns that into a
            // null result.
            URL schemaURL = Thread.currentThread().getContextClassLoader()
                    .getResource("bxm/common/instance/config/bxm-application-1.0.xsd");
            Schema schema = sfac.newSchema(schemaURL);

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // With the schema set, a descriptor that does not validate makes unmarshal throw, so
            // an invalid file yields null rather than a partly filled object.
            unmarshaller.setSchema(schema);

            bxmApplication = (BxmApplication) unmarshaller.unmarshal(inStream);
        } catch (Throwable th) {
            // Only the message is logged, without the stack trace, and null is returned for any
            // error.
            logger.error(th.getMessage());
        }

        return bxmApplication;
    }

    /**
     * Refreshes jobInfos from appHome. Unlike getBatchApplicationList it reads no descriptors, so
     * every folder with a META-INF/jobs directory and every *Batch.par archive counts.
     */
    public static void listUpBatchXml(String appHome) {

        // batch home 폴더 이하의 directory open하여 list-up

        File appDir = new File(appHome);

        File[] appDirFiles = appDir.listFiles(); // list files or directory
        for (File findFile : appDirFiles) {
            if (findFile.isDirectory()) {
                // Folder deployments have no modification check and are never cleared here; they
                // are rescanned on every call.
                File appJobsDir = new File(findFile.getPath() + jobsDirName); // jobs directory list check
                if (appJobsDir.exists()) { // jobs 폴더가 존재 할 때

                    // Filter만 .xml 인것 그 외 문서 제외
                    File[] jobXmlFiles = appJobsDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".xml");
                        }
                    });
                    for (File xmlFile : jobXmlFiles) {
                        String jobName = xmlFile.getName().split("\\.")[0];
                        // The first registration wins: a job name that is already mapped, from any
                        // application, is neither replaced nor reported in the folder case. The
                        // stored value is the folder name.
                        if (!jobInfos.containsKey(jobName)) {
                            jobInfos.put(jobName, findFile.getName());
                        }
                    }
                }
            } else {
                // Only archives whose name ends in "Batch.par" are scanned; other .par files are
                // ignored.
                if (findFile.getName().endsWith(extPar) && findFile.getName().endsWith("Batch.par")) {
                    // changed the modified information check
                    if (jobModifyInfo.containsKey(findFile.getName())) {
                        long saveModifiedInfo = jobModifyInfo.get(findFile.getName());
                        long currentModifiedInfo = findFile.lastModified();
                        // if louded jarFile's modified time is same with last time,
                        // not need process further
                        if (saveModifiedInfo == currentModifiedInfo) {
                            logger.debug("same last modified time : {}/{}", findFile.getName(), findFile.lastModified());
                            continue;
                        } else {
                            logger.debug("different last modified time : {}/{}", findFile.getName(), findFile.lastModified(),
                                    jobModifyInfo.get(findFile.getName()));
                            jobModifyInfo.put(findFile.getName(), currentModifiedInfo);
                        }

                    } else {
                        jobModifyInfo.put(findFile.getName(), findFile.lastModified());
                    }

                    // Drops this application's previous jobs before rereading, so jobs removed
                    // from the archive disappear from the map. The key is the file name up to its
                    // first dot ("PayBatch.par" gives "PayBatch"), the same value stored below.
                    clearJobInfoByApplication(findFile.getName().split("\\.")[0]);

                    JarInputStream inStream = null;
                    JarEntry je = null;
                    try {
                        // JarInputStream walks the entries in sequence, so the archive is read in
                        // one pass without opening a JarFile.
                        inStream = new JarInputStream(new FileInputStream(findFile));
                        while ((je = inStream.getNextJarEntry()) != null) {
                            String filePath = je.getName();
                            if (!je.isDirectory()) { // is directory가 false일때만 수행한다
                                if (filePath.endsWith(".xml") && filePath.startsWith("META-INF/jobs/")) { // META-INF/jobs/*.xml only
                                    String[] splits = filePath.split("/");
                                    if (splits != null && splits.length == 3) {
                                        String jobName = splits[2].split("\\.")[0];
                                        // A job name already held by another application or by a
                                        // folder deployment is kept and the clash logged; this
                                        // archive's copy is ignored.
                                        if (!jobInfos.containsKey(jobName)) {
                                            jobInfos.put(jobName, findFile.getName().split("\\.")[0]);
                                            jobXmlFileTime.put(jobName, je.getTime());
                                        } else {
                                            logger.error(
                                                    "Duplication File Error : Job(Batch) Name[{}.xml] , Application Name [{}]",
                                                    jobName, findFile.getName());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        logger.error("File[{}] Not Found. Error Message : {} ", findFile.getName(), e.getMessage());
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        try {
                            if (inStream != null) {
                                inStream.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    public static void clearJobInfoByApplication(String application){
        // A null or empty name returns at once, so nothing is removed.
        if (StringUtils.isEmpty(application)) { return ; }
        if (jobInfos.size()>0) {
            for (String key: jobInfos.keySet()) {
                // Entries are compared by value, so every job mapped to this application is
                // removed, whichever archive or folder registered it.
                if ( application.equals(jobInfos.get(key))){
                    jobInfos.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a job that listUpBatchXml has not registered.
     */
    public static String getApplicationName(String jobId) {

        String applicationName = null;

        if (jobInfos.containsKey(jobId)) {
            applicationName = jobInfos.get(jobId);
        }

        return applicationName;
    }

    /**
     * Returns true when a matching batch process appears alive. With pidNHost such as
     * "12345@host01", pid 12345 is looked up under /proc; with a blank pidNHost a non-numeric
     * placeholder is used, so the /proc check fails and the jobId branch runs. logging only
     * controls the warning when a process is found.
     */
    public static boolean isExistProcess(String pidNHost, String jobId, boolean logging) {
        boolean isExistProcess = false;

        // batch 실행 pid 존재 여부
        String pid = null;
        // if job is running not daemon job, only unix start-up job..
        if (StringUtils.hasText(pidNHost)) {
            pid = pidNHost.split("@")[0];
        } else {
            pid = "_999999_"; // set invalid pid
        }
        File pidFile = new File("/proc/" + pid);
        if (pidFile.exists()) {
            // The process is presumed alive once /proc has the pid. Only ps output that parses as
            // a count of 0 turns this to false, so an exception or unparsable output keeps true.
            isExistProcess = true;
            BufferedReader bufferedReader = null;
            BufferedReader errorStream = null;
            try {
                // pid is passed as a positional argument ($1) so the shell never parses it as code
                String[] command = new String[5];
                command[0] = "sh";
                command[1] = "-c";
                // Counts ps lines that contain "jobname" and the pid surrounded by spaces,
                // excluding the grep process itself; awk leaves just the number, e.g. "1".
                command[2] = "ps -ef | grep jobname | grep -v \"grep jobname\" | grep \" $1 \" | wc -l | awk {'print $1'} ";
                // This word becomes $0 for the script, and pid becomes $1.
                command[3] = "sh";
                command[4] = pid;

                Process process = Runtime.getRuntime().exec(command);

                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str = "";
                String line = "";
                // All output lines are concatenated; since the pipeline ends in awk, this is
                // normally a single count such as "0" or "2".
                while ((str = bufferedReader.readLine()) != null) {
                    line += str;
                }

                errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((str = errorStream.readLine()) != null) {
                    logger.warn(str);
                }
                process.waitFor();

                if (StringUtils.isDigit(line)) {
                    if (line.equals("0")) {
                        // 없을 경우
                        isExistProcess = false;
                    } else {
                        // 한개이상 있을 경우
                        isExistProcess = true;
                        if (logging) {
                            logger.warn("(WARN) batch process check is need. pid : {} ", pidNHost);
                        }
                    }
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                try {
                    if (bufferedReader != null)
                        bufferedReader.close();
                } catch (Exception e) {
                }
            }
        } else {
            // No /proc entry exists for the pid, so ps is searched for the job id instead,
            // starting from false.
            BufferedReader bufferedReader = null;
            BufferedReader errorStream = null;

            try {
                // jobId is passed as a positional argument ($1) so the shell never parses it as code
                String[] command = new String[5];
                command[0] = "sh";
                command[1] = "-c";
                // Matches "=<jobId> " in a ps line, i.e. the id appearing as an option value
                // followed by a space.
                command[2] = "ps -ef | grep jobname | grep -v \"grep jobname\" | grep \"=$1 \" | wc -l | awk {'print $1'} ";
                command[3] = "sh";
                command[4] = jobId;

                Process process = Runtime.getRuntime().exec(command);

                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str = "";
                String line = "";
                while ((str = bufferedReader.readLine()) != null) {
                    line += str;
                }

                errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((str = errorStream.readLine()) != null) {
                    logger.warn(str);
                }

                process.waitFor();

                if (StringUtils.isDigit(line)) {
                    if (line.equals("0")) {
                        // 없을 경우
                        isExistProcess = false;
                    } else {
                        // 한개이상 있을 경우
                        isExistProcess = true;
                        if (logging) {
                            logger.warn("(WARN) Daemon batch process check is need. Daemon Job Id : {} ", jobId);
                        }
                        // When the job id is still found in ps, the job is passed to
                        // BxmBatchInfoMngDao.updateErrFailDaemonBatchJob as well as true being
                        // returned.
                        BxmBatchInfoMngDao.updateErrFailDaemonBatchJob(jobId);
                    }
                } else {
                    // 파싱이 안될 경우 no process으로 간주한다.
                    isExistProcess = false;
                }

            } catch (Exception e) {
                // An exception leaves the result false in this branch, the opposite of the pid
                // branch.
                logger.error(e.getMessage(), e);
            } finally {
                try {
                    if (bufferedReader != null)
                        bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }

        return isExistProcess;

    }
}
