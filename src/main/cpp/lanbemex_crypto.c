/* The app's native library: the AES key and IV that CryptoInterceptor decrypts API bodies with,
 * and the backend's update and config URLs. BACKEND_URL is a build setting (pom.xml). */
#include <jni.h>
#include <string.h>

#ifndef BACKEND_URL
#define BACKEND_URL "http://127.0.0.1:8765"
#endif

static const char KEY[16] = "LbxPlayerKey2026";
static const char IV[16] = "LbxPlayerInitVec";

static jbyteArray bytes(JNIEnv *env, const char *data, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    }
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbemex_player_CryptoInterceptor_getNativeKey(JNIEnv *env, jobject self) {
    return bytes(env, KEY, sizeof KEY);
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbemex_player_CryptoInterceptor_getNativeIV(JNIEnv *env, jobject self) {
    return bytes(env, IV, sizeof IV);
}

JNIEXPORT jstring JNICALL Java_com_lanbemex_player_CryptoInterceptor_getNativeConfigUrl(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, BACKEND_URL "/api/config");
}

JNIEXPORT jstring JNICALL Java_com_lanbemex_player_CryptoInterceptor_getNativeUpdateUrl(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, BACKEND_URL "/api/update");
}
