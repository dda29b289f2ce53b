/*
 * Stand-in for liboxrayjni, the JNI bridge to the xray core, which can't be had here.
 * It implements every external fun of com.drarano.XrayLib and keeps what a caller can
 * observe: whether the core runs, the config handed in, the TUN fd, the asset path and
 * the log level of the config. It proxies nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;
static int tun_fd = -1;
static char *config;
static char *asset_path;
static char log_level[16] = "warning";

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* A JSON object: '{' ... '}' around the text, blanks aside. */
static int is_json_object(const char *s) {
    const char *end = s + strlen(s);
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n') s++;
    while (end > s && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r' || end[-1] == '\n')) end--;
    return end - s >= 2 && *s == '{' && end[-1] == '}';
}

/* The string value of "loglevel" in the config, if any. */
static void read_log_level(const char *json) {
    const char *p = strstr(json, "\"loglevel\"");
    if (p == NULL) return;
    p = strchr(p + 10, '"');
    if (p == NULL) return;
    const char *q = strchr(++p, '"');
    if (q == NULL || (size_t)(q - p) >= sizeof log_level) return;
    memcpy(log_level, p, q - p);
    log_level[q - p] = 0;
}

JNIEXPORT jstring JNICALL Java_com_drarano_XrayLib_xrayStart(JNIEnv *env, jobject self, jstring cfg) {
    char *text = dup_jstring(env, cfg);
    const char *err = "";
    pthread_mutex_lock(&lock);
    if (text == NULL || !is_json_object(text)) {
        err = "failed to load config: not a JSON object";
        free(text);
    } else {
        free(config);
        config = text;
        read_log_level(config);
        running = 1;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, err);
}

JNIEXPORT jstring JNICALL Java_com_drarano_XrayLib_xrayStop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    running = 0;
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_drarano_XrayLib_xrayIsRunning(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jboolean r = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT void JNICALL Java_com_drarano_XrayLib_xraySetAssetPath(JNIEnv *env, jobject self, jstring path) {
    char *text = dup_jstring(env, path);
    pthread_mutex_lock(&lock);
    free(asset_path);
    asset_path = text;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_drarano_XrayLib_xraySetTunFd(JNIEnv *env, jobject self, jint fd) {
    pthread_mutex_lock(&lock);
    tun_fd = fd;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_drarano_XrayLib_xrayVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}
