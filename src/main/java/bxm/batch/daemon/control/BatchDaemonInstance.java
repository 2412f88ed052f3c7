package bxm.batch.daemon.control;

import bxm.batch.daemon.datasource.ManageBatchDaemonInfo;
import bxm.batch.daemon.utils.BatchFileUtils;
import bxm.common.util.SystemUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 1 daemon thread.
 * 시작, 종료 로직 처리.
 * </pre>
 *
 * BatchDaemonInstance.java
 * <pre>
 * bxm.batch.daemon.control
 *    |_ BatchDaemonInstance.java
 * </pre>
 *
 *  daemon instance
 *
 */
public class BatchDaemonInstance extends Thread implements DaemonControl {

    /** daemon logger */
    private static final Logger logger = LoggerFactory.getLogger(BatchDaemonInstance.class);

    /** daemon instance name */
    public static final String DAEMON_NAME = "bxm-batch-daemon";

    /**
     * Name that getInstanceName returns once the instance runs as a file receiver.
     */
    public static final String FILE_SERVER_NAME = "bxm-file-receiver";

    /** single instance */
    private static DaemonControl daemon;

    /** daemon run continue boolean */
    private volatile boolean isContinue = true;

    /**
     * Set by waitDaemon after its wait loop ends; endDaemon keeps logging while it is true.
     */
    private boolean isCheck = false;

    /** daemon start boolean */
    private boolean isStart = false;

    /** daemon prestop boolean */
    private boolean isPreStop = false;

    /** daemon receiver server boolean */
    private boolean isReceiver = false;

    /** generate instance uuid */
    private String uuid;

    /** instance name */
    private String name = DAEMON_NAME;

    /** daemon instance execute as master mode */
    private boolean isMaster;

    /** daemon instance execute as slave mode */
    private boolean isSlave;


    /**
     * 인스턴스 생성을 방지하기 위한 설정
     */
    protected BatchDaemonInstance() {
    }

    /**
     * BatchDaemonInstance
     *
     * @return BatchDaemonInstance single instance
     */
    public static DaemonControl getInstance() {
        // The first call creates the class named by daemon.main. On failure the field stays null
        // and a later call tries again.
        synchronized (BatchDaemonInstance.class) {
            if (daemon == null) {
                try {
                    daemon = BatchDaemonProcess.getDaemonInstance();
                }
                catch (Throwable th) {
                    throw new RuntimeException("Batch daemon instance creation failed.", th);
                }
            }
        }
        return daemon;
    }

    /**
     * siftware daemon init.
     * 이곳에서 MBeanServer 생성 및 instance 등록
     *
     * @param isMaster true - master, false - slave
     */
    @Override
    public void prepareDaemon(boolean isMaster, boolean isReceiver) {
        try {
            // The uuid is created first; the shutdown hook only deregisters an instance that has a
            // uuid.
            uuid = SystemUtils.generateGUID();
            // Exactly one of isMaster and isSlave becomes true, receivers included.
            if (isMaster) {
                this.isMaster = true;
            }
            else {
                this.isSlave = true;
            }
            this.isReceiver = isReceiver;
            if (!isReceiver) {
                // The batch exec file is looked up only for the batch daemon; receivers skip it.
                BatchFileUtils.getBatchExecFile();
            }
            // Any failure in these steps is rethrown unchecked, which sends main down its failure
            // path.
            BatchDaemonProcess.createMBeanServer(isMaster, isReceiver);
            ManageBatchDaemonInfo.registerBatchDaemonInstance(isReceiver);
        }
        catch (Throwable th) {
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * siftware daemon start.
     * daemon 이 Thread 를 상속 받으므로 start 호출 시 서비스를 수행한다.
     */
    @Override
    public void startDaemon() {
        // Thread.start may run only once, and setDaemon must come before it. As a daemon thread it
        // does not keep the JVM alive, so main blocks in waitDaemon.
        if (!isStart) {
            logger.info("Batch daemon start...");
            // Daemon 으로 만듦.
            this.setDaemon(true);
            // instance.run() 이 수행된다.
            this.start();
            isStart = true;
        }
        else {
            logger.warn("Already start daemon...");
        }
    }

    /**
     * siftware daemon end
     * <pre>
     * MBeanServer 를 정지한다.
     * </pre>
     */
    @Override
    public void endDaemon() {
        // setPreStop(true) must be called first; otherwise this throws.
        if (BatchDaemonProcess.isPreStop()) {
            // MBeanServer 해제
            BatchDaemonProcess.stopMBeanServer();
            // 서비스 정지.
            this.isContinue = false;

            // Clearing isContinue ends waitDaemon's loop within about one second.
            while (isCheck) {
                logger.info("Batch daemon end...");
            }
            // The file server exists only after createFileReceiver has run.
            if (BatchDaemonProcess.getDaemonFileServer() != null) {
                BatchDaemonProcess.getDaemonFileServer().stopFileServer();
            }
        }
        else {
            throw new RuntimeException("not called prestop.");
        }
    }

    /**
     * Agent 가 죽지 않도록 현재 Thread 를 무한 loop 에 빠지게 한다.
     */
    @Override
    public void waitDaemon() {
        if (isStart) {
            // Polls once per second. Interrupts are swallowed, so only isContinue turning false
            // ends the wait.
            while (isContinue) {
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e) {}
            }
            isCheck = true;
        }
    }

    /**
     * Thread.sleep 을 하지 않는 이유.
     * <pre>
     * 다른 Thread 의 정보를 전달 받기 위해서는 연속적으로 체크 하는게 좋다.
     * </pre>
     */
    @Override
    public void run() {

        // Calls runDaemon with no pause. An exception thrown from it ends this thread.
        while (true) {
            BatchDaemonProcess.runDaemon();
        }
    }

    /**
     * agent 의 고유 ID 를 생성.
     *
     * @return GUID
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * agent instance name
     *
     * @return agent name
     */
    @Override
    public String getInstanceName() {
        // Receivers report FILE_SERVER_NAME; all others report DAEMON_NAME.
        if (isReceiver) {
            name = FILE_SERVER_NAME;
        }
        return name;
    }

    /**
     * agent instane master mode.
     *
     * @return true - master, false - slave
     */
    @Override
    public boolean isMaster() {
        return isMaster;
    }

    /**
     * agent instane slave mode.
     *
     * @return true - slave, false - master
     */
    @Override
    public boolean isSlave() {
        return isSlave;
    }

    /**
     * agent instane preStop 상태를 반환한다.
     * daemon stop 을 하기 전 체크 하고자 할 때
     *
     * @return is preStop
     */
    @Override
    public boolean isPreStop() {
        return isPreStop;
    }

    /**
     * agent istance preStop 상태를 셋팅한다.
     * daemon stop 시 해당 메소드를 호출한다.
     * preStop 호출이 없는 상태가 종료하려면
     * 예외를 발생 시킨다.
     *
     * @param isPreStop daemon end flag.
     */
    @Override
    public void setPreStop(boolean isPreStop) {
        this.isPreStop = isPreStop;
    }

    @Override
    public boolean isReceiver() {
        return isReceiver;
    }


}
