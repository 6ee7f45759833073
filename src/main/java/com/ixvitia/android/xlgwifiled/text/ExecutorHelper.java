/*
 * Lazily created singleton that runs Runnables on one cached thread pool, built on the first
 * submitTask call; the returned Future lets a caller wait for or cancel the task.
 */
package com.ixvitia.android.xlgwifiled.text;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExecutorHelper {

	private ExecutorService executor;
	private final String TAG = "ExeService";
	private static ExecutorHelper instance;
	private ExecutorHelper(){
		
	}
	public static ExecutorHelper getInstance(){
		if(instance == null){
			instance = new ExecutorHelper();
		}
		return instance;
	}
	public Future<?> submitTask(Runnable command){
		if(executor == null){
			executor = Executors.newCachedThreadPool();
		}
		return executor.submit(command);
	}
}
