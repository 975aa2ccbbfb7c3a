/*
 * Stand-in for the native 3D mahjong engine (a renderer that is not rebuilt here), built by the
 * pom with gcc into libmahjong_engine.so, which the SDLActivity stand-in loads.
 * It keeps the game activity, prints each event it receives (code and JSON) on one line to stdout
 * (and appends that line to the file named by the Java system property mahjong.engineLog, when
 * set), reports loading finished once initialised and again once it has loaded a game progress,
 * and answers RECALC_MARKERS with five screen markers, as fractions of the screen. It does
 * nothing else.
 */
#include <stdio.h>
#include "com_galrodex_mahjong3d_game_GameActivity.h"

/* EventManager.GameEvent (engine -> client) */
#define GAME_EVENT_CHANGE_HUD 3
#define GAME_EVENT_GAME_MARKERS 4
/* GameActivity.ServerEvent (client -> engine) */
#define SERVER_EVENT_GAME_PROGRESS 22
#define SERVER_EVENT_RECALC_MARKERS 36

static jobject activity;

/* Calls EventManager.onGameEvent(code, json), the engine's entry point into the app. */
static void report(JNIEnv *env, int code, const char *json)
{
    jclass cls = (*env)->FindClass(env, "com/galrodex/mahjong3d/game/EventManager");
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "onGameEvent", "(ILjava/lang/String;)V");
    jstring data = (*env)->NewStringUTF(env, json);
    (*env)->CallStaticVoidMethod(env, cls, method, (jint) code, data);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, cls);
}

static void print_event(JNIEnv *env, int code, const char *json)
{
    printf("%d %s\n", code, json);
    fflush(stdout);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "mahjong.engineLog");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (path != NULL) {
        const char *file_name = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *file = fopen(file_name, "a");
        if (file != NULL) {
            fprintf(file, "%d %s\n", code, json);
            fclose(file);
        }
        (*env)->ReleaseStringUTFChars(env, path, file_name);
        (*env)->DeleteLocalRef(env, path);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
}

JNIEXPORT void JNICALL Java_com_galrodex_mahjong3d_game_GameActivity_initJNI(JNIEnv *env, jobject thiz)
{
    if (activity != NULL) {
        (*env)->DeleteGlobalRef(env, activity);
    }
    activity = (*env)->NewGlobalRef(env, thiz);
    /* loading finished: HUD action HIDE_LOADING */
    report(env, GAME_EVENT_CHANGE_HUD, "{\"action\":1}");
}

JNIEXPORT void JNICALL Java_com_galrodex_mahjong3d_game_GameActivity_postEventToGame(JNIEnv *env, jobject thiz, jint type, jstring params)
{
    const char *json = params != NULL ? (*env)->GetStringUTFChars(env, params, NULL) : NULL;
    print_event(env, type, json != NULL ? json : "");
    if (json != NULL) {
        (*env)->ReleaseStringUTFChars(env, params, json);
    }
    if (type == SERVER_EVENT_GAME_PROGRESS) {
        /* the scene is rebuilt from the progress: loading finished again */
        report(env, GAME_EVENT_CHANGE_HUD, "{\"action\":1}");
    }
    if (type == SERVER_EVENT_RECALC_MARKERS) {
        report(env, GAME_EVENT_GAME_MARKERS, "{\"markers\":["
                "{\"marker\":\"topPlayer\",\"x\":0.5,\"y\":0.08},"
                "{\"marker\":\"leftPlayer\",\"x\":0.12,\"y\":0.45},"
                "{\"marker\":\"rightPlayer\",\"x\":0.88,\"y\":0.45},"
                "{\"marker\":\"bottomPlayer\",\"x\":0.5,\"y\":0.95},"
                "{\"marker\":\"bottomWall\",\"x\":0.5,\"y\":0.8}]}");
    }
}
