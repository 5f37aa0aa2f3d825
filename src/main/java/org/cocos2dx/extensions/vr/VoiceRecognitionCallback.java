/*
 * Forwards a recognition result to the native method, passing error code 12 when test is true and
 * 14 otherwise.
 */
package org.cocos2dx.extensions.vr;

public class VoiceRecognitionCallback {
    public void OnRecognition(String msg, String sVolumn, boolean test) {
        if(test)
            native_OnRecognition(msg, sVolumn, 12);
        else
            native_OnRecognition(msg, sVolumn, 14);
    }
    public native void native_OnRecognition(String msg, String sVolumn, int errorCode);
}
