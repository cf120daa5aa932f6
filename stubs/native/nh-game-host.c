/*
 * Stand-in for the native game host library (the Cocos2d-x game is not part of this project).
 * It reports what the Java host handed it through android.util.Log, tag NH-GAME.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void log_info(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "NH-GAME");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
}

/* Counts the certificates in the PEM bundle file the host exported. */
JNIEXPORT void JNICALL
Java_com_nh_sourcecandidate_SourceGameActivity_nativeConfigureTrustStore(JNIEnv *env, jclass type, jstring bundle) {
    char message[128];
    const char *path = bundle == NULL ? NULL : (*env)->GetStringUTFChars(env, bundle, NULL);
    FILE *file = path != NULL && path[0] != '\0' ? fopen(path, "r") : NULL;
    if (file == NULL) {
        log_info(env, "NH_GAME_TRUST_STORE_UNAVAILABLE");
    } else {
        char line[512];
        int certificates = 0;
        while (fgets(line, sizeof line, file) != NULL) {
            if (strncmp(line, "-----BEGIN CERTIFICATE-----", 27) == 0) certificates++;
        }
        fclose(file);
        snprintf(message, sizeof message, "NH_GAME_TRUST_STORE certificates=%d", certificates);
        log_info(env, message);
    }
    if (path != NULL) (*env)->ReleaseStringUTFChars(env, bundle, path);
}

JNIEXPORT void JNICALL
Java_com_nh_sourcecandidate_SourceGameActivity_nativePressExit(JNIEnv *env, jclass type) {
    log_info(env, "NH_GAME_EXIT_REQUEST");
}
