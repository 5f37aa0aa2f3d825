/*
 * Runs HTTP uploads and downloads of voice files on worker threads and reports to the native
 * engine through onUpload and onDownload. upload and download return at once, upload only after
 * checking for empty arguments. Each worker first sends progress percentages, then one final
 * status.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import com.miratra.HttpUploadInfo;
import com.miratra.MyHttp;
import com.miratra.OnHttpProcess;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechHttpEngineJava {

	
    //   onupload
	public static int UPLOAD_NOERROR = 0;
    /**
     * Upload error codes count down from this base, from -1001 to -1007; a missing or unusable
     * server reply reports the base itself.
     */
    public static int UPLOAD_BASEERROR = -1000;

	public static int UPLOAD_ERROR = UPLOAD_BASEERROR-1; 
    public static int UPLOAD_ERROR_ACCESS = UPLOAD_BASEERROR-2; 
    public static int UPLOAD_ERROR_DIR = UPLOAD_BASEERROR-3; 
	public static int UPLOAD_ERROR_OPEN= UPLOAD_BASEERROR-4; 
	public static int UPLOAD_ERROR_SMALL= UPLOAD_BASEERROR-5; 
    public static int UPLOAD_ERROR_URL= UPLOAD_BASEERROR-6; 
    public static int UPLOAD_ERROR_FILE= UPLOAD_BASEERROR-7; 
	public static int UPLOAD_SUCCEED = 100;
	
	
	public static int DOWNLOAD_NOERROR = 0;
    public static int DOWNLOAD_ERROR= -1; 
	public static int DOWNLOAD_SUCCEED = 100;
	static String TAG = "SpeechHttpEngineJava";


	public native void onUpload(String filename, int status,String result);
    public native void onDownload(String filename, int status);


	static SpeechHttpEngineJava sInstance = null;
	public static synchronized SpeechHttpEngineJava getInstance(){

		if(sInstance == null){
			sInstance = new SpeechHttpEngineJava();
		}
		return sInstance;

	}
    public int upload(final String filename,final String url,final int timeout){
        Log.d(TAG,"upload "+filename+","+url);
        Cocos2dxHelper.LogToEngine(TAG+" upload: "+ filename +", "+url);

        // An empty filename returns -1005 and an empty url returns -1006, without starting a
        // thread or calling onUpload.
        if (filename.length() <= 0) {
        	return UPLOAD_ERROR_SMALL;
		}
		if (url.length() <= 0) {
			return UPLOAD_ERROR_URL;

		}
        
    	Thread _th=new Thread(){
			@Override
			public void run() {
				HttpUploadInfo _info = new HttpUploadInfo(filename);
				String msg= MyHttp.uploadAudio(url,false,_info, new OnHttpProcess() {

					@Override
					public boolean onProcess(int _currentsize, int _totalsize) {
						// Percent of bytes sent: 512 of 2048 gives 25. With a total of 0, the
						// double division gives infinity, cast to Integer.MAX_VALUE, or for 0 of 0
						// gives NaN, cast to 0.
						int status = (int)(_currentsize*100.0/_totalsize);
						getInstance().onUpload(filename, status,"");
						return true;
					}
				},timeout);

				String sURL = "";
				// Stays -1000 when the reply is null, empty or not JSON, or when "data" is
				// missing, since data is read before code and the exception skips the code read.
				int err = UPLOAD_BASEERROR;
                if (msg != null && !msg.isEmpty()) {
					try {
						JSONObject json = new JSONObject(msg);
						sURL = json.getString("data");
						err = json.getInt("code");
					}catch(JSONException e){

					}
					// A server code of 3 becomes -3, negative codes pass through, and only 0
					// counts as success; for example {"code":0,"data":"u"} reports UPLOAD_SUCCEED
					// with u.
					if (err > 0) err=-err;//返回有误的是正数集合，均视为错误;

				}
				if (err == 0) {
					getInstance().onUpload(filename, UPLOAD_SUCCEED, sURL);
				}
				else{
					getInstance().onUpload(filename, err,"");
				}



                Log.d(TAG,"uploadAudio result:" + (msg == null ? "":msg));
		Cocos2dxHelper.LogToEngine(TAG+"uploadAudio result:" + (msg == null ? "":msg));

			}
    	};
    	Cocos2dxHelper.LogToEngine(TAG+" upload start");

        _th.start();
		Cocos2dxHelper.LogToEngine(TAG+" upload start end");

	    return UPLOAD_NOERROR;
	    	
	}
    public int download(final String filename,final String url,final int timeout){
        Log.d(TAG,"download "+filename + ","+url);
		Cocos2dxHelper.LogToEngine(TAG+" download "+filename + ","+url);
        
    	// Arguments are not checked here. After the progress calls, the worker reports
    	// DOWNLOAD_SUCCEED (100) or DOWNLOAD_ERROR (-1), and the method itself returns
    	// DOWNLOAD_NOERROR.
    	Thread _th=new Thread(){

			@Override
			public void run() {

                boolean ret= MyHttp.downLoad(url,filename, new OnHttpProcess() {

                    @Override
                    public boolean onProcess(int _currentsize, int _totalsize) {
						int status = (int)(_currentsize*100.0/_totalsize);
						getInstance().onDownload(filename, status);
                        return true;
                    }
                },timeout);
				if (ret) {
					getInstance().onDownload(filename, SpeechHttpEngineJava.DOWNLOAD_SUCCEED);

				}
				else {
					getInstance().onDownload(filename, SpeechHttpEngineJava.DOWNLOAD_ERROR);
				}
                Log.d(TAG,"download result="+filename+","+url+","+ret);
                Cocos2dxHelper.LogToEngine(TAG+" download result="+filename+","+url+","+ret);


			}
    	};
		Cocos2dxHelper.LogToEngine(TAG+" download start");
		_th.start();
		Cocos2dxHelper.LogToEngine(TAG+" download start end");

		return DOWNLOAD_NOERROR;
	    	
	}

 
    public static int static_upload(String filename,String url,int timeout){
    	
    	return getInstance().upload(filename,url,timeout);
    	
    }
    public static int static_download(String filename,String url,int timeout){
    	
    	return getInstance().download(filename,url,timeout); 
    	
    }
}
