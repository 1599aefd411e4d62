/*
 * Declares the callbacks for incoming signaling: socket open, errors and close, room joins and
 * restarts, remote SDP and ICE, ringing and busy states, mute, chat, recording and version checks.
 * Most callbacks pass the parsed WebSocketMessage or a channel or id string, so a listener can
 * route each event to the right call or peer connection.
 */
package com.galrinex.sdk.interfaces

import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.WebSocketMessage

interface RoomSignalingEvents {

    fun onSocketOpen()

    fun onRoomLockChanged(locked: Boolean)

    fun onPongReceived()

    fun onReservedCodeUnreachable(message: WebSocketMessage)

    fun onReservedCodeNonExist()

    fun onIncomingRing(message: WebSocketMessage)

    fun onReconnected(id: String)

    fun onBrokenConnection(id: String)

    fun onConnectedToRoom(params: SignalingParameters)

    fun onRemoteDescription(message: WebSocketMessage)

    fun onRemoteIceCandidate(message: WebSocketMessage, channel: String)

    fun onDestroy(channel: String)

    fun onCallback(message: WebSocketMessage)

    /**
     * The message defaults to null, so an implementation must handle a close that arrives without
     * any message.
     */
    fun onChannelClose(message: WebSocketMessage? = null)

    fun onChannelError(throwable: Throwable)

    fun onMedia(message: WebSocketMessage)

    fun onIncomingRinging()

    fun onLineBusy(message: WebSocketMessage)

    fun onMuteStateChanged(message: WebSocketMessage)

    fun onCallerLeft(channel: String)

    fun onOutdatedVersion()

    fun onUnsupportedVersion()

    fun onTalking(id: String)

    fun onRestart(params: SignalingParameters, sendReady: Boolean)

    fun onReceivedChatMessage(message: WebSocketMessage)

    fun onCallTimeout(message: WebSocketMessage)

    /**
     * Both the recording ids array and the state string may be null.
     */
    fun onRecordingInfo(recordingIds: Array<String>?)

    fun onRecordingSpaceState(state: String?)

    fun updateVideoFitting(message: WebSocketMessage)
}
