/*
 * Stand-in for org.webrtc.VideoSource of the WebRTC Android library. The real source feeds captured
 * frames into the native engine, which cannot run on the JVM. This one passes each plain frame its
 * capturer delivers straight on to the tracks made from it, and remembers the last one so a track
 * made later starts with it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame lastFrame;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            lastFrame = frame;
            for (VideoTrack track : tracks) {
                track.onFrame(frame);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        tracks.clear();
    }

    VideoTrack createTrack(String id) {
        VideoTrack track = new VideoTrack(id, lastFrame);
        tracks.add(track);
        return track;
    }
}
