/*
 * Keeps one signalling WebSocket to url, turns each outgoing request into a JSON frame and
 * dispatches each incoming frame by its type field to RoomSignalingEvents. open() creates a socket
 * and swaps it in under lock. The open, closing, closed and failure callbacks first check by
 * identity that they come from the current socket, so late callbacks from a replaced socket are
 * ignored. socketUp and closeRequested together decide whether tryRelogin may reopen and whether a
 * socket going down is reported through onChannelError. sendSocketLogin remembers its parameters,
 * so a reopened socket can log in again without the caller.
 */
package com.galrinex.sdk.api.signaling

import com.galrinex.sdk.extensions.logDebug
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.interfaces.GalrinexClient
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.request.IceCandidate
import com.galrinex.sdk.model.request.ReconnectMessage
import com.galrinex.sdk.model.request.ReportCallMessage
import com.galrinex.sdk.model.request.RestartReadyRequestMessage
import com.galrinex.sdk.model.request.RestartRequestMessage
import com.galrinex.sdk.model.request.SIG_API_AUTH
import com.galrinex.sdk.model.request.SIG_API_AUTH_REQUEST
import com.galrinex.sdk.model.request.SIG_GET_STATUS
import com.galrinex.sdk.model.request.SIG_HANGUP
import com.galrinex.sdk.model.request.SIG_JOIN
import com.galrinex.sdk.model.request.SIG_LOCK_ROOM
import com.galrinex.sdk.model.request.SIG_LOGIN
import com.galrinex.sdk.model.request.SIG_LOGOUT
import com.galrinex.sdk.model.request.SIG_MESSAGE
import com.galrinex.sdk.model.request.SIG_NEW_DESCRIPTION
import com.galrinex.sdk.model.request.SIG_NEW_ICE_CANDIDATE
import com.galrinex.sdk.model.request.SIG_PING
import com.galrinex.sdk.model.request.SIG_RESTART
import com.galrinex.sdk.model.request.SIG_RESTART_READY
import com.galrinex.sdk.model.request.SessionDescriptionRequest
import com.galrinex.sdk.model.request.StartRecordingMessage
import com.galrinex.sdk.model.request.StopRecordingMessage
import com.galrinex.sdk.model.request.ToggleMutedMessage
import com.galrinex.sdk.model.request.UnlockRoomMessage
import com.galrinex.sdk.model.request.VideoFittingModeRequest
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.SessionDescription

/**
 * The signalling socket: one WebSocket to url, opened by the constructor (OkHttp queues what is
 * sent before it is open). Frames go out as JSON; frames coming in are handed to events.
 */
