/*
 * Stand-in for the native Discord authorization bridge. begin remembers one attempt; the next tick
 * completes it through NativeDiscord.onResult with an authorization code derived from the state
 * it was given, and the redirect of the client id; abort forgets it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jlong pending_id;
static int pending;
static char pending_client[64];
static char pending_state[128];

JNIEXPORT void JNICALL
Java_com_nh_auth_NativeDiscord_begin(JNIEnv *env, jclass type, jlong request, jstring client,
                                     jstring state, jstring challenge) {
    const char *client_text = (*env)->GetStringUTFChars(env, client, NULL);
    const char *state_text = (*env)->GetStringUTFChars(env, state, NULL);
    snprintf(pending_client, sizeof pending_client, "%s", client_text);
    snprintf(pending_state, sizeof pending_state, "%s", state_text);
    (*env)->ReleaseStringUTFChars(env, client, client_text);
    (*env)->ReleaseStringUTFChars(env, state, state_text);
    pending_id = request;
    pending = 1;
}

JNIEXPORT void JNICALL
Java_com_nh_auth_NativeDiscord_tick(JNIEnv *env, jclass type) {
    if (!pending) return;
    pending = 0;
    char code[160];
    char redirect[128];
    /* The code is the state read backwards behind a prefix, which the backend stand-in checks. */
    size_t length = strlen(pending_state);
    strcpy(code, "dc-");
    for (size_t i = 0; i < length; i++) code[3 + i] = pending_state[length - 1 - i];
    code[3 + length] = '\0';
    snprintf(redirect, sizeof redirect, "discord-%s:/authorize/callback", pending_client);
    jmethodID result = (*env)->GetStaticMethodID(env, type, "onResult", "(JLjava/lang/String;Ljava/lang/String;I)V");
    if (result == NULL) return;
    (*env)->CallStaticVoidMethod(env, type, result, pending_id,
                                 (*env)->NewStringUTF(env, code), (*env)->NewStringUTF(env, redirect), 0);
}

JNIEXPORT void JNICALL
Java_com_nh_auth_NativeDiscord_abort(JNIEnv *env, jclass type, jlong request) {
    if (pending && pending_id == request) pending = 0;
}
