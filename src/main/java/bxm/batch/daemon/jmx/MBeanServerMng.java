/*
 * Exposes batch daemon MBeans over JMX on RMI and checks whether a daemon is already listening on
 * a given port. One shared instance holds the computed ports, the last service URL and the last
 * connector server. Each create method first computes its port from a system property and role
 * flags, then creates an RMI registry on that port, registers an MBean on the platform MBean
 * server, and starts a connector server at a URL built from that port. The check methods build the
 * same URL shape and try to connect, returning the URL on success and null otherwise. Both create
 * methods write the same svcUrl and jmxConnectorServer fields, so serverStop stops only the server
 * started last.
 */
package bxm.batch.daemon.jmx;

import bxm.batch.daemon.mng.jmx.DaemonInfo;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.StringUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <pre>
 * MBeanServer Management
 * </pre>
 */
public class MBeanServerMng {

  private static Logger logger = LoggerFactory.getLogger(MBeanServerMng.class);
  /**
   * Clients must use these exact object names to build proxies to the registered MBeans.
   */
  public static final String mbeanObjName = "batchDaemon:name=batchDaemon";
  public static final String daemonMbeanObjName = "daemonBatchMng:name=daemonBatchMng";

  /**
   * System property names whose values, if set, replace the default base ports below.
   */
  private static String PROP_DAEMON_PORT_PROP_NAME = "batch.daemon.port";
  private static String PROP_DAEMON_BATCH_MNG_PORT_NAME = "daemon.batch.mng.port";

  private JMXConnectorServer jmxConnectorServer = null;
  /**
   * Base port for the batch daemon; currentPort is derived from it by loadDaemonPort(boolean,
   * boolean).
   */
  private int standardPort = 50001;
  private int currentPort = 50001;

  /**
   * Base port for the management daemon; daemonCurrentPort is derived from it by
   * loadDaemonBatchMngPort.
   */
  private int daemonStandardPort = 40001;
  private int daemonCurrentPort = 40001;
  private String svcUrl;

  private static MBeanServerMng mBeanServerMng;

  /**
   * Instance 생성
   */
  protected MBeanServerMng() {}

  /**
   * Creates the instance lazily under the class lock, so concurrent first callers all receive the
   * same object.
   */
  public static MBeanServerMng getInstance() {
    synchronized(MBeanServerMng.class) {
      if (mBeanServerMng == null) {
        try {
          mBeanServerMng = new MBeanServerMng();
        } catch (Throwable th) {
          throw new RuntimeException("Batch MBean Server creation failed.", th);
        }
      }
    }
    return mBeanServerMng;
  }

