/*
 * Wraps a native voice engine from the vai-jni library. The Builder checks the URI and auth
 * strings, and the private constructor creates one native instance whose handle is stored in
 * nativeInst. Each public method then forwards to that instance through the handle. Audio goes
 * through startVoice, writeVoice and endVoice, putAsr sends text instead, and textToSpeech
 * delivers synthesized output to its own TtsCallback. destroy frees the handle once, and finalize
 * calls it as well.
 */
package com.qualerix.voiceai;

import android.text.TextUtils;

public class VoiceAI {
    static {
        // Binds the native methods below when the class is initialized. If the library can't be
        // loaded, the error surfaces at that first use.
        System.loadLibrary("vai-jni");
    }

    /**
     * Codec ids for setSpeechCodec and setTtsCodec. The int is forwarded to nativeInit unchecked,
     * so other values also get through.
     */
    public static final int AUDIO_CODEC_PCM = 0;
    public static final int AUDIO_CODEC_OPU = 1;
    public static final int AUDIO_CODEC_OPU2 = 2;
    public static final int AUDIO_CODEC_MP3 = 3;

    /**
     * Ids for setDeclaimer, forwarded to nativeInit without a range check.
     */
    static final public int DECLAIMER_QUALERIX = 0;
    static final public int DECLAIMER_CHILD1 = 1;

    /**
     * Collects settings for one VoiceAI. Each setter only stores its value and returns this
     * builder for chaining, and calling a setter again overwrites the earlier value.
     */
    public static class Builder {
        public Builder setSpeechUri(String speechUri) {
            this.speechUri = speechUri;
            return this;
        }

        public Builder setReportUri(String reportUri) {
            this.reportUri = reportUri;
            return this;
        }

        public Builder setAuthInfo(String key, String secret,
                                   String deviceTypeId, String deviceId) {
            this.key = key;
            this.secret = secret;
            this.deviceTypeId = deviceTypeId;
            this.deviceId = deviceId;
            return this;
        }

        public Builder setSpeechCodec(int speechCodec) {
            this.speechCodec = speechCodec;
            return this;
        }

        public Builder setTtsCodec(int ttsCodec) {
            this.ttsCodec = ttsCodec;
            return this;
        }

        public Builder setDeclaimer(int decl) {
            this.declaimer = decl;
            return this;
        }

        public Builder setTtsSampleRate(int ttsSampleRate) {
            this.ttsSampleRate = ttsSampleRate;
            return this;
        }

        public Builder setVoiceCallback(VoiceCallback callback) {
            voiceCallback = callback;
            return this;
        }

        public Builder setActionCallback(ActionCallback callback) {
            actionCallback = callback;
            return this;
        }

        /**
         * Returns null, not an exception, when either URI or any auth field is null or empty.
         * Callbacks are not checked and may stay null. Unset codecs, declaimer and sample rate
         * keep PCM, DECLAIMER_QUALERIX and 24000.
         */
        public VoiceAI build() {
            // Callers must check for null, since nothing tells them which field failed. For
            // example, setAuthInfo with a deviceId of "" makes build return null.
            if (TextUtils.isEmpty(speechUri) ||
                    TextUtils.isEmpty(reportUri) ||
                    TextUtils.isEmpty(key) ||
                    TextUtils.isEmpty(secret) ||
                    TextUtils.isEmpty(deviceTypeId) ||
                    TextUtils.isEmpty(deviceId)) {
                return null;
            }
            return new VoiceAI(speechUri, reportUri,
                    key, secret, deviceTypeId, deviceId,
                    speechCodec, voiceCallback, actionCallback,
                    ttsCodec, declaimer, ttsSampleRate
            );
        }

        private String speechUri;
        private String reportUri;
        private String key;
        private String secret;
        private String deviceTypeId;
        private String deviceId;
        private int speechCodec = AUDIO_CODEC_PCM;
        private int ttsCodec = AUDIO_CODEC_PCM;
        private int declaimer = DECLAIMER_QUALERIX;
        private int ttsSampleRate = 24000;

