package com.galrinex.sdk.api.peerConnection

import android.content.Context
import com.galrinex.sdk.extensions.hasAudioPermission
import com.galrinex.sdk.extensions.hasCameraPermission
import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.helpers.MySharedPrefs
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.CAPTURE_TO_TEXTURE
import com.galrinex.sdk.model.ControlsRepository
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.USE_CAMERA_2
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.ui.FitRatioVideoRenderer
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Runs the call's peer connections, one per signalling channel (SENDER is the one with the sender
 * partner), and the local camera and microphone they all send.
 *
 * WebRTC work runs on one single-thread executor, which each connection's PeerConnectionController
 * and SDPObserver post to as well. A connection is registered on the calling thread, so
 * getPeerConnection sees it as soon as createPeerConnection returns. The audio manager is used on
 * the calling thread, which must be the UI thread.
 *
 * The renderer calls take the call screen's channels instead: there SENDER is the local video, and
 * a member without a connection of its own is the sender partner, whose connection is SENDER.
 */
class PeerConnectionClient(private val controlsRepository: ControlsRepository) {

    companion object {
        /**
         * True from close() until the next onCreate(). SDP created meanwhile is dropped and the drag
         * layout keeps its state.
         */
        @Volatile
        var isClosing = false

        const val AUDIO_CODEC_ISAC = "ISAC"
        const val VIDEO_CODEC_VP8 = "VP8"
        const val TRANSCEIVER = "transceiver"

        private const val VIDEO_CODEC_H264 = "H264"
        // LocalDescriptionAction replaces "ARDAMS" in the SDP with the call's stream id.
        private const val LOCAL_STREAM_ID = "ARDAMS"
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        private const val VIDEO_WIDTH = 640
        private const val VIDEO_HEIGHT = 480
        private const val VIDEO_FPS = 30
    }

