/*
 * Receives recognition events: accepted word, partial or final text, intent result, and errors.
 */
package com.qualerix.voiceai;

public interface VoiceCallback {
    void onAccept(String word);

    void onAsr(String text, boolean isFinal);

    void onResult(String text, String intent);

    void onError(int error);
}
