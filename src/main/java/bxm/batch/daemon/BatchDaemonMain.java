/*
 * Reads at most one mode argument into static flags, then drives BatchDaemonProcess. A normal run
 * prepares the daemon, starts it and blocks until it ends. Receiver mode prepares the daemon and
 * then runs a file receiver instead. Stop mode sets pre-stop and asks the registered instances on
 * this host to stop. Any exception is logged, pre-stop is set and the daemon is ended.
 */
package bxm.batch.daemon;

import bxm.batch.daemon.control.BatchDaemonProcess;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Batch system 다중 Daemon 을 지원한다.
 * </pre>
 *
 * BatchDaemonMain.java
 * <pre>
 * bxm.batch.daemon
 *    |_ BatchDaemonMain.java
 * </pre>
 *
 *  daemon start invoke main method -master, -slave, -start
 *
 */
public class BatchDaemonMain {

    /** Daemon logger */
    private static final Logger logger = LoggerFactory.getLogger(BatchDaemonMain.class);

    public static final String ARG_MASTER_MODE = "-master";
    public static final String ARG_SLAVE_MODE = "-slave";
    public static final String ARG_START_MODE = "-start";
    private static final String ARG_STOP = "-stop";
    private static final String ARG_RECEIVE_SERVER = "-receiver";

    /**
     * Written only by argumentsCheck. With no argument, isMaster becomes true and the other two
     * flags stay false.
     */
    private static boolean isMaster = false;
    private static boolean isStop = false;
    private static boolean isReceiver = false;

    /**
     * daemon main
     *
     * @param args [-master | -slave | -start | -stop | -receiver]
     */
    public static void main(String[] args) {

        logger.info("Daemon start!!!");
        try {

            argumentsCheck(args);

            if (!isStop) {
                BatchDaemonProcess.prepareDaemon(isMaster, isReceiver);
                // Receiver mode never starts the daemon thread or waits on it; createFileReceiver
                // runs the file server on this thread instead.
                if (!isReceiver) {
                    BatchDaemonProcess.startDaemon();
                    BatchDaemonProcess.waitDaemon();
                }
                else {
                    BatchDaemonProcess.createFileReceiver();
                }
            }
            else {
                // In stop mode this process only sends pre-stop and then stop, over JMX, to the
                // instances registered for this host.
                BatchDaemonProcess.setPreStop(true);
                BatchDaemonProcess.stopDaemon();
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            // endDaemon throws unless pre-stop is set, so the flag must be set first; an exception
            // from endDaemon itself is not caught here.
            BatchDaemonProcess.setPreStop(true);
            BatchDaemonProcess.endDaemon();
        }
        logger.info("Daemon end!!!");
    }

    /**
     * input server mode(master, slave) parameter check.
     *
     * @param args
     */
    private static void argumentsCheck(String[] args) {

        logger.info("Input Argument : {}", BatchDaemonUtils.arrayToString(args));
        // More than one argument is rejected; zero or one passes.
        if (args.length > 1 ) {
            throw new IllegalArgumentException(String.format("Invalid argument count[{%d}]. At least 1 argument needs to be input.", args.length));
        }

        // No argument or an empty one means master, as do -master and -start. -slave, -stop and
        // -receiver leave isMaster false.
        if (args.length == 0 || StringUtils.isEmpty(args[0])) {
            isMaster = true;
        }
        else {
            String arg = args[0];
            if (ARG_MASTER_MODE.equals(arg)) {
                isMaster = true;
            }
            else if (ARG_SLAVE_MODE.equals(arg)) {
                isMaster = false;
            }
            else if (ARG_STOP.equals(arg)) {
                isStop = true;
            }
            else if (ARG_RECEIVE_SERVER.equals(arg)) {
                isReceiver = true;
            }
            else if (ARG_START_MODE.equals(arg)) {
                isMaster = true;
            }
            else {
                throw new IllegalArgumentException(String.format("Invalid argument[{%s}]. ", BatchDaemonUtils.arrayToString(args)));
            }
        }
        if (!isStop) {
            if (!isReceiver) {
                logger.info(">>> is master ?? : {}", isMaster);
            }
            else {
                logger.debug("file receiver start....");
            }
        }
    }
}
