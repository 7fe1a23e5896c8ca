/*
 * Java handle for one native session, passed to every ActionCallback method. Its native methods
 * act on the instance held in nativeInst.
 */
package com.qualerix.voiceai;

public class Session {
    private int id;
    public native String getAppId();

    public native boolean isNative();

    public native void nativeExit();

    public native void mediaPlayFinish();

    public native void ttsPlayFinish();

    // 是否为活跃的session
    public native boolean isActive();

    private long nativeInst;

    /**
     * The constructor is private, so Java code outside this class cannot create sessions.
     * Session.class is passed to nativeInit.
     */
    private Session(long nativeInstance, int id) {
        nativeInst = nativeInstance;
        this.id = id;
    }
}
