/* libsdk: hands HashUtilsSDK the secret key that signs every request. The key is this build's own setting
 * (src/main/cpp/secret.key, compiled in as SDK_SECRET_KEY); the SDK server's replacement is given the same file. */
#include <jni.h>

#ifndef SDK_SECRET_KEY
#error "build with -DSDK_SECRET_KEY=\"...\" (buildtools/prepare.sh reads src/main/cpp/secret.key)"
#endif

JNIEXPORT jstring JNICALL Java_online_drasavel_sdk_utils_HashUtilsSDK_getSecretKey(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, SDK_SECRET_KEY);
}
