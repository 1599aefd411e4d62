/*
 * Stand-in for the camera capturers of the WebRTC Android library (Camera1Capturer and
 * Camera2Capturer open the device camera for the native engine, which cannot run on the JVM). No
 * camera is opened: starting capture delivers one plain frame of the requested size, green for the
 * front camera and blue for the back one; switchCamera moves to the other device, delivers its frame
 * while capturing and reports whether the new camera faces front. Everything runs on the calling
 * thread.
 */
package org.webrtc;

import android.content.Context;

class CameraCapturer implements CameraVideoCapturer {

    static final int FRONT_CAMERA_COLOR = 0xFF4CAF50;
    static final int BACK_CAMERA_COLOR = 0xFF2196F3;

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private CapturerObserver capturerObserver;
    private boolean capturing;
    private int width;
    private int height;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
            Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        capturing = true;
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        capturerObserver.onCapturerStarted(true);
        deliverFrame();
        if (eventsHandler != null) {
            eventsHandler.onFirstFrameAvailable();
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        capturerObserver.onCapturerStopped();
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] deviceNames = enumerator.getDeviceNames();
        for (int i = 0; i < deviceNames.length; i++) {
            if (deviceNames[i].equals(cameraName)) {
                cameraName = deviceNames[(i + 1) % deviceNames.length];
                break;
            }
        }
        if (capturing) {
            deliverFrame();
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }

    private void deliverFrame() {
        int color = enumerator.isFrontFacing(cameraName) ? FRONT_CAMERA_COLOR : BACK_CAMERA_COLOR;
        capturerObserver.onFrameCaptured(new VideoFrame(width, height, 0, color));
    }
}
