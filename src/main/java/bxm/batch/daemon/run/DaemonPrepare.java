/*
 * Hook called to set up a daemon before it runs.
 */
package bxm.batch.daemon.run;

public interface DaemonPrepare {
	void prepareDaemon();
}
