/*
 * Stand-in for the game's native engine, which is not part of this project. MainActivity loads
 * it as libengine; it implements the two native callbacks of the Java side and only logs what it
 * receives through android.util.Log under the tag "engine".
 */
#include <jni.h>
#include <stdio.h>

static void logToAndroid(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_zenbevel_EndlessAlphabet_EndlessWordplayIAPFacade_purchaseCallback(JNIEnv *env, jobject self, jint purchaseResultCode, jint callbackId)
{
    char message[80];
    snprintf(message, sizeof message, "purchaseCallback %d %d", purchaseResultCode, callbackId);
    logToAndroid(env, message);
}

JNIEXPORT void JNICALL Java_com_zenbevel_EndlessAlphabet_EndlessWordplayContentDownloader_onDownloadStateChanged(JNIEnv *env, jobject self, jint downloadState)
{
    char message[80];
    snprintf(message, sizeof message, "onDownloadStateChanged %d", downloadState);
    logToAndroid(env, message);
}
