/*
 * Stand-in for vai-jni, the native voice engine: it recognizes no speech and reaches no server.
 * Audio bytes are read as the text said, a query's first word is its intent, speech is a square
 * wave. Callbacks come on the calling thread; a null callback is skipped.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define S "Lcom/qualerix/voiceai/Session;"
#define STR "Ljava/lang/String;"
#define FN(type, cls, name, ...) JNIEXPORT type \
    Java_com_qualerix_voiceai_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define JNI (*env)->
#define ENGINE Engine *e = (Engine *) handle; if (e == NULL) return

enum { TTS, MEDIA, NATIVE };

typedef struct Record {
    struct Engine *engine;
    struct Record *next;
    int kind;
    char *appId;
} Record;

typedef struct Engine {
    char *speechUri, *voice;
    int ttsCodec, declaimer, ttsSampleRate, voiceLen, sessions;
    jobject voiceCallback, actionCallback, current;
    jclass sessionClass;
    jfieldID trigger;
    Record *records;
} Engine;

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (obj == NULL) {
        return;
    }
    va_list args;
    va_start(args, sig);
    jmethodID m = JNI GetMethodID(env, JNI GetObjectClass(env, obj), name, sig);
    if (sig[strlen(sig) - 1] == 'I') {
        JNI CallIntMethodV(env, obj, m, args);
    } else {
        JNI CallVoidMethodV(env, obj, m, args);
    }
    va_end(args);
}

static Record *record(JNIEnv *env, jobject session) {
    jfieldID f = JNI GetFieldID(env, JNI GetObjectClass(env, session), "nativeInst", "J");
    return (Record *) JNI GetLongField(env, session, f);
}

static void end(JNIEnv *env, Engine *e, const char *name, const char *sig) {
    jobject session = e->current;
    e->current = NULL;
    if (name != NULL) {
        call(env, e->actionCallback, name, sig, session);
    }
    call(env, e->actionCallback, "onSessionEnd", "(" S ")V", session);
    JNI DeleteGlobalRef(env, session);
}

static void query(JNIEnv *env, Engine *e, jstring text) {
    const char *s = JNI GetStringUTFChars(env, text, NULL), *space = strchr(s, ' ');
    const char *rest = space ? space + 1 : "";
    char *intent = strndup(s, space ? space - s : strlen(s)), out[4096];
    call(env, e->voiceCallback, "onResult", "(" STR STR ")V", text, JNI NewStringUTF(env, intent));
    if (e->current != NULL) {
        end(env, e, NULL, NULL);
    }
    Record *r = malloc(sizeof *r);
    int kind = !strcmp(intent, "play") ? MEDIA : !strcmp(intent, "open") ? NATIVE : TTS;
    *r = (Record) {e, e->records, kind, strdup(kind == NATIVE ? rest : intent)};
    e->records = r;
    int id = ++e->sessions;
    jobject session = JNI NewObject(env, e->sessionClass,
            JNI GetMethodID(env, e->sessionClass, "<init>", "(JI)V"), (jlong) r, id);
    e->current = JNI NewGlobalRef(env, session);
    call(env, e->actionCallback, "onSessionStart", "(" S ")V", session);
    if (kind == MEDIA) {
        call(env, e->actionCallback, "onPlayMedia", "(" S STR "I)V", session,
                JNI NewStringUTF(env, rest), id);
    } else {
        snprintf(out, sizeof out, kind == NATIVE ? "{\"intent\":\"open\",\"app\":\"%s\"}"
                : "%s/tts/%d", kind == NATIVE ? rest : e->speechUri, id);
        call(env, e->actionCallback, kind == NATIVE ? "onNativeAction" : "onPlayTts",
                "(" S STR ")V", session, JNI NewStringUTF(env, out));
    }
    free(intent);
    JNI ReleaseStringUTFChars(env, text, s);
}

FN(jlong, VoiceAI, nativeInit, jstring speechUri, jstring reportUri, jstring key, jstring secret,
        jstring typeId, jstring deviceId, jint speechCodec, jobject cb, jobject ac,
        jclass voiceOptionsClass, jclass sessionClass, jint ttsCodec, jint declaimer,
        jint ttsSampleRate, jclass ttsCls) {
    Engine *e = calloc(1, sizeof *e);
    const char *uri = JNI GetStringUTFChars(env, speechUri, NULL);
    e->speechUri = strdup(uri);
    JNI ReleaseStringUTFChars(env, speechUri, uri);
    e->ttsCodec = ttsCodec;
    e->declaimer = declaimer;
    e->ttsSampleRate = ttsSampleRate;
    e->voiceCallback = JNI NewGlobalRef(env, cb);
    e->actionCallback = JNI NewGlobalRef(env, ac);
    e->sessionClass = JNI NewGlobalRef(env, sessionClass);
    e->trigger = JNI GetFieldID(env, voiceOptionsClass, "trigger", STR);
    return (jlong) e;
}

FN(void, VoiceAI, nativeDestroy, jlong handle) {
    ENGINE;
    for (Record *r = e->records, *next; r != NULL; r = next) {
        next = r->next;
        free(r->appId);
        free(r);
    }
    JNI DeleteGlobalRef(env, e->voiceCallback);
    JNI DeleteGlobalRef(env, e->actionCallback);
    JNI DeleteGlobalRef(env, e->current);
    JNI DeleteGlobalRef(env, e->sessionClass);
    free(e->speechUri);
    free(e->voice);
    free(e);
}

FN(void, VoiceAI, nativeStartVoice, jlong handle, jobject options) {
    ENGINE;
    e->voiceLen = 0;
    jobject trigger = options == NULL ? NULL : JNI GetObjectField(env, options, e->trigger);
    if (trigger != NULL) {
        call(env, e->voiceCallback, "onAccept", "(" STR ")V", trigger);
    }
}

FN(void, VoiceAI, nativeWriteVoice, jlong handle, jbyteArray buf, jint offset, jint count) {
    ENGINE;
    e->voice = realloc(e->voice, e->voiceLen + count + 1);
    JNI GetByteArrayRegion(env, buf, offset, count, (jbyte *) e->voice + e->voiceLen);
    e->voice[e->voiceLen += count] = 0;
    call(env, e->voiceCallback, "onAsr", "(" STR "Z)V", JNI NewStringUTF(env, e->voice), 0);
}

FN(void, VoiceAI, nativeEndVoice, jlong handle) {
    ENGINE;
    if (e->voiceLen == 0) {
        call(env, e->voiceCallback, "onError", "(I)V", 1);
        return;
    }
    e->voiceLen = 0;
    jstring text = JNI NewStringUTF(env, e->voice);
    call(env, e->voiceCallback, "onAsr", "(" STR "Z)V", text, 1);
    query(env, e, text);
}

FN(void, VoiceAI, nativeStop, jlong handle) {
    ENGINE;
    e->voiceLen = 0;
    int kind = e->current == NULL ? NATIVE : record(env, e->current)->kind;
    if (kind != NATIVE) {
        end(env, e, kind == TTS ? "onStopTts" : "onStopMedia", kind == TTS ? "(" S ")V" : "(" S ")I");
    }
}

FN(void, VoiceAI, nativePutAsr, jlong handle, jstring text) {
    ENGINE;
    query(env, e, text);
}

/* 16-bit mono PCM (in the machine's order, little-endian here), 50 ms a character. */
FN(void, VoiceAI, nativeTts, jlong handle, jstring text, jobject cb) {
    ENGINE;
    if (e->ttsCodec != 0) {
        call(env, cb, "onError", "(I)V", 2);
        return;
    }
    int per = e->ttsSampleRate / 20, len = JNI GetStringLength(env, text) * per * 2;
    const jchar *s = JNI GetStringChars(env, text, NULL);
    jbyteArray pcm = JNI NewByteArray(env, len);
    jshort *samples = JNI GetPrimitiveArrayCritical(env, pcm, NULL);
    for (int i = 0; i < len / 2; i++) {
        long long pitch = (200 + s[i / per] % 64 * 10) << (e->declaimer == 1);
        samples[i] = i * 2 * pitch / e->ttsSampleRate % 2 ? -8000 : 8000;
    }
    JNI ReleasePrimitiveArrayCritical(env, pcm, samples, 0);
    JNI ReleaseStringChars(env, text, s);
    for (int off = 0; off < len; off += 4096) {
        call(env, cb, "onAudioData", "([BII)V", pcm, off, len - off < 4096 ? len - off : 4096);
    }
    call(env, cb, "onCompleted", "()V");
}

FN(jstring, Session, getAppId) {
    return JNI NewStringUTF(env, record(env, self)->appId);
}

FN(jboolean, Session, isNative) {
    return record(env, self)->kind == NATIVE;
}

FN(jboolean, Session, isActive) {
    return JNI IsSameObject(env, record(env, self)->engine->current, self);
}

static void finish(JNIEnv *env, jobject self, int kind) {
    Record *r = record(env, self);
    if (r->kind == kind && JNI IsSameObject(env, r->engine->current, self)) {
        if (kind == NATIVE) {
            call(env, r->engine->actionCallback, "onNativeExit", "(" S ")V", self);
        }
        end(env, r->engine, "onSessionActionCompleted", "(" S ")V");
    }
}

FN(void, Session, ttsPlayFinish) {
    finish(env, self, TTS);
}

FN(void, Session, mediaPlayFinish) {
    finish(env, self, MEDIA);
}

FN(void, Session, nativeExit) {
    finish(env, self, NATIVE);
}
