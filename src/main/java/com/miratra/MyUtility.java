package com.miratra;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.lang.reflect.Method;

public class MyUtility {

	/**
	 * True when external storage has at least storemem MB free.
	 */
	public static boolean checkIsExternalMemoryEnough(Context context, int storemem) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long freeMB = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
		return freeMB >= storemem;
	}

	public static int convertDipsToPixels(Context context, int dips) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	/**
	 * Calls the named public method where the object has it; its absence or failure is ignored and
	 * gives null.
	 */
	public static Object methodInvoke(Object obj, String methodName, Class<?>[] parameterTypes, Object[] args) {
		try {
			Method method = obj.getClass().getMethod(methodName, parameterTypes);
			return method.invoke(obj, args);
		} catch (Exception e) {
			CCLog.d("methodInvoke " + methodName + ": " + e);
		}
		return null;
	}
}
