/*
 * Callbacks a host implements for session lifecycle, playback and native-action events. An
 * instance is given to VoiceAI.Builder and then passed to nativeInit. onStopMedia is the only
 * method that returns a value.
 */
package com.qualerix.voiceai;

public interface ActionCallback {
    void onSessionStart(Session session);

    void onSessionActionCompleted(Session session);

    void onSessionEnd(Session session);

    void onPlayTts(Session session, String url);

    void onStopTts(Session session);

    void onPlayMedia(Session session, String url, int id);

    int onStopMedia(Session session);

    void onPickup(Session session, boolean flag, int i);

    void onNativeAction(Session session, String json);

    void onNativePause(Session session);

    void onNativeResume(Session session);

    void onNativeExit(Session session);
}
