/*
 * Stand-in for org.webrtc.EglBase of the WebRTC Android library. The real one owns an EGL context
 * that the native engine and the renderers share, and neither EGL nor the engine runs on the JVM.
 * Here the context is an empty token that renderers and capture helpers accept and ignore.
 */
package org.webrtc;

public interface EglBase {

    /** EGL_RED_SIZE 8, EGL_GREEN_SIZE 8, EGL_BLUE_SIZE 8, EGL_NONE. */
    int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038};

    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