  /**
   * MBean Server 생성
   */
  public void createMBeanServer(boolean isMaster, boolean isReceiver) {
    try {

      // Resolves currentPort before the registry is built; without this call the default 50001
      // would be used.
      loadDaemonPort(isMaster, isReceiver);

      // Fails if the port is already bound or a registry already exists in this JVM, and that
      // failure is rethrown below as a RuntimeException.
      LocateRegistry.createRegistry(currentPort);

      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName objectName = new ObjectName(mbeanObjName);
      // Registering the same object name twice in one JVM fails, so this method can succeed only
      // once per process.
      mBeanServer.registerMBean(new BatchDaemon(), objectName);

      String serviceUrl =  "service:jmx:rmi:///jndi/rmi://" + BatchDaemonUtils.getServerAddr() + ":" + currentPort + "/batchDaemon";
      this.svcUrl = serviceUrl;
      JMXServiceURL jmxServiceURL = new JMXServiceURL(serviceUrl);
      this.jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL, new HashMap<String, Object>(), mBeanServer);
      this.jmxConnectorServer.start();
      logger.info("created jmx server. [{}]", serviceUrl);
    } catch(Throwable th) {
      logger.error(th.getMessage(), th);
      throw new RuntimeException(th.getMessage(), th);
    }
  }

  /**
   * MBean Server 생성
   */
  public void createDaemonMngMBeanServer(boolean isMaster, boolean isReceiver) {
    try {

      loadDaemonPort(isMaster, isReceiver, true);

      LocateRegistry.createRegistry(daemonCurrentPort);

      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      ObjectName objectName = new ObjectName(daemonMbeanObjName);
      mBeanServer.registerMBean(new DaemonInfo(), objectName);

      // Binds to localhost on the management port but keeps the "/batchDaemon" path, matching what
      // checkDaemonBatchMngUrl and MonitoringDaemonDown connect to.
      String serviceUrl =  "service:jmx:rmi:///jndi/rmi://localhost:" + daemonCurrentPort + "/batchDaemon";
      this.svcUrl = serviceUrl;
      JMXServiceURL jmxServiceURL = new JMXServiceURL(serviceUrl);
      this.jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL, new HashMap<String, Object>(), mBeanServer);
      this.jmxConnectorServer.start();
      logger.info("created jmx server. [{}]", serviceUrl);
    } catch(Throwable th) {
      logger.error(th.getMessage(), th);
      throw new RuntimeException(th.getMessage(), th);
    }
  }

  /**
   * Does nothing if no server was started, and ignores stop errors.
   */
  public void serverStop() {
    try {
      if (jmxConnectorServer != null) {
        jmxConnectorServer.stop();
      }
    } catch (IOException ioe) {
    }
  }

  /**
  * Daemon Batch Monitoring을 위한 포트 정보 로딩
  */
  public void loadDaemonPort(boolean isMaster, boolean isReceiver, boolean isDaemon) {
    // isReceiver only matters on the batch daemon path; the management port depends on isMaster
    // alone.
    if (isDaemon) {
      loadDaemonBatchMngPort(isMaster);
    } else {
      loadDaemonPort(isMaster, isReceiver);
    }
  }

  /**
   * Example with the property unset: a master gets 50001, a non-master 50002, and a receiver 50004
   * whatever isMaster is. A non-numeric property value makes parseInt throw, and a parsed value
   * stays in standardPort for later calls.
   */
  public void loadDaemonPort(boolean isMaster, boolean isReceiver) {
    String definedPort = System.getProperty(PROP_DAEMON_PORT_PROP_NAME);
    if (!StringUtils.isEmpty(definedPort)) {
      standardPort = Integer.parseInt(definedPort);
    }

    if (isMaster) {
      currentPort = standardPort;
    } else {
      currentPort = standardPort+1;
    }

    if (isReceiver) {
      currentPort = standardPort+3;
    }
  }

 /**
  * Daemon Batch Monitoring을 위한 포트 정보 로딩
  */
  public void loadDaemonBatchMngPort(boolean isMaster) {
    String definedPort = System.getProperty(PROP_DAEMON_BATCH_MNG_PORT_NAME);
    if (!StringUtils.isEmpty(definedPort)) {
      daemonStandardPort = Integer.parseInt(definedPort);
    }

    if (isMaster) {
      daemonCurrentPort = daemonStandardPort;
    } else {
      daemonCurrentPort = daemonStandardPort+1;
    }
  }

  /**
   * Uses currentPort as last computed, which is 50001 if no load method has run.
   */
  public String checkDaemon() {
    return checkDaemonUrl(currentPort, mbeanObjName);
  }

  public String checkDaemonBatchMng() {
    return checkDaemonBatchMngUrl(daemonCurrentPort, daemonMbeanObjName);
  }

  /**
   * Returns the URL only when the remote MBean reports itself as master. Any connection or call
   * failure is logged as a warning and yields null.
   */
  public String checkDaemonUrl(int currentPort, String mbeanObjName) {
    String daemonSvcUrl = null;
    JMXConnector connector = null;
    try {

      String serviceUrl =  "service:jmx:rmi:///jndi/rmi://" + BatchDaemonUtils.getServerAddr() + ":" + currentPort + "/batchDaemon";

      connector = BatchJmxUtils.getJMXConnector(serviceUrl);
      connector.connect();

      MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();

      BatchDaemonMBean batchDaemonMBean =
            JMX.newMBeanProxy(mBeanServerConnection, new ObjectName(mbeanObjName), BatchDaemonMBean.class, true);

      boolean isMaster = batchDaemonMBean.isMaster();
      if (isMaster) {
        daemonSvcUrl = serviceUrl;
      }
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
    } finally {
      if (connector != null) {
        try {
          connector.close();
        } catch (IOException ie) {
        }
      }
    }

    return daemonSvcUrl;
  }

  /**
   * Counts a successful connect as proof the management daemon is up; no MBean method is called.
   */
  public String checkDaemonBatchMngUrl(int currentPort, String mbeanObjName) {
    String daemonSvcUrl = null;
    JMXConnector connector = null;
    try {

      String serviceUrl =  "service:jmx:rmi:///jndi/rmi://localhost:" + currentPort + "/batchDaemon";

      connector = BatchJmxUtils.getJMXConnector(serviceUrl);
      connector.connect();
      daemonSvcUrl = serviceUrl;
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
    } finally {
      if (connector != null) {
        try {
          connector.close();
        } catch (IOException ie) {
        }
      }
    }

    return daemonSvcUrl;
  }

  /**
   * Null until one of the create methods has built its URL.
   */
  public String getServiveUrl() {
    return svcUrl;
  }

  public int getStandartPort() {
    return standardPort;
  }

  public int getDaemonStandartPort() {
    return daemonStandardPort;
  }

  public int getDaemonCurrentPort() {
    return daemonCurrentPort;
  }
}
