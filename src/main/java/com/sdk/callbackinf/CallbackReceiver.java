/*
 * Turns the game SDK's lifecycle callbacks (init, login, logout, exit, pay, account switch) into
 * JSON strings and hands each to Cocos2dxHelper.nativeSDKResultCallback for the game's native
 * layer. Every message carries a "type" and a string "code": "0" for success, "-1" for failure and
 * "1" for a user cancel. Login-related callbacks also post a map under the "loginRet" key to
 * AjaxWait, which JniMgr.isInitOK reads to decide whether a user is logged in. Login and account
 * switch store the session token in SDKMgr, and logout success clears it. A successful init starts
 * login straight away.
 */
package com.sdk.callbackinf;

import android.util.Log;

import com.goldautumn.sdk.minterface.RatelGameSDK;

import com.sdk.SDKMgr;
import com.sdk.jni.JniMgr;
import com.sdk.utils.AjaxWait;
import com.sdk.utils.ExitAppUtils;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackReceiver implements RatelGameSDK.Listener {
	/**
	 * 初始化成功
	 */
	public void onInitSucc(){
		// The flag is set first, so a later JniMgr.initSDK call goes straight to login instead of
		// initializing again.
		JniMgr.getSDKMgr().mIsInit = true;
		Log.d("RatelSDK", "初始化成功.........");
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "init");
			jsonObject.put("code", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The init result is sent to the native side before login is requested.
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
		JniMgr.login();
	}
	
	/**
	 * 初始化失败
	 */
    public void onInitFailed() {
    	Log.d("RatelSDK", "初始化失败.........:");
		JniMgr.getSDKMgr().mIsInit = false;
		Map<String,Object> ret = new HashMap<String,Object>();
		ret.put("code", -1);
		ret.put("msg", "初始化失败");
		// Posting code -1 wakes any AjaxWait.request("loginRet") waiter, and JniMgr.isInitOK then
		// returns false.
		AjaxWait.getInstance().received("loginRet", ret);
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "init");
			jsonObject.put("code", "-1");
			jsonObject.put("msg", "初始化失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
	}
	
	    
    /**
     * 登录成功
     * @param accessToken 登录令牌
     * @param userId 用户唯一ID
     */
    public void onLoginSucc(String accessToken, String userId){
      Log.d("RatelSDK", "登录成功.........::"+accessToken);
	  	// The same token is cleared by onLogoutSucc and replaced by onSwitchAccount.
	  	SDKMgr.getInstance().setSid(accessToken);
	  	//返回登录信息
	  	Map<String,Object> ret = new HashMap<String,Object>();
        ret.put("code", 0);
        ret.put("tokenid", accessToken);
		ret.put("userid", userId);
        // JniMgr.isInitOK treats code 0 as logged in, and getResponse leaves the entry in place,
        // so this stays true until the key is removed.
        AjaxWait.getInstance().received("loginRet", ret);
        //{type, code, token:{userid, tokenid}}
		JSONObject jsonToken=new JSONObject();
		try {
			jsonToken.put("tokenid", accessToken);
			jsonToken.put("userid", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "login");
			jsonObject.put("code", "0");
			// The token object is stored as a string, not a nested object, so the receiver must
			// parse the "token" field as JSON a second time.
			jsonObject.put("token", jsonToken.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }
    
    /**
     * 登录失败
     * @param desc 错误描述
     */
    public void onLoginFailed(String desc){
      Log.d("JNI_GameSdk", "登录失败.........::"+desc);
	  int code=-1;
	  Map<String,Object> ret = new HashMap<String,Object>();
	  if(code==-4){// 退出程序
		  ExitAppUtils.getInstance().exitCurrent();
	  }else if(code==-111){// 重登录
		  ret.put("code", code);
		  ret.put("msg", desc);
		  AjaxWait.getInstance().received("loginRet", ret);
	  }else{
		  ret.put("code", -1);
		  ret.put("msg", desc);
		  AjaxWait.getInstance().received("loginRet", ret);
	  }
		// The native side gets code "-1" with the SDK's description as msg.
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "login");
			jsonObject.put("code", "-1");
			jsonObject.put("msg", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }
    
    /**
     * 注销成功
     */
    public void onLogoutSucc(){
		Log.d("MyDebug", "注销成功");
		// Clears the session token set by onLoginSucc or onSwitchAccount.
		SDKMgr.getInstance().setSid(null);
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "logout");
			jsonObject.put("code", "0");
			jsonObject.put("msg", "注销成功");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }
    
    
    /**
     * 登出失败
     */
    public void onLogoutFailed(){
		Log.d("MyDebug", "注销失败");
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "logout");
			jsonObject.put("code", "-1");
			jsonObject.put("msg", "注销失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }
    
    /**
     * 退出游戏，desc 为 "0" 时以 false 结束游戏，否则以 true 结束
     */
    public void onExit(String desc){
		
    	Log.d("RatelGameSDK", "退出 成功.........::"+desc);
    	// Comparing from the literal also handles a null desc, which falls to the true branch.
    	if("0".equals(desc)){
    		Cocos2dxHelper.nativeTerminateGame(false);
    	}else {
    		Cocos2dxHelper.nativeTerminateGame(true);
    	}
    }
    
    /**
     * 玩家取消退出游戏
     */
    public void onExitCanceled(String desc){
      Log.d("RatelGameSDK", "取消退出，选择继续游戏.........::"+desc);
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "exit");
			// Code "1" marks a player's cancel, as onPayUserExit does, and is kept apart from "-1"
			// failures.
			jsonObject.put("code", "1");
			jsonObject.put("msg", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }
    
    /**
     * 玩家提交订单成功
     * @param paramCustom 自定义参数
     */
    public void onPaySuccess(String paramCustom){
		Log.d("MyDebug", "支付成功");
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "pay");
			jsonObject.put("code", "0");
			// The custom parameter is echoed back in msg, and on failure the error text goes in a
			// separate "err" field.
			jsonObject.put("msg", paramCustom);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }
    
    /**
     * 玩家提交订单失败
     * @param paramCustom 自定义参数
     * @param errorMsg 失败描述
     */
    public void onPayFailed(String paramCustom,String errorMsg){
		Log.d("MyDebug", "支付失败");
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "pay");
			jsonObject.put("code", "-1");
			jsonObject.put("msg", paramCustom);
			jsonObject.put("err", errorMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
    }

	/**
	 * 玩家在充值界面取消充值
	 */
	public void onPayUserExit(String errorMsg){
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "pay");
			jsonObject.put("code", "1");
			jsonObject.put("msg", errorMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
	}

	public void onSwitchAccount(String accessToken, String userId){
		Log.d("MyDebug", "onSwitchAccont");
		SDKMgr.getInstance().setSid(accessToken);
		Map<String,Object> ret = new HashMap<String,Object>();
		ret.put("code", 0);
		// This entry keeps the token under "sid" with no user id, and its code 0 makes isInitOK
		// report the new account as logged in.
		ret.put("sid", accessToken);

		AjaxWait.getInstance().received("loginRet", ret);
		//{type, code, token:{userid, tokenid}}
		JSONObject jsonToken=new JSONObject();
		try {
			jsonToken.put("userid", userId);
			jsonToken.put("tokenid", accessToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("type", "switchAccount");
			jsonObject.put("code", "0");
			jsonObject.put("token", jsonToken.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
	}

	public void onStartExit(String desc){
		JSONObject jsonObject=new JSONObject();
		try {
			// Native code must match the type string "startExsit" exactly.
			jsonObject.put("type", "startExsit");
			jsonObject.put("code", "0");
			jsonObject.put("msg", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(jsonObject.toString());
	}
}
