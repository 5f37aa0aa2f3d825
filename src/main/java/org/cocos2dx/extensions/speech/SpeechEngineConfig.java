/*
 * Holds the Activity that SpeechEngineJava's player uses for audio-service lookup and broadcasts.
 */
package org.cocos2dx.extensions.speech;

import android.app.Activity;

public class SpeechEngineConfig {
	
	public static Activity getMainActivity() {
		return sMainActivity;
	}
	public static void setMainActivity(Activity activity) {
		sMainActivity = activity;
	}
	static Activity sMainActivity = null;

}
