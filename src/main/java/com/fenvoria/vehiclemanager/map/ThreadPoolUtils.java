package com.fenvoria.vehiclemanager.map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background pool of the map's server requests.
 */
public class ThreadPoolUtils {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/**
	 * Runs the task on a pool thread.
	 */
	public static void execute(Runnable task) {
		POOL.execute(task);
	}
}
