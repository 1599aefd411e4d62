/*
 * Drives a call from socket to teardown. onCreate prepares the repository, the peer controller and
 * the first CallFragment page; once that page's views exist, fragmentCreated creates the socket
 * client, and connectionChanged(true) sends login, then join and pings. Every request takes
 * ++callId and leaves a one-shot handler in callbacks, which callbackReceived runs when a reply
 * carries that call_id. A lost socket starts reconnectTask, which retries every RECONNECT_INTERVAL
 * until the reconnection timeout ends the call. Ending goes through disconnectWithoutBackgrounding
 * or disconnect; both share releaseCall, which runs only once.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galrinex.sdk.R
import com.galrinex.sdk.adapters.CallFragmentsAdapter
import com.galrinex.sdk.api.peerConnection.PeerConnectionClient
import com.galrinex.sdk.api.signaling.GalrinexWebSocketClient
import com.galrinex.sdk.extensions.isDirectCode
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.showShareDialog
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.interfaces.CallActions
import com.galrinex.sdk.interfaces.CallDebugListener
import com.galrinex.sdk.interfaces.CallEventsListener
import com.galrinex.sdk.interfaces.GalrinexClient
import com.galrinex.sdk.interfaces.PeerConnectionEvents
import com.galrinex.sdk.model.CURRENT_PROTOCOL_VERSION
import com.galrinex.sdk.model.CallEndReason
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.model.Connectivity
import com.galrinex.sdk.model.GRV_EXTRA_APP_VERSION
import com.galrinex.sdk.model.GRV_EXTRA_CALL_CODE
import com.galrinex.sdk.model.GRV_EXTRA_CLIENT_ID
import com.galrinex.sdk.model.GRV_EXTRA_IS_GALRINEX_APP
import com.galrinex.sdk.model.GRV_EXTRA_IS_SHUFFLE_APP
import com.galrinex.sdk.model.GRV_EXTRA_VIDEO_CALL
import com.galrinex.sdk.model.GRV_FULL_SCREEN
import com.galrinex.sdk.model.GRV_IS_SECURE_CALL_SCREEN
import com.galrinex.sdk.model.SENDER
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.leaveAMessageUrl
import com.galrinex.sdk.model.request.LeaveAMessageRequest
import com.galrinex.sdk.model.response.CallbackResult
import com.galrinex.sdk.model.response.WebSocketMessage
import com.galrinex.sdk.model.serverUrl
import com.galrinex.sdk.notifications.ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT
import com.galrinex.sdk.notifications.closeOngoingCallNotification
import com.galrinex.sdk.notifications.localBroadcasts
import com.galrinex.sdk.notifications.showOngoingCallNotification
import com.galrinex.sdk.utils.hardwareUtils.AppRTCAudioManager
import com.galrinex.sdk.utils.hardwareUtils.ProximitySensorController
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * Hosts one call: it reads the call from the Intent, owns the signalling socket and the peer
 * connections, and pages the CallFragment screens (a new page for each shuffle partner).
 */
class CallContainerFragment : Fragment() {

    /**
     * Process-wide state that outlives one call, so onCreate resets iceConnected,
     * isOurConnectionOK and activityRunning for every new call.
     */
    companion object {
        /**
         * Set once ICE of the current call's sender connection is connected.
         */
        var iceConnected = false
        var topAdHeight = 0
        /**
         * True from onCreate until disconnect; tryShowOutdatedVersionDialog shows nothing once it
         * is false.
         */
        var activityRunning = false
        /**
         * Follows onResume and onPause of this fragment.
         */
        var isActivityInForeground = false
        /**
         * False from the first reported socket loss until a reconnect reply without error; while
         * false, pings are skipped, a second loss report is ignored and hanging up skips the
         * hangup request.
         */
        var isOurConnectionOK = true

        var eventsListener: CallEventsListener? = null
        var debugListener: CallDebugListener? = null

        /**
         * The running call's controls for the host app; null while no call runs.
         */
        var callActions: CallActions? = null

        /**
         * Written by every getInstance call, so they hold the flags of the latest Intent, not of a
         * particular fragment.
         */
        private var galrinexApp = false
        private var shuffleApp = false

        /**
         * A ping goes out on one tick and is checked on the next, so a pong must arrive within
         * these 3 s or the socket is closed and treated as lost.
         */
        private const val PING_INTERVAL = 3000L
        /**
         * Delay between reconnection attempts, and before the first one after a loss.
         */
        private const val RECONNECT_INTERVAL = 2000L
        /**
         * Idle time after resetTimer before the controls hide by themselves.
         */
        private const val CONTROLS_HIDE_DELAY = 5000L

        fun isActivityRunning() = activityRunning

        fun isGalrinexApp() = galrinexApp

        fun isShuffleApp() = shuffleApp

        /**
         * The call is the Intent's GRV_EXTRA_CALL_CODE, with the GRV_EXTRA_* / GRV_* flags of
         * model/Constants.kt.
         */
        fun getInstance(intent: Intent): CallContainerFragment {
            galrinexApp = intent.getBooleanExtra(GRV_EXTRA_IS_GALRINEX_APP, false)
            shuffleApp = intent.getBooleanExtra(GRV_EXTRA_IS_SHUFFLE_APP, false)
            // An Intent without extras gets an empty Bundle, so every lazy argument below falls
            // back to its default.
            return CallContainerFragment().apply { arguments = intent.extras ?: Bundle() }
        }
    }

