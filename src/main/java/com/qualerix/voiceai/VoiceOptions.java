/*
 * Per-run settings passed to VoiceAI.startVoice. The public fields go to native code unvalidated.
 */
package com.qualerix.voiceai;

public class VoiceOptions {
    public String trigger;                  // 热词
    public boolean triggerConfirm;          // 热词是否进行二次识别
    public int triggerStart;                // 二次识别音频起始偏移位置
    public int triggerLength;               // 二次识别音频长度
    public float power;
}
