/*
 * Stand-in for the native library "game" (the game's C++ side and its engine). It answers the
 * native methods that the Java code calls. Each callback from Java prints one line with its
 * arguments to standard error (through System.err, so a test can read it). The billing API URL
 * is read from the Java system property "game.billing.url", which points at this machine.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_BILLING_URL "http://127.0.0.1:8080/billing"

static void report(JNIEnv *env, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, sys, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_jp_co_soltavex_chaos_android_chaos_getGrowthPushAppId(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_chaos_android_chaos_getGrowthPushSecretKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "YOUR_GROWTHPUSH_SECRET_KEY");
}

/* Pages on http(s) load in the web view; any other link (such as "action:...") is the game's. */
JNIEXPORT jboolean JNICALL Java_jp_co_soltavex_chaos_android_chaos_WebViewLoadURLHandler(JNIEnv *env, jclass cls, jstring url) {
    const char *u = chars(env, url);
    jboolean load = strncmp(u, "http://", 7) == 0 || strncmp(u, "https://", 8) == 0;
    if (!load) {
        char line[2048];
        snprintf(line, sizeof line, "WebViewLoadURLHandler %s", u);
        report(env, line);
    }
    release(env, url, u);
    return load;
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_chaos_android_chaos_getapiPathToBilling(JNIEnv *env, jclass cls) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, getProperty,
            (*env)->NewStringUTF(env, "game.billing.url"), (*env)->NewStringUTF(env, DEFAULT_BILLING_URL));
}

/* The caller has already escaped the quotes of signedData and URL-encoded the signature. */
JNIEXPORT jstring JNICALL Java_jp_co_soltavex_chaos_android_chaos_getinitRequestParamObjectToBilling(JNIEnv *env, jclass cls,
        jstring signature, jstring signedData, jstring orderId, jstring productId) {
    const char *sig = chars(env, signature), *data = chars(env, signedData);
    const char *order = chars(env, orderId), *product = chars(env, productId);
    size_t size = strlen(sig) + strlen(data) + strlen(order) + strlen(product) + 80;
    char *json = malloc(size);
    snprintf(json, size, "{\"signature\":\"%s\",\"signedData\":\"%s\",\"orderId\":\"%s\",\"productId\":\"%s\"}",
            sig, data, order, product);
    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    release(env, signature, sig);
    release(env, signedData, data);
    release(env, orderId, order);
    release(env, productId, product);
    return result;
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_chaos_setAppPurchaseResult(JNIEnv *env, jclass cls,
        jboolean result, jboolean isRetryReflection, jint resultCode) {
    char line[128];
    snprintf(line, sizeof line, "setAppPurchaseResult %s %s %d",
            result ? "true" : "false", isRetryReflection ? "true" : "false", (int) resultCode);
    report(env, line);
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_chaos_paymentCompletion(JNIEnv *env, jclass cls,
        jstring productId, jboolean isRetryReflection) {
    const char *product = chars(env, productId);
    char line[1024];
    snprintf(line, sizeof line, "paymentCompletion %s %s", product, isRetryReflection ? "true" : "false");
    release(env, productId, product);
    report(env, line);
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_chaos_paymentCanceled(JNIEnv *env, jclass cls) {
    report(env, "paymentCanceled");
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_chaos_loaderSceneRemove(JNIEnv *env, jclass cls) {
    report(env, "loaderSceneRemove");
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_MovieView_EndMovie(JNIEnv *env, jclass cls) {
    report(env, "EndMovie");
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_MovieView_SetStatusPrepared(JNIEnv *env, jclass cls) {
    report(env, "SetStatusPrepared");
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_chaos_android_MovieView_SetStatusError(JNIEnv *env, jclass cls) {
    report(env, "SetStatusError");
}
