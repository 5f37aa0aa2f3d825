/*
 * Stand-in for the publisher's SDK (sign-in, billing, analytics), which can't be had here. Sign-in
 * is plain: init succeeds for a JSON parameter, and each login or account switch makes a new token
 * and user id. Billing always answers unpaid. Reports, the user centre, the AppsFlyer init and the
 * lifecycle calls are kept in EVENTS (and logged under "RatelGameSDK") for runs and tests to read.
 */
package com.goldautumn.sdk.minterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RatelGameSDK {

	/** The SDK's results, handed in by the game. */
	public interface Listener {
		void onInitSucc();
		void onInitFailed();
		void onLoginSucc(String accessToken, String userId);
		void onLoginFailed(String desc);
		void onLogoutSucc();
		void onLogoutFailed();
		void onExit(String desc);
		void onExitCanceled(String desc);
		void onPaySuccess(String paramCustom);
		void onPayFailed(String paramCustom, String errorMsg);
		void onPayUserExit(String errorMsg);
		void onSwitchAccount(String accessToken, String userId);
		void onStartExit(String desc);
	}

	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
	public static Activity sActivity;

	private static Listener sListener;
	private static boolean sInited = false;
	private static int sUserCount = 0;

	public static void setListener(Listener listener) {
		sListener = listener;
	}

	public static void initAppsFlyer(Activity activity, String devKey) {
		sActivity = activity;
		record("initAppsFlyer", devKey);
	}

	public static void init(Activity activity, String paramJson) {
		sActivity = activity;
		try {
			new JSONObject(paramJson);
			sInited = true;
		} catch (JSONException | NullPointerException e) {
			sInited = false;
		}
		if (sInited) {
			sListener.onInitSucc();
		} else {
			sListener.onInitFailed();
		}
	}

	public static void login(Activity activity) {
		if (!sInited) {
			sListener.onLoginFailed("not initialized");
			return;
		}
		sListener.onLoginSucc(UUID.randomUUID().toString(), newUserId());
	}

	public static void switchAccount(Activity activity) {
		sListener.onSwitchAccount(UUID.randomUUID().toString(), newUserId());
	}

	public static void logout() {
		sListener.onLogoutSucc();
	}

	/** Billing is not served here: every order ends unpaid. */
	public static void pay(Activity activity, String orderJson) {
		record("pay", orderJson);
		sListener.onPayFailed(orderJson, "unpaid");
	}

	/** Asks the player to confirm leaving the game. */
	public static void exit(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("Exit the game?")
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sListener.onExit("0");
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sListener.onExitCanceled("cancel");
					}
				})
				.setCancelable(false).show();
	}

	public static void exitSDK() {
		sInited = false;
		record("exitSDK", "");
	}

	public static void userCenter(Activity activity) {
		record("userCenter", "");
	}

	public static void report(String event, String json) {
		record(event, json);
	}

	/** Takes the role info and answers with what it took. */
	public static String postInfo(String json) {
		record("postInfo", json);
		JSONObject answer = new JSONObject();
		try {
			answer.put("code", 0);
			answer.put("received", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return answer.toString();
	}

	public static void onLifecycle(String name) {
		record(name, "");
	}

	private static synchronized String newUserId() {
		return "ratel_" + (++sUserCount);
	}

	private static void record(String event, String value) {
		EVENTS.add(event + " " + value);
		Log.d("RatelGameSDK", event + " " + value);
	}
}
