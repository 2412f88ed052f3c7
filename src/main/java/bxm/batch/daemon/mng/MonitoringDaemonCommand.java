/*
 * Interactive console that drives the daemon batch management MBean over JMX. main resolves the
 * master management port, probes it, and exits with status 1 if nothing answers. Otherwise
 * monitoringMain opens one connection and proxy, then repeatedly prints the menu, reads a line and
 * hands it to processCommand, which calls the matching handler. The static daemonSvcUrl is set by
 * main and read by monitoringMain and mainScrPrint, so main must run first. A single reader serves
 * both the menu and the job id prompts.
 */
package bxm.batch.daemon.mng;

import bxm.batch.daemon.jmx.MBeanServerMng;
import bxm.batch.daemon.mng.jmx.DaemonInfoMBean;
import bxm.batch.daemon.mng.jmx.dto.RunningDaemonBatchInfo;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class MonitoringDaemonCommand {

  /**
   * Set once in main from the probe result; null or empty there ends the program.
   */
  private static String daemonSvcUrl;

  /** One reader for every prompt, so lines that arrive together are not lost between prompts. */
  private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  public static void main(String[] args) {
    // Always uses the master management port, so this console can only reach the daemon on the
    // base port (40001 by default).
    MBeanServerMng.getInstance().loadDaemonBatchMngPort(true);
    daemonSvcUrl = MBeanServerMng.getInstance().checkDaemonBatchMng();

    if (StringUtils.isEmpty(daemonSvcUrl)) {
      System.out.println(" ===============================================================================");
      System.out.println(" Not Found Daemon Batch Monitoring Daemon.");
      System.out.println(" ===============================================================================");
      System.exit(1);
    }

    MonitoringDaemonCommand command = new MonitoringDaemonCommand();
    command.monitoringMain();
  }

  /**
   * Monitoring Main
   */
  private void monitoringMain() {
    JMXConnector connector = null;
    try {
      // Recomputes the same master port; the URL actually used comes from main.
      MBeanServerMng.getInstance().loadDaemonBatchMngPort(true);

      connector = BatchJmxUtils.getJMXConnector(daemonSvcUrl);
      connector.connect();

      MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();

      // The final true makes the proxy also implement NotificationEmitter. Every call on it goes
      // over the open connector.
      DaemonInfoMBean bean =
            JMX.newMBeanProxy(mBeanServerConnection, new ObjectName(MBeanServerMng.daemonMbeanObjName), DaemonInfoMBean.class, true);

      // The loop ends only at end of input, through an exit command in processCommand, or when an
      // exception escapes to the outer catch. A failed read is printed and the menu is shown
      // again.
      while (true) {
        mainScrPrint();
        try {
          System.out.print(" Input Commnad : ");

          String inputVal = in.readLine();
          // End of input ends the console.
          if (inputVal == null) {
            break;
          }
          processCommand(inputVal, bean);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (connector != null) {
        try {
          connector.close();
        } catch (IOException ie) {
        }
      }
    }
  }

  /**
   * Matching is case-insensitive. Blank and unknown input are ignored, so the menu is simply
   * reprinted. The exit words and "7" end the JVM at once with status 0.
   */
  public void processCommand(String inputVal, DaemonInfoMBean mBean) {
    if (inputVal == null || inputVal.isEmpty()) {
      return;
    }

    String input = inputVal.toLowerCase();
    if ("exit".equals(input) || "quit".equals(input) || "7".equals(input) || "q".equals(input)) {
      System.exit(0);
    } else if ("1".equals(input)) {
      // Passes the sort type straight to the MBean: 0 orders by job id and 1 by node number, as
      // the menu text says.
      printCurrentRunningBatch(mBean, 0);
    } else if ("2".equals(input)) {
      printCurrentRunningBatch(mBean, 1);
    } else if ("3".equals(input)) {
      printRestartDaemonBatch(mBean);
    } else if ("4".equals(input)) {
      printRestartDaemonBatchByJobId(mBean);
    } else if ("5".equals(input)) {
      printDownDaemonNBatchEnd(mBean);
    } else if ("6".equals(input)) {
      printInitRestartCount(mBean);
    }
  }

  private void printInitRestartCount(DaemonInfoMBean mBean) {
    String inputVal = null;
    try {
      // Asks again while the line is blank. A null line from end of input ends the loop and is
      // handled below.
      do {
        System.out.print(" Input Daemon Job Id : ");
        inputVal = in.readLine();
      } while(inputVal != null && !StringUtils.hasText(inputVal));

      // Here q, exit and quit only cancel back to the menu; they do not end the program.
      if (inputVal == null || "q".equals(inputVal.toLowerCase()) || "exit".equals(inputVal.toLowerCase()) || "quit".equals(inputVal.toLowerCase())) {
        return;
      }
      System.out.println(String.format(" Request Initalize Batch Restart Count. Daemon Job Id : [%s]", inputVal));
      mBean.initRestartCount(inputVal);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Current Running Batch Printing..
   */
  private void printCurrentRunningBatch(DaemonInfoMBean mBean, int type) {
    // Running row number, printed zero-padded to three digits.
    int count = 0;
    List<RunningDaemonBatchInfo> runningDaemonBatchInfoDtos = null;
    try {
      runningDaemonBatchInfoDtos = mBean.getCurrentRunningDaemonBatch(type); // type 0 : Order by Daemon Job Id
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("");
    System.out.println(" ================================================================================================================================================================");
    System.out.println(" = Current Running Daemon Batch List");
    System.out.println(" ================================================================================================================================================================");
    System.out.println(" NO  JOB ID                         NODE JOB_STATUS_CD JOB_CTRL_CD EXEC_PID PROC_CNT CURR_START_DTTM PREV_START_DTTM PREV_END_DTTM  ERR_YN JOB_START_DTTM RESTART");
    System.out.println(" --- ------------------------------ ---- ------------- ----------- -------- -------- --------------- --------------- -------------- ------ -------------- -------");

    // The list stays null when the remote call failed, so only the header and footer are printed.
    if (runningDaemonBatchInfoDtos != null) {
      String currentNode = "";
      for (RunningDaemonBatchInfo dto: runningDaemonBatchInfoDtos) {
        // A node banner is printed each time the node differs from the previous row, so grouping
        // holds only if the list arrives sorted by node. Nodes A, A, B give two banners. The empty
        // start value makes the first row print a banner unless its node is empty.
        if (type == 1) { // 노드순만..
          if (!currentNode.equals(dto.getExecNodeNo())) {
            currentNode = dto.getExecNodeNo();
            System.out.println(" <<< Exec Node No : " + currentNode + " >>>");
          }
        }
        count++;
        // The %8d and %7d columns need numeric values from the process count and restart count
        // getters. String columns are padded but not cut, so a job id longer than 30 characters
        // pushes the later columns right.
        System.out.println(String.format(" %03d %-30s %-4s %-13s %-11s %-8s %8d %-15s %-15s %-14s %-6s %-14s %7d",
              count,
              dto.getJobId(),
              dto.getExecNodeNo(),
              dto.getJobStatusCd(),
              dto.getJobCtrlCd(),
              dto.getExecPid(),
              dto.getProcExecCnt(),
              dto.getCurrProcStartDttm(), 
              dto.getPrevProcStartDttm(), 
              dto.getPrevProcEndDttm(),
              dto.getPrevProcErrYn(),
              dto.getJobStartDttm(),
              dto.getRestartCnt()));
      }
    }
    System.out.println(" ================================================================================================================================================================");
    System.out.println("");
  }

  /**
   * Restart To Daemon Batch..
   */
  private void printRestartDaemonBatch(DaemonInfoMBean mBean) {
    int count = 0;
    try {
      // count stays 0 if the call fails, so the banner then reports an update count of 0.
      count = mBean.restartDaemonBatch();
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("");
    System.out.println(" ===========================================================================================================================");
    System.out.println(" = Restart Daemon Batch Request. Update Count : " + count);
    System.out.println(" ===========================================================================================================================");
    System.out.println("");
  }

  /**
   * Uses the same prompt and cancel rules as the restart count reset. After a request, including a
   * failed one, the banner is printed with the job id entered.
   */
  private void printRestartDaemonBatchByJobId(DaemonInfoMBean mBean) {
    String inputVal = null;
    try {
      do {
        System.out.print(" Input Daemon Job Id : ");
        inputVal = in.readLine();
      } while(inputVal != null && !StringUtils.hasText(inputVal));
      
      if (inputVal == null || "q".equals(inputVal.toLowerCase()) || "exit".equals(inputVal.toLowerCase()) || "quit".equals(inputVal.toLowerCase())) {
        return;
      }
      System.out.println(String.format(" Request Daemon Batch Restart. Daemon Job Id : [%s]", inputVal));
      mBean.restartDaemonBatch(inputVal);
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("");
    System.out.println(" ===========================================================================================================================");
    System.out.println(" = Restart Daemon Batch Request. Daemon Job Id : " + inputVal);
    System.out.println(" ===========================================================================================================================");
    System.out.println("");
  }

  /**
   * First requests a restart of every daemon batch on this connection, then sends a separate down
   * request through MonitoringDaemonDown. downFlag false keeps this JVM running afterwards. The
   * IllegalStateException thrown when the down request cannot connect is caught here.
   */
  private void printDownDaemonNBatchEnd(DaemonInfoMBean mBean) {
    try {
      mBean.restartDaemonBatch();
      MonitoringDaemonDown daemonDown = new MonitoringDaemonDown();
      daemonDown.daemonBatchDown(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("");
    System.out.println(" ===========================================================================================================================");
    System.out.println(" = Down Daemon Batch Request.");
    System.out.println(" ===========================================================================================================================");
    System.out.println("");
  }

  /**
   * Main display..
   */
  private void mainScrPrint() {
    // Shows the URL found by main's probe.
    System.out.println(" ===============================================================================");
    System.out.println(" = Daemon Batch Monitoring.. ");
    System.out.println(" = Daemon : " + daemonSvcUrl);
    System.out.println(" ===============================================================================");
    System.out.println(" 1. Current Running Daemon Batch List (Order by Daemon Job Id)");
    System.out.println(" 2. Current Running Daemon Batch List (Order by Node No)");
    System.out.println(" 3. Restart Daemon Batch(ALL) ");
    System.out.println(" 4. Restart Daemon Batch(Daemon Job Id) ");
    System.out.println(" 5. Daemon Batch Daemon & Batch Down ");
    System.out.println(" 6. Initialize Restart Count ");
    System.out.println(" 7. Exit(Quit) ");
    System.out.println(" ===============================================================================");
  }

}
