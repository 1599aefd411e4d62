/*
 * Stand-in for org.webrtc.MediaStreamTrack of the WebRTC Android library. The real track is a handle
 * on a track of the native engine, which cannot run on the JVM; this one only keeps its id and
 * enabled flag.
 */
package org.webrtc;

public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkTrackExists();
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    /** Like the real track, a disposed one throws IllegalStateException when used. */
    void checkTrackExists() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
