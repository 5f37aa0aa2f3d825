/*
 * Stand-in for the game's native library (the Cocos2d-x C++ engine), which is not here. It
 * implements every native method the Java layer declares; each call logs its name and arguments
 * through android.util.Log under the tag "GameEngine", so runs and tests can read what the engine
 * was told. No served package encodes AMR, so the codec pair does the file work plainly: "AMR"
 * files hold the raw PCM, and decoding wraps a file's bytes in an 8000 Hz mono 16-bit WAV header.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *buf = malloc(len + 1);
    va_start(ap, fmt);
    vsnprintf(buf, len + 1, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "GameEngine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(buf);
}

/* Runs body with the UTF chars of a Java string (or "null") in name. */
#define WITH_CHARS(env, jstr, name, body)                                              \
    do {                                                                               \
        const char *name = (jstr) ? (*env)->GetStringUTFChars(env, jstr, NULL) : "null"; \
        body;                                                                          \
        if (jstr) (*env)->ReleaseStringUTFChars(env, jstr, name);                      \
    } while (0)

/* org.cocos2dx.lib.Cocos2dxHelper */

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeSDKResultCallback(JNIEnv *env, jclass cls, jstring result)
{
    WITH_CHARS(env, result, s, engine_log(env, "nativeSDKResultCallback %s", s));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeTerminateGame(JNIEnv *env, jclass cls, jboolean flag)
{
    engine_log(env, "nativeTerminateGame %s", flag ? "true" : "false");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeAlertViewOnClick(JNIEnv *env, jclass cls, jint index)
{
    engine_log(env, "nativeAlertViewOnClick %d", index);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeDownloadAImage(JNIEnv *env, jclass cls, jstring name)
{
    WITH_CHARS(env, name, s, engine_log(env, "nativeDownloadAImage %s", s));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxHelper_nativeWebBrowserCloseClick(JNIEnv *env, jclass cls, jint fps)
{
    engine_log(env, "nativeWebBrowserCloseClick %d", fps);
}

/* org.cocos2dx.extensions.speech.SpeechEngineJava */

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechEngineJava_onRecordData(JNIEnv *env, jobject obj, jbyteArray buffer, jint n, jbyteArray extra)
{
    engine_log(env, "onRecordData %d", n);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechEngineJava_onRecordSave(JNIEnv *env, jobject obj, jstring filename)
{
    WITH_CHARS(env, filename, s, engine_log(env, "onRecordSave %s", s));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechEngineJava_onRequestRecordPermission(JNIEnv *env, jobject obj, jint result)
{
    engine_log(env, "onRequestRecordPermission %d", result);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechEngineJava_onPlayEnd(JNIEnv *env, jobject obj)
{
    engine_log(env, "onPlayEnd");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechEngineJava_changePcmDataToEncAmrAndSave(JNIEnv *env, jobject obj, jbyteArray pcm, jint len, jstring filename)
{
    WITH_CHARS(env, filename, path, {
        FILE *f = fopen(path, "wb");
        if (f) {
            jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
            fwrite(data, 1, len, f);
            (*env)->ReleaseByteArrayElements(env, pcm, data, JNI_ABORT);
            fclose(f);
        }
        engine_log(env, "changePcmDataToEncAmrAndSave %d %s", len, path);
    });
}

static void put_le(unsigned char *p, unsigned long v, int bytes)
{
    for (int k = 0; k < bytes; k++)
        p[k] = (unsigned char)(v >> (8 * k));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechEngineJava_changeEncAmrToPcmAndSave(JNIEnv *env, jobject obj, jstring amrfile, jstring pcmfile)
{
    WITH_CHARS(env, amrfile, src, WITH_CHARS(env, pcmfile, dst, {
        FILE *in = fopen(src, "rb");
        FILE *out = in ? fopen(dst, "wb") : NULL;
        if (out) {
            fseek(in, 0, SEEK_END);
            long size = ftell(in);
            fseek(in, 0, SEEK_SET);
            unsigned char h[44] = "RIFF\0\0\0\0WAVEfmt \0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0data";
            put_le(h + 4, 36 + size, 4);
            put_le(h + 16, 16, 4);        /* fmt chunk size */
            put_le(h + 20, 1, 2);         /* PCM */
            put_le(h + 22, 1, 2);         /* mono */
            put_le(h + 24, 8000, 4);      /* sample rate */
            put_le(h + 28, 8000 * 2, 4);  /* byte rate */
            put_le(h + 32, 2, 2);         /* block align */
            put_le(h + 34, 16, 2);        /* bits per sample */
            put_le(h + 40, size, 4);
            fwrite(h, 1, sizeof h, out);
            char buf[8192];
            size_t n;
            while ((n = fread(buf, 1, sizeof buf, in)) > 0)
                fwrite(buf, 1, n, out);
            fclose(out);
        }
        if (in) fclose(in);
        engine_log(env, "changeEncAmrToPcmAndSave %s %s", src, dst);
    }));
}

/* org.cocos2dx.extensions.speech.SpeechHttpEngineJava */

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechHttpEngineJava_onUpload(JNIEnv *env, jobject obj, jstring filename, jint status, jstring result)
{
    WITH_CHARS(env, filename, f, WITH_CHARS(env, result, r, engine_log(env, "onUpload %s %d %s", f, status, r)));
}

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_speech_SpeechHttpEngineJava_onDownload(JNIEnv *env, jobject obj, jstring filename, jint status)
{
    WITH_CHARS(env, filename, f, engine_log(env, "onDownload %s %d", f, status));
}

/* org.cocos2dx.extensions.vr.VoiceRecognitionCallback */

JNIEXPORT void JNICALL Java_org_cocos2dx_extensions_vr_VoiceRecognitionCallback_native_1OnRecognition(JNIEnv *env, jobject obj, jstring msg, jstring volume, jint code)
{
    WITH_CHARS(env, msg, m, WITH_CHARS(env, volume, v, engine_log(env, "native_OnRecognition %s %s %d", m, v, code)));
}
