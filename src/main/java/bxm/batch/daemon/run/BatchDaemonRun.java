/*
 * Runs one supervision pass that keeps a partner batch daemon alive on this host, then pauses for
 * a minute, so a caller that loops over runDaemon() checks about once per minute. Instance records
 * for the host come from ManageBatchDaemonInfo, each is probed over JMX, and its run flag is
 * updated. When no probe succeeds, the opposite-role daemon is started as a separate process. Any
 * failure marks the daemon as pre-stopped, ends it and rethrows.
 */
package bxm.batch.daemon.run;

import bxm.batch.daemon.control.BatchDaemonProcess;
import bxm.batch.daemon.datasource.FrmInstanceInfo;
import bxm.batch.daemon.datasource.ManageBatchDaemonInfo;
import bxm.batch.daemon.utils.BatchDaemonUtils;
import bxm.batch.daemon.utils.BatchJmxUtils;
import bxm.common.util.CollectionUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDaemonRun  implements DaemonRun {
	
	private static final Logger logger = LoggerFactory.getLogger(BatchDaemonRun.class);

	/**
	 * Pause after each pass, in milliseconds (one minute).
	 */
	private static final int CHECK_TIME  = 60000;

	private static final String RUN_SLAVE_DAEMON_PROP = "run.slave.daemon";
	/**
	 * Read once at class load, so changing the property later has no effect; an absent or
	 * non-"true" value turns supervision off.
	 */
	private static final boolean runSlave = Boolean.parseBoolean(System.getProperty(RUN_SLAVE_DAEMON_PROP));

	public void runDaemon() {
		if(BatchDaemonProcess.isPreStop() == false && runSlave) {
			try {
				boolean isRun = false;
				// Asks for the instance records of this host, with the current master/slave role
				// passed as a filter.
				List<FrmInstanceInfo> frmInstanceInfos = ManageBatchDaemonInfo.getFrmInstanceInfo(BatchDaemonUtils.getHostName(), BatchDaemonProcess.isMaster(), false, false);			
				if(CollectionUtils.isEmpty(frmInstanceInfos) == false) {
					boolean daemonrun = false;
					for(FrmInstanceInfo frmInstanceInfo : frmInstanceInfos) {
						daemonrun = BatchJmxUtils.daemonCheck(frmInstanceInfo);
						// A failed probe is retried once after three seconds, so a daemon that is
						// slow to answer is not counted as down.
						if(daemonrun == false) {
							Thread.sleep(3000);
							daemonrun = BatchJmxUtils.daemonCheck(frmInstanceInfo);							
						}
						frmInstanceInfo.setRun(daemonrun);
						if(daemonrun) {
							isRun = daemonrun;
						}
					}
				}
				// Also true when the lookup returned no instances, so an empty result leads to a
				// launch.
				if(isRun == false) {
					// The role flag is inverted: a master starts a "-slave" process and a slave
					// starts a "-master" one.
					String[] command = new String[] {BatchDaemonUtils.execCommnad, System.getProperty("daemon.execute.file"), (BatchDaemonProcess.isMaster() ? "-slave" : "-master")};
					logger.debug("Batch daemon execution : {}", command[command.length-1]);
					BatchDaemonUtils.asyncExecCommand(command);					
				}				
			}catch(Throwable th) {
				// Pre-stop is set before ending, so any later call skips supervision and only
				// sleeps.
				BatchDaemonProcess.setPreStop(true);
				BatchDaemonProcess.endDaemon();
				throw new RuntimeException(th.getMessage(), th);
			}
		}
		try {
			Thread.sleep(CHECK_TIME);	
		}catch(InterruptedException e) {
			
		}		
	}
}
