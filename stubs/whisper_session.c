/*
 * Stand-in for the native Whisper runtime, which cannot be had here: the real one runs the
 * compiled encoder, prefill and step modules and the params file of a bundle on a Vulkan or CPU
 * device. This one only checks that the four bundle files open, and decodes greedily over a plain
 * stand-in model: step t reads mel frame t and emits the highest bin above 0 that repeats no
 * banned n-gram, or eot.
 * It holds the four JNI functions that IreeWhisperSession declares and nothing else.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Indices into the geometry array, in the order Contract.geometry() builds it. */
enum { N_LAYERS, D_MODEL, AUDIO_CTX, N_MELS, MEL_FRAMES, MAX_POSITIONS, VOCAB, GEOMETRY_SIZE };

typedef struct {
    char *device;
    char *decoderDevice;
    jint geometry[GEOMETRY_SIZE];
    jlong decodes;
    jlong tokens;
} Session;

static char *copyString(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* True when the last n - 1 entries of seq followed by token already stand somewhere in seq. */
static int repeatsNgram(const jint *seq, int len, jint token, int n) {
    if (n <= 0 || len < n - 1) return 0;
    for (int start = 0; start + n <= len; start++) {
        if (seq[start + n - 1] == token &&
            memcmp(seq + start, seq + len - (n - 1), (n - 1) * sizeof(jint)) == 0) {
            return 1;
        }
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_sk_dorsarel_transformers_iree_android_IreeWhisperSession_nativeCreate(
    JNIEnv *env, jobject self, jstring device, jstring decoderDevice, jstring encoderVmfb,
    jstring prefillVmfb, jstring stepVmfb, jstring paramsIrpa, jstring scope, jstring encoder,
    jstring prefill, jstring step, jintArray geometry) {
    jstring paths[] = {encoderVmfb, prefillVmfb, stepVmfb, paramsIrpa};
    for (int i = 0; i < 4; i++) {
        const char *path = (*env)->GetStringUTFChars(env, paths[i], NULL);
        FILE *file = fopen(path, "rb");
        if (file == NULL) {
            char message[4096];
            snprintf(message, sizeof message, "cannot open %s", path);
            (*env)->ReleaseStringUTFChars(env, paths[i], path);
            jclass error = (*env)->FindClass(env, "java/lang/IllegalStateException");
            (*env)->ThrowNew(env, error, message);
            return 0;
        }
        fclose(file);
        (*env)->ReleaseStringUTFChars(env, paths[i], path);
    }
    Session *session = calloc(1, sizeof(Session));
    session->device = copyString(env, device);
    session->decoderDevice = copyString(env, decoderDevice);
    (*env)->GetIntArrayRegion(env, geometry, 0, GEOMETRY_SIZE, session->geometry);
    return (jlong) (intptr_t) session;
}

JNIEXPORT jintArray JNICALL Java_sk_dorsarel_transformers_iree_android_IreeWhisperSession_nativeDecode(
    JNIEnv *env, jobject self, jlong handle, jfloatArray mel, jintArray promptIds, jint eot,
    jint maxNewTokens, jint repeatNgram) {
    Session *session = (Session *) (intptr_t) handle;
    int nMels = session->geometry[N_MELS];
    int melFrames = session->geometry[MEL_FRAMES];
    int promptSize = (*env)->GetArrayLength(env, promptIds);
    int limit = session->geometry[MAX_POSITIONS] - promptSize;
    if (maxNewTokens > 0 && maxNewTokens < limit) limit = maxNewTokens;
    if (melFrames < limit) limit = melFrames;
    if (limit < 0) limit = 0;

    /* The prompt followed by the tokens emitted so far: the sequence the n-gram ban looks at. */
    jint *seq = malloc((promptSize + limit + 1) * sizeof(jint));
    (*env)->GetIntArrayRegion(env, promptIds, 0, promptSize, seq);
    jfloat *values = (*env)->GetFloatArrayElements(env, mel, NULL);
    int len = promptSize;
    for (int t = 0; t < limit; t++) {
        /* Keeps the highest bin above 0 that the n-gram ban lets through; a tie keeps the lower bin. */
        jint token = -1;
        for (int bin = 0; bin < nMels; bin++) {
            jfloat value = values[bin * melFrames + t];
            if (value > 0 && (token < 0 || value > values[token * melFrames + t]) &&
                !repeatsNgram(seq, len, bin, repeatNgram)) {
                token = bin;
            }
        }
        /* No candidate left gives eot, which ends the decode like a real eot token. */
        if (token < 0) token = eot;
        if (token == eot) break;
        seq[len++] = token;
    }
    (*env)->ReleaseFloatArrayElements(env, mel, values, JNI_ABORT);

    int emitted = len - promptSize;
    jintArray result = (*env)->NewIntArray(env, emitted);
    (*env)->SetIntArrayRegion(env, result, 0, emitted, seq + promptSize);
    free(seq);
    session->decodes++;
    session->tokens += emitted;
    return result;
}

JNIEXPORT jstring JNICALL Java_sk_dorsarel_transformers_iree_android_IreeWhisperSession_nativeStats(
    JNIEnv *env, jobject self, jlong handle) {
    Session *session = (Session *) (intptr_t) handle;
    char stats[1024];
    snprintf(stats, sizeof stats, "decodes=%lld,tokens=%lld,device=%s,decoderDevice=%s",
             (long long) session->decodes, (long long) session->tokens, session->device,
             session->decoderDevice);
    return (*env)->NewStringUTF(env, stats);
}

JNIEXPORT void JNICALL Java_sk_dorsarel_transformers_iree_android_IreeWhisperSession_nativeDestroy(
    JNIEnv *env, jobject self, jlong handle) {
    Session *session = (Session *) (intptr_t) handle;
    free(session->device);
    free(session->decoderDevice);
    free(session);
}