    // Close reasons the server gives
    val ROOM_LIMIT_REACHED = "room_limit_reached"
    val ON_CALL = "on_call"
    val NON_PRO_MULTIPARTY_TIMEOUT = "non_pro_multiparty_timeout"
    val DEMO_IS_OVER = "demo_is_over"
    val BROKE_CONNECTION = "broke_connection"

    /**
     * An absent code becomes an empty string rather than null.
     */
    private val callCode by lazy { arguments?.getString(GRV_EXTRA_CALL_CODE) ?: "" }
    private val clientId by lazy { arguments?.getString(GRV_EXTRA_CLIENT_ID) }
    private val appVersion by lazy { arguments?.getString(GRV_EXTRA_APP_VERSION) }
    /**
     * A missing flag means a video call.
     */
    private val videoCall by lazy { arguments?.getBoolean(GRV_EXTRA_VIDEO_CALL, true) ?: true }
    val isSecureCallScreen by lazy { arguments?.getBoolean(GRV_IS_SECURE_CALL_SCREEN, false) ?: false }
    val isFullFragmentMode by lazy { arguments?.getBoolean(GRV_FULL_SCREEN, false) ?: false }

    val isDirectCode: Boolean
        get() = callCode.isDirectCode
    /**
     * Reads the static flag, so it reflects the last getInstance call.
     */
    val isShuffleCall: Boolean
        get() = isShuffleApp()
    /**
     * Mirrors the static flag, which swipeShuffleFurther clears for each new partner.
     */
    val isCallEstablished: Boolean
        get() = iceConnected
    var isDestroyed = false
        private set
    /**
     * Once set it is never cleared; most ending and timer paths check it so they act only once.
     */
    var isDisconnecting = false
        private set

    lateinit var applicationContext: Context
    /**
     * All delayed tasks (ping, reconnect, hide controls) are posted here and removed in
     * releaseCall.
     */
    val main = Handler(Looper.getMainLooper())
    val repository by lazy(CallActivityRepositoryFactory)
    val peerController by lazy { PeerConnectionClient(repository) }
    val peerConnectionEvents: PeerConnectionEvents = PeerConnectionEventsHandler(this)
    private val roomSignalingEvents = CallContainerFragmentRoomSignalingEvents(this)
    /**
     * Null until the first page calls fragmentCreated; being non-null is what marks later pages as
     * shuffle pages.
     */
    var socketClient: GalrinexClient? = null
    /**
     * Created in onCreate and released in releaseCall.
     */
    var rootEglBase: EglBase? = null

    /**
     * Always the newest page; after swipeShuffleFurther every call below talks to the new page
     * only.
     */
    internal lateinit var callFragment: CallFragment
    lateinit var callFragmentsAdapter: CallFragmentsAdapter
    /**
     * Every page created so far, in order; swipeShuffleFurther appends and moves the pager to the
     * last index.
     */
    private val callFragments = ArrayList<CallFragment>()
    /**
     * Null until onCreateView, so pager calls go through safe calls.
     */
    private var pager: MyViewPager? = null

