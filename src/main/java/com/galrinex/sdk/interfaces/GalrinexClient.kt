/*
 * Declares the outgoing side of call signaling: joining and leaving a room, sending SDP and ICE
 * candidates per channel, and recording, room lock, mute, chat, socket session and API auth
 * messages. Most calls carry either a callId or a channel string, which ties the message to one
 * call or one peer connection. Implementations are expected to turn each method into a message to
 * the server.
 */
package com.galrinex.sdk.interfaces

import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.request.IceCandidate

import org.webrtc.SessionDescription

interface GalrinexClient {

    fun joinRoom(connectionParameters: CallConnectionParameters, callId: Int)

    fun notifyIceConnectionChange(isConnected: Boolean)

    fun disconnectFromRoom()

    fun closeRoomConnection(closeSocket: Boolean, callId: Int)

    fun sendChatMessage(message: String)

    fun sendSdp(sdp: SessionDescription, channel: String)

    fun sendLocalIceCandidate(candidate: IceCandidate, channel: String)

    /**
     * Here the recording layout is a String, while CallActions.toggleRecording takes an Int
     * layout.
     */
    fun sendStartRecording(callId: Int, recordingLayout: String)

    fun sendStopRecording(callId: Int)

    fun sendLockRoom()

    fun sendUnlockRoom()

    fun sendSetMuteState(muted: Boolean)

    fun sendSocketLogin(loginParameters: LoginParameters)

    fun sendSocketLogout(url: String)

    fun sendSocketReconnect(reconnectParameters: ReconnectParameters)

    fun sendSocketPing()

    fun closeSocket()

    fun sendHangup(callId: Int)

    fun sendRestart(channel: String)

    fun sendRestartReady(channel: String)

    fun sendReportCall(reportCallToken: String)

    fun tryRelogin()

    fun sendVideoFittingMode()

    fun sendGetStatus(callId: Int)

    fun sendApiAuthRequest(callId: Int)

    fun sendApiAuth(clientId: String, signature: String, callId: Int)
}
