/*
 * Receives textToSpeech output: audio byte ranges, completion, or an error code.
 */
package com.qualerix.voiceai;

public interface TtsCallback {
    void onAudioData(byte[] buf, int offset, int len);

    void onCompleted();

    void onError(int error);
}
