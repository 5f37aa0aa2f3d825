/*
 * Saves each value as its toString() text in the private "share_data" preferences file and reads
 * it back as a String, so put(ctx, "n", 5) later gets "5".
 */
package com.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept as text in the app's SharedPreferences.
 */
public class SPUtils {
	public static final String FILE_NAME = "share_data";

	public static void put(Context context, String key, Object value) {
		// A null value removes the key; commit writes before returning.
		getPreferences(context).edit().putString(key, value == null ? null : value.toString()).commit();
	}

	public static Object get(Context context, String key, Object defaultValue) {
		return getPreferences(context).getString(key, defaultValue == null ? null : defaultValue.toString());
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
}