        private VoiceCallback voiceCallback;
        private ActionCallback actionCallback;
    }

    private VoiceAI(String speechUri, String reportUri,
                    String key, String secret,
                    String deviceTypeId, String deviceId,
                    int speechCodec, VoiceCallback voiceCallback,
                    ActionCallback actionCallback, int ttsCodec,
                    int declaimer, int ttsSampleRate
    ) {
        // Besides the builder values, nativeInit receives the VoiceOptions, Session and
        // TtsCallback classes. The returned handle is the only link to the engine, and every later
        // call passes it back.
        nativeInst = nativeInit(speechUri, reportUri,
                key, secret,
                deviceTypeId, deviceId,
                speechCodec, voiceCallback, actionCallback,
                VoiceOptions.class,
                Session.class,
                ttsCodec, declaimer, ttsSampleRate, TtsCallback.class);
    }

    @Override
    public void finalize() {
        // Lets an instance that was never destroyed still free its native handle when it is
        // collected. destroy's zero check stops a second free after an explicit destroy.
        destroy();
    }

    public void destroy() {
        // Zero marks a released handle. The first call frees the handle and sets it to 0, so later
        // calls do nothing.
        if (nativeInst != 0) {
            nativeDestroy(nativeInst);
            nativeInst = 0;
        }
    }

    public void startVoice(VoiceOptions options) {
        // options is forwarded as is, with no null check. Its public fields carry the trigger
        // settings for this run.
        nativeStartVoice(nativeInst, options);
    }

    public void writeVoice(byte[] buf, int offset, int count) {
        // Out-of-range arguments are dropped silently rather than thrown. With a 10-byte buf,
        // offset 4 and count 6 pass (4+6=10), but count 7 returns without writing.
        if (buf == null || offset < 0 || count < 0 || offset + count > buf.length) {
            return;
        }
        nativeWriteVoice(nativeInst, buf, offset, count);
    }

    public void writeVoice(byte[] buf) {
        if (buf == null) {
            return;
        }
        // Sends the whole array. A zero-length array still reaches the native call, with count 0.
        writeVoice(buf, 0, buf.length);
    }

    public void endVoice() {
        nativeEndVoice(nativeInst);
    }

    /**
     * Like endVoice, stop only forwards. No Java-side state changes and the handle stays set.
     */
    public void stop() {
        nativeStop(nativeInst);
    }

    // feed recognized text directly, bypassing audio
    public void putAsr(String text) {
        // Null or empty text is ignored, so the native side never receives an empty transcript.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        nativePutAsr(nativeInst, text);
    }

    public void textToSpeech(String text, TtsCallback callback) {
        // For null or empty text the method returns without touching callback, so no onCompleted
        // or onError arrives for that request.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        nativeTts(nativeInst, text, callback);
    }

    /**
     * Handle returned by nativeInit, and 0 after destroy. Every native call receives it as its
     * first argument.
     */
    private long nativeInst;

    private native long nativeInit(
            String speechUri, String reportUri,
            String key, String secret,
            String typeId, String deviceId,
            int speechCodec, VoiceCallback cb, ActionCallback ac,
            Class<VoiceOptions> voiceOptionsClass,
            Class<Session> sessionClass,
            int ttsCodec, int declaimer, int ttsSampleRate, Class<TtsCallback> ttsCls
    );

    private native void nativeDestroy(long nativeInstance);

    private native void nativeStartVoice(long nativeInstance, VoiceOptions options);

    private native void nativeWriteVoice(long nativeInstance, byte[] buf, int offset, int count);

    private native void nativeEndVoice(long nativeInstance);

    private native void nativeStop(long nativeInstance);

    private native void nativePutAsr(long nativeInstance, String text);

    private native void nativeTts(long nativeInstance, String text, TtsCallback cb);
}
