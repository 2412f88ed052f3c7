/*
 * Static facade over the process-wide DaemonControl and MBeanServerMng singletons. The entry point
 * uses it to prepare, start, wait on, stop and end the daemon, and the daemon thread's loop calls
 * runDaemon over and over. The DaemonControl, DaemonRun and ExecuteBatch classes are loaded by
 * name from system properties through the context class loader, each with a default. daemonControl
 * is created during this class's static initialisation through a call back into getDaemonInstance,
 * so the daemon.main name fields must stay declared above it. stopDaemon reaches this host's
 * instances over JMX in two passes.
 */
package bxm.batch.daemon.control;

import bxm.batch.daemon.datasource.FrmInstanceInfo;
import bxm.batch.daemon.datasource.ManageBatchDaemonInfo;
import bxm.batch.daemon.file.DaemonFileServer;
import bxm.batch.daemon.jmx.BatchDaemonMBean;
import bxm.batch.daemon.jmx.MBeanServerMng;
import bxm.batch.daemon.run.BatchDaemonRun;
import bxm.batch.daemon.run.DaemonRun;
import bxm.batch.daemon.run.ExecuteBatch;
import bxm.batch.daemon.run.ExecuteBatchJob;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.CollectionUtils;
import bxm.common.util.StringUtils;

import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * daemon 의 전반적인 전략 처리를 담당한다.
 * Server Stop 인스턴스 정보 유지.
 * MBeanServer 관리.
 *
 */
public class BatchDaemonProcess {


    /** daemon process logger */
    private static final Logger logger = LoggerFactory.getLogger(BatchDaemonProcess.class);

    /** Daemon class name */
    private static final String DAEMON_MAIN_INSTANCE_NAME = BatchDaemonInstance.class.getName();

    /** Daemon class name property */
    private static final String DAEMON_MAIN_PROP_NAME = "daemon.main";

    /**
     * Resolved like daemon.main: the daemon.run property names the DaemonRun class, and this
     * default applies when the property is empty or unset.
     */
    private static final String DAEMON_RUN_INSTANCE_NAME = BatchDaemonRun.class.getName();
    private static final String DAEMON_RUN_PROP_NAME = "daemon.run";

    /** DaemonControl instance(single object) */
    private static DaemonControl daemonControl = BatchDaemonInstance.getInstance();

    /** MBeanServer instance(single object) */
    private static MBeanServerMng mBeanServerMng = MBeanServerMng.getInstance();

    /** Daemon File Server */
    private static DaemonFileServer daemonFileServer = null;

    // Shutdown hook - graceful 한 종료를 위해.
    // status down
    static {
        // Registered when this class is first initialised. The hook deletes this instance's record
        // only once a uuid exists, meaning after prepareDaemon, and drops any exception.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    if (StringUtils.hasText(getUuid())) {
                        ManageBatchDaemonInfo.removeCurrentBatchDaemonInstance();
                    }
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * DaemonControl 프로세스 입장에서 DaemonInstance 를 생성하고.
     * 종료, 시작 과 관련한 물리적인 부분을 모두 담당한다.
     *
     * @param isMaster true - master, false - slave
     */
    public static void prepareDaemon(boolean isMaster, boolean isReceiver) {
        // daemon instance 의 prepare 로직 수행.
        daemonControl.prepareDaemon(isMaster, isReceiver);
    }

    /**
     * Daemon start 한다.
     */
    public static void startDaemon() {
        // The default instance marks itself as a JVM daemon thread and starts it once; later calls
        // only log a warning.
        daemonControl.startDaemon();
    }

    /**
     * daemon 종료 시까지 대기한다.
     */
    public static void waitDaemon() {
        // With the default instance this polls once a second until endDaemon clears its run flag;
        // it returns at once if the daemon was never started.
        daemonControl.waitDaemon();
    }

    /**
     * MBeanServer stop 을 처리한다.
     */
    public static void endDaemon() {
        // With the default instance this stops the MBean server, clears the flag that waitDaemon
        // polls and stops any file server.
        daemonControl.endDaemon();
    }

    /**
     * 현재 인스턴스 생성시 생성된 uuid 값
     * @return uuid
     */
    public static String getUuid() {
        return daemonControl.getUuid();
    }

    public static String getInstanceName() {
        return daemonControl.getInstanceName();
    }

    public static boolean isMaster() {
        return daemonControl.isMaster();
    }

    public static boolean isSlave() {
        return daemonControl.isSlave();
    }

    public static void createMBeanServer(boolean isMaster, boolean isReceiver) {
        mBeanServerMng.createMBeanServer(isMaster, isReceiver);
    }

    public static String getServiveUrl() {
        return mBeanServerMng.getServiveUrl();
    }

    public static void stopMBeanServer() {
        mBeanServerMng.serverStop();
    }

    /**
     * Must be set true before endDaemon, because the default endDaemon throws otherwise.
     */
    public static void setPreStop(boolean isPreStop) {
        daemonControl.setPreStop(isPreStop);
    }
    public static boolean isPreStop() {
        return daemonControl.isPreStop();
    }

    public static int getStandartPort() {
        return mBeanServerMng.getStandartPort();
    }

    /**
     * Each call loads and instantiates a fresh DaemonRun, so no state carries between iterations
     * of the daemon thread's loop.
     */
    public static void runDaemon() {
        DaemonRun daemonRun = null;
        try {
            daemonRun = getDaemonRunInstance();
        }
        catch (Throwable th) {
            throw new RuntimeException("Batch daemon run instance creation failed.", th);
        }

        daemonRun.runDaemon();
    }