    /**
     * Stays null when the call is ended by this side; set to CONNECTION_TIMEOUT here on a lost
     * socket or a refused reconnect.
     */
    var callEndReason: CallEndReason? = null
    /**
     * Request counter; every request pre-increments it, so the first login goes out with 1. The
     * value keys callbacks.
     */
    var callId = 0
    var streamId: String = UUID.randomUUID().toString()
    var wasSenderOfferSent = false
    var wasLocalCameraToggled = false
    /**
     * Consumed by reconnected, which sends at most one restart per setting.
     */
    var shouldSendRestartOffer = false
    /**
     * When true, the hangup reply no longer calls disconnect itself.
     */
    var wasEndSoundScheduled = false
    var isFrontCamera = true
    var sendCodeWithRing = false
    var userName = ""

    private var userPro = false
    /**
     * From the join reply; empty until then, or when the reply has none.
     */
    private var reportCallToken = ""
    /**
     * Tells the first socket open (login and join) from a later one (reconnect).
     */
    private var wasSocketOpened = false
    private var waitingForPong = false
    /**
     * elapsedRealtime in ms at the moment the socket was reported lost.
     */
    private var reconnectStartTime = 0L
    /**
     * In seconds; replaced by the fragment's value after each get-status reply.
     */
    private var reconnectionTimeout = 30
    private var fullscreen = false
    private var hideUiNext = true
    /**
     * Makes releaseCall idempotent, since both ending paths call it.
     */
    private var wasReleased = false
    private var ringPlayer: MediaPlayer? = null
    private var proximitySensor: ProximitySensorController? = null
    /**
     * Kept outside subscriptions so swipeShuffleFurther can stop the timer of one partner without
     * dropping the other bindings.
     */
    private var durationSubscription: Subscription? = null
    private val subscriptions = CompositeSubscription()
    /**
     * One-shot handlers by call id; a reply with a null or unknown call_id is dropped.
     */
    private val callbacks = HashMap<Int, (WebSocketMessage) -> Unit>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With retainInstance this runs again for each new activity; applicationContext stays
        // usable across them.
        applicationContext = context.applicationContext
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment, its socket and its peer connections survive activity recreation, so
        // onCreate, and the setup below, runs once per call.
        retainInstance = true
        // The companion flags may still hold the previous call's state.
        iceConnected = false
        isOurConnectionOK = true
        activityRunning = true
        callActions = CallActionsImpl(this)
        repository.initCallParams(getCallConnectionParameters())
        // Created before any renderer; createVideoRenderers in fragmentCreated comes later.
        rootEglBase = EglBase.create()
        // Set before onCreate so the controller starts with the Intent's video choice.
        peerController.videoCallEnabled = videoCall
        peerController.onCreate(applicationContext, peerConnectionEvents, videoCall)
        // A proximity change counts as activity and restarts the controls hide timer.
        proximitySensor = ProximitySensorController(applicationContext, Runnable { resetTimer() })
        // the earpiece rule of checkProximitySensor holds for every change of the audio device
        bind(repository.observeCurrentAudioDevice, Action1 { checkProximitySensor() })
        // The notification's disconnect action ends the call at once, without a hangup round trip.
        bind(applicationContext.localBroadcasts(IntentFilter(ONGOING_CALL_NOTIFICATION_DISCONNECT_INTENT)),
                Action1 { disconnectWithoutBackgrounding(true) })
        // The first page; later shuffle pages are added by swipeShuffleFurther.
        callFragment = CallFragment()
        callFragments.add(callFragment)
        callFragmentsAdapter = CallFragmentsAdapter(childFragmentManager, callFragments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.grv_fragment_call_container, container, false)
        pager = view.findViewById<MyViewPager>(R.id.call_pager).apply {
            adapter = callFragmentsAdapter
            addOnPageChangeListener(PageChangeListener(this, Ref.IntRef()))
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Hides the ongoing-call notification that onStop shows when the screen goes to the
        // background.
        applicationContext.closeOngoingCallNotification()
    }

    override fun onResume() {
        super.onResume()
        isActivityInForeground = true
    }

    override fun onPause() {
        super.onPause()
        isActivityInForeground = false
    }

