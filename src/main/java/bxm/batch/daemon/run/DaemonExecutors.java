/*
 * Starts each Runnable on its own single-thread executor and keeps the executors in a static map
 * keyed by the Runnable. The map lets close() stop all of them at shutdown.
 */
package bxm.batch.daemon.run;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DaemonExecutors {
	
	private static Map<Runnable, ExecutorService> executorServices = new HashMap<Runnable, ExecutorService>();
	
	public static void execute(Runnable runnable) {	
		// The lookup uses the Runnable's equals and hashCode, so the same instance cannot be
		// started twice while it is in the map.
		if(executorServices.containsKey(runnable)) {
			throw new IllegalStateException("Thread is in the running already.");
		}
		try {
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorServices.put(runnable, executorService);
			executorService.execute(runnable);
		}catch(Exception e) {
			throw new IllegalStateException("Failure of thread execution.");
		}
	}
	
	/**
	 * Each executor is shut down, given 1 ms to finish, and then interrupted with shutdownNow. An
	 * interruption during that wait is ignored, and the loop goes on to the next executor.
	 */
	public static void close() {
		if(executorServices != null) {
			for(Runnable runnable : executorServices.keySet()) {
				ExecutorService executorService = executorServices.get(runnable);
				if(executorService.isShutdown() == false) {
					executorService.shutdown();
					if(executorService.isTerminated() == false) {		    
						try {
							executorService.awaitTermination(1, TimeUnit.MILLISECONDS);
						}catch(InterruptedException e) {
							
						}
						executorService.shutdownNow();
					}
				}	
			}
		}
	}

}
