/*
 * Key-based rendezvous between threads: request blocks until received stores a value under the
 * same key, or until a timeout. Both methods synchronize on the waitForResponse monitor, and
 * received wakes all waiters. getResponse reads a value without waiting and without removing it.
 */
package com.sdk.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class AjaxWait {
	private static AjaxWait instance;
	private static int responseTimeout = 50000; // 默认超时（毫秒）
	// 请求等待
	private static byte[] waitForResponse = new byte[0];
	// 响应内容
	private Map<String,Object> responses = Collections.synchronizedMap(new WeakHashMap<String,Object>());
	// 请求上下文
	private Map<String,Object> requests = new HashMap<String,Object>();
	private AjaxWait() {
	}
	public static AjaxWait getInstance(){
		if(instance == null){
			instance = new AjaxWait();
		}
		return instance;
	}
	
	/**
	 * 请求内容
	 * @param request 请求
	 * @throws Exception 
	 */
	public Object request(String request) throws Exception{
		return AjaxWait.getInstance().request(request,0);
	}
	
	public Object request(String request,int responseTimeout) throws Exception{
		try{
			// Passing 0 selects the default of 50000 ms.
			if(responseTimeout ==0){
				responseTimeout = AjaxWait.responseTimeout;
			}
			long now = System.currentTimeMillis();
			long timeout = now + responseTimeout;
			this.requests.put(request, "");
			// Polls at one fifth of the timeout, e.g. 50000 ms gives 10000 ms waits. received()
			// notifies, so a response is seen at once.
			long tempwaittime = responseTimeout / 5;
			
			
			while(now < timeout){
				synchronized (waitForResponse) {
					try {
						if(responses.containsKey(request)){
							// The value is returned from inside try, so the finally block removes
							// it and the request consumes the response once.
							return responses.get(request);
						}
						waitForResponse.wait(tempwaittime);
						now = System.currentTimeMillis();
					} catch (InterruptedException e) {
						throw new Exception("内部处理异常."+e);
					}
				}
			}
			
			// Reached when the deadline passes with no response for this key.
			throw new Exception("获取值fail");
		}finally{
			this.responses.remove(request);
			this.requests.remove(request);
		}
	}
	
	public Object getResponse(String request){
		// Returns null both when the key is absent and when null was stored.
		return responses.containsKey(request)?responses.get(request):null;
	}
	/**
	 * 响应内容
	 * @param request 请求
	 * @param o 响应内容
	 */
	public void received(String request,Object o){
		synchronized (waitForResponse) {
			this.responses.put(request, o);
			waitForResponse.notifyAll();
		}
	}

	public void remove(String string) {
		this.responses.remove(string);		
	}
}