    override fun onStop() {
        super.onStop()
        // While the call goes on in the background, the notification offers a way back and out
        if (!isDisconnecting && !isDestroyed) {
            applicationContext.showOngoingCallNotification(callCode)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before disconnect so onStop and disconnectIfAppropriate no longer act.
        isDestroyed = true
        if (!isDisconnecting) {
            // finish is false: the activity is already going away.
            disconnect(false)
        }
        // Last step, so the bindings stay live through disconnect.
        subscriptions.unsubscribe()
    }

    // region Screens

    /**
     * CallFragment calls this once its views are in place: the first page opens the socket, a
     * later (shuffle) page joins the next partner.
     */
    fun fragmentCreated() {
        // Renderers exist before the socket or a join, so incoming streams have a target.
        createVideoRenderers()
        if (socketClient == null) {
            // Creating the client is the only step here; login and join are sent from
            // connectionChanged(true).
            socketClient = GalrinexWebSocketClient(serverUrl(), roomSignalingEvents)
        } else if (wasSocketOpened && !isDisconnecting) {
            // If the socket has not opened yet, connectionChanged will join instead.
            sendJoin()
        }
    }

    fun createVideoRenderers() {
        callFragment.createFragmentVideoRenderers()
        // the self preview
        peerController.updateStreamRenderer(SENDER, callFragment.localRenderer)
    }

    fun runOnUiThread(action: () -> Unit) {
        // Always posts, so the action runs later even when called on the main thread.
        main.post(FunctionRunnable(action))
    }

    fun <T> bind(observable: Observable<T>, onNext: Action1<T>) {
        // Each emission goes through MainThreadAction, errors go to CallFailureLogger; the
        // subscription lives until onDestroy.
        subscriptions.add(observable.subscribe(MainThreadAction(this, onNext), CallFailureLogger))
    }

    fun isOurApp() = isGalrinexApp() || isShuffleApp()

    fun isUserPro() = userPro

    fun isChatVisible() = callFragment.isChatVisible()

    fun returnFromChat() = callFragment.returnFromChat()

    fun getCallConnectionParameters(): CallConnectionParameters =
            CallConnectionParameters(callCode, if (isDirectCode) callCode.substring(1) else null)

    /**
     * The code is lowercased, so "AbC" becomes ".../abc".
     */
    fun getShareableLink(): String = "${getString(R.string.grv_galrinex_url)}/${callCode.lowercase()}"

    fun shareCallCode() {
        activity?.showShareDialog(getShareableLink())
    }

    fun toggleCallControlViewVisibility() {
        fullscreen = !fullscreen
        callFragment.fullscreenToggled(fullscreen)
        if (fullscreen) hideSystemUi() else showSystemUi()
        // Restarted after every toggle; while fullscreen it stays cancelled.
        resetTimer()
    }

    /**
     * Whether the controls hide by themselves a while after the last touch.
     */
    fun shouldHideUINext(hide: Boolean) {
        hideUiNext = hide
        resetTimer()
    }

    /**
     * Always cancels the pending hide; it re-arms only while auto-hide is wanted, ICE is connected
     * and the controls are shown, so they stay visible before the call connects.
     */
    fun resetTimer() {
        main.removeCallbacks(hideControlsTask)
        if (hideUiNext && iceConnected && !fullscreen) {
            main.postDelayed(hideControlsTask, CONTROLS_HIDE_DELAY)
        }
    }

    private val hideControlsTask = Runnable {
        // Checked again because fullscreen or an ending may have come within the delay.
        if (!fullscreen && !isDisconnecting) toggleCallControlViewVisibility()
    }

    fun showSystemUi() {
        // Keeps the stable fullscreen layout but without the hide flags, so the system bars show
        // over the content.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    private fun hideSystemUi() {
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing these
                // flags.
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Back to plain window flags, so that the keyboard and the system bars behave normally.
     */
    fun removeUiFlags() {
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * The screen goes off near the ear only in an audio call heard through the earpiece.
     */
    fun checkProximitySensor() {
        // Recomputed on each call; the chat counts because the screen must stay on while typing.
        proximitySensor?.updateProximitySensorMode(iceConnected && !peerController.videoCallEnabled
                && peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE
                && !callFragment.isChatVisible())
    }

    fun getMediaPlayer(): MediaPlayer? {
        if (ringPlayer == null) {
            // Made once and looping; if create returns null, the next call tries again.
            ringPlayer = MediaPlayer.create(applicationContext, Settings.System.DEFAULT_RINGTONE_URI)?.apply { isLooping = true }
        }
        return ringPlayer
    }

    fun playEndSound() {
        RingtoneManager.getRingtone(applicationContext, Settings.System.DEFAULT_NOTIFICATION_URI)?.play()
    }

    fun playRecordingSound() {
        RingtoneManager.getRingtone(applicationContext, Settings.System.DEFAULT_NOTIFICATION_URI)?.play()
    }

    fun scheduleEndSound() {
        // Set before the action runs, so a hangup reply arriving meanwhile does not call
        // disconnect.
        wasEndSoundScheduled = true
        EndSoundAction(this)()
    }

    fun interstitialAdClosed() {
        // An ad shown by disconnect finishes the activity only when it closes.
        if (isDisconnecting) activity?.finish()
    }

    fun tryShowOutdatedVersionDialog() {
        if (activityRunning) callFragment.showOutdatedVersionDialog()
    }

    fun disconnectOnUnsupportedVersion() {
        logCs("CallContainerFragment the server does not support protocol $CURRENT_PROTOCOL_VERSION")
        // Ends at once, without waiting for a hangup reply.
        disconnectWithoutBackgrounding(true)
    }

    // endregion

    // region Signalling

    fun connectionChanged(connected: Boolean) = runOnUiThread {
        // runOnUiThread makes this safe to call from socket threads; the whole body runs on the
        // main thread.
        if (connected) {
            if (!wasSocketOpened) {
                wasSocketOpened = true
                // Login always comes first on a fresh socket and takes the next call id.
                socketClient?.sendSocketLogin(LoginParameters(clientId, appVersion, ++callId))
                queueCallback(callId) { handleLoginCallback(it) }
                // A shuffle call neither joins nor pings here.
                if (isShuffleCall) {
                    // the hints send the join when they hide
                    callFragment.showShuffleHints()
                } else {
                    sendJoin()
                    schedulePing()
                }
            } else {
                // A later open is a reconnect, not a new login.
                ReconnectTask(this).run()
            }
        } else if (isOurConnectionOK && !isDisconnecting) {
            // Only the first loss report starts the clock; repeated reports while down are
            // ignored.
            isOurConnectionOK = false
            callFragment.notifySocketConnectionStatusChanged(false)
            reconnectStartTime = SystemClock.elapsedRealtime()
            // The first retry waits RECONNECT_INTERVAL.
            main.postDelayed(reconnectTask, RECONNECT_INTERVAL)
        }
    }

    fun reportError(throwable: Throwable) {
        throwable.logCs()
        // Any reported error is handled as a socket loss.
        connectionChanged(false)
    }

    /**
     * Until the reconnection timeout runs out: with no network it waits for one, otherwise the
     * server is the problem and the socket is opened again.
     */
    private val reconnectTask: Runnable = Runnable {
        // Stops rescheduling itself once connected again or ending.
        if (isOurConnectionOK || isDisconnecting) return@Runnable
        // With the default 30 s and a loss at 0, ticks run at 2, 4, … s; at 30 s 30000 is not
        // greater than 30000, so the call ends on the 32 s tick.
        if (SystemClock.elapsedRealtime() - reconnectStartTime > reconnectionTimeout * 1000L) {
            callEndReason = CallEndReason.CONNECTION_TIMEOUT
            disconnectWithoutBackgrounding(true)
            return@Runnable
        }
        if (Connectivity.getConnectivityStatus(applicationContext) == Connectivity.ConnectivityStatus.ONLINE) {
            // Offline ticks only wait; an attempt is made only while online.
            socketClient?.tryRelogin()
        }
        // Rescheduled whether or not an attempt was made.
        main.postDelayed(reconnectTask, RECONNECT_INTERVAL)
    }

    fun handleReconnectCallback(message: WebSocketMessage) {
        // An error in the reconnect reply ends the call as a timeout.
        if (message.error == null) {
            isOurConnectionOK = true
            waitingForPong = false
            callFragment.notifySocketConnectionStatusChanged(true)
        } else {
            callEndReason = CallEndReason.CONNECTION_TIMEOUT
            disconnectWithoutBackgrounding(true)
        }
    }

    fun schedulePing() {
        // Removing first keeps a single ping task pending.
        main.removeCallbacks(pingTask)
        main.postDelayed(pingTask, PING_INTERVAL)
    }

    /**
     * A ping that got no pong by the next one marks the socket down.
     */
    private val pingTask: Runnable = Runnable {
        // Returns without rescheduling, which ends the ping loop.
        if (isDisconnecting) return@Runnable
        // While the socket is down the loop keeps ticking but sends nothing.
        if (isOurConnectionOK) {
            if (waitingForPong) {
                socketClient?.closeSocket()
                connectionChanged(false)
            } else {
                waitingForPong = true
                socketClient?.sendSocketPing()
            }
        }
        schedulePing()
    }

    fun pongReceived() {
        waitingForPong = false
    }

    fun queueCallback(callId: Int, callback: (WebSocketMessage) -> Unit) {
        callbacks[callId] = callback
    }

    fun callbackReceived(message: WebSocketMessage) {
        // Removed before being run, so each handler runs at most once.
        message.call_id?.let { callbacks.remove(it) }?.invoke(message)
    }

    private fun handleLoginCallback(message: WebSocketMessage) {
        // A missing pro flag counts as false.
        userPro = message.pro == true
        callFragment.handleIsUserPro(userPro)

        // A server of another major version cannot serve us; a newer one asks for an update
        val serverVersion = message.protocolVersion ?: CURRENT_PROTOCOL_VERSION
        // Compares the part before the first dot: "2.4" against "3.0" is unsupported. A reply
        // without a version is taken as the current one and passes.
        if (serverVersion.substringBefore('.') != CURRENT_PROTOCOL_VERSION.substringBefore('.')) {
            roomSignalingEvents.onUnsupportedVersion()
        } else if (callFragment.getOlderProtocolVersion(serverVersion, CURRENT_PROTOCOL_VERSION) != serverVersion) {
            roomSignalingEvents.onOutdatedVersion()
        }

        // API auth is requested only when the Intent gave a client id; the reply's result text
        // goes to AuthRequestCallback.
        if (clientId != null) {
            socketClient?.sendApiAuthRequest(++callId)
            queueCallback(callId) { response -> response.result?.let { AuthRequestCallback(it.toString()).run() } }
        }
    }

    fun useSignedToken(token: String) {
        // A missing client id is sent as an empty string.
        socketClient?.sendApiAuth(clientId ?: "", token, ++callId)
        queueCallback(callId) {
            logCs(if (it.error == null) "CallContainerFragment api auth accepted" else "CallContainerFragment api auth refused: ${it.error.code}")
        }
    }

    fun sendJoin() {
        socketClient?.joinRoom(getCallConnectionParameters(), ++callId)
        queueCallback(callId) { handleJoinCallback(it) }
    }

    private fun handleJoinCallback(message: WebSocketMessage) {
        // A refused join or one without a result ends the call at once.
        if (message.error != null || message.result == null) {
            logCs("CallContainerFragment join refused: ${message.error?.code}")
            disconnectWithoutBackgrounding(true)
            return
        }
        // The result is turned back into JSON and read as a CallbackResult.
        val result = Gson().fromJson(message.result.toString(), CallbackResult::class.java)
        // The server's code wins; the joined code is the fallback.
        val code = result.code ?: callCode
        reportCallToken = result.reportCallToken ?: ""
        // Only "waiting" counts as waiting; any other type is taken as joined.
        if (result.type == "waiting") {
            callFragment.waitingReceived(result.partyOrder, code)
            // A direct call waits for the callee, whose branding shows meanwhile
            result.directCode?.let { callFragment.setupCalleeBranding(it) }
        } else {
            callFragment.callJoined(result.partyOrder, code, result.directCode ?: "")
        }

        // Status is asked for after every join reply that was accepted.
        socketClient?.sendGetStatus(++callId)
        queueCallback(callId) {
            callFragment.handleGetStatusCallback(it)
            // Read after the fragment has handled the status, which it must do to set the timeout.
            reconnectionTimeout = callFragment.reconnectionTimeout
        }
    }

    fun onConnectedToRoomInternal(params: SignalingParameters) {
        callFragment.connectedToRoom(params)
        // The first member shares the sender connection; later ones get a connection of their own,
        // offered by the newcomer
        val channel = if (peerController.getPeerConnection(SENDER) == null) SENDER else params.channel
        // Otherwise this side waits for the other member's offer and creates nothing here.
        if (channel == SENDER || params.initiator) {
            // The first member's stream is tracked under the fragment's non-sender channel while
            // the connection is keyed SENDER.
            if (channel == SENDER) CallFragment.receiverPeerConnectionChannel = callFragment.nonSenderChannel
            peerController.createPeerConnection(params.iceServers,
                    callFragment.getRendererForChannel(if (channel == SENDER) callFragment.nonSenderChannel else channel), channel)
            peerController.checkOffer(params, channel)
        }
    }

    fun remoteIceCandidateReceived(message: WebSocketMessage, channel: String) {
        val candidate = message.candidate
        // The end-of-gathering marker is not passed on; a null sdpMLineIndex becomes 0.
        if (!candidate.completed) {
            peerController.addRemoteIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex ?: 0, candidate.sdp), channel)
        }
    }

    fun destroyPeerConnection(channel: String) {
        peerController.onChannelClose(channel)
    }

    fun callConnected() {
        // Set first: checkProximitySensor and resetTimer below both require it.
        iceConnected = true
        socketClient?.notifyIceConnectionChange(true)
        repository.notifyIceConnected(true)
        // The ring stops only if the player was ever created.
        ringPlayer?.stop()
        callFragment.callConnected()
        // interval emits 0 after the first second, so the screen shows 1; the fifth emission (4)
        // shows 5.
        durationSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .subscribe(MainThreadAction(this, Action1 { callFragment.updateDuration(it.toInt() + 1) }), CallFailureLogger)
        checkProximitySensor()
        resetTimer()
    }

    /**
     * A member whose socket or ICE came back; after an ICE failure this side asks for a restart.
     */
    fun reconnected(channel: String) {
        callFragment.reconnected(channel)
        // The flag is cleared before sending, so a restart goes out once.
        if (shouldSendRestartOffer) {
            shouldSendRestartOffer = false
            socketClient?.sendRestart(channel)
        }
    }

    fun resetConnection(params: SignalingParameters, sendReady: Boolean) {
        wasSenderOfferSent = false
        // Marks the camera as toggled for the rebuilt connection.
        wasLocalCameraToggled = true
        peerController.onChannelClose(params.channel)
        // Whether the speakerphone is the current device is read here and passed with the channel
        // and sendReady.
        ResetConnectionHandler(this, peerController.currentAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE,
                params, params.channel, sendReady)(true)
    }

    fun chatMessageReceived(message: WebSocketMessage) {
        // A missing sender name becomes an empty string.
        callFragment.chatMessageReceived(ChatMessage(message.message, true, message.from ?: "", message.partyOrder))
    }

    fun sendChatMessage(chatMessage: ChatMessage) {
        socketClient?.sendChatMessage(chatMessage.message)
    }

    fun setMuteState(muted: Boolean) {
        socketClient?.sendSetMuteState(muted)
    }

    fun onClickDisableVideo() {
        // The new state is the opposite of the current one.
        val enable = !peerController.videoCallEnabled
        callFragment.toggleDisableVideo()
        // the renegotiation sends a new sender offer
        wasSenderOfferSent = false
        peerController.setVideoEnabled(enable)
        callFragment.localCameraToggled(enable)
    }

    /**
     * A change asked for here goes to the server; what the server tells updates the screen.
     */
    fun roomLockChanged(locked: Boolean) {
        // Sends only when the fragment's state differs, so a server echo is not sent back; the
        // screen is updated either way.
        if (callFragment.isRoomLocked != locked) sendRoomLockChanged(locked)
        callFragment.onRoomLockChanged(locked)
    }

    fun sendRoomLockChanged(locked: Boolean) {
        if (locked) socketClient?.sendLockRoom() else socketClient?.sendUnlockRoom()
    }

    fun sendStartRecording(recordingLayout: String) {
        socketClient?.sendStartRecording(++callId, recordingLayout)
        queueCallback(callId) { callFragment.handleStartRecordingCallback(it) }
    }

    fun sendStopRecording() {
        socketClient?.sendStopRecording(++callId)
        queueCallback(callId) { callFragment.handleStopRecordingCallback(it) }
    }

    fun reportCallClicked() {
        // Sends an empty token when the join reply gave none.
        socketClient?.sendReportCall(reportCallToken)
    }

    /**
     * Busy passes false, unreachable passes true.
     */
    fun directCodeBusy(token: String?) = callFragment.setupLeaveAMessage(token, false)

    fun directCodeUnreachable(token: String?) = callFragment.setupLeaveAMessage(token, true)

    fun trySendMessage(request: LeaveAMessageRequest) {
        // An empty message neither sends nor leaves the call.
        if (request.message.isEmpty()) return
        // The blocking HTTP call runs off the main thread.
        Thread {
            try {
                val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
                // The response is closed unread; only reaching the server matters here.
                OkHttpClient().newCall(Request.Builder().url(leaveAMessageUrl()).post(body).build()).execute().close()
            } catch (e: IOException) {
                // A failed send is only logged; the call is left either way.
                e.logCs()
            }
            // Back on the main thread before ending.
            runOnUiThread { leaveCall() }
        }.start()
    }

    fun dismissLeaveMessage() = leaveCall()

    // endregion

    // region Ending

    fun disconnectIfAppropriate() {
        // Does nothing once ending or destroyed.
        if (!isDisconnecting && !isDestroyed) disconnectWithoutBackgrounding()
    }

    /**
     * Ends the call from this side. Unless immediately, the hang-up's callback may still open
     * leave-a-message before the activity finishes.
     */
    fun disconnectWithoutBackgrounding(immediately: Boolean = false) {
        if (isDisconnecting) return
        // Set before any other step, so a second call returns at once.
        isDisconnecting = true
        logCs("CallContainerFragment disconnecting, end reason $callEndReason")
        releaseCall()
        val client = socketClient
        // Without a socket, a live connection, or time to wait, the room is closed and the screen
        // goes at once.
        if (immediately || client == null || !isOurConnectionOK) {
            // Even this close uses a fresh call id.
            client?.closeRoomConnection(true, ++callId)
            disconnect(true)
        } else {
            client.sendHangup(++callId)
            queueCallback(callId) {
                callFragment.handleHangupCallback(it)
                // With an end sound scheduled, the end is left to that path.
                if (!wasEndSoundScheduled) disconnect(true)
            }
        }
    }

    fun disconnect(finish: Boolean) {
        // Set here too, since onDestroy calls this directly.
        isDisconnecting = true
        // A no-op when disconnectWithoutBackgrounding already released.
        releaseCall()
        socketClient?.closeSocket()
        activityRunning = false
        // The host loses the controls as soon as the call ends.
        callActions = null
        if (finish) {
            // A loaded interstitial shows before the screen goes; interstitialAdClosed finishes then
            val interstitialAd = callFragment.interstitialAd
            if (interstitialAd?.isLoaded == true) interstitialAd.show() else activity?.finish()
        }
    }

    /**
     * When already ending, as after leave-a-message, only the screen is closed.
     */
    private fun leaveCall() = if (isDisconnecting) disconnect(true) else disconnectWithoutBackgrounding(true)

    private fun releaseCall() {
        if (wasReleased) return
        wasReleased = true
        // Every delayed task is removed so none fires after teardown.
        main.removeCallbacks(pingTask)
        main.removeCallbacks(reconnectTask)
        main.removeCallbacks(hideControlsTask)
        durationSubscription?.unsubscribe()
        ringPlayer?.release()
        ringPlayer = null
        proximitySensor?.tearDown()
        peerController.close()
        callFragment.releaseRenderers(true)
        // Released after the renderers that used it.
        rootEglBase?.release()
        // No notification is left after the call.
        applicationContext.closeOngoingCallNotification()
    }

    /**
     * A shuffle call goes on with the next partner on a new page.
     */
    fun swipeShuffleFurther() {
        logCs("CallContainerFragment swipe to the next shuffle partner")
        // The socket stays open; the new page's fragmentCreated sends the next join over it.
        durationSubscription?.unsubscribe()
        peerController.close()
        callFragment.releaseRenderers(true)
        // The next partner starts as not connected, so the controls stay visible until ICE
        // connects again.
        iceConnected = false
        wasSenderOfferSent = false
        // A fresh controller state for the next partner after close.
        peerController.onCreate(applicationContext, peerConnectionEvents, videoCall)
        callFragment = CallFragment()
        callFragments.add(callFragment)
        callFragmentsAdapter.notifyDataSetChanged()
        // An earlier partner's page is done with: a swipe back would set it up again
        pager?.preventSwipeLeft = true
        // Moves to the page just added.
        pager?.setCurrentItem(callFragments.size - 1, true)
    }

    // endregion
}
