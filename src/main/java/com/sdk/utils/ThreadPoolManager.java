/*
 * Lazily creates one fixed-size thread pool shared by the process and runs submitted tasks on it.
 */
package com.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池的管理工具
 */
public class ThreadPoolManager {
	private static ThreadPoolManager manager = null;
	private static byte[] lock = new byte[0];
	// 定义一个线程池对象
	private ExecutorService service = null;

	private ThreadPoolManager() {
		int threadCount = Runtime.getRuntime().availableProcessors();
		if(threadCount < 1){
			threadCount = 3;
		}else{
			// The pool gets three threads per core, capped at ten: 2 cores give 6 threads, and 4
			// cores give 12, cut to 10.
			threadCount *= 3;
			if(threadCount > 10){
				threadCount = 10;
			}
		}

		this.service = Executors.newFixedThreadPool(threadCount);
	}

	public static ThreadPoolManager getInstance() {
		if (manager == null) {
			synchronized(lock)
	        {
				if(manager == null){
					manager = new ThreadPoolManager();
				}
	        }
		}
		return manager;
	}

	/**
	 * 往线程池中添加任务
	 */
	public synchronized void addTask(Runnable r) {
		service.execute(r);
	}
}
