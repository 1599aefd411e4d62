/*
 * Stand-in for org.webrtc.VideoTrack of the WebRTC Android library. The real track streams frames of
 * the native engine, which cannot run on the JVM. This one hands on the plain frames its source
 * captures (or, for a remote track, the one frame it was made with): each frame goes to every sink
 * while the track is enabled, and a sink that is added gets the track's last frame at once.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame lastFrame;

    VideoTrack(String id, VideoFrame lastFrame) {
        super(id);
        this.lastFrame = lastFrame;
    }

    public void addSink(VideoSink sink) {
        checkTrackExists();
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
        VideoFrame frame = lastFrame;
        if (frame != null && enabled()) {
            sink.onFrame(frame);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }

    void onFrame(VideoFrame frame) {
        lastFrame = frame;
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
