/*
 * Stand-in for org.webrtc.VideoFrame of the WebRTC Android library. The real frame wraps a pixel
 * buffer filled by the camera or a decoder of the native engine, which cannot run on the JVM. Here a
 * frame is plain data instead: its size, its rotation and the one colour all its pixels have.
 */
package org.webrtc;

public class VideoFrame {

    private final int width;
    private final int height;
    private final int rotation;
    private final int color;

    public VideoFrame(int width, int height, int rotation, int color) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Clockwise rotation in degrees: 0, 90, 180 or 270. */
    public int getRotation() {
        return rotation;
    }

    /** The ARGB colour of every pixel. */
    public int getColor() {
        return color;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }
}
