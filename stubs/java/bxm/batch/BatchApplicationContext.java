/*
 * Stand-in for the framework class bxm.batch.BatchApplicationContext: only the members this
 * project calls. The domain id is the system property batch.domain.id.
 */
package bxm.batch;

public class BatchApplicationContext {

    public static String getDomainId() {
        return System.getProperty("batch.domain.id");
    }
}
