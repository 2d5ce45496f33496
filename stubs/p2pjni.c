/*
 * Stand-in for libp2pjni, the vendor's native UPnP stack, which can't be had. It implements the
 * natives of com.mediatek.upnp.UPnPReflector and calls back the reflector as the real library does,
 * but opens no socket: the LAN it stands in for is the folder named by the environment variable
 * UPNP_NETWORK (unset, the LAN is empty). Each sub-folder is one device: its description.xml is a
 * UPnP device description (friendlyName, deviceType, URLBase), its other files are the content it
 * serves, and the device's side of a transport call is a line appended to its transport.log.
 * A device is announced to Java as "FRIENDLYNAME At ADDRESS #:TYPE".
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#define MAX_DEVICES 64
#define NAME_LEN 512
#define PATH_LEN 1024

typedef struct {
    char path[PATH_LEN];     /* the device's folder */
    char name[NAME_LEN];     /* "FRIENDLYNAME At ADDRESS #:TYPE" */
    char type[64];
    char url_base[NAME_LEN];
} device_t;

static JavaVM *g_vm;
static jmethodID g_device_found, g_device_byebye, g_scan_state;
static jmethodID g_audio_results, g_video_results, g_text_results, g_photo_results;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;
static int g_device_service, g_control_point, g_stop_watch;
static pthread_t g_watcher;
static jobject g_cp_reflector;
static char g_current[NAME_LEN];
static char g_uri[PATH_LEN];

static const char *AUDIO[] = { "mp3", "wav", "ogg", "m4a", "aac", NULL };
static const char *VIDEO[] = { "mp4", "3gp", "avi", "mkv", NULL };
static const char *TEXT[] = { "txt", NULL };
static const char *PHOTO[] = { "jpg", "jpeg", "png", "gif", "bmp", NULL };

/* Copies the trimmed text of <tag>...</tag> in xml into out; 0 where the tag is missing or empty. */
static int xml_value(const char *xml, const char *tag, char *out, size_t len) {
    char open[64], close[64];
    snprintf(open, sizeof(open), "<%s>", tag);
    snprintf(close, sizeof(close), "</%s>", tag);
    const char *start = strstr(xml, open);
    if (start == NULL) return 0;
    start += strlen(open);
    const char *end = strstr(start, close);
    if (end == NULL) return 0;
    while (start < end && isspace((unsigned char) *start)) start++;
    while (end > start && isspace((unsigned char) end[-1])) end--;
    size_t n = (size_t) (end - start);
    if (n == 0 || n >= len) return 0;
    memcpy(out, start, n);
    out[n] = '\0';
    return 1;
}

/* Reads folder/description.xml into dev; 0 where the folder is no device. */
static int read_device(const char *folder, device_t *dev) {
    char file[PATH_LEN + 32], xml[16384], name[128], type_urn[256], address[128];
    snprintf(file, sizeof(file), "%s/description.xml", folder);
    FILE *f = fopen(file, "r");
    if (f == NULL) return 0;
    size_t n = fread(xml, 1, sizeof(xml) - 1, f);
    fclose(f);
    xml[n] = '\0';
    if (!xml_value(xml, "friendlyName", name, sizeof(name))
            || !xml_value(xml, "deviceType", type_urn, sizeof(type_urn))
            || !xml_value(xml, "URLBase", dev->url_base, sizeof(dev->url_base))) {
        return 0;
    }
    /* urn:schemas-upnp-org:device:MediaServer:1 -> MediaServer */
    const char *type = strstr(type_urn, ":device:");
    if (type == NULL) return 0;
    type += strlen(":device:");
    size_t type_len = strcspn(type, ":");
    if (type_len == 0 || type_len >= sizeof(dev->type)) return 0;
    memcpy(dev->type, type, type_len);
    dev->type[type_len] = '\0';
    /* http://ADDRESS:PORT/ -> ADDRESS */
    const char *host = strstr(dev->url_base, "://");
    if (host == NULL) return 0;
    host += 3;
    size_t host_len = strcspn(host, ":/");
    if (host_len == 0 || host_len >= sizeof(address)) return 0;
    memcpy(address, host, host_len);
    address[host_len] = '\0';
    snprintf(dev->path, sizeof(dev->path), "%s", folder);
    snprintf(dev->name, sizeof(dev->name), "%s At %s #:%s", name, address, dev->type);
    return 1;
}

