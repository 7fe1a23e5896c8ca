/*
 * Runs a voice client from the command line, with one proxy object acting as every callback it
 * needs. The proxy keeps the session from the latest start, keeps the finish call that matches the
 * latest action and sums audio byte counts. Main sends each argument as recognized text, prints
 * the session state and runs the stored finish call. It then streams the first argument's bytes as
 * voice and asks for speech of that argument.
 */
import com.qualerix.voiceai.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

// The calling app's part.
public class VoiceExample {
    static Session session;
    static Runnable finish;
    static int audioBytes;

    public static void main(String[] args) {
        Object callbacks = Proxy.newProxyInstance(VoiceExample.class.getClassLoader(),
                new Class<?>[] {VoiceCallback.class, ActionCallback.class, TtsCallback.class},
                (proxy, method, params) -> {
                    switch (method.getName()) {
                        // Index 2 is read as the chunk's byte count, and the early return keeps
                        // audio chunks out of the printed log.
                        case "onAudioData": audioBytes += (int) params[2]; return null;
                        case "onSessionStart": session = (Session) params[0]; break;
                        // The method reference captures the session stored at this moment, so
                        // onSessionStart must come first, or a null session throws here.
                        case "onPlayTts": finish = session::ttsPlayFinish; break;
                        case "onPlayMedia": finish = session::mediaPlayFinish; break;
                        case "onNativeAction": finish = session::nativeExit; break;
                    }
                    System.out.println(method.getName() + " " + Arrays.toString(params));
                    // A proxy may not return null for a primitive return type, so int methods get
                    // 0.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        VoiceAI ai = new VoiceAI.Builder().setSpeechUri("speech").setReportUri("report")
                .setAuthInfo("key", "secret", "type", "device").setVoiceCallback((VoiceCallback) callbacks)
                .setActionCallback((ActionCallback) callbacks).build();
        for (String query : args) {
            ai.putAsr(query);
            // Relies on the call just made having set session through onSessionStart, and on
            // finish having been set by an action callback.
            System.out.println(session.getAppId() + " " + session.isNative() + " " + session.isActive());
            finish.run();
        }
        VoiceOptions options = new VoiceOptions();
        options.trigger = "hey";
        ai.startVoice(options);
        // Needs at least one argument; the first byte and the rest are sent in two separate
        // writes.
        byte[] audio = args[0].getBytes();
        ai.writeVoice(audio, 0, 1);
        ai.writeVoice(audio, 1, audio.length - 1);
        ai.endVoice();
        ai.textToSpeech(args[0], (TtsCallback) callbacks);
        System.out.println(audioBytes + " audio bytes");
        ai.destroy();
    }
}
