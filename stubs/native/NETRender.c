/*
 * Stand-in for the native library NETRender behind DR_JNIUtil (the original can't be had here).
 * b() returns the Base64 of the server-list address taken from the JVM setting
 * netrender.server_list (default https://server-list.example/getServerConfig, reached through the
 * JVM's HTTPS proxy setting); c(context) returns the app's package name. a() is called by nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jstring base64(JNIEnv *env, const char *in) {
    static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), o = 0;
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) in[i] << 16;
        if (i + 1 < n) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) in[i + 2];
        out[o++] = digits[v >> 18 & 63];
        out[o++] = digits[v >> 12 & 63];
        out[o++] = i + 1 < n ? digits[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? digits[v & 63] : '=';
    }
    out[o] = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_proxy_shadowsocks_utils_DR_1JNIUtil_b(JNIEnv *env, jclass cls) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring url = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "netrender.server_list"),
            (*env)->NewStringUTF(env, "https://server-list.example/getServerConfig"));
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    jstring result = base64(env, chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_proxy_shadowsocks_utils_DR_1JNIUtil_c(JNIEnv *env, jclass cls, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageName = (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
}