class GalrinexWebSocketClient(
    private val url: String,
    private val events: RoomSignalingEvents
) : WebSocketListener(), GalrinexClient {

    private val gson = Gson()

    /**
     * Guards webSocket: OkHttp may call back before newWebSocket has returned.
     */
    private val lock = Any()

    /**
     * Assigned by open() during construction, before any send, and replaced on each reopen; read
     * only through current() or isCurrent, so every read takes lock.
     */
    private lateinit var webSocket: WebSocket

    /**
     * True from open() until the socket fails or closes: open or still opening.
     */
    @Volatile
    private var socketUp = false

    /**
     * Set when this side closes the socket, so the close that follows is not reported as an error.
     */
    @Volatile
    private var closeRequested = false

    /**
     * Kept for tryRelogin; forgotten on logout.
     */
    @Volatile
    private var loginParameters: LoginParameters? = null

    /**
     * Opening in the constructor lets frames sent right after construction be queued by OkHttp;
     * they go out once the handshake completes.
     */
    init {
        open()
    }

    private fun open() = synchronized(lock) {
        "GalrinexWebSocketClient connecting to $url".logDebug()
        // Marked up before the handshake finishes, so tryRelogin leaves a socket that is still
        // connecting alone.
        socketUp = true
        // Cleared so the first close or failure of this new socket is reported again; a flag left
        // set by closeSocket or by a report on an earlier socket would otherwise silence it.
        closeRequested = false
        // Called inside lock: a callback thread reaching isCurrent before this assignment waits,
        // then compares against the new socket rather than the old or an unset one.
        webSocket = httpClient.newWebSocket(Request.Builder().url(url).build(), this)
    }

    /**
     * Identity, not equality: after tryRelogin only the newest socket counts, and late callbacks
     * of the old one fail this test.
     */
    private fun isCurrent(webSocket: WebSocket) = synchronized(lock) { webSocket === this.webSocket }

    private fun current() = synchronized(lock) { webSocket }

    private fun send(message: Any) {
        val text = gson.toJson(message)
        "GalrinexWebSocketClient send $text".logDebug()
        // current() is read on each send, so frames after a reopen go to the new socket. OkHttp's
        // send returns false instead of throwing, so such a frame is logged and lost, not retried.
        if (!current().send(text)) {
            "GalrinexWebSocketClient could not send $text: the socket is closing or closed".logError()
        }
    }

    /**
     * A frame with no payload class of its own: its type first, then fields; null fields are left
     * out.
     */
    private fun frame(type: String, vararg fields: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("type" to type).apply { putAll(fields) }

    override fun joinRoom(connectionParameters: CallConnectionParameters, callId: Int) =
        send(frame(
            SIG_JOIN,
            "call_id" to callId,
            "code" to connectionParameters.channelIdentifier,
            "directCode" to connectionParameters.directCode
        ))

    override fun notifyIceConnectionChange(isConnected: Boolean) =
        send(frame("ice_connection", "connected" to isConnected))

    /**
     * The logout frame is queued before the close, and OkHttp sends queued frames ahead of its
     * close frame; clearing loginParameters keeps a later tryRelogin from logging back in.
     */
    override fun disconnectFromRoom() {
        send(frame(SIG_LOGOUT))
        loginParameters = null
        closeSocket()
    }

    /**
     * The hangup goes out either way; with closeSocket false the socket stays open for later
     * frames.
     */
    override fun closeRoomConnection(closeSocket: Boolean, callId: Int) {
        sendHangup(callId)
        if (closeSocket) {
            closeSocket()
        }
    }

    override fun sendChatMessage(message: String) = send(frame(SIG_MESSAGE, "message" to message))

    /**
     * The SDP type's enum name is lowercased, so OFFER becomes "offer" and ANSWER "answer", nested
     * beside the channel.
     */
    override fun sendSdp(sdp: SessionDescription, channel: String) =
        send(frame(
            SIG_NEW_DESCRIPTION,
            "channel" to channel,
            "sdp" to SessionDescriptionRequest(sdp.type.name.lowercase(), sdp.description)
        ))

    override fun sendLocalIceCandidate(candidate: IceCandidate, channel: String) =
        send(frame(SIG_NEW_ICE_CANDIDATE, "channel" to channel, "candidate" to candidate))

    override fun sendStartRecording(callId: Int, recordingLayout: String) =
        send(StartRecordingMessage(callId, recordingLayout))

    override fun sendStopRecording(callId: Int) = send(StopRecordingMessage(callId))

    override fun sendLockRoom() = send(frame(SIG_LOCK_ROOM))

    override fun sendUnlockRoom() = send(UnlockRoomMessage())

    override fun sendSetMuteState(muted: Boolean) = send(ToggleMutedMessage(muted))

    override fun sendSocketLogin(loginParameters: LoginParameters) {
        // Stored before sending, so tryRelogin replays the last login even if this send was not
        // accepted.
        this.loginParameters = loginParameters
        send(frame(
            SIG_LOGIN,
            "call_id" to loginParameters.callId,
            "clientId" to loginParameters.clientId,
            "appVersion" to loginParameters.appVersion
        ))
    }

    /**
     * Forgetting the parameters first means a tryRelogin after logout opens a socket without
     * logging in.
     */
    override fun sendSocketLogout(url: String) {
        loginParameters = null
        send(frame(SIG_LOGOUT, "url" to url))
    }

    override fun sendSocketReconnect(reconnectParameters: ReconnectParameters) =
        send(ReconnectMessage(reconnectParameters.ownChannel, reconnectParameters.callId))

    override fun sendSocketPing() = send(frame(SIG_PING))

    override fun closeSocket() {
        // Both flags are set before the close, so the onClosing or onClosed that follows is
        // treated as expected, and tryRelogin may reopen afterwards.
        closeRequested = true
        socketUp = false
        current().close(NORMAL_CLOSURE, null)
    }

    override fun sendHangup(callId: Int) = send(frame(SIG_HANGUP, "call_id" to callId))

    override fun sendRestart(channel: String) = send(RestartRequestMessage(SIG_RESTART, channel))

    override fun sendRestartReady(channel: String) =
        send(RestartReadyRequestMessage(SIG_RESTART_READY, channel))

    override fun sendReportCall(reportCallToken: String) = send(ReportCallMessage(reportCallToken))

    /**
     * When the socket is down, opens a new one to the same url and logs in again as the last
     * sendSocketLogin did.
     */
    override fun tryRelogin() {
        // socketUp is false only after closeSocket or a reported close or failure; while the
        // socket is open or still connecting this returns at once.
        if (socketUp) return
        "GalrinexWebSocketClient relogin".logDebug()
        // The new socket replaces the old one under lock, so callbacks still arriving from the old
        // one are dropped by isCurrent.
        open()
        // The login frame is queued on the new socket before its handshake completes.
        loginParameters?.let { sendSocketLogin(it) }
    }

    override fun sendVideoFittingMode() = send(VideoFittingModeRequest())

    override fun sendGetStatus(callId: Int) = send(frame(SIG_GET_STATUS, "call_id" to callId))

    override fun sendApiAuthRequest(callId: Int) =
        send(frame(SIG_API_AUTH_REQUEST, "call_id" to callId))

    override fun sendApiAuth(clientId: String, signature: String, callId: Int) =
        send(frame(SIG_API_AUTH, "clientId" to clientId, "signature" to signature, "call_id" to callId))

    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (!isCurrent(webSocket)) return
        "GalrinexWebSocketClient open".logDebug()
        events.onSocketOpen()
    }

    /**
     * Parses a frame and hands it to the RoomSignalingEvents call for its type. Unknown types and
     * frames that are not JSON objects are dropped.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        "GalrinexWebSocketClient received $text".logDebug()
        val message = try {
            // A null from the parser means nothing to dispatch, and the frame is dropped without a
            // log, unlike an unreadable frame.
            WebSocketJsonParser.parseMessage(text) ?: return
        } catch (e: JsonParseException) {
            "GalrinexWebSocketClient dropped a frame it cannot read: ${e.message}".logError()
            return
        }
        // Gson leaves the declared non-null fields null when the frame lacks them.
        val type: String? = message.type
        // A null type falls to else and is logged. "connected" and "joined" differ only in the
        // second flag passed to parseRoomParameters; "restart" and "restart_ready" both pass true
        // last, swap the second flag, and tell onRestart which of the two arrived. Missing channel
        // or id fields are passed on as empty strings.
        when (type) {
            "callback" -> events.onCallback(message)
            "connected" -> events.onConnectedToRoom(WebSocketJsonParser.parseRoomParameters(message, true, url, false))
            "joined" -> events.onConnectedToRoom(WebSocketJsonParser.parseRoomParameters(message, false, url, false))
            "new_description" -> events.onRemoteDescription(message)
            "new_ice_candidate" -> events.onRemoteIceCandidate(message, message.channel ?: "")
            "pong" -> events.onPongReceived()
            "lock_room" -> events.onRoomLockChanged(true)
            "unlock_room" -> events.onRoomLockChanged(false)
            "nonexist" -> events.onReservedCodeNonExist()
            "unreachable" -> events.onReservedCodeUnreachable(message)
            "ringing" -> events.onIncomingRinging()
            "ring" -> events.onIncomingRing(message)
            "busy" -> events.onLineBusy(message)
            "reconnected" -> events.onReconnected(message.id ?: "")
            "broken_connection" -> events.onBrokenConnection(message.id ?: "")
            "destroy" -> events.onDestroy(message.channel ?: "")
            "caller_left" -> events.onCallerLeft(message.channel ?: "")
            "close" -> events.onChannelClose(message)
            "media" -> events.onMedia(message)
            "set_mute_state" -> events.onMuteStateChanged(message)
            "talking" -> events.onTalking(message.id ?: "")
            "restart" -> events.onRestart(WebSocketJsonParser.parseRoomParameters(message, false, url, true), true)
            "restart_ready" -> events.onRestart(WebSocketJsonParser.parseRoomParameters(message, true, url, true), false)
            "message" -> events.onReceivedChatMessage(message)
            "call_timeout" -> events.onCallTimeout(message)
            "recording_info" -> events.onRecordingInfo(message.recordingIds)
            "recording_space" -> events.onRecordingSpaceState(message.state)
            "set-video-fitting-mode" -> events.updateVideoFitting(message)
            else -> "GalrinexWebSocketClient ignores frame type $type".logDebug()
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answer the peer's close so the socket can finish closing.
        webSocket.close(NORMAL_CLOSURE, null)
        // A close started by the server reaches socketDown twice, here and in onClosed; only this
        // first call reports, since it sets closeRequested.
        socketDown(webSocket, IOException("Signalling socket closed by the server: $code $reason"))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        socketDown(webSocket, IOException("Signalling socket closed: $code $reason"))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        socketDown(webSocket, t)
    }

    /**
     * Reports the first sign that the current socket went down, unless this side closed it.
     */
    private fun socketDown(webSocket: WebSocket, t: Throwable) {
        // Callbacks of a socket that tryRelogin has replaced change no state.
        if (!isCurrent(webSocket)) return
        socketUp = false
        // Set either by closeSocket or by an earlier report for this socket; for example,
        // onClosing reports and sets it, and the onClosed that follows only logs "closed".
        if (closeRequested) {
            "GalrinexWebSocketClient closed".logDebug()
            return
        }
        // Marks this socket as reported, so its later callbacks, such as onClosed after onClosing,
        // do not call onChannelError again.
        closeRequested = true
        "GalrinexWebSocketClient socket down: $t".logError()
        events.onChannelError(t)
    }

    private companion object {
        /**
         * The WebSocket status code for a normal closure, used both when this side closes and when
         * it answers the server's close.
         */
        const val NORMAL_CLOSURE = 1000

        /**
         * One client for every socket; OkHttp shares its threads and connections between them.
         */
        val httpClient = OkHttpClient()
    }
}
