/*
 * Checks that DaemonExecutors runs a runnable on another thread, refuses the same runnable while
 * it is still running, and that close interrupts it.
 */
package bxm.batch.daemon.run;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DaemonExecutorsTest {

    @Test
    void runsEachRunnableOnceUntilCloseInterruptsIt() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        Runnable runnable = () -> {
            started.countDown();
            try {
                // The long sleep keeps the runnable busy through the second execute and the close,
                // so only an interrupt can end it within the 5-second wait.
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        };

        DaemonExecutors.execute(runnable);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertThrows(IllegalStateException.class, () -> DaemonExecutors.execute(runnable));

        DaemonExecutors.close();
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }
}
