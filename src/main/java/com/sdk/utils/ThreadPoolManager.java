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
		// Three threads per processor, capped at 10, e.g. 2 processors give 6 and 4 give 10 (12
		// capped).
		int thus = Runtime.getRuntime().availableProcessors();
		if(thus < 1){
			thus = 3;
		}else{
			thus *= 3;
			if(thus > 10){
				thus = 10;
			}
		}

		this.service = Executors.newFixedThreadPool(thus);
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
		// Tasks beyond the pool size wait in the queue until a thread is free.
		service.execute(r);
	}
}
