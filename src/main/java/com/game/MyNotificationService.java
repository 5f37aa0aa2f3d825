/*
 * Keeps scheduled local notifications alive outside the game: start intents add, remove or reload
 * messages, which are held in a static in-memory list and mirrored in SharedPreferences as four
 * keys per tag plus one joined index of tags. A daemon Timer ticks at a fixed rate; each tick ends
 * an expired background window and, at most every 120 seconds, scans the list to post due
 * messages, push repeating ones forward and drop the rest. Every list change runs under the list's
 * own lock, and updateAllTags must follow any change to the list so the stored index matches it.
 * DestroyReceiver turns a broadcast into a start command.
 */
package com.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.miratra.MyNotificationMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyNotificationService extends Service 
{
	private static final String TAG = "System.out";

	/**
	 * All keys share this one preferences file; per-message keys add the decimal tag to a prefix,
	 * e.g. tag 5 gives "notif_title_5" and "notif_time_5".
	 */
	private static final String PREFS_NAME = "EnginePrefsName_";
	private static final String NOTIF_KEY_TITLE = "notif_title_";
	private static final String NOTIF_KEY_MSG = "notif_msg_";
	private static final String NOTIF_KEY_TIME = "notif_time_";
	private static final String NOTIF_KEY_REPEAT = "notif_repeat_";
	/**
	 * Holds every stored tag joined by NOTIF_SPLIT, e.g. "3_5_12"; loading and bulk removal find
	 * the per-message keys only through this index.
	 */
	private static final String NOTIF_KEY_ALL_TAGS = "notif_alltags";
	private static final String NOTIF_SPLIT = "_";
	/**
	 * The two float intervals are timer periods in seconds handed to setSchedule; the int values
	 * are compared against epoch seconds inside the timer task.
	 */
	private static final float sBackgroundRunCheckInterval = 10.0f;	//检查启动后台运行时间的间隔
	private static final float sNotifCheckInterval = 60.0f;			//检查推送消息的间隔
	private static final int sCheckLocalNotifInterval = 120;		//检查本地推送消息的间隔
	private static final int sCheckRemoteNotifInterval = 240;		//检查远端推送消息的间隔
	private static final int BACKGROUND_RUN_DURA = 300;				//后台允许运行的持续时间
	
	/**
	 * Static, so it outlives a single service instance; its own monitor guards it between intent
	 * handling and the timer thread.
	 */
	private static List<MyNotificationMessage> mMessageList = new ArrayList<MyNotificationMessage>();
	private static Timer _timer = null;
	/**
	 * Epoch seconds of the last scan; starting at 0 makes the first tick run a scan at once.
	 */
	private long _lastChkLocalNotifTime = 0;
	private long _lastChkRemoteNotifTime = 0;
	/**
	 * Volatile because onStartCommand writes these while the timer thread reads them.
	 */
	private volatile boolean _bNeedBackgroundRun = false;
	private volatile long _startBackgroundRunTime = 0;

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		// Passing true reloads from preferences even if the static list still holds messages from
		// an earlier instance.
		loadAllSavedNotifMsg(true);
		setSchedule(sBackgroundRunCheckInterval);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A restarted sticky service gets a null intent, so only the timer keeps working then.
		if (null != intent)
		{
			// A missing start type counts as SERVICE_START_FROM_INIT, which only loads the stored
			// messages.
			int startType = intent.getIntExtra(GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_START_FROM_INIT);
			switch (startType) 
			{
			case GameActivity.SERVICE_START_FROM_INIT:
			case GameActivity.SERVICE_START_FROM_GAME:
				//加载存储的推送消息
				{
					// With false the reload happens only when the list is empty, so messages
					// already in memory are not replaced.
					loadAllSavedNotifMsg(false);
					break;
				}
			case GameActivity.SERVICE_ADD_MSG_FROM_GAME:
				//添加或更新推送消息
				{
					synchronized (mMessageList) 
					{
						MyNotificationMessage message = null;
						try{
							// A failed read or cast leaves message null, and the intent is then
							// ignored.
							message = (MyNotificationMessage) intent.getSerializableExtra(GameActivity.MAIN_ACTIVITY_NAME);
						}catch(Exception e){

						}
						//处理消息
						if (null != message)
						{
							// Order matters: the list is updated first so updateAllTags, which
							// rebuilds the index from the list, includes the new tag.
							addOrUpdateMessageInList(message);
							saveNotifMsg(message);
							updateAllTags();
						}
					}
					break;
				}
			case GameActivity.SERVICE_DESTORY_ACTIVITY:
				//加载存储的推送消息并启动后台运行
				{
					loadAllSavedNotifMsg(false);
					// Opens a 300-second background window; setSchedule restarts the timer, so its
					// first tick runs immediately.
					_bNeedBackgroundRun = true;
					_startBackgroundRunTime = System.currentTimeMillis() / 1000;
					setSchedule(sBackgroundRunCheckInterval);
					break;
				}
			case GameActivity.SERVICE_REMOVE_NOTIF_MSG:
				//清除指定推送消息
				{
					synchronized (mMessageList) 
					{
						// A missing tag extra is treated as tag 0.
						int removeTag = intent.getIntExtra(GameActivity.SERVICE_REMOVE_TAG,0);
						removeNotifMsgFromList(removeTag);
						String strRemoveTag = "";
						try{
							strRemoveTag = String.valueOf(removeTag);
						}catch(Exception e){

						}
						if (!strRemoveTag.isEmpty())
						{
							removeSaveNotification(strRemoveTag);
						}
						NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						// showNotification posts with the tag as its id, so this also takes down a
						// notification already on screen.
						nm.cancel(removeTag);
						updateAllTags();	
					}
					break;
				}
			case GameActivity.SERVICE_REMOVE_ALL_NOTIFS_MSG:
				//清除所有推送消息
				{
					synchronized (mMessageList)
					{
						//清空
						mMessageList.clear();
						//取出所有已存储的，进行删除
						{
							// Per-message keys are reachable only through the index, so they are
							// removed before the index is cleared; posted notifications are not
							// cancelled here.
							String strAllTags = getStringForKey(NOTIF_KEY_ALL_TAGS, "");
							if (null != strAllTags && strAllTags.length() > 0)
							{
								String[] tagArray = strAllTags.split(NOTIF_SPLIT);
								for (String strTag : tagArray) 
								{
									if (null != strTag && strTag.length() > 0)
									{
										removeSaveNotification(strTag);
									}
								}
								setStringForKey(NOTIF_KEY_ALL_TAGS, "");
							}
						}					
					}
					break;
				}
			case GameActivity.SERVICE_ACTIVITY_BACKGROUND://启动后台运行保活
				{
					//启动后台运行
					_bNeedBackgroundRun = true;
					_startBackgroundRunTime = System.currentTimeMillis()/1000;
					//设置短时间持续保活
					setSchedule(sBackgroundRunCheckInterval);
					break;
				}
			case GameActivity.SERVICE_ACTIVITY_FOREGROUND://停止后台运行保活
				{
					//停止后台运行
					_bNeedBackgroundRun = false;
					// Ends the window and switches the timer to the 60-second period.
					_startBackgroundRunTime = 0;
					//设置长时间持续存活来检测推送消息
					setSchedule(sNotifCheckInterval);
					break;
				}
			default:
				break;
			}
			
		}
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		// Stops the timer thread so no tick runs after the service is gone.
		if (_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The system creates the service through this no-argument constructor; the Context one ignores
	 * its argument.
	 */
	public MyNotificationService(){
		
	}
	public MyNotificationService(Context context) {  
        
    }
	
	/**
	 * 存储字符串数据
	 * */
	public void setStringForKey(String key, String value)
	{
		// commit writes synchronously, so saveNotifMsg performs four separate disk writes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		
		//Commit the edits
		editor.commit();
	}
	
	/**
	 * 获取字符串数据
	 * */
	public String getStringForKey(String key, String defaultValue)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	/**
	 * 移除字符串数据
	 * */
	public void removeStringForKey(String key)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * 定时器任务
	 * */
	private void setSchedule(final float duration)
	{
		// _timer is static, so cancelling here keeps a single scheduled task across calls and
		// instances.
		if (_timer != null)
		{
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		// A daemon timer thread does not keep the process alive by itself.
		_timer = new Timer(true);
		long firstDelay = 0;
		// e.g. 10.0f becomes a 10000 ms period; the first run has no delay.
		long scheDuration = (long)(duration * 1000);
		_timer.scheduleAtFixedRate(new TimerTask() 
		{
			@Override
			public void run() 
			{
				long currentTime = System.currentTimeMillis() / 1000;
				//判断是否需要后台持有唤醒
				if (_bNeedBackgroundRun)
				{
					// e.g. a window started at 1000 ends on the first tick at or after 1300.
					if ((_startBackgroundRunTime + BACKGROUND_RUN_DURA) <=  currentTime)
					{
						_bNeedBackgroundRun = false;
						_startBackgroundRunTime = currentTime;
						Log.d(TAG, "background run terminate");
					}
				}
				//检查本地推送状况
				if ((_lastChkLocalNotifTime + sCheckLocalNotifInterval) <= currentTime)
				{
					checkLocalPushStatus(currentTime);
					_lastChkLocalNotifTime = currentTime;
				}
				//检查远端推送状况
				if ((_lastChkRemoteNotifTime + sCheckRemoteNotifInterval) <= currentTime)
				{
					_lastChkRemoteNotifTime = currentTime;
				}	
			}
		}, firstDelay, scheDuration);
	}
	
	/**
	 * 保存设置的推送消息
	 * */
	private void saveNotifMsg(MyNotificationMessage notifMsg)
	{
		String strTag = "";
		try{
			strTag = String.valueOf(notifMsg._tag);
		}catch(Exception e){
			Log.d(TAG, "saveNotifMsg error");
			return;
		}
		//可以保存
		try{
			// Time and repeat type are stored as decimal strings and parsed back by
			// loadAllSavedNotifMsg.
			setStringForKey(NOTIF_KEY_TITLE + strTag, notifMsg._title);
			setStringForKey(NOTIF_KEY_MSG + strTag, notifMsg._message);
			setStringForKey(NOTIF_KEY_TIME + strTag, String.valueOf(notifMsg._notifTime));
			setStringForKey(NOTIF_KEY_REPEAT + strTag, String.valueOf(notifMsg._repeatType));
		}catch(Exception e){
		}
	}
	
	/**
	 * 加载所有存储的推送消息
	 * */
	private void loadAllSavedNotifMsg(boolean isCreate)
	{		
		synchronized (mMessageList)
		{
			if (isCreate || 0 == mMessageList.size())
			{
				// The list is cleared first so a forced reload from onCreate does not mix stale
				// entries with stored ones.
				mMessageList.clear();
				String strAllTags = getStringForKey(NOTIF_KEY_ALL_TAGS, "");
				if (null != strAllTags && strAllTags.length() > 0)
				{
					// Empty pieces, such as from a stray separator, are skipped by the length
					// check below.
					String[] tagArray = strAllTags.split(NOTIF_SPLIT);
					for (String strTag : tagArray) 
					{
						if (null != strTag && strTag.length() > 0)
						{	
							int tag = 0;
							try{
								// A tag that is not an integer is skipped, and its keys stay in
								// preferences.
								tag = Integer.parseInt(strTag);
							}catch(NumberFormatException e){
								Log.d(TAG, "notifTag:" + strTag + "parseInt error");
								continue;
							}
							//存储的数据
							String title = "";
							String msg = "";
							long notiTime = 0;
							int repeatType = 0;
							//依次进行读取
							title = getStringForKey(NOTIF_KEY_TITLE + strTag, "");
							msg = getStringForKey(NOTIF_KEY_MSG + strTag, "");
							// Entries with an empty message or time are not loaded; their tags
							// stay in the index until updateAllTags next rewrites it.
							if (null != msg && msg.length() > 0)
							{
								String time = getStringForKey(NOTIF_KEY_TIME + strTag, "");
								if (null != time && time.length() > 0)
								{
									try{
										notiTime = Long.parseLong(time);
									}catch(NumberFormatException e){
										//解析失败默认设为当前时间
										notiTime = System.currentTimeMillis() / 1000;
									}
									//循环类型读取
									String repeatStr = getStringForKey(NOTIF_KEY_REPEAT + strTag, "");
									if (null != repeatStr && repeatStr.length() > 0)
									{
										try{
											repeatType = Integer.parseInt(repeatStr);
										}catch(NumberFormatException e){
											//解析失败默认不循环吧
											repeatType = 0;
										}
									}
									//最后，根据以上的数据，创建一个新的message
									MyNotificationMessage newMessage = new MyNotificationMessage(title, msg, notiTime, repeatType, true, "", tag);
									addOrUpdateMessageInList(newMessage);
								}
							}
						}
					}
				}
			}	
		}
	}
	
	/**
	 * 清除并删除存储的推送消息
	 * */
	private void removeSaveNotification(String strTag)
	{
		// Only the four per-message keys go; callers must rewrite the index themselves.
		removeStringForKey(NOTIF_KEY_TITLE + strTag);
		removeStringForKey(NOTIF_KEY_MSG + strTag);
		removeStringForKey(NOTIF_KEY_TIME + strTag);
		removeStringForKey(NOTIF_KEY_REPEAT + strTag);
	}
	
	/**
	 * 内存中移除推送消息
	 * */
	private void removeNotifMsgFromList(int tag)
	{
		// Only the first entry with the tag is removed; the break also stops the loop before the
		// shortened list's indices shift.
		if (mMessageList.size() > 0)
		{
			int listSize = mMessageList.size();
			for (int i = 0; i < listSize; i++) 
			{
				MyNotificationMessage notifMsg = mMessageList.get(i);
				if (null != notifMsg && tag == notifMsg._tag)
				{
					mMessageList.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * 更新所有的tag
	 * */
	private void updateAllTags()
	{
		//内存所有的TAG，进行保存
		int listSize = mMessageList.size();
		// Rebuilt entirely from the list, e.g. tags 3 and 5 give "3_5"; an empty list stores "".
		if (0 == listSize)
		{
			setStringForKey(NOTIF_KEY_ALL_TAGS, "");
		}
		else
		{
			String strAllTags = "";
			for (int i = 0; i < listSize; i++) 
			{
				MyNotificationMessage notifMsg = mMessageList.get(i);
				if (null != notifMsg)
				{
					String eachTag = "";
					try{
						eachTag = String.valueOf(notifMsg._tag);
					}catch(Exception e){
						//转换失败，暂停都不保存吧
						continue;
					}
					//拼接字符
					if (!strAllTags.isEmpty())
					{
						strAllTags += NOTIF_SPLIT;
					}
					strAllTags += eachTag;
				}
			}
			//Save
			setStringForKey(NOTIF_KEY_ALL_TAGS, strAllTags);
		}
	}
	
	/**
	 * 添加或是修改推送消息
	 */
	private void addOrUpdateMessageInList(MyNotificationMessage addNotiMsg)
	{
		//内存中移除推送消息
		removeNotifMsgFromList(addNotiMsg._tag);
		//添加推送消息
		mMessageList.add(addNotiMsg);
	}
	
	/*
	 * 检查推送消息的状况
	 */
	private void checkLocalPushStatus(long currentTime)
	{
		//循环检查推送消息列表
		synchronized (mMessageList)
		{
			int listSize = mMessageList.size();
			if (listSize > 0)
			{
				List<MyNotificationMessage> rmMsgList = new ArrayList<MyNotificationMessage>();
				for (int i = 0; i < listSize; i++) 
				{
					MyNotificationMessage notifMsg = mMessageList.get(i);
					if (null != notifMsg)
					{
						// Seconds since the due time; e.g. due 1000: now 1050 gives 50 and posts,
						// now 4700 gives 3700 and drops it unshown, now 900 gives -100 and keeps
						// waiting.
						long delta = currentTime - notifMsg._notifTime;
						//处理消息是否需要显示（超过一小时视为过期）
						if (3600 <= delta)
						{
							//时间已过期，无需保留
							rmMsgList.add(notifMsg);
						}
						else if (0 <= delta && delta < 3600)
						{				
							//Show Notification
							showNotification(notifMsg);
							Log.d(TAG, "showNotification");
							//根据重复类型进行处理
							switch (notifMsg._repeatType) 
							{
							case 4://每小时
							{
								notifMsg._notifTime = currentTime + 3600;
								saveNotifMsg(notifMsg);
								break;
							}
							case 3://每天
							{
								notifMsg._notifTime = currentTime + 24*3600;
								saveNotifMsg(notifMsg);
								break;
							}
							case 5://每分钟
							{
								notifMsg._notifTime = currentTime + 60;
								saveNotifMsg(notifMsg);
								break;
							}
							case 6://每秒
							{
								notifMsg._notifTime = currentTime + 1;
								saveNotifMsg(notifMsg);
								break;
							}
							case 7://每周
							{
								notifMsg._notifTime = currentTime + 7*24*3600;
								saveNotifMsg(notifMsg);
								break;
							}
							case 1://每年
							{
								notifMsg._notifTime = currentTime + 365*24*3600;
								saveNotifMsg(notifMsg);
								break;
							}
							case 2://每月
							{
								notifMsg._notifTime = currentTime + 30*24*3600;
								saveNotifMsg(notifMsg);
								break;
							}
							case 8://每90天
							{
								notifMsg._notifTime = currentTime + 90*24*3600;
								saveNotifMsg(notifMsg);
								break;
							}
							default:
							{
								//清除这个消息
								String strAllTags = getStringForKey(NOTIF_KEY_ALL_TAGS, "");
								// Repeat types outside the listed cases fire once: their keys are
								// removed and the entry joins the removal list.
								if (!strAllTags.isEmpty())
								{
									String strCurTag = "";
									try{
										strCurTag = String.valueOf(notifMsg._tag);
									}catch(Exception e){

									}
									// The test is a substring match on the joined index string.
									if (!strCurTag.isEmpty() && strAllTags.contains(strCurTag))
									{
										removeSaveNotification(strCurTag);
									}
								}
								//添加到移除列表中
								rmMsgList.add(notifMsg);
								break;
							}
							}
						}
					}
				}
				//从消息列表中移除已过期的消息
				int rmListSize = rmMsgList.size();
				for (int j = 0; j < rmListSize; j++) 
				{
					MyNotificationMessage rmNotiMsg = rmMsgList.get(j);
					mMessageList.remove(rmNotiMsg);
				}
				//最后，更新NotifTag
				if (rmListSize > 0)
				{
					updateAllTags();
				}
			}
			else
			{
				Log.d(TAG, "no push message");
			}
		}
	}
	/**
	 * 显示函数
	 * */
	public void showNotification(final MyNotificationMessage notifMsg) 
	{
		//点击通知后打开的界面
		Intent intent = new Intent(this, GameActivity.class);
		// When the notification is shown for the first time, these values
		// may be ignored.
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
		Intent.FLAG_ACTIVITY_SINGLE_TOP|
		Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// that reopens GameActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
      
		// 取到应用程序的图标
		int iconId = GameActivity.getContext().getResources().getIdentifier("icon", "drawable", GameActivity.getContext().getPackageName());
		Notification notification;
		// Notification.Builder.build exists from API 16, so older releases fill the notification
		// through the setLatestEventInfo method, found by reflection.
		if (Build.VERSION.SDK_INT < 16) {
			notification = new Notification();

			@SuppressWarnings("rawtypes")
			Class clazz = notification.getClass();

			try {
				// 反射调用 setLatestEventInfo
				Method method = clazz.getDeclaredMethod("setLatestEventInfo",
						Context.class, CharSequence.class, CharSequence.class,
						PendingIntent.class);

				method.invoke(notification, this, notifMsg._title,
						notifMsg._message, pendingIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// 给notification设置图标
			notification.icon = iconId;

			// 给notification增加一个点击后清除 icon
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// notification的提示语
			notification.tickerText = notifMsg._message;

		} else {
			notification = new Notification.Builder(this)
					// 点击后删除 notification
					.setAutoCancel(true).setContentTitle(notifMsg._title)
					.setContentText(notifMsg._message)
					.setContentIntent(pendingIntent).setSmallIcon(iconId)
					.setTicker(notifMsg._message).build();
		}

		// 弹出notificaiton的具体时间
		notification.when = System.currentTimeMillis();

		// 包含声音
        if(notifMsg._bUseSound){

			//设置声音文件
			if (!TextUtils.isEmpty(notifMsg._soundPath)) {
				notification.sound = Uri.parse(notifMsg._soundPath);
			}
			else
				// 使用系统默认提示音
				notification.defaults = Notification.DEFAULT_SOUND;

		}
        else{
            // No sound
			notification.defaults &= ~Notification.DEFAULT_SOUND;
        }
                
		// 建立NotificationManager
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 将notification发出
		mNotificationManager.notify(notifMsg._tag, notification);
	}

	/**
	 * Receives GameActivity's destroy notice and has the service reload its messages and run on
	 * in the background.
	 */
	public static class DestroyReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Intent serviceIntent = new Intent(context, MyNotificationService.class);
			// Same path as a destroy start type from the game: reload messages and open the
			// background window.
			serviceIntent.putExtra(GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_DESTORY_ACTIVITY);
			context.startService(serviceIntent);
		}
	}
}