/* Lists the devices on the LAN in folder-name order; returns their count. */
static int scan_lan(device_t *devices) {
    const char *lan = getenv("UPNP_NETWORK");
    if (lan == NULL || *lan == '\0') return 0;
    struct dirent **entries;
    int n = scandir(lan, &entries, NULL, alphasort);
    if (n < 0) return 0;
    int count = 0;
    for (int i = 0; i < n; i++) {
        char folder[PATH_LEN];
        if (entries[i]->d_name[0] != '.' && count < MAX_DEVICES) {
            snprintf(folder, sizeof(folder), "%s/%s", lan, entries[i]->d_name);
            if (read_device(folder, &devices[count])) count++;
        }
        free(entries[i]);
    }
    free(entries);
    return count;
}

/* Finds the current device on the LAN; 0 where there is none. */
static int current_device(device_t *dev) {
    device_t devices[MAX_DEVICES];
    int n = scan_lan(devices);
    for (int i = 0; i < n; i++) {
        if (g_current[0] != '\0' && strcmp(devices[i].name, g_current) == 0) {
            *dev = devices[i];
            return 1;
        }
    }
    return 0;
}

static int has_name(const device_t *devices, int n, const char *name) {
    for (int i = 0; i < n; i++) {
        if (strcmp(devices[i].name, name) == 0) return 1;
    }
    return 0;
}

