/*
 * Stand-in for libmihomojni, the JNI bridge to the mihomo core, which can't be had here.
 * It implements every external fun of com.drarano.MihomoLib and keeps what a caller can
 * observe: the home dir, whether the core runs, the config handed in, the TUN fd, the log
 * level, the socket protector and masking-status listener, the masking config and the
 * tags whose WireGuard handshake is required. It proxies nothing: a required handshake is
 * reported as made when the core started with a config naming that tag. It has no resolver
 * either: a peer whose server is a name, not an address, is reported as failing to resolve.
 */
#include <arpa/inet.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_TAGS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *home_dir;
static char *config;
static char *masking;
static int running;
static int tun_fd = -1;
static long long started_ns;
static char log_level[16] = "info";
static jobject protector;
static jobject listener;
static char *tags[MAX_TAGS];
static int tag_count;

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static int is_blank(const char *s) {
    for (; *s; s++) if (*s != ' ' && *s != '\t' && *s != '\r' && *s != '\n') return 0;
    return 1;
}

static int count_of(const char *text, const char *needle) {
    int n = 0;
    for (const char *p = text; text != NULL && (p = strstr(p, needle)) != NULL; p += strlen(needle)) n++;
    return n;
}

static void replace_ref(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
}

/* Whether the proxy named [tag] in [text] gives its server as an address rather than a name. */
static int server_is_address(const char *text, const char *tag) {
    char key[160], host[64];
    unsigned char addr[16];
    snprintf(key, sizeof key, "name: \"%s\"", tag);
    const char *p = strstr(text, key);
    if (p == NULL) {
        snprintf(key, sizeof key, "name: %s\n", tag);
        p = strstr(text, key);
    }
    const char *server = p != NULL ? strstr(p, "server:") : NULL;
    const char *next = p != NULL ? strstr(p + 1, "- name:") : NULL;
    if (server == NULL || (next != NULL && server > next)) return 1;
    const char *v = server + strlen("server:");
    while (*v == ' ' || *v == '"' || *v == '\'' || *v == '[') v++;
    size_t n = strcspn(v, "\"' ]\r\n");
    if (n == 0 || n >= sizeof host) return 0;
    memcpy(host, v, n);
    host[n] = 0;
    return inet_pton(AF_INET, host, addr) == 1 || inet_pton(AF_INET6, host, addr) == 1;
}

JNIEXPORT void JNICALL Java_com_drarano_MihomoLib_mihomoInit(JNIEnv *env, jobject self, jstring home) {
    char *text = dup_jstring(env, home);
    pthread_mutex_lock(&lock);
    free(home_dir);
    home_dir = text;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_drarano_MihomoLib_mihomoSetProtector(JNIEnv *env, jobject self, jobject p) {
    pthread_mutex_lock(&lock);
    replace_ref(env, &protector, p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_drarano_MihomoLib_mihomoSetTunFd(JNIEnv *env, jobject self, jint fd) {
    pthread_mutex_lock(&lock);
    tun_fd = fd;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoStart(JNIEnv *env, jobject self, jstring cfg) {
    char *text = dup_jstring(env, cfg);
    const char *err = "";
    pthread_mutex_lock(&lock);
    if (text == NULL || is_blank(text)) {
        err = "parse config error: empty config";
        free(text);
    } else {
        struct timespec now;
        clock_gettime(CLOCK_REALTIME, &now);
        free(config);
        config = text;
        running = 1;
        started_ns = (long long)now.tv_sec * 1000000000LL + now.tv_nsec;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, err);
}

JNIEXPORT void JNICALL Java_com_drarano_MihomoLib_mihomoStop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    running = 0;
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jboolean JNICALL Java_com_drarano_MihomoLib_mihomoIsRunning(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jboolean r = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoRequireHandshake(JNIEnv *env, jobject self, jstring tag) {
    char *text = dup_jstring(env, tag);
    const char *err = "";
    pthread_mutex_lock(&lock);
    if (text == NULL || is_blank(text)) {
        err = "wg-hs/1: empty tag";
        free(text);
    } else {
        /* the oldest requirement gives way to a new one */
        if (tag_count == MAX_TAGS) {
            free(tags[0]);
            memmove(tags, tags + 1, --tag_count * sizeof tags[0]);
        }
        tags[tag_count++] = text;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, err);
}

JNIEXPORT void JNICALL Java_com_drarano_MihomoLib_mihomoSetLogLevel(JNIEnv *env, jobject self, jstring level) {
    const char *utf = (*env)->GetStringUTFChars(env, level, NULL);
    pthread_mutex_lock(&lock);
    snprintf(log_level, sizeof log_level, "%s", utf);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, level, utf);
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoWireguardImpl(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoWireguardHandshakeFact(JNIEnv *env, jobject self, jstring tag) {
    const char *utf = (*env)->GetStringUTFChars(env, tag, NULL);
    char fact[128];
    int armed = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < tag_count; i++) if (strcmp(tags[i], utf) == 0) armed = 1;
    if (!running)
        snprintf(fact, sizeof fact, "{\"contract\":\"wg-hs/1\",\"state\":\"unavailable\",\"reason\":\"core_stopped\"}");
    else if (!armed)
        snprintf(fact, sizeof fact, "{\"contract\":\"wg-hs/1\",\"state\":\"unavailable\",\"reason\":\"not_registered\"}");
    else if (strstr(config, utf) == NULL)
        snprintf(fact, sizeof fact, "{\"contract\":\"wg-hs/1\",\"state\":\"unavailable\",\"reason\":\"no_peer\"}");
    else if (!server_is_address(config, utf))
        snprintf(fact, sizeof fact, "{\"contract\":\"wg-hs/1\",\"state\":\"unavailable\",\"reason\":\"init_failed_resolve\"}");
    else
        snprintf(fact, sizeof fact, "{\"contract\":\"wg-hs/1\",\"state\":\"handshake\",\"unixNano\":%lld}", started_ns);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, tag, utf);
    return (*env)->NewStringUTF(env, fact);
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoApplyMasking(JNIEnv *env, jobject self, jstring cfg) {
    char *text = dup_jstring(env, cfg);
    const char *err = "";
    pthread_mutex_lock(&lock);
    if (text == NULL || strchr(text, '{') == NULL) {
        err = "masking: config is not a JSON object";
        free(text);
    } else {
        free(masking);
        masking = text;
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, err);
}

JNIEXPORT jint JNICALL Java_com_drarano_MihomoLib_mihomoRedialWireguard(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jint n = running ? count_of(config, "type: wireguard") + count_of(config, "type: amneziawg") : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT void JNICALL Java_com_drarano_MihomoLib_mihomoRegisterMaskingStatus(JNIEnv *env, jobject self, jobject l) {
    pthread_mutex_lock(&lock);
    replace_ref(env, &listener, l);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_drarano_MihomoLib_mihomoWireguardDiag(JNIEnv *env, jobject self) {
    char diag[256];
    pthread_mutex_lock(&lock);
    snprintf(diag, sizeof diag,
             "{\"running\":%s,\"tunFd\":%d,\"protector\":%s,\"maskingListener\":%s,\"masking\":%s,\"peers\":%d,\"logLevel\":\"%s\"}",
             running ? "true" : "false", tun_fd, protector ? "true" : "false", listener ? "true" : "false",
             masking ? "true" : "false",
             running ? count_of(config, "type: wireguard") + count_of(config, "type: amneziawg") : 0, log_level);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, diag);
}
