/*
 * Static helpers the engine calls into Android, plus native methods through which Android calls
 * back into the engine. Nearly all reach the app through Cocos2dxActivity.sContext, so they need
 * the activity's onCreate to have run. They keep the writable resource path, copy listed assets
 * into it, read and write strings in their own preferences file, report network state and open
 * URLs. Dialog, settings and web-browser requests are not shown here but packed into Messages for
 * the activity's Cocos2dxHandler, and the caller returns without waiting.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.game.GameAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static calls between the engine and Android: work path, assets, preferences, network state,
 * the engine's UI requests and the native callbacks into the engine.
 */
public class Cocos2dxHelper {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = "Cocos2dxHelper";
	/**
	 * A file apart from SPUtils' "share_data", so keys written here are not seen there.
	 */
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	// ===========================================================
	// Fields
	// ===========================================================

	/**
	 * The app's writable resource folder, ending in "/".
	 */
	public static String sResourcePath = "";

	// ===========================================================
	// Native callbacks into the engine
	// ===========================================================

	public static native void nativeSDKResultCallback(String result);

	public static native void nativeTerminateGame(boolean flag);

	public static native void nativeAlertViewOnClick(int buttonIndex);

	public static native void nativeDownloadAImage(String filename);

	public static native void nativeWebBrowserCloseClick(int origFPS);

	// ===========================================================
	// Methods
	// ===========================================================

	public static void retrieveAppWorkPath() {
		// In the launch test this gives getFilesDir() + "/Resources/"; sResourcePath holds ""
		// until this runs.
		sResourcePath = Cocos2dxActivity.sContext.getFilesDir().getAbsolutePath() + "/"
				+ GameAssets.APP_RES_UPDATE_PATH + "/";
	}

	/**
	 * Copies every GameAssets.copyList entry, file or folder, from the assets into desDir.
	 * Returns the bytes copied.
	 */
	public static long copyAssetsToDirInternal(String desDir) {
		AssetManager assets = Cocos2dxActivity.sContext.getAssets();
		long copied = 0;
		// Each entry is copied on its own: a failing one is logged and its bytes are left out of
		// the total, while later entries still run.
		for (String name : GameAssets.copyList) {
			try {
				copied += copyAsset(assets, name, new File(desDir, name));
			} catch (IOException e) {
				Log.e(TAG, "copy asset " + name + " failed", e);
			}
		}
		return copied;
	}

	private static long copyAsset(AssetManager assets, String name, File des) throws IOException {
		String[] children = assets.list(name);
		// A folder lists its children and is copied by recursion; a plain file lists nothing and
		// is copied below, so an empty folder is handled as a file.
		if (children != null && children.length > 0) {
			long copied = 0;
			for (String child : children) {
				// Asset paths join with "/" while the target mirrors the tree, e.g. "Config" with
				// child "config.ini" lands in desDir/Config/config.ini.
				copied += copyAsset(assets, name + "/" + child, new File(des, child));
			}
			return copied;
		}
		// Creates missing target folders; the result is not checked, and FileOutputStream throws
		// if the folder is still missing.
		des.getParentFile().mkdirs();
		long copied = 0;
		InputStream in = assets.open(name);
		OutputStream out = new FileOutputStream(des);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				// Counts only bytes actually written, so the total equals the copied files' sizes.
				copied += n;
			}
		} finally {
			in.close();
			out.close();
		}
		return copied;
	}

	public static String getStringForKey(String key, String defaultValue) {
		// defaultValue comes back only when the key is absent.
		return getPreferences().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	private static SharedPreferences getPreferences() {
		return Cocos2dxActivity.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isEnableWIFI() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True only when Wi-Fi is connected, not merely switched on; a device without Wi-Fi gives
		// null info and so false.
		return info != null && info.isConnected();
	}

	public static boolean isEnableInternet() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		// Any connected active network counts; no active network gives null and false.
		return info != null && info.isConnected();
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) Cocos2dxActivity.sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A URL that no installed app can open makes startActivity throw ActivityNotFoundException
		// to the caller.
		Cocos2dxActivity.sContext.startActivity(intent);
	}

	public static void LogToEngine(String msg) {
		Log.d(TAG, msg);
	}

	// ===========================================================
	// The engine's UI requests, run by the activity's Cocos2dxHandler
	// ===========================================================

	public static void showDialog(String title, String message) {
		// The title and message travel in msg.obj for the handler to read back.
		sendMessage(Cocos2dxHandler.HANDLER_SHOW_DIALOG, new Cocos2dxHandler.DialogMessage(title, message));
	}

	public static void showDialogAndExit(String title, String message) {
		sendMessage(Cocos2dxHandler.HANDLER_SHOW_DIALOG_EXIT, new Cocos2dxHandler.DialogMessage(title, message));
	}

	public static void showAlertDialog(String title, String message, String[] buttonTitles, boolean cancelOutside) {
		sendMessage(Cocos2dxHandler.HANDLER_SHOW_ALERT_DIALOG,
				new Cocos2dxHandler.AlertDialogMessage(title, message, buttonTitles, cancelOutside));
	}

	public static void openSetting(int type) {
		Message msg = new Message();
		msg.what = Cocos2dxHandler.HANDLER_OPEN_SETTING;
		msg.arg1 = type;
		Cocos2dxActivity.sContext.mHandler.sendMessage(msg);
	}

	public static void openWebBrowser(String url, float width, float height, boolean navBarOn,
			boolean toolBarOn, int origFPS, boolean hideCloseBtn) {
		Bundle b = browserBundle(url, navBarOn, toolBarOn, origFPS, hideCloseBtn);
		// Only this landscape form adds a size; the portrait bundle carries just the shared keys.
		b.putFloat("width", width);
		b.putFloat("height", height);
		sendBundle(Cocos2dxHandler.HANDLER_OPEN_WEB_BROWSER, b);
	}

	public static void openPortraitWebBrowser(String url, boolean navBarOn, boolean toolBarOn,
			int origFPS, boolean hideCloseBtn) {
		sendBundle(Cocos2dxHandler.HANDLER_OPEN_PORTRAIT_WEB_BROWSER,
				browserBundle(url, navBarOn, toolBarOn, origFPS, hideCloseBtn));
	}

	private static Bundle browserBundle(String url, boolean navBarOn, boolean toolBarOn, int origFPS,
			boolean hideCloseBtn) {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putBoolean("navBarOn", navBarOn);
		b.putBoolean("toolBarOn", toolBarOn);
		b.putInt("origFPS", origFPS);
		b.putBoolean("hideCloseBtn", hideCloseBtn);
		return b;
	}

	private static void sendBundle(int what, Bundle data) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(data);
		// sendMessage only queues the message; it runs later on the handler's thread.
		Cocos2dxActivity.sContext.mHandler.sendMessage(msg);
	}

	private static void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		Cocos2dxActivity.sContext.mHandler.sendMessage(msg);
	}
}
