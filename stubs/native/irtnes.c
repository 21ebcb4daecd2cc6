/*
 * Stand-in for the native settings library "irtnes" behind com.quasavo.lib.util.Houdini.
 * Each getter returns a setting: the Java system property "irtnes.<Name>", where <Name> is the
 * native method's name without its "getNative"/"isNative" prefix (e.g. -Dirtnes.ApiServerOobe=...).
 * Strings default to empty and flags to false. Nothing is decoded and no original value is kept here.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>

static jstring setting(JNIEnv *env, const char *name) {
    char key[128];
    snprintf(key, sizeof key, "irtnes.%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}

static jboolean flag(JNIEnv *env, const char *name) {
    jstring value = setting(env, name);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean on = strcmp(chars, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return on;
}

#define STRING_SETTING(NAME) \
    JNIEXPORT jstring JNICALL Java_com_quasavo_lib_util_Houdini_getNative##NAME(JNIEnv *env, jobject self) { \
        return setting(env, #NAME); }
#define FLAG_SETTING(NAME) \
    JNIEXPORT jboolean JNICALL Java_com_quasavo_lib_util_Houdini_isNative##NAME(JNIEnv *env, jobject self) { \
        return flag(env, #NAME); }

STRING_SETTING(TestString)
FLAG_SETTING(QuasavoMe)
FLAG_SETTING(QuasavoMeDebug)
STRING_SETTING(ApiServerOobe)
STRING_SETTING(ApiServerData)
STRING_SETTING(ApiServerGData)
STRING_SETTING(ApiServerMedia)
STRING_SETTING(PresenceServer)
STRING_SETTING(ApiServerIp)
STRING_SETTING(ApiServerWeather)
STRING_SETTING(IpApiKey)
STRING_SETTING(ParseApplicationKey)
STRING_SETTING(ParseClientKey)
STRING_SETTING(WeatherApiKey)
STRING_SETTING(AwsInstallerAccessKey)
STRING_SETTING(AwsInstallerSecretKey)
STRING_SETTING(AwsSnapshotDLAccessKey)
STRING_SETTING(AwsSnapshotDLSecretKey)
STRING_SETTING(AwsSnapshotULAccessKey)
STRING_SETTING(AwsSnapshotULSecretKey)
STRING_SETTING(NestClientId)
STRING_SETTING(NestClientSecret)
STRING_SETTING(StripeTestSecretKey)
STRING_SETTING(StripeLiveSecretKey)
STRING_SETTING(MixpanelMobileKey)
STRING_SETTING(MixpanelQuasavoKey)
