/*
 * Stand-in for org.webrtc.SurfaceViewRenderer of the WebRTC Android library. The real renderer draws
 * frames of the native engine on its surface with EGL, and neither runs on the JVM. This one is a
 * real android.view.SurfaceView that draws nothing. Between init and release it has a render thread
 * of its own; each frame it receives is handled there: a frame of a new size or rotation is reported
 * through RendererEvents.onFrameResolutionChanged, the first frame through onFirstFrameRendered, and
 * every frame listener gets a Bitmap of the frame's rotated size (times its scale; null for scale 0)
 * filled with the frame's colour. A frame listener is called once and then dropped, as in the real
 * renderer; one added while a frame is already shown gets that frame at once, since the stand-in
 * tracks send no steady stream of frames. Frames received before init are dropped.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private static final AtomicInteger RENDER_THREAD_COUNT = new AtomicInteger();

    private final Object lock = new Object();
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new LinkedHashMap<>();
    private ExecutorService renderThread;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.GlDrawer drawer;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private VideoFrame lastFrame;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    /** Throws IllegalStateException when already initialised, as the real renderer does. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
            int[] configAttributes, RendererCommon.GlDrawer drawer) {
        synchronized (lock) {
            if (renderThread != null) {
                throw new IllegalStateException("SurfaceViewRenderer: already initialized");
            }
            this.rendererEvents = rendererEvents;
            this.drawer = drawer;
            lastFrame = null;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
            renderThread = PeerConnectionFactory.newSerialExecutor(
                    "SurfaceViewRenderer-" + RENDER_THREAD_COUNT.incrementAndGet());
        }
    }

    /** Frames not yet handled are dropped; the renderer can be initialised again afterwards. */
    public void release() {
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            renderThread.shutdownNow();
            renderThread = null;
            rendererEvents = null;
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
            frameListeners.clear();
        }
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (lock) {
            this.scalingType = scalingType;
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (lock) {
            this.mirror = mirror;
        }
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        synchronized (lock) {
            frameListeners.put(listener, scale);
            if (renderThread != null && lastFrame != null) {
                VideoFrame frame = lastFrame;
                renderThread.execute(() -> {
                    Float listenerScale;
                    synchronized (lock) {
                        listenerScale = frameListeners.remove(listener);
                    }
                    if (listenerScale != null) {
                        notifyFrameListener(listener, listenerScale, frame);
                    }
                });
            }
        }
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        synchronized (lock) {
            frameListeners.remove(listener);
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (renderThread != null) {
                renderThread.execute(() -> renderFrame(frame));
            }
        }
    }

    private void renderFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean resolutionChanged;
        boolean firstFrame;
        Map<EglRenderer.FrameListener, Float> listeners;
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            events = rendererEvents;
            resolutionChanged = frame.getWidth() != frameWidth || frame.getHeight() != frameHeight
                    || frame.getRotation() != frameRotation;
            frameWidth = frame.getWidth();
            frameHeight = frame.getHeight();
            frameRotation = frame.getRotation();
            firstFrame = !firstFrameRendered;
            firstFrameRendered = true;
            lastFrame = frame;
            listeners = new LinkedHashMap<>(frameListeners);
            frameListeners.clear();
        }
        if (events != null) {
            if (resolutionChanged) {
                events.onFrameResolutionChanged(frame.getWidth(), frame.getHeight(), frame.getRotation());
            }
            if (firstFrame) {
                events.onFirstFrameRendered();
            }
        }
        for (Map.Entry<EglRenderer.FrameListener, Float> entry : listeners.entrySet()) {
            notifyFrameListener(entry.getKey(), entry.getValue(), frame);
        }
    }

    private static void notifyFrameListener(EglRenderer.FrameListener listener, float scale, VideoFrame frame) {
        Bitmap bitmap = null;
        if (scale != 0) {
            bitmap = Bitmap.createBitmap((int) (frame.getRotatedWidth() * scale),
                    (int) (frame.getRotatedHeight() * scale), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(frame.getColor());
        }
        listener.onFrame(bitmap);
    }
}
