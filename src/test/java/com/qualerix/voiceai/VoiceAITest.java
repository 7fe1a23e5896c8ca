/*
 * Robolectric tests that drive the voice client through one proxy recorder implementing all three
 * callback interfaces. The recorder turns each callback into its method name followed by its
 * arguments, writes a Session as its app id and keeps the latest one for the test to call. Audio
 * chunks only add to a byte total. expect compares the recorded events, in order, with those given
 * and then clears them, so each check covers only the events since the previous one.
 */
package com.qualerix.voiceai;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceAITest {
    private final List<String> events = new ArrayList<>();
    private Session session;
    private int audioBytes;

    private final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {VoiceCallback.class, ActionCallback.class, TtsCallback.class},
            (proxy, method, args) -> {
                String event = method.getName();
                // A proxy receives null arguments for methods that take none, so those become an
                // empty array.
                for (Object arg : args == null ? new Object[0] : args) {
                    if (arg instanceof Session) {
                        session = (Session) arg;
                        // Keeps the live session for the test while logging only its app id.
                        arg = session.getAppId();
                    }
                    event += " " + arg;
                }
                // Audio is counted rather than listed, so the expected events do not depend on how
                // the output is chunked.
                if (event.startsWith("onAudioData")) {
                    audioBytes += (int) args[2];
                } else {
                    events.add(event);
                }
                return method.getReturnType() == int.class ? 0 : null;
            });

    private VoiceAI.Builder builder() {
        return new VoiceAI.Builder().setSpeechUri("speech").setReportUri("report")
                .setAuthInfo("key", "secret", "type", "device")
                .setVoiceCallback((VoiceCallback) recorder).setActionCallback((ActionCallback) recorder);
    }

    private void expect(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        // Clearing lets the next expect start from an empty list.
        events.clear();
    }

    @Test
    public void buildNeedsUrisAndAuthInfo() {
        assertNotNull(builder().build());
        // An empty speech URI or a null device makes build return null.
        assertNull(builder().setSpeechUri("").build());
        assertNull(builder().setAuthInfo("key", "secret", "type", null).build());
    }

    @Test
    public void speechIsRecognizedAndAnswered() {
        VoiceAI ai = builder().setActionCallback(null).build();
        VoiceOptions options = new VoiceOptions();
        options.trigger = "hey";
        ai.startVoice(options);
        byte[] audio = "hello there".getBytes();
        ai.writeVoice(audio, 0, 6);
        ai.writeVoice(audio, 6, 10);
        // The expected list has one partial result per write, so the write at offset 6 with length
        // 10, which runs past the 11 bytes, is expected to add nothing.
        ai.writeVoice(audio, 6, 5);
        ai.endVoice();
        // The repeated endVoice is expected to report onError with code 1.
        ai.endVoice();
        expect("onAccept hey", "onAsr hello  false", "onAsr hello there false", "onAsr hello there true",
                "onResult hello there hello", "onError 1");
    }

    @Test
    public void ttsSessionEndsWhenPlayed() {
        VoiceAI ai = builder().build();
        ai.putAsr("hi you");
        assertTrue(session.isActive());
        session.ttsPlayFinish();
        assertFalse(session.isActive());
        expect("onResult hi you hi", "onSessionStart hi", "onPlayTts hi speech/tts/1", "onSessionActionCompleted hi",
                "onSessionEnd hi");
    }

    @Test
    public void mediaAndNativeSessions() {
        VoiceAI ai = builder().build();
        ai.putAsr("play a.mp3");
        ai.stop();
        expect("onResult play a.mp3 play", "onSessionStart play", "onPlayMedia play a.mp3 1", "onStopMedia play",
                "onSessionEnd play");
        ai.putAsr("play a.mp3");
        // Drops the events from the second play, so the next expect starts at that session's
        // completion.
        events.clear();
        session.mediaPlayFinish();
        ai.putAsr("open clock");
        assertTrue(session.isNative());
        session.nativeExit();
        expect("onSessionActionCompleted play", "onSessionEnd play", "onResult open clock open",
                "onSessionStart clock", "onNativeAction clock {\"intent\":\"open\",\"app\":\"clock\"}",
                "onNativeExit clock", "onSessionActionCompleted clock", "onSessionEnd clock");
    }

    @Test
    public void textToSpeechGivesPcmForEachCharacter() {
        builder().setTtsSampleRate(16000).build().textToSpeech("hello", (TtsCallback) recorder);
        builder().build().textToSpeech("", (TtsCallback) recorder);
        builder().setTtsCodec(VoiceAI.AUDIO_CODEC_MP3).build().textToSpeech("hi", (TtsCallback) recorder);
        // The three calls together produce only these two events, so the empty text is expected to
        // produce none.
        expect("onCompleted", "onError 2");
        // 5 characters of "hello" × 800 × 2 = 8000 bytes, all from the first call.
        assertEquals(5 * 800 * 2, audioBytes);
    }

    @Test
    public void destroyedClientAnswersNothing() {
        VoiceAI ai = builder().build();
        ai.destroy();
        ai.putAsr("hello");
        ai.textToSpeech("hi", (TtsCallback) recorder);
        // Neither the calls after destroy nor a second destroy should record any event.
        ai.destroy();
        expect();
    }
}
