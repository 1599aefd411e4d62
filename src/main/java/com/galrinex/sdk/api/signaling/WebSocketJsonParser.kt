package com.galrinex.sdk.api.signaling

import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.model.response.IceServerResponse
import com.galrinex.sdk.model.response.WebSocketMessage
import com.google.gson.Gson
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Turns the JSON frames of the signalling socket into the types the call code works with.
 */
object WebSocketJsonParser {

    private val gson = Gson()

    /**
     * Reads one raw text frame; null for an empty frame or "null". Gson fills the fields the frame
     * names and leaves the others null, whatever their declared type.
     */
    fun parseMessage(text: String): WebSocketMessage? = gson.fromJson(text, WebSocketMessage::class.java)

    /**
     * The sdp of a new_description frame; its type is "offer", "answer" or "pranswer".
     */
    fun parseSessionDescription(message: WebSocketMessage): SessionDescription =
        SessionDescription(
            SessionDescription.Type.valueOf(message.sdp.type.uppercase()),
            message.sdp.sdp
        )

    /**
     * The member a connected, joined, restart, restart_ready or new_description frame is about.
     * initiator tells whether this side makes the offer towards it.
     */
    fun parseRoomParameters(
        message: WebSocketMessage,
        initiator: Boolean,
        wssUrl: String,
        restart: Boolean
    ): SignalingParameters {
        // Gson leaves ice_servers null when the frame has none.
        val servers: List<IceServerResponse>? = message.ice_servers
        return SignalingParameters(
            servers.orEmpty().map { iceServer(it) },
            initiator,
            message.channel ?: "",
            message.partyOrder,
            wssUrl,
            restart
        )
    }

    private fun iceServer(server: IceServerResponse): PeerConnection.IceServer =
        PeerConnection.IceServer.builder(server.url)
            .setUsername(server.username ?: "")
            .setPassword(server.credential ?: "")
            .createIceServer()
}
