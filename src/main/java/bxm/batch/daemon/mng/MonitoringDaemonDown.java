/*
 * Command-line tool that asks the daemon batch management daemon on this host to shut down. main
 * accepts only -stop or -stopall, and daemonBatchDown connects to the master management port on
 * localhost, giving up after two seconds. With -stopall it first locks batch start and calls
 * restartDaemonBatch, and in every case it then sends downRequest. Any failure is logged with the
 * port and rethrown as IllegalStateException. MonitoringDaemonCommand also calls it with downFlag
 * false, so the caller's JVM keeps running.
 */
package bxm.batch.daemon.mng;

import bxm.batch.daemon.jmx.MBeanServerMng;
import bxm.batch.daemon.mng.jmx.DaemonInfo;
import bxm.batch.daemon.mng.jmx.DaemonInfoMBean;
import bxm.common.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringDaemonDown {

  private static Logger logger = LoggerFactory.getLogger(MonitoringDaemonDown.class);

  /**
   * Only the first argument is checked against these two options; further arguments are ignored.
   */
  private static String OPT_STOP = "-stop";
  private static String OPT_STOP_ALL = "-stopall";

  public static void main(String[] args) throws IOException {

    boolean isOptCheck = false;
    String opt = null;
    if (args != null && args.length != 0) {
      opt = args[0];

      if (OPT_STOP.equals(opt) || OPT_STOP_ALL.equals(opt)) {
        isOptCheck = true;
      }
    }
    // Rejects a missing or unknown option with exit status 1 before any connection is tried.
    if (!isOptCheck) {
      System.err.println(" Invalid Argument");
      System.err.println(" Usage : $SHELLNM option[ -stop/-stopall ]");
      System.exit(1);
    }

    MonitoringDaemonDown daemonDown = new MonitoringDaemonDown();
    daemonDown.daemonBatchDown(true, opt);
  }

  /**
   * Batch Daemon Daemon Down
   */
  public void daemonBatchDown(boolean downFlag) {
    // With no option this sends the plain down request and skips the -stopall steps.
    daemonBatchDown(downFlag, null);
  }
  public void daemonBatchDown(boolean downFlag, String opt) {
    boolean isStopRequest = false;

    logger.info("===============================================================================");
    logger.info("= Daemon Batch Daemon Stop Start ");
    logger.info("===============================================================================");

    JMXConnector jmxConnector = null;
    ExecutorService executorService = null;
    try {
      // Targets the master management port only (40001 unless the property sets another base).
      MBeanServerMng.getInstance().loadDaemonBatchMngPort(true);

      ObjectName objectName = new ObjectName(MBeanServerMng.daemonMbeanObjName);
      String serviceUrl =  "service:jmx:rmi:///jndi/rmi://localhost:" + MBeanServerMng.getInstance().getDaemonCurrentPort() + "/batchDaemon";
      final JMXServiceURL address = new JMXServiceURL(serviceUrl);

      // Connect on a separate thread so an unreachable daemon fails after a 2 second timeout
      executorService = Executors.newSingleThreadExecutor();
      Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>() {

        @Override
        public JMXConnector call() throws Exception {
          // Connects with a null environment.
          return JMXConnectorFactory.connect(address, null);
        }
      });
      // Throws TimeoutException if the connection is not ready within 2000 ms. The outer catch
      // then turns it into IllegalStateException, and shutdownNow in finally interrupts the worker
      // thread.
      jmxConnector = future.get(2000L, TimeUnit.MILLISECONDS);
      // JMXConnectorFactory.connect already returns a connected connector, and calling connect
      // again on a connected connector has no effect.
      jmxConnector.connect();


      MBeanServerConnection mBeanServerConnection = jmxConnector.getMBeanServerConnection();
      DaemonInfoMBean bean =
            JMX.newMBeanProxy(mBeanServerConnection, objectName, DaemonInfoMBean.class, true);

      isStopRequest = true;
      // Locks batch start before asking for the restart of all daemon batches, then falls through
      // to the same down request as -stop.
      if (StringUtils.hasText(opt) && OPT_STOP_ALL.equals(opt)) {
        bean.lockStartBatch();
        bean.restartDaemonBatch();
      }
      logger.info("-------------------------------------------------------------------------------");
      logger.info("- Daemon Stop Request : {}", serviceUrl);
      logger.info("-------------------------------------------------------------------------------");
      bean.downRequest();
    } catch (Exception e) {
      logger.error("Check Port : {}, Exception Message : {} ", MBeanServerMng.getInstance().getDaemonCurrentPort(), e.getMessage());
      // Wrapping the failure makes the exception reach the caller, as in MonitoringDaemonCommand's
      // handler.
      throw new IllegalStateException(e);
    } finally {
      if (jmxConnector != null) {
        try {
          jmxConnector.close();
        } catch (Exception ie) {
        }
      }
      if (executorService != null) {
        try {
          executorService.shutdownNow();
        } catch (Exception rie) {
        }
      }
    }

    if (isStopRequest == false) {
      logger.info("-------------------------------------------------------------------------------");
      logger.info("- Daemon Batch Daemon not Found..");
      if (StringUtils.hasText(opt) && OPT_STOP_ALL.equals(opt)) {
        logger.info("- Daemon Batch Deploy Flag(true) Update.. Daemon Batch will be down.");
        DaemonInfo daemonInfo = new DaemonInfo();
        daemonInfo.restartDaemonBatch();
      }
      logger.info("-------------------------------------------------------------------------------");
    }
    logger.info("===============================================================================");
    logger.info("= Daemon Batch Daemon Stop End");
    logger.info("===============================================================================");

    // Only the command-line entry passes true and ends the JVM with status 0. A caller passing
    // false keeps running after the request.
    if (downFlag) {
      System.exit(0);
    }
  }
}