    public static void stopDaemon() {
        try {
            List<FrmInstanceInfo> frmInstanceInfos = ManageBatchDaemonInfo.getFrmInstanceInfo(BatchDaemonUtils.getHostName(), isMaster(), true, false);
            // No matching instance means there is nothing to contact, so the method returns
            // without any JMX call.
            if (CollectionUtils.isEmpty(frmInstanceInfos)) {
                return;
            }

            // False during the first pass, which sends preStop to every instance; it then flips to
            // true, the second pass sends stop, and the loop breaks. So the list is walked exactly
            // twice.
            boolean loopStop = false;
            while (true) {
                for (FrmInstanceInfo frmInstanceInfo : frmInstanceInfos) {

                    JMXConnector jmxConnector = null;
                    try {
                        jmxConnector = BatchJmxUtils.getJMXConnector(frmInstanceInfo.getMgmtServiceUrl());

                        // daemon jmx invoke.
                        BatchDaemonMBean batchDaemonMBean = null;

                        // An instance without a connector is skipped. Each connector is closed
                        // after its call, and a failure on one instance moves on to the next.
                        if (jmxConnector != null) {
                            MBeanServerConnection mBeanServerConnection = jmxConnector.getMBeanServerConnection();
                            // The true argument makes the proxy also implement
                            // NotificationEmitter.
                            batchDaemonMBean = JMX.newMBeanProxy(mBeanServerConnection, new ObjectName("batchDaemon:name=batchDaemon"), BatchDaemonMBean.class, true);

                            // 첫 번째 순회에서 preStop, 두 번째 순회에서 stop 을 요청한다.
                            if (!loopStop) {
                                logger.debug("Stop request.... {}", frmInstanceInfo);
                                batchDaemonMBean.preStop();
                            }
                            else {
                                batchDaemonMBean.stop();
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        if (jmxConnector != null) {
                            try {
                                jmxConnector.close();
                            }
                            catch (Exception e1) {}
                        }
                    }
                }
                if (loopStop) {
                    break;
                }
                else {
                    loopStop = true;
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void createFileReceiver() {
        synchronized (BatchDaemonProcess.class) {
            if (daemonFileServer == null) {
                // The receiver listens two above the MBean server's standard port, so 9000 gives
                // 9002. run is called on the current thread, and the lock ensures only one server
                // is created.
                daemonFileServer = new DaemonFileServer(getStandartPort() + 2);
                daemonFileServer.run();
            }
        }

    }

    public static DaemonFileServer getDaemonFileServer() {
        return daemonFileServer;
    }

    public static boolean isReceiver() {
        return daemonControl.isReceiver();
    }

    public static String getDownloadDirectory() {
        String downloadDir = System.getProperty("daemon.file.downdir");
        // An unset or empty daemon.file.downdir fails here instead of returning a blank path.
        if (StringUtils.isEmpty(downloadDir)) {
            throw new RuntimeException("File download directory propery is null or empty.");
        }
        return downloadDir;
    }

    /**
     * system property daemon.main 클래스명을 이용하여. instance 생성.
     * 각 서비스 별 Daemon 인스턴스 생성
     * @return DaemonControl instance
     *
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    protected static DaemonControl getDaemonInstance()
            throws ClassNotFoundException
                    , InstantiationException
                    , IllegalAccessException {

        String daemonMainClassName;

        // An empty or unset daemon.main selects BatchDaemonInstance.
        if (StringUtils.isEmpty(System.getProperty(DAEMON_MAIN_PROP_NAME))) {
            daemonMainClassName = DAEMON_MAIN_INSTANCE_NAME;
        }
        else {
            daemonMainClassName = System.getProperty(DAEMON_MAIN_PROP_NAME);
        }

        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(daemonMainClassName);

        @SuppressWarnings("unchecked")
        Class<DaemonControl> daemonClazz = (Class<DaemonControl> ) clazz;

        // Needs an accessible no-argument constructor. The default's constructor is protected,
        // which works only because this class shares its package. A named class that does not
        // implement DaemonControl fails with ClassCastException here.
        return daemonClazz.newInstance();
    }

    protected static DaemonRun getDaemonRunInstance()
            throws InstantiationException
            , IllegalAccessException
            , ClassNotFoundException {

        String daemonRunClassName = null;

        if (StringUtils.isEmpty(System.getProperty(DAEMON_RUN_PROP_NAME))) {
            daemonRunClassName = DAEMON_RUN_INSTANCE_NAME;
        }
        else {
            daemonRunClassName = System.getProperty(DAEMON_RUN_PROP_NAME);
        }


        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(daemonRunClassName);

        @SuppressWarnings("unchecked")
        Class<DaemonRun> daemonClazz = (Class<DaemonRun> ) clazz;

        return daemonClazz.newInstance();
    }

    public static ExecuteBatch getExecuteBatch()
            throws InstantiationException
            , IllegalAccessException
            , ClassNotFoundException {

        String executeBatchClassName = null;

        // The job.execute.batch property overrides ExecuteBatchJob, loaded and instantiated the
        // same way as the daemon classes.
        if (StringUtils.isEmpty(System.getProperty("job.execute.batch"))) {
            executeBatchClassName = ExecuteBatchJob.class.getName();
        }
        else {
            executeBatchClassName = System.getProperty("job.execute.batch");
        }

        Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(executeBatchClassName);

        @SuppressWarnings("unchecked")
        Class<ExecuteBatch> daemonClazz = (Class<ExecuteBatch> ) clazz;

        return daemonClazz.newInstance();
    }
}
