/*
 * Static bridge from native game code to the SDKMgr singleton, with most calls passed straight
 * through. Init, pay and logout first check the login state, which comes from the "loginRet"
 * result that CallbackReceiver posts to AjaxWait. setCurrentActivity stores the activity and only
 * then registers SDK events.
 */
package com.sdk.jni;

import android.app.Activity;

import com.sdk.SDKMgr;
import com.sdk.utils.AjaxWait;

import java.util.Map;

public class JniMgr {
	
	public static SDKMgr getSDKMgr(){
		return SDKMgr.getInstance();
	}
	
	public static void setCurrentActivity(Activity gameActivity) {
		SDKMgr.getInstance().setCurrentActivity(gameActivity);
		SDKMgr.getInstance().registerSdkEvent();
	}
	
	public static void initSDK(String sParamJson){
		// There are three outcomes: already logged in does nothing, initialized but not logged in
		// logs in, and otherwise the SDK is initialized, whose success callback then logs in.
		if(isInitOK())return;//如果已经初始化，不需要再次初始化
		if(getSDKMgr().mIsInit) {
			SDKMgr.getInstance().login();
		}else {
			SDKMgr.getInstance().initSDK(sParamJson);
		}
	}
	
	public static void login(){
		SDKMgr.getInstance().login();
	}
	
	public static String getLoginReturn(){
		return SDKMgr.getLoginReturn();
	}
	
	public static boolean isInitOK() {
	  Map<String,Object> waitret = (Map<String,Object>)AjaxWait.getInstance().getResponse("loginRet");
	  if(waitret!=null){
		  // The cast relies on "code" being an Integer, which every shown writer of "loginRet"
		  // puts.
		  int code = (Integer)waitret.get("code");
		  if(code==0){// 判断是否已经登录
			  return true;
		  }
	  }
	  return false;
	}
	
	public static void pay(String sParamJson){
		if(isInitOK()){
			SDKMgr.getInstance().pay(sParamJson);
		}else{
			// The payment is not queued: login is started instead, and the caller has to request
			// the payment again.
			login();
		}
	}
	
	public static void logout() {
		if(isInitOK()){
			SDKMgr.getInstance().logout();
		}else{
    		// With no successful login, any leftover "loginRet", such as a -1 failure, is dropped.
    		AjaxWait.getInstance().remove("loginRet");
    	}
	}
	
	public static void exitActivity(){
		SDKMgr.getInstance().exitActivity();
	}

	public static void exitSDK(){
		SDKMgr.getInstance().exitSDK();
	}
	
	public static int isUserInvalid() {
		return SDKMgr.getInstance().isUserInvalid();
	}
	
	public static String postInfoToPf(String sParamJson) {
		return SDKMgr.postInfoToPf(sParamJson);
	}
	
	public static void levelUpTo(String sParamJson) {
		SDKMgr.getInstance().levelUpTo(sParamJson);
	}
	
	public static void createRole(String sParamJson) {
		SDKMgr.getInstance().createRole(sParamJson);
	}
	public static void chargeStatus(String sParamJson) {
		SDKMgr.getInstance().chargeStatus(sParamJson);
	}
	public static void createAccount(String sParamJson) {
		SDKMgr.getInstance().createAccount(sParamJson);
	}

	public static void channelCenter(String sParamJson) {
		SDKMgr.getInstance().channelCenter(sParamJson);
	}

	public static String getGameChannelId() {
		return SDKMgr.getInstance().getGameChannelId();
	}

	public static String getChannelParameter1() {
		return SDKMgr.getInstance().getChannelParameter1();
	}

	public static String getChannelParameter2() {
		return SDKMgr.getInstance().getChannelParameter2();
	}

	public static String getCustomValue() {
		return SDKMgr.getInstance().getCustomValue();
	}

	public static String initDataEye(String sParamJson) {
		SDKMgr.getInstance().initDataEye(sParamJson);
		return "";
	}

}
