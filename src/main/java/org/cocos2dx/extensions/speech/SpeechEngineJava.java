/*
 * Singleton bridge between the native engine and the Java audio classes. The static_ methods are
 * the calls in from native code, and the native methods carry recorded data, save results, format
 * conversion and playback end back out. The instance owns one CCAudioPlayer and one
 * CCAudioRecorder, built on the first getInstance. Recording runs on its own threads, so its
 * callbacks arrive off the caller's thread.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import java.io.File;

public class SpeechEngineJava {
	
	static String TAG = "SpeechEngineJava";

	static SpeechEngineJava sInstance = null;
	public static synchronized SpeechEngineJava getInstance(){
		
		if(sInstance == null){
			sInstance = new SpeechEngineJava();
		} 
		return sInstance;
		
	}
	/**
	 * SpeechEngineConfig.setMainActivity must run first, since the player constructor calls
	 * getSystemService on that Activity; the recorder constructor also calls Looper.prepare on
	 * this thread.
	 */
	private SpeechEngineJava(){
		player =  new CCAudioPlayer(SpeechEngineConfig.getMainActivity());
		recorder = new CCAudioRecorder();
	}
	
	//  backcall
    public native void onRecordData(byte[] buffer,int n,byte[] obj);
    public native void onRecordSave(String filename);
    public native void onRequestRecordPermission(int result);
    public native void onPlayEnd();
    /**
     * The recorder's save thread calls this with the recorded 16-bit PCM and the target path.
     */
    public native void changePcmDataToEncAmrAndSave(byte[] pcmdata,int len,String filename);
    public native void changeEncAmrToPcmAndSave(String amrfile,String pcmfile);
    
    private CCAudioPlayer player;
    private CCAudioRecorder recorder;
    private float mPlayVolume = 1;
    private int mRecordTimeLimit = -1; // 无限制
    public int requestRecordPermission(){
    	
		return 0;
    	
    }
    public int getRecordTimeLimit(){
    	return this.mRecordTimeLimit;
    }
    public void setRecordTimeLimit(int limit){
    	this.mRecordTimeLimit = limit;
    }
    /**
     * Sets the player's shared static volume and keeps a copy for getPlayVolume.
     */
    public void setPlayVolume(float volume){
    			player.setVolume(volume);
    	this.mPlayVolume = volume;
    }
    public float getPlayVolume(){
    	return mPlayVolume;
    }
    public int startRecord(String path){
    	Log.d(TAG,"startRecord " + path);
    	return recorder.startRecord(path);
    }
    public int pauseRecord(){
    	return -1;
    }
    public int restartRecord(){
    	return -1;
    }
    /**
     * Sets the save flag before stopping, so the capture thread reads the right value when its
     * loop ends. It returns before any saving finishes.
     */
    public int endRecord(int save){
    	recorder.setNeedSave(save);
    	return recorder.stop();
    	
    }
    public int startPlay(String path){
        int ret = 0;
    	// A path ending in .wav plays directly. Any other path, say msg01, is converted once to
    	// msg01.wav, and an existing msg01.wav is reused without converting again. Returns
    	// playAudio's code.
    	if  (path.endsWith(".wav") ) {
    		ret = player.playAudio(path);
    	}
    	else {
    		// Decode to a cached .wav next to the source file before playing
    		String pcm = path + ".wav";
    		File file = new File(pcm);
    		if (file.exists() == false) {
                changeEncAmrToPcmAndSave(path,pcm);
    		}
    		ret = player.playAudio(pcm);
    	}
    	return ret;
    
    }
    public int pausePlay(){
    	return -1;
   
    }
    public int restartPlay(){
    	return -1;
    	
    }
    public int endPlay(){
    	player.endPlay();
	return 0;
    }
    
    //  c++ call
    

	public static int static_requestRecordPermission(){
    	Log.d(TAG,"requestRecordPermission");
		return SpeechEngineJava.getInstance().requestRecordPermission();
    }
    public static void static_setPlayVolume(float volume){
    	Log.d(TAG,"setPlayVolume");
		SpeechEngineJava.getInstance().setPlayVolume(volume);
    }
    public static float static_getPlayVolume(){
    	Log.d(TAG,"getPlayVolume");
    	return SpeechEngineJava.getInstance().getPlayVolume();
    }
    public static int static_getRecordTimeLimit(){
    	Log.d(TAG,"getRecordTimeLimit");
    	return  SpeechEngineJava.getInstance().getRecordTimeLimit();
    }
    public static void static_setRecordTimeLimit(int limit){
    	Log.d(TAG,"setRecordTimeLimit");
		SpeechEngineJava.getInstance().setRecordTimeLimit(limit);
    	
    }
    public static int static_startRecord(String path){
    	Log.d(TAG,"startRecord " + path);
		return SpeechEngineJava.getInstance().startRecord(path);
 
    	
    }
    public static int static_pauseRecord(){
		return SpeechEngineJava.getInstance().pauseRecord();
   
    }
    public static int static_restartRecord(){
		return SpeechEngineJava.getInstance().restartRecord();
    	
    }
    public static int static_endRecord(int save){
    	Log.d(TAG,"endRecord");
		return SpeechEngineJava.getInstance().endRecord(save);
    	
    }
    public static int static_startPlay(String path){
    	Log.d(TAG,"startPlay " + path);
		return SpeechEngineJava.getInstance().startPlay(path);
		
    }
    public static int static_pausePlay(){
		return SpeechEngineJava.getInstance().pausePlay();
    
    }
    public static int static_restartPlay(){
		return SpeechEngineJava.getInstance().restartPlay();
    	
    }
    public static int static_endPlay(){
    	Log.d(TAG,"endPlay");
		return SpeechEngineJava.getInstance().endPlay();
    	
    }
}