static void call_string(JNIEnv *env, jobject reflector, jmethodID method, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->CallVoidMethod(env, reflector, method, s);
    (*env)->DeleteLocalRef(env, s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* The device's side of a transport call: one line in its transport.log. */
static int device_log(const device_t *dev, const char *action, const char *value) {
    char file[PATH_LEN + 32];
    snprintf(file, sizeof(file), "%s/transport.log", dev->path);
    FILE *f = fopen(file, "a");
    if (f == NULL) return 0;
    fprintf(f, "%s %s\n", action, value);
    fclose(f);
    return 1;
}

/* The control point's listener: reports devices that appear (ssdp:alive) and leave (byebye). */
static void *watch_lan(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "p2pjni-control-point", NULL };
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args);
    static device_t known[MAX_DEVICES], now[MAX_DEVICES];
    int known_count = 0;
    pthread_mutex_lock(&g_lock);
    while (!g_stop_watch) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += 1;
        pthread_cond_timedwait(&g_wake, &g_lock, &until);
        if (g_stop_watch) break;
        pthread_mutex_unlock(&g_lock);
        int now_count = scan_lan(now);
        for (int i = 0; i < now_count; i++) {
            if (!has_name(known, known_count, now[i].name)) {
                call_string(env, g_cp_reflector, g_device_found, now[i].name);
            }
        }
        for (int i = 0; i < known_count; i++) {
            if (!has_name(now, now_count, known[i].name)) {
                call_string(env, g_cp_reflector, g_device_byebye, known[i].name);
            }
        }
        memcpy(known, now, sizeof(device_t) * now_count);
        known_count = now_count;
        pthread_mutex_lock(&g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return unused;
}

static jboolean browse(JNIEnv *env, jobject thiz, jmethodID method, const char **kinds) {
    device_t dev;
    if (!current_device(&dev)) return JNI_FALSE;
    struct dirent **entries;
    int n = scandir(dev.path, &entries, NULL, alphasort);
    if (n < 0) return JNI_FALSE;
    for (int i = 0; i < n; i++) {
        const char *dot = strrchr(entries[i]->d_name, '.');
        for (int k = 0; dot != NULL && kinds[k] != NULL; k++) {
            if (strcasecmp(dot + 1, kinds[k]) == 0) {
                char url[PATH_LEN + NAME_LEN];
                size_t len = strlen(dev.url_base);
                snprintf(url, sizeof(url), "%s%s%s", dev.url_base,
                        dev.url_base[len - 1] == '/' ? "" : "/", entries[i]->d_name);
                call_string(env, thiz, method, url);
                break;
            }
        }
        free(entries[i]);
    }
    free(entries);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mediatek_upnp_UPnPReflector_classInitNative(JNIEnv *env, jclass clazz) {
    (*env)->GetJavaVM(env, &g_vm);
    g_device_found = (*env)->GetMethodID(env, clazz, "onUPnPDeviceFound", "(Ljava/lang/String;)V");
    g_device_byebye = (*env)->GetMethodID(env, clazz, "onUPnPDeviceByebye", "(Ljava/lang/String;)V");
    g_scan_state = (*env)->GetMethodID(env, clazz, "onUPnPScanStateChanged", "(Z)V");
    g_audio_results = (*env)->GetMethodID(env, clazz, "returnBrowseAudioResults", "(Ljava/lang/String;)V");
    g_video_results = (*env)->GetMethodID(env, clazz, "returnBrowseVideoResults", "(Ljava/lang/String;)V");
    g_text_results = (*env)->GetMethodID(env, clazz, "returnBrowseTextFilesResults", "(Ljava/lang/String;)V");
    g_photo_results = (*env)->GetMethodID(env, clazz, "returnBrowsePhotoFilesResults", "(Ljava/lang/String;)V");
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_getUPnPJniInitStateNative(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    jboolean running = g_device_service || g_control_point;
    pthread_mutex_unlock(&g_lock);
    return running;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_startControlPointServiceNative(JNIEnv *env, jobject thiz, jstring name) {
    if (name == NULL) return JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (!g_control_point) {
        g_cp_reflector = (*env)->NewGlobalRef(env, thiz);
        g_stop_watch = 0;
        g_control_point = pthread_create(&g_watcher, NULL, watch_lan, NULL) == 0;
        if (!g_control_point) (*env)->DeleteGlobalRef(env, g_cp_reflector);
    }
    jboolean running = g_control_point;
    pthread_mutex_unlock(&g_lock);
    return running;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_stopControlPointServiceNative(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    jboolean was = g_control_point;
    pthread_t watcher = g_watcher;
    jobject reflector = g_cp_reflector;
    g_stop_watch = 1;
    g_control_point = 0;
    pthread_cond_signal(&g_wake);
    pthread_mutex_unlock(&g_lock);
    if (was) {
        pthread_join(watcher, NULL);
        (*env)->DeleteGlobalRef(env, reflector);
    }
    return was;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_startDeviceServiceNative(JNIEnv *env, jobject thiz, jstring name) {
    if (name == NULL) return JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    g_device_service = 1;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_stopDeviceServiceNative(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    jboolean was = g_device_service;
    g_device_service = 0;
    pthread_mutex_unlock(&g_lock);
    return was;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_initMediaServerNative(JNIEnv *env, jobject thiz, jstring mimeTypes) {
    pthread_mutex_lock(&g_lock);
    jboolean running = g_device_service;
    pthread_mutex_unlock(&g_lock);
    return running;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_startScanningNative(JNIEnv *env, jobject thiz, jboolean longAlive) {
    pthread_mutex_lock(&g_lock);
    int running = g_control_point;
    pthread_mutex_unlock(&g_lock);
    if (!running) return JNI_FALSE;
    static device_t devices[MAX_DEVICES];
    (*env)->CallVoidMethod(env, thiz, g_scan_state, JNI_TRUE);
    int n = scan_lan(devices);
    for (int i = 0; i < n; i++) {
        call_string(env, thiz, g_device_found, devices[i].name);
    }
    /* A manual scan that found none stays open; the caller's timeout ends it. */
    if (n > 0 || !longAlive) {
        (*env)->CallVoidMethod(env, thiz, g_scan_state, JNI_FALSE);
    }
    return n > 0;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_setCurrentDeviceNameNative(JNIEnv *env, jobject thiz, jstring name) {
    g_current[0] = '\0';
    g_uri[0] = '\0';
    if (name != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(g_current, sizeof(g_current), "%s", s);
        (*env)->ReleaseStringUTFChars(env, name, s);
    }
    device_t dev;
    return current_device(&dev);
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_getBrowseAudioResultsNative(JNIEnv *env, jobject thiz) {
    return browse(env, thiz, g_audio_results, AUDIO);
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_getBrowseVideoResultsNative(JNIEnv *env, jobject thiz) {
    return browse(env, thiz, g_video_results, VIDEO);
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_getBrowseTextFilesResultsNative(JNIEnv *env, jobject thiz) {
    return browse(env, thiz, g_text_results, TEXT);
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_getBrowsePhotoFilesResultsNative(JNIEnv *env, jobject thiz) {
    return browse(env, thiz, g_photo_results, PHOTO);
}

/* Hands the current device a string; with remember, the string becomes its transport URI. */
static jboolean transport(JNIEnv *env, jstring value, const char *action, int remember) {
    device_t dev;
    if (value == NULL || !current_device(&dev)) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    if (remember) snprintf(g_uri, sizeof(g_uri), "%s", s);
    jboolean ok = device_log(&dev, action, s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_sendCommandNative(JNIEnv *env, jobject thiz, jstring command) {
    return transport(env, command, "Command", 0);
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_setAVTransportURINative(JNIEnv *env, jobject thiz, jstring uri) {
    return transport(env, uri, "SetAVTransportURI", 1);
}

JNIEXPORT jboolean JNICALL Java_com_mediatek_upnp_UPnPReflector_startPlayNative(JNIEnv *env, jobject thiz, jstring speed) {
    device_t dev;
    if (g_uri[0] == '\0' || !current_device(&dev)) return JNI_FALSE;
    /* A printer prints what it is handed; any other device plays it. */
    return device_log(&dev, strcmp(dev.type, "Printer") == 0 ? "Print" : "Play", g_uri);
}