    /**
     * Serial, and its one thread ends when idle, so a finished client leaves no thread behind.
     */
    private val executor: ExecutorService =
        ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue()) { runnable ->
            Thread(runnable, "PeerConnectionClient").apply { isDaemon = true }
        }.apply { allowCoreThreadTimeOut(true) }

    private val connections = ConcurrentHashMap<String, PeerConnectionWrapper>()
    private var appContext: Context? = null
    private var events: PeerConnectionEvents? = null
    private var audioManager: AppRTCAudioManager? = null
    private var preferredVideoCodec = VIDEO_CODEC_VP8
    @Volatile
    private var factory: PeerConnectionFactory? = null
    @Volatile
    private var eglContext: EglBase.Context? = null

    // Local media, used on the executor only.
    private var localStream: MediaStream? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private val localRenderers = hashSetOf<VideoSink>()

    /**
     * Whether the camera is wanted; set before onCreate, changed by setVideoEnabled.
     */
    @Volatile
    var videoCallEnabled = true

    @Volatile
    var isFrontCamera = true
        private set

    @Volatile
    var audioEnabled = true
        private set

    /**
     * Prepares a call: the audio manager (speaker on when speakerEnabled), the preferred video
     * codec, the factory, and on the executor the local stream with the microphone and, when
     * videoCallEnabled, the camera.
     */
    fun onCreate(context: Context, events: PeerConnectionEvents, speakerEnabled: Boolean) {
        isClosing = false
        appContext = context
        this.events = events
        audioManager = AppRTCAudioManager.create(context, speakerEnabled, Runnable { onAudioDevicesChanged() })

        val encoderFactory = DefaultVideoEncoderFactory(null, true, true)
        val prefs = MySharedPrefs(context)
        // Whether the device can encode H264 is stored the first time.
        if (prefs.h264Support == -1) {
            prefs.h264Support = if (encoderFactory.supportedCodecs.any { it.name == VIDEO_CODEC_H264 }) 1 else 0
        }
        preferredVideoCodec = if (prefs.h264Support == 1) VIDEO_CODEC_H264 else VIDEO_CODEC_VP8

        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(null))
            .createPeerConnectionFactory()
        executor.execute { createLocalMedia() }
    }

    /**
     * Rebuilds the SENDER connection after a restart; localRenderer alone shows the local video.
     */
    fun createAfterReset(
        params: SignalingParameters,
        rootEglBase: EglBase,
        localRenderer: FitRatioVideoRenderer?,
        remoteRenderer: FitRatioVideoRenderer?
    ) {
        eglContext = rootEglBase.eglBaseContext
        updateStreamRenderer(SENDER, localRenderer)
        createPeerConnection(params.iceServers, remoteRenderer, SENDER)
    }

    /**
     * Sends an offer on channel when this side is the initiator.
     */
    fun checkOffer(params: SignalingParameters, channel: String) {
        if (params.initiator) {
            executor.execute { connections[channel]?.let { createOffer(it) } }
        }
    }

    fun onChannelClose(channel: String) {
        connections.remove(channel)?.let { closeConnection(it) }
    }

    /**
     * Makes the connection for channel, sending the local stream and showing the remote video on
     * renderer. A connection already kept for channel is closed first.
     */
    fun createPeerConnection(
        iceServers: List<PeerConnection.IceServer>,
        renderer: FitRatioVideoRenderer?,
        channel: String
    ) {
        val factory = factory ?: return
        connections.remove(channel)?.let { closeConnection(it) }
        "PeerConnectionClient creating the connection of $channel".logDebug()

        val pcObserver = PeerConnectionController(executor, channel)
        pcObserver.init(events)
        val peerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), pcObserver)
        val sdpObserver = SDPObserver(executor, peerConnection, channel)
        sdpObserver.init(events, videoCallEnabled)
        sdpObserver.configure(videoCallEnabled, preferredVideoCodec)
        // Remote candidates wait in sdpObserver until the descriptions are in.
        sdpObserver.attachPeerConnection(peerConnection)
        connections[channel] = PeerConnectionWrapper(peerConnection, pcObserver, sdpObserver)

        // Does nothing once the audio manager runs, so only the first connection starts it.
        audioManager?.init()
        executor.execute {
            pcObserver.setRemoteRenderer(renderer)
            localStream?.let { peerConnection.addStream(it) }
        }
    }

    /**
     * Applies a description that came from channel's member, and answers an offer.
     */
    fun onRemoteDescription(sdp: SessionDescription, channel: String) {
        executor.execute {
            val wrapper = connections[channel] ?: return@execute
            val sdpObserver = wrapper.sdpObserver ?: return@execute
            if (sdp.type == SessionDescription.Type.OFFER) {
                sdpObserver.isInitiator = false
                // Firefox names itself in the origin line of its offers.
                sdpObserver.isOfferFromMozilla = sdp.description.contains("mozilla")
                wrapper.peerConnection.setRemoteDescription(RemoteOfferObserver(wrapper, sdpObserver), sdp)
            } else {
                wrapper.peerConnection.setRemoteDescription(sdpObserver, sdp)
            }
        }
    }

    fun addRemoteIceCandidate(candidate: IceCandidate, channel: String) {
        executor.execute { connections[channel]?.sdpObserver?.addRemoteIceCandidate(candidate) }
    }

    fun getPeerConnection(channel: String): PeerConnectionWrapper? = connections[channel]

    /**
     * Shows the video of the call screen's channel on renderer (SENDER: the local video). Unless
     * allowMultipleRenderers, the renderers that showed it before stop showing it.
     */
    fun updateStreamRenderer(channel: String, renderer: FitRatioVideoRenderer?, allowMultipleRenderers: Boolean = false) {
        executor.execute {
            if (channel == SENDER) {
                setLocalRenderer(renderer, allowMultipleRenderers)
            } else {
                connectionOfScreenChannel(channel)?.pcObserver?.updateRenderer(renderer, allowMultipleRenderers)
            }
        }
    }

    /**
     * Stops renderer showing the video of the call screen's channel. For SENDER that is both the
     * local video and the sender partner's, since either may be on a maximized renderer.
     */
    fun releasePeerConnectionRenderer(channel: String, renderer: FitRatioVideoRenderer) {
        executor.execute {
            if (channel == SENDER) {
                localRenderers.remove(renderer)
                localVideoTrack?.removeSink(renderer)
            }
            connectionOfScreenChannel(channel)?.pcObserver?.releaseRenderer(renderer)
        }
    }

    /**
     * Switches between the speaker and the device used without it: a wired headset, else a
     * Bluetooth headset, else the earpiece.
     */
    fun toggleSpeaker() {
        val manager = audioManager ?: return
        manager.setAudioDevice(
            when {
                manager.selectedAudioDevice != AppRTCAudioManager.AudioDevice.SPEAKER_PHONE ->
                    AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
                manager.hasWiredHeadset -> AppRTCAudioManager.AudioDevice.WIRED_HEADSET
                manager.isBtHeadsetConnected -> AppRTCAudioManager.AudioDevice.BLUETOOTH_HEADSET
                else -> AppRTCAudioManager.AudioDevice.EARPIECE
            }
        )
    }

    fun audioOutputsCount(): Int = audioManager?.getAudioOutputsCount() ?: 0

    fun currentAudioDevice(): AppRTCAudioManager.AudioDevice? = audioManager?.selectedAudioDevice

    /**
     * Moves to the other camera; handler hears of it on the executor, after isFrontCamera changed.
     */
    fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler) {
        executor.execute {
            val capturer = videoCapturer as? CameraVideoCapturer
            if (capturer == null) {
                handler.onCameraSwitchError("No camera is open")
                return@execute
            }
            capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    this@PeerConnectionClient.isFrontCamera = isFrontCamera
                    handler.onCameraSwitchDone(isFrontCamera)
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                    handler.onCameraSwitchError(errorDescription)
                }
            })
        }
    }

    /**
     * Mutes or unmutes the microphone, whichever it is not.
     */
    fun toggleAudio() {
        val enabled = !audioEnabled
        audioEnabled = enabled
        controlsRepository.notifyMicrophoneEnabled(enabled)
        executor.execute { localAudioTrack?.setEnabled(enabled) }
    }

    /**
     * Turns the camera on or off, then offers the change on every connection. The offer is marked
     * streamChanged, so it goes out under a new stream id and the other side takes it as a new
     * stream.
     */
    fun setVideoEnabled(enabled: Boolean) {
        videoCallEnabled = enabled
        controlsRepository.notifyCameraEnabled(enabled)
        executor.execute {
            if (enabled) startVideo() else stopVideo()
            connections.values.forEach { it.sdpObserver?.videoCallEnabled = enabled }
            connections.values.forEach { wrapper ->
                wrapper.sdpObserver?.streamChanged = true
                createOffer(wrapper)
            }
        }
    }

    /**
     * Ends the call's media: every connection, the camera, the audio manager and the factory.
     * isClosing stays true until the next onCreate.
     */
    fun close() {
        isClosing = true
        val closing = connections.values.toList()
        connections.clear()
        closing.forEach { closeConnection(it) }
        audioManager?.close()
        audioManager = null
        val factory = factory
        this.factory = null
        executor.execute {
            videoCapturer?.stopCapture()
            videoCapturer?.dispose()
            videoCapturer = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
            videoSource?.dispose()
            videoSource = null
            audioSource?.dispose()
            audioSource = null
            localStream?.dispose()
            localStream = null
            localAudioTrack = null
            localVideoTrack = null
            localRenderers.clear()
            factory?.dispose()
        }
    }

    private fun onAudioDevicesChanged() {
        val manager = audioManager ?: return
        controlsRepository.notifyAudioOutputsCount(manager.getAudioOutputsCount())
        controlsRepository.notifyCurrentAudioDevice()
        controlsRepository.notifySpeakerEnabled(
            manager.selectedAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
        )
    }

    private fun connectionOfScreenChannel(channel: String) = connections[channel] ?: connections[SENDER]

    /**
     * On the executor. Without the permission there is no microphone or camera track.
     */
    private fun createLocalMedia() {
        val factory = factory ?: return
        val context = appContext ?: return
        val stream = factory.createLocalMediaStream(LOCAL_STREAM_ID)
        localStream = stream
        if (context.hasAudioPermission()) {
            val source = factory.createAudioSource(MediaConstraints())
            audioSource = source
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, source).also {
                it.setEnabled(audioEnabled)
                stream.addTrack(it)
            }
        }
        if (videoCallEnabled) {
            startVideo()
        }
    }

    /**
     * On the executor. Puts the camera in the local stream and starts it, making the capturer and
     * the track the first time. Without a camera the events hear onNoVideoSupport.
     */
    private fun startVideo() {
        val stream = localStream ?: return
        if (localVideoTrack == null) {
            val factory = factory ?: return
            val capturer = createCameraCapturer()
            if (capturer == null) {
                events?.onNoVideoSupport()
                return
            }
            val source = factory.createVideoSource(capturer.isScreencast)
            val helper = SurfaceTextureHelper.create("CaptureThread", eglContext)
            capturer.initialize(helper, appContext, source.capturerObserver)
            surfaceTextureHelper = helper
            videoSource = source
            videoCapturer = capturer
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, source).also { track ->
                localRenderers.forEach { track.addSink(it) }
            }
        }
        localVideoTrack?.let {
            it.setEnabled(true)
            stream.addTrack(it)
        }
        videoCapturer?.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS)
    }

    /**
     * On the executor. Takes the camera out of the local stream and stops it.
     */
    private fun stopVideo() {
        val track = localVideoTrack ?: return
        track.setEnabled(false)
        localStream?.removeTrack(track)
        videoCapturer?.stopCapture()
    }

    /**
     * The front camera when there is one, else the first; null without the camera permission.
     */
    private fun createCameraCapturer(): VideoCapturer? {
        val context = appContext ?: return null
        if (!context.hasCameraPermission()) {
            return null
        }
        val enumerator: CameraEnumerator =
            if (USE_CAMERA_2) Camera2Enumerator(context) else Camera1Enumerator(CAPTURE_TO_TEXTURE)
        val deviceNames = enumerator.deviceNames
        val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: deviceNames.firstOrNull()
            ?: return null
        isFrontCamera = enumerator.isFrontFacing(deviceName)
        return enumerator.createCapturer(deviceName, null)
    }

    /**
     * On the executor.
     */
    private fun setLocalRenderer(renderer: VideoSink?, allowMultipleRenderers: Boolean) {
        if (!allowMultipleRenderers) {
            localRenderers.forEach { localVideoTrack?.removeSink(it) }
            localRenderers.clear()
        }
        if (renderer != null) {
            localRenderers.add(renderer)
            localVideoTrack?.addSink(renderer)
        }
    }

    /**
     * On the executor. sdpObserver then reports the local offer once and takes the next set
     * description as the answer.
     */
    private fun createOffer(wrapper: PeerConnectionWrapper) {
        val sdpObserver = wrapper.sdpObserver ?: return
        sdpObserver.isInitiator = true
        sdpObserver.hasChanged = false
        wrapper.peerConnection.createOffer(sdpObserver, MediaConstraints())
    }

    private fun closeConnection(wrapper: PeerConnectionWrapper) {
        executor.execute {
            // The local stream is shared, so it is taken out before the connection goes.
            localStream?.let { wrapper.peerConnection.removeStream(it) }
            wrapper.peerConnection.dispose()
        }
    }

    /**
     * Sets a remote offer through sdpObserver and then answers it. The answer is asked for only
     * after sdpObserver has handled the set, so lclChanged marks the answer alone and
     * onLocalDescription reports it once.
     */
    private inner class RemoteOfferObserver(
        private val wrapper: PeerConnectionWrapper,
        private val sdpObserver: SDPObserver
    ) : SdpObserver {

        override fun onCreateSuccess(sdp: SessionDescription) {}

        override fun onCreateFailure(error: String) {}

        override fun onSetSuccess() {
            sdpObserver.onSetSuccess()
            executor.execute {
                sdpObserver.lclChanged = true
                wrapper.peerConnection.createAnswer(sdpObserver, MediaConstraints())
            }
        }

        override fun onSetFailure(error: String) {
            sdpObserver.onSetFailure(error)
        }
    }
}
