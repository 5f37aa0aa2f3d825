/*
 * Keeps activities in the order they were added, as a stack. exitCurrent finishes the most
 * recently added activity, and exit finishes every tracked activity and empties the list.
 */
package com.sdk.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExitAppUtils {
	private static ExitAppUtils instance;
	private static byte[] lock = new byte[0];
	private List<Activity> mActivityList = new LinkedList<Activity>();

	private ExitAppUtils(){
	}

	public static ExitAppUtils getInstance() {
		if (instance == null) {
			synchronized(lock)
	        {
				if(instance == null){
					instance = new ExitAppUtils();
				}
	        }
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		mActivityList.add(activity);
	}
	
	public synchronized void delActivity(Activity activity) {
		if(mActivityList != null){
			Iterator<Activity> iterator = mActivityList.iterator();
			while (iterator.hasNext()) {
				Activity a = iterator.next();
				if(a.equals(activity)){
					// Breaking right after removal avoids going on with an iterator whose list has
					// just changed, which would throw ConcurrentModificationException.
					mActivityList.remove(activity);
					break;
				}
			}
			
		}		
	}
	
	public synchronized void exitCurrent(){
		if(mActivityList.size() > 0){
			// The last element is the most recently added activity.
			Activity activity = mActivityList.get(mActivityList.size()-1);
			delActivity(activity);
			activity.finish();
		}
	}

	public synchronized void exit() {
		List<Activity> lst = mActivityList;
		// While the list is detached, any delActivity call on this thread finds null and returns
		// without touching the list being iterated.
		mActivityList = null;
		Iterator<Activity> it =  lst.iterator();

		while(it.hasNext()){
			Activity a = it.next();
			a.finish();			
		}
		lst.clear();
		mActivityList = lst;

	}

}
