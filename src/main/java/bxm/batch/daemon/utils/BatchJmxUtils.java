/*
 * Checks and obtains JMX connections to batch daemons whose management service URL comes from
 * FrmInstanceInfo. Each connect runs JMXConnectorFactory.connect on a throwaway single-thread
 * executor and waits at most 2000 ms, and shutdownNow then interrupts any attempt still pending,
 * so an unreachable host cannot hang the caller. jobRunnerCheck only probes and closes the
 * connection, getJMXConnector hands an open connector to its caller, and getBatchDaemonMBean wraps
 * that connector in a proxy for the daemon MBean.
 */
package bxm.batch.daemon.utils;

import bxm.batch.daemon.datasource.FrmInstanceInfo;
import bxm.batch.daemon.jmx.BatchDaemonMBean;
import bxm.common.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.ServiceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchJmxUtils {
    private static Logger logger = LoggerFactory.getLogger(BatchJmxUtils.class);

    /**
     * frmInstance에 management service url이 있으면 JMX 연결로 데몬 기동 여부를 체크한다.
     * url이 없으면 기동 중으로 간주한다.
     * @param frmInstance
     * @return 기동 여부
     */
    public static boolean daemonCheck(FrmInstanceInfo frmInstance) {
        // Starts true, so an instance with no management URL counts as running and no connection
        // is attempted.
        boolean isRunning = true;
        if (StringUtils.hasText(frmInstance.getMgmtServiceUrl())) {
            isRunning = jobRunnerCheck(frmInstance.getMgmtServiceUrl());
        }

        return isRunning;
    }

    /**
     * Batch monitoring jmx connection check to MBeanServer
     *
     * @param serviceUrl
     * @return boolean
     */
    public static boolean jobRunnerCheck(String serviceUrl) {
        JMXConnector connector = null;
        ExecutorService executorService = null;
        final JMXServiceURL url;
        boolean isRunning = true;
        try {
            url = new JMXServiceURL(serviceUrl);
            executorService = Executors.newSingleThreadExecutor();
            // connect runs on the executor so the wait below can be bounded; this factory call
            // takes no timeout parameter.
            Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>() {
                @Override
                public JMXConnector call() throws Exception {
                    return JMXConnectorFactory.connect(url, null);
                }
            });
            // Waits at most 2000 ms. A slower connect raises TimeoutException, and any connect
            // failure arrives wrapped in an ExecutionException.
            connector = future.get(2000L, TimeUnit.MILLISECONDS);
            // validation check
            connector.connect();
        } catch (Exception e) {
            // Every failure path returns false; the branches differ only in how they log.
            if (e instanceof TimeoutException) {
                logger.warn("JMX Connection Check.. Timeout..! Skip..! {}", new Object[] { serviceUrl });
                logger.warn(e.getMessage());
                isRunning = false;
            } else {
                // Unwraps ExecutionException, then IOException, then ServiceUnavailableException,
                // the chain seen when a naming service cannot be reached; that case is logged as a
                // warning rather than an error.
                if (e.getCause() instanceof IOException
                        && e.getCause().getCause() instanceof ServiceUnavailableException) {
                    logger.warn("JMX Connection Check.. ServiceUnavailableException..! Skip..! {}",
                            new Object[] { serviceUrl });
                    logger.warn(e.getMessage());
                    isRunning = false;
                } else {
                    logger.error("JMX Connection Check.. Error.! {}", new Object[] { serviceUrl });
                    logger.error(e.getMessage(), e);
                    isRunning = false;
                }
            }
        } finally {
            // The probe never keeps the connection: it is closed here whether the check passed or
            // failed.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e1) {
                }
            }
            if (executorService != null) {
                try {
                    // shutdownNow interrupts a connect still pending after a timeout and lets the
                    // worker thread end.
                    executorService.shutdownNow();
                } catch (Exception e) {
                }
            }
        }
        return isRunning;
    }

    /**
     * Returns an open connector, or null on a malformed URL, a timeout or a connect failure; the
     * caller owns a non-null result and must close it.
     */
    public static JMXConnector getJMXConnector(String serviceUrl) {

        JMXConnector connector = null;
        ExecutorService executorService = null;
        final JMXServiceURL url;

        try {
            url = new JMXServiceURL(serviceUrl);
            executorService = Executors.newSingleThreadExecutor();

            Future<JMXConnector> future = executorService.submit(new Callable<JMXConnector>() {
                @Override
                public JMXConnector call() throws Exception {
                    return JMXConnectorFactory.connect(url, null);
                }
            });
            connector = future.get(2000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.warn("Jmx Connect check Failed, {}", e.getMessage());
        } finally {
            // Only the executor is shut down here; the connector is returned open.
            if (executorService != null) {
                try {
                    executorService.shutdownNow();
                } catch (Exception e) {
                }
            }
        }
        return connector;
    }

    /**
     * A null connector causes a NullPointerException, which is caught, and null is returned. On
     * success the connector stays open because the proxy sends its calls through it; on a failure
     * after connecting it is closed.
     */
    public static BatchDaemonMBean getBatchDaemonMBean(FrmInstanceInfo frmInstanceInfo) {
        BatchDaemonMBean batchDaemonMBean = null;
        JMXConnector jmxConnector = null;
        try {
            jmxConnector = getJMXConnector(frmInstanceInfo.getMgmtServiceUrl());
            MBeanServerConnection mBeanServerConnection = jmxConnector.getMBeanServerConnection();
            // The final true makes the proxy also implement NotificationEmitter.
            batchDaemonMBean = JMX.newMBeanProxy(mBeanServerConnection, new ObjectName(
                    "batchDaemon:name=batchDaemon"), BatchDaemonMBean.class, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (jmxConnector != null) {
                try {
                    jmxConnector.close();
                } catch (IOException e1) {
                }
            }
        }

        return batchDaemonMBean;
    }

}
