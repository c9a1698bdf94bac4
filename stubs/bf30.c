/*
 * Stand-in for the bf30 native engine, which this repository does not hold: a plain JNI library
 * that the build compiles for the machine it runs on (libbf30.so, found through java.library.path).
 * init keeps the pool size, device and content path that it is given; exec answers a JSON object
 * naming the query, its parameters and that content path. It makes and checks no key.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jint pool_size;
static char *device_id;
static char *content_path;

static char *copy_string(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Appends text to out as a JSON string literal (or null); out has room for 6 bytes a char + 3. */
static char *put_json_string(char *out, const char *text) {
    if (text == NULL) return strcpy(out, "null") + 4;
    *out++ = '"';
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        if (*c == '"' || *c == '\\') { *out++ = '\\'; *out++ = *c; }
        else if (*c < 0x20) out += sprintf(out, "\\u%04x", *c);
        else *out++ = *c;
    }
    *out++ = '"';
    *out = '\0';
    return out;
}

JNIEXPORT void JNICALL Java_com_prilatia_brainfriend_mobile_android_bfApp_init(
        JNIEnv *env, jclass cls, jint poolSize, jstring deviceId, jstring path, jstring secretKey) {
    pool_size = poolSize;
    free(device_id);
    free(content_path);
    device_id = copy_string(env, deviceId);
    content_path = copy_string(env, path);
}

JNIEXPORT jstring JNICALL Java_com_prilatia_brainfriend_mobile_android_bfApp_exec(
        JNIEnv *env, jclass cls, jstring sql, jstring params) {
    char *query = copy_string(env, sql), *args = copy_string(env, params);
    size_t room = 6 * (strlen(query ? query : "") + strlen(content_path ? content_path : "")
                       + strlen(device_id ? device_id : "")) + strlen(args ? args : "") + 128;
    char *answer = malloc(room), *out = answer;
    out = stpcpy(out, "{\"query\":");
    out = put_json_string(out, query);
    out = stpcpy(out, ",\"params\":");
    out = stpcpy(out, args ? args : "null");
    out = stpcpy(out, ",\"path\":");
    out = put_json_string(out, content_path);
    out = stpcpy(out, ",\"device\":");
    out = put_json_string(out, device_id);
    sprintf(out, ",\"pool\":%d}", (int) pool_size);
    jstring result = (*env)->NewStringUTF(env, answer);
    free(answer);
    free(query);
    free(args);
    return result;
}
