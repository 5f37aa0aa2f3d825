/*
 * A single shared SDKMgr forwards the game's account, payment, event-report and activity-lifecycle
 * calls to RatelGameSDK, handing over JSON parameters as unparsed text. Calls that pass or read
 * mActivity need setCurrentActivity first, and registerSdkEvent installs CallbackReceiver as the
 * SDK's listener. Login state lives in two places: mSid, set through setSid and tested by
 * isUserInvalid, and the "loginRet" result kept in AjaxWait, which getLoginReturn reads.
 */
package com.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.datang.ab.R;
import com.goldautumn.sdk.minterface.RatelGameSDK;
import com.sdk.callbackinf.CallbackReceiver;
import com.sdk.utils.AjaxWait;

import java.util.Map;

import org.json.JSONObject;

/**
 * The game's wrapper around the publisher's SDK. Results come back through CallbackReceiver.
 */
public class SDKMgr {
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static SDKMgr sInstance = null;

	public boolean mIsInit = false;
	private Activity mActivity = null;
	/**
	 * Null or empty means no account is logged in.
	 */
	private String mSid = null;

	/**
	 * Synchronized so two threads calling first at the same time still share one instance.
	 */
	public static synchronized SDKMgr getInstance() {
		if (sInstance == null) {
			sInstance = new SDKMgr();
		}
		return sInstance;
	}

	/**
	 * Later calls use whichever activity was set last.
	 */
	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	public void registerSdkEvent() {
		RatelGameSDK.setListener(new CallbackReceiver());
	}

	public void initSDK(String sParamJson) {
		RatelGameSDK.init(mActivity, sParamJson);
	}

	public void login() {
		RatelGameSDK.login(mActivity);
	}

	public void logout() {
		RatelGameSDK.logout();
	}

	public void switchAccount() {
		RatelGameSDK.switchAccount(mActivity);
	}

	public void pay(String sParamJson) {
		RatelGameSDK.pay(mActivity, sParamJson);
	}

	/**
	 * The SDK asks the player on the UI thread; the engine calls from its GL thread.
	 */
	public void exitActivity() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mActivity is read when the UI thread runs this, not when it is posted, so a
				// setCurrentActivity in between changes the activity the SDK gets.
				RatelGameSDK.exit(mActivity);
			}
		});
	}

	public void exitSDK() {
		RatelGameSDK.exitSDK();
	}

	public void createRole(String sParamJson) {
		// Each report method passes its own event name with the caller's JSON unchanged, e.g.
		// createRole sends "createRole" plus sParamJson.
		RatelGameSDK.report("createRole", sParamJson);
	}

	public void levelUpTo(String sParamJson) {
		RatelGameSDK.report("levelUpTo", sParamJson);
	}

	public void chargeStatus(String sParamJson) {
		RatelGameSDK.report("chargeStatus", sParamJson);
	}

	public void createAccount(String sParamJson) {
		RatelGameSDK.report("createAccount", sParamJson);
	}

	public void channelCenter(String sParamJson) {
		RatelGameSDK.userCenter(mActivity);
	}

	public void initDataEye(String sParamJson) {
		RatelGameSDK.report("initDataEye", sParamJson);
	}

	/**
	 * 1 while no account is logged in, else 0.
	 */
	public int isUserInvalid() {
		// Example: null or "" gives 1; any non-empty sid such as "abc" gives 0.
		return TextUtils.isEmpty(mSid) ? 1 : 0;
	}

	public String getGameChannelId() {
		// Resource lookups go through mActivity, so they too need setCurrentActivity first.
		return mActivity.getString(R.string.game_channel_id);
	}

	public String getChannelParameter1() {
		return mActivity.getString(R.string.channel_parameter1);
	}

	public String getChannelParameter2() {
		return mActivity.getString(R.string.channel_parameter2);
	}

	public String getCustomValue() {
		return mActivity.getString(R.string.custom_value);
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	/**
	 * The stored login result as JSON, waiting for it when no result has come yet.
	 */
	public static String getLoginReturn() {
		try {
			Object ret = AjaxWait.getInstance().request("loginRet");
			// request() takes the result away; JniMgr.isInitOK still needs it.
			AjaxWait.getInstance().received("loginRet", ret);
			// A stored result that is not a Map fails this cast and falls to the catch, giving "".
			return new JSONObject((Map<?, ?>) ret).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String postInfoToPf(String sParamJson) {
		return RatelGameSDK.postInfo(sParamJson);
	}

	// Activity lifecycle, handed on to the SDK

	public void onStart() {
		// Each hook hands the SDK only its own name; the intent, bundle, configuration, flags or
		// layout parameters it receives are not passed on.
		RatelGameSDK.onLifecycle("onStart");
	}

	public void onStop() {
		RatelGameSDK.onLifecycle("onStop");
	}

	public void onRestart() {
		RatelGameSDK.onLifecycle("onRestart");
	}

	public void onResume() {
		RatelGameSDK.onLifecycle("onResume");
	}

	public void onPause() {
		RatelGameSDK.onLifecycle("onPause");
	}

	public void onNewIntent(Intent intent) {
		RatelGameSDK.onLifecycle("onNewIntent");
	}

	public void onDestroy() {
		RatelGameSDK.onLifecycle("onDestroy");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RatelGameSDK.onLifecycle("onActivityResult");
	}

	public void onConfigurationChanged(Configuration newConfig) {
		RatelGameSDK.onLifecycle("onConfigurationChanged");
	}

	public void onSaveInstanceState(Bundle outState) {
		RatelGameSDK.onLifecycle("onSaveInstanceState");
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		RatelGameSDK.onLifecycle("onRestoreInstanceState");
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		RatelGameSDK.onLifecycle("onWindowFocusChanged");
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		RatelGameSDK.onLifecycle("onWindowAttributesChanged");
	}
}
