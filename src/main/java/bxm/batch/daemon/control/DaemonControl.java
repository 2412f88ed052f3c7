/*
 * Contract for a daemon instance: prepare, start, wait and end it, and report its uuid, name, mode
 * and pre-stop state.
 */
package bxm.batch.daemon.control;

public interface DaemonControl {

    void startDaemon();
    void prepareDaemon(boolean isMaster, boolean isReceiver);
    void endDaemon();
    void waitDaemon();

    String getUuid();
    String getInstanceName();
    boolean isMaster();
    boolean isSlave();
    boolean isPreStop();
    void setPreStop(boolean isPreStop);
    boolean isReceiver();
}
