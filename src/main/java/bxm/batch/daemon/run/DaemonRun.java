/*
 * One supervision pass of a daemon, called repeatedly by its driver.
 */
package bxm.batch.daemon.run;

public interface DaemonRun {
	public void runDaemon();
}
