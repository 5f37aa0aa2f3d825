/*
 * Serializable holder for one notification: title, text, time, repeat kind, sound flag and path,
 * and an int tag. All fields are public, set by the full constructor or left at defaults by the
 * empty one.
 */
package com.miratra;

import java.io.Serializable;

/**
 * 通知提醒信息
 * 
 */
public class MyNotificationMessage implements Serializable {

	/**
	 * A fixed value keeps serialized instances readable as long as the field set is unchanged.
	 */
	private static final long serialVersionUID = 2016010710248965535L;
	
	// 信息标题
	public String _title;
	// 信息内容
	public String _message;
	// 信息发出时刻
	public long _notifTime;
	// 重复类型
	public int _repeatType;
	// 是否使用提示音
	public boolean _bUseSound;
	// 提示音路径
	public String _soundPath;
	// tag值
	public int _tag;

	// 有参的构造函数
	public MyNotificationMessage(String title, String message, long notifTime,
			int repeatType, boolean bUseSound, String soundPath, int tag) {
		this._message = message;
		this._title = title;
		this._notifTime = notifTime;
		this._repeatType = repeatType;
		this._tag = tag;
		this._bUseSound = bUseSound;
		this._soundPath = soundPath;
	}

	// 没参数的构造函数
	public MyNotificationMessage() {
	}
}
