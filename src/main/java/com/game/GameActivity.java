/*
 * Hosts the Cocos2d-x game on Android and serves as a static bridge between game code and platform
 * services. onCreate sets up paths and orientation. It then starts the notification service, binds
 * MyDownloadService and registers with JniMgr. Each lifecycle callback forwards to
 * JniMgr.getSDKMgr() unless the inherited mRepeatCreate flag is set. Static methods pass SDK calls
 * to JniMgr, send MyNotificationService intents tagged with a SERVICE_START_TYPE value, and drive
 * image downloads through the bound service. That service is held in a static field once the
 * connection arrives, and download calls made before then do nothing or return false.
 */
package com.game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.miratra.MyDownloadService;
import com.miratra.MyNotificationMessage;
import com.miratra.MyUtility;
import com.goldautumn.sdk.minterface.RatelGameSDK;
import com.sdk.jni.JniMgr;

import java.io.File;

import org.cocos2dx.extensions.speech.SpeechEngineConfig;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GameActivity extends Cocos2dxActivity{

	/**
	 * Key passed to RatelGameSDK.initAppsFlyer at the end of onCreate.
	 */
	private final String _appsDevKey = "YOUR_APPSFLYER_DEV_KEY";

	/**
	 * Besides naming the activity, addLocalNotification uses this as the extra key for its
	 * MyNotificationMessage, so the receiving service has to read the message back under the same
	 * key.
	 */
	public static final String MAIN_ACTIVITY_NAME = "com.game.GameActivity";

	/**
	 * Extra key whose int value, one of the SERVICE_ constants below, tells MyNotificationService
	 * which action a start intent asks for.
	 */
	public static final String SERVICE_START_TYPE = "startType";

	/**
	 * Extra key carrying the tag to remove when the start type is SERVICE_REMOVE_NOTIF_MSG.
	 */
	public static final String SERVICE_REMOVE_TAG = "removeTag";

	/**
	 * Values for the SERVICE_START_TYPE extra; they are compared as plain ints, so each must stay
	 * distinct.
	 */
	public static final int SERVICE_START_FROM_INIT = 0;
	public static final int SERVICE_START_FROM_GAME = 1;
	public static final int SERVICE_ADD_MSG_FROM_GAME = 2;
	public static final int SERVICE_DESTORY_ACTIVITY = 3;
	public static final int SERVICE_REMOVE_NOTIF_MSG = 4;
	public static final int SERVICE_REMOVE_ALL_NOTIFS_MSG = 5;
	public static final int SERVICE_ACTIVITY_BACKGROUND = 6;
	public static final int SERVICE_ACTIVITY_FOREGROUND = 7;

	private static final String SHORTCUT_KEY = "short_cut_xzfc";

	private static boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All setup is skipped when mRepeatCreate is set, and every other lifecycle hook below
		// checks the same flag. A skipped create therefore also means no SDK forwarding, no
		// service binding and no unbind in onDestroy.
		if (!mRepeatCreate){

			Cocos2dxHelper.retrieveAppWorkPath();
			SpeechEngineConfig.setMainActivity(GameActivity.this);
			resetScreenOriatation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			// Whatever was stored, the key ends up as "true"; the write only happens when the
			// stored value was missing or different.
			String sGameKey = Cocos2dxHelper.getStringForKey(SHORTCUT_KEY, "");
			if (!sGameKey.equals("true")) {
				Cocos2dxHelper.setStringForKey(SHORTCUT_KEY, "true");
			}

			this.initMyNotificationService();

			// bind download service
			Intent serviceIntent = new Intent(sContext,MyDownloadService.class);
			// BIND_AUTO_CREATE creates the service if needed; downloadService stays null until
			// serviceConnection's onServiceConnected runs later, asynchronously.
			sContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
			JniMgr.setCurrentActivity(this);

	        // The setting depends on API level: 12 to 18 set a single flag value, while 19 and
	        // above request immersive mode with hidden navigation and a fullscreen layout. API 11
	        // and below change nothing. The flags go on the GL surface view, not the window decor
	        // view.
	        if (Build.VERSION.SDK_INT>11 && Build.VERSION.SDK_INT<19)
		        getGLSurfaceView().setSystemUiVisibility(8);
		    else if (Build.VERSION.SDK_INT>=19)
		    {
		      View decorView = getGLSurfaceView();
			  int uiOptions = 
			      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				  | View.SYSTEM_UI_FLAG_IMMERSIVE; 
			  decorView.setSystemUiVisibility(uiOptions);
		    }
		    
			//直接在此处对appsFlyer进行初始化
			RatelGameSDK.initAppsFlyer(GameActivity.this, _appsDevKey);
			
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (!mRepeatCreate){
			JniMgr.getSDKMgr().onStart();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (!mRepeatCreate){
			JniMgr.getSDKMgr().onStop();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (!mRepeatCreate){
			JniMgr.getSDKMgr().onRestart();
		}
	}
	@Override
	protected void onResume()
	{
		// The foreground notice and SDK forwarding run before super.onResume, the reverse of
		// onStart's order.
		if (!mRepeatCreate){
			notifyForegroundActivity();
			JniMgr.getSDKMgr().onResume();
		}

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Runs before super.onPause, mirroring onResume.
		if (!mRepeatCreate){
			notifyBackgroundActivity();
			JniMgr.getSDKMgr().onPause();
		}

		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (!mRepeatCreate){
			// setIntent makes getIntent return the new intent, so later code sees it instead of
			// the launch intent.
			setIntent(intent);
			JniMgr.getSDKMgr().onNewIntent(intent);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Captured before super.onDestroy so both checks below act on the same value even if the
		// superclass changes the field.
		boolean isRepeatCreate = mRepeatCreate;
		if (!isRepeatCreate){
			JniMgr.getSDKMgr().onDestroy();
		}

		super.onDestroy();

		if (!isRepeatCreate){
			// Unbinding can throw, for example when the bind never took effect; the exception is
			// only logged so the destroy broadcast is still sent.
			try{
				sContext.unbindService(serviceConnection);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			try{
				this.notifyServiceDestroyActivity();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!mRepeatCreate)
			JniMgr.getSDKMgr().onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (!mRepeatCreate)
			JniMgr.getSDKMgr().onConfigurationChanged(newConfig);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (!mRepeatCreate)
			JniMgr.getSDKMgr().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (!mRepeatCreate)
			JniMgr.getSDKMgr().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (!mRepeatCreate)
			JniMgr.getSDKMgr().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onWindowAttributesChanged (WindowManager.LayoutParams params)
	{
		super.onWindowAttributesChanged(params);

		if (!mRepeatCreate)
			JniMgr.getSDKMgr().onWindowAttributesChanged(params);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Arguments are red, green, blue, alpha, depth and stencil bit sizes: RGB565 with no
		// alpha, 16-bit depth and 8-bit stencil.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	/**
	 * 初始化sdk
	 * 
	 * @param sParamJson
	 *            参数
	 */
	public static boolean initSDK(final String sParamJson) {
		// Returns true regardless of what JniMgr.initSDK does.
		JniMgr.initSDK(sParamJson);
		
		return true;
	}
	
	/**
	 * 退出SDK
	 */
	public static void exitSDK() {
		JniMgr.exitSDK();
	}
	
	/**
	 * 登出
	 */
	public static void logoutSDK() {	
		JniMgr.logout();
	}
	
	/**
	 * 返回用户信息接口
	 */
	public static String loginResultSDK() {
		return JniMgr.getLoginReturn();
	}
	
	/**
	 * 是否有效用户
	 */
	public static int isInvalidSDK() {	
		return JniMgr.isUserInvalid();
	}
	
	/**
	 * 支付接口
	 * 
	 * @param sParamJson
	 *            参数
	 */
	public static boolean paySDK(String sParamJson) {	
		JniMgr.pay(sParamJson);
		return true;
	}
	
	/**
	 * 上报角色信息接口
	 * 
	 * @param sParamJson
	 *            参数
	 */
	public static String postInfoSDK(String sParamJson) {
		return JniMgr.postInfoToPf(sParamJson);
	}

	/**
	 * 角色升级上报接口
	 * @param sParamJson
	 */
	public static void levelUpTo(String sParamJson) {
		JniMgr.levelUpTo(sParamJson);
	}

	/**
	 * 角色创建上报接口
	 * @param sParamJson
	 */
	public static void createRole(String sParamJson) {
		JniMgr.createRole(sParamJson);
	}
	
	/**
	 * 计费点状态上报接口
	 * @param sParamJson
	 */
	public static void chargeStatus(String sParamJson) {
		JniMgr.chargeStatus(sParamJson);
	}
	
	/**
	 * 退出游戏
	 * 
	 * @param sParamJson
	 */
	public static String exitGame(String sParamJson) {
		JniMgr.exitActivity();
		return "";
	}
	
	/**
	 * 创建账号
	 * 
	 * @param sParamJson
	 *            参数
	 */
	public static String createAccountSDK(String sParamJson) {	
		JniMgr.createAccount(sParamJson);
		return "";
	}
	
	/**
	 * 渠道中心
	 * 
	 * @param sParamJson
	 */
	public static String channelCenter(String sParamJson) {
		JniMgr.channelCenter(sParamJson);
		return "";
	}
	
	/**
	 * 获取渠道游戏ID
	 * @param sParamJson
	 */
	public static String getGameChannelId(String sParamJson) {
		return JniMgr.getGameChannelId();
	}
	
	/**
	 * 获取渠道参数1
	 * @param sParamJson
	 */
	public static String getChannelParameter1(String sParamJson) {
		return JniMgr.getChannelParameter1();
	}
	
	/**
	 * 获取渠道参数2
	 * @param sParamJson
	 */
	public static String getChannelParameter2(String sParamJson) {
		return JniMgr.getChannelParameter2();
	}
	
	/**
	 * 获取自定义值
	 * @param sParamJson
	 */
	public static String getCustomValue(String sParamJson) {
		return JniMgr.getCustomValue();
	}
	
	/**
	 * 初始化Data Eye 分析
	 * @param sParamJson
	 */
	public static String initDataEye(String sParamJson) {
		return JniMgr.initDataEye(sParamJson);
	}
	
	/**
	 * 切换账号
	 * 
	 * @param sParamJson
	 */
	public static String switchAccount(String sParamJson) {
		// Goes through the SDK manager instance rather than a static JniMgr helper like the other
		// wrappers.
		JniMgr.getSDKMgr().switchAccount();
		return "";
	}
	
	/**
	 * Maps type 0, 1 and 2 to the string resources app_name, copy_msg and recover_msg, looked up
	 * by name in this package at runtime; any other type returns an empty string. For example,
	 * getProjectString(1) returns the text of copy_msg.
	 */
	public static String getProjectString(int type){
		String msgStr = "";
		switch(type){
		case 0:
		{
			int id = sContext.getResources().getIdentifier("app_name", "string", sContext.getPackageName());
			msgStr = sContext.getResources().getString(id);
		}
		break;
		case 1:
		{
			int id = sContext.getResources().getIdentifier("copy_msg", "string", sContext.getPackageName());
			msgStr = sContext.getResources().getString(id);
		}
		break;
		case 2:
		{
			int id = sContext.getResources().getIdentifier("recover_msg", "string", sContext.getPackageName());
			msgStr = sContext.getResources().getString(id);
		}
		break;
		default:
			break;
		}
		return msgStr;
	}

	/**
	 * 判断SDK 是否已经初始化完成
	 * 
	 * @return 始终返回true
	 */
	public static boolean checkSDKInited() {
		return true;
	}

	/**
	 * Returns true as soon as one copyListCheck entry is missing under
	 * Cocos2dxHelper.sResourcePath, and false when all exist. Only those entries are checked, not
	 * the longer copyList. Paths are joined by plain concatenation, so sResourcePath must end with
	 * a separator: /data/res/ plus Config gives /data/res/Config.
	 */
	public static boolean checkNeedCopyAssets(){
		boolean isEmpty = false;
		for (int i = 0; i < GameAssets.copyListCheck.length; i++) {
			final String desFilePath = Cocos2dxHelper.sResourcePath + GameAssets.copyListCheck[i];
			File f = new File(desFilePath);
			if (!f.exists()) {
				isEmpty = true;
				break;
			}
		}

		return isEmpty;
	}
	/**
	 * 将assets复制到指定目录
	 * @param desDir
	 */
	public static long copyAssetsToDir(String desDir) {
		// Delegates to Cocos2dxHelper and passes its long result back unchanged.
		return Cocos2dxHelper.copyAssetsToDirInternal(desDir);
	}
	
	//////////////////////////////////////////////绑定服务相关//////////////////////////////////////////
	private void initMyNotificationService(){
		Intent serviceIntent = new Intent(sContext,MyNotificationService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		serviceIntent.putExtra(SERVICE_START_TYPE, SERVICE_START_FROM_GAME);
		sContext.startService(serviceIntent);
	}

	
	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect; it is static so the
	 * static download methods can reach it. Null means not yet bound, or disconnected.
	 */
	private static MyDownloadService downloadService = null;
	/**
	 * True while a download run is believed active. It is written on the UI thread and read by
	 * callers of the static methods, hence volatile. addAImageDownload uses it to choose between a
	 * direct call and a UI-thread post.
	 */
	private static volatile boolean downloadServicing = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast holds for the binder of the MyDownloadService bound in onCreate.
			downloadService = ((MyDownloadService.ServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Both fields are reset so download calls take their not-bound paths until a new
			// connection arrives.
			downloadService = null;
			downloadServicing = false;
		}
	};

	private void notifyServiceDestroyActivity(){
		// Sent as a broadcast rather than a SERVICE_ start type; setPackage limits delivery to
		// this app.
		Intent serviceIntent = new Intent("com.gzzhongw.action.destroy");
		serviceIntent.setPackage(sContext.getPackageName());
		sContext.sendBroadcast(serviceIntent);
	}
	
	private void notifyBackgroundActivity(){
		
		Intent serviceIntent = new Intent(sContext,MyNotificationService.class);
		serviceIntent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_BACKGROUND);
		sContext.startService(serviceIntent);
	}
	

	private void notifyForegroundActivity(){
		
		Intent serviceIntent = new Intent(sContext,MyNotificationService.class);
		serviceIntent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_FOREGROUND);
		sContext.startService(serviceIntent);
	}
	
	/**
	 *  添加一个本地推送
	 * @param nSec	多少秒后， 偏移
	 * @param nRepeatIntervalType	
	 * @param title	标题
	 * @param strPushContent	内容
	 * @param soundPath		声音名字
	 * @param tag	key
	 */
	public static void addLocalNotification(int nSec, int nRepeatIntervalType, 
			String title, String strPushContent, 
			boolean bUseSound, String soundPath, int tag){

		final String serKey = MAIN_ACTIVITY_NAME;
		
		MyNotificationMessage nmObj = new MyNotificationMessage();
		nmObj._tag = tag;
		nmObj._title = title;
		nmObj._message = strPushContent;
		// Absolute time in whole seconds: currentTimeMillis is cut to seconds before adding nSec.
		// At 5,000,999 ms with nSec 60, the value is 5000 + 60 = 5060.
		nmObj._notifTime = System.currentTimeMillis()/1000L + nSec;
		nmObj._repeatType = nRepeatIntervalType;
		nmObj._bUseSound = bUseSound;
		nmObj._soundPath = soundPath;

		Intent serviceIntent = new Intent(sContext,MyNotificationService.class);
		serviceIntent.putExtra(serKey, nmObj);		// 系列化的key
		serviceIntent.putExtra(SERVICE_START_TYPE, SERVICE_ADD_MSG_FROM_GAME);
		sContext.startService(serviceIntent);

	}

	//////////////////////////////////////删除推送//////////////////////////////////////////////////
	
	public static void removeLocalNotification(int tag){
		// Pass the same tag that was given to addLocalNotification.
		Intent serviceIntent = new Intent(sContext,MyNotificationService.class);
		serviceIntent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_NOTIF_MSG);
		serviceIntent.putExtra(SERVICE_REMOVE_TAG, tag);
		sContext.startService(serviceIntent);
	}
	
	public static void removeAllLocalNotifications(){
		Intent serviceIntent = new Intent(sContext,MyNotificationService.class);
		serviceIntent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_ALL_NOTIFS_MSG);
		sContext.startService(serviceIntent);
	}
	
	
	////////////////////////////////////图片下载//////////////////////////////////////////////
	/**
	 * 启动下载服务
	 * @param threadnum 下载线程数
	 */
	public static boolean startMiniDownload(final int threadnum, final String filepath, final String urlroot, final String saveroot, int storemem){
		// The result is true only when MyUtility reports enough external memory for storemem and
		// the service is bound. The download itself starts later on the UI thread, so a true
		// return does not mean startDownloadService succeeded. downloadServicing is updated only
		// once that run executes.
		boolean ret = MyUtility.checkIsExternalMemoryEnough(sContext, storemem);
		if (ret && downloadService != null){
			sContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadServicing = downloadService.startDownloadService(threadnum, filepath, urlroot, saveroot);
				}
			});
		}else{
			ret = false;
		}
		return ret;
	}

	/**
	 * 关闭下载服务
	 */
	public static boolean stopMiniDownload(){
		boolean ret = true;
		// Cleared at once, not only in the posted run, so an addAImageDownload call right after
		// this takes the UI-thread path.
		downloadServicing = false;
		if (downloadService != null){
			sContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadService.stopDownloadService();
					downloadServicing = false;
				}
			});
		}
		// Always true, whether or not the service was bound.
		return ret;
	}
	
	/**
	 * 添加一个图片
	 * @param filename
	 */
	public static void addAImageDownload(final long uId, final String filename, final boolean addFirst){
		if (downloadService != null){
			// While a run is active the call is made on the caller's thread; otherwise it is
			// posted to the UI thread, like the start and stop calls. With no bound service the
			// request is dropped.
			if (downloadServicing){
				downloadService.addAImageDownload(uId, filename, addFirst);
			}
			else{
				sContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloadService.addAImageDownload(uId, filename, addFirst);
					}
				});
			}
		}
	}
}
