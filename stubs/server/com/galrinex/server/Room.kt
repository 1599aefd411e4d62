// Stands in for the Galrinex signalling server and REST API, which cannot be had: the state the
// replacement keeps in memory. It works on loopback only.
package com.galrinex.server

import java.util.concurrent.ScheduledFuture
import okhttp3.WebSocket

/** One client socket and what its login told. */
internal class Connection(val socket: WebSocket) {
    var clientId: String? = null
    var member: Member? = null

    /** The last token api_auth_request handed out on this socket. */
    var authToken: String? = null
}

/** A place in a room, kept while its socket is down until the reconnection timeout. */
internal class Member(
    val channel: String,
    val room: Room,
    var connection: Connection?,
    val clientId: String?,
    val partyOrder: Int,
    val reportCallToken: String
) {
    /** Where this member's frames for channel "sender" go. */
    var senderPartner: Member? = null

    /** Members this one is told about with `connected` once it sent ice_connection. */
    val pendingConnected = mutableListOf<Member>()

    /** True once `ringing` went out for a direct code. */
    var ringing = false

    var brokenTimeout: ScheduledFuture<*>? = null
}

internal class Room(val code: String, val shuffle: Boolean = false, val directUser: String? = null) {
    val members = mutableListOf<Member>()
    var everJoined = 0
    var locked = false
    var recordingId: String? = null
    var ring: ScheduledFuture<*>? = null
    var countdown: ScheduledFuture<*>? = null
    var countdownEndsAt = 0L
}

internal class User(
    val username: String,
    val logoUrl: String?,
    val backgroundImageUrl: String?,
    val sendCodeWithRing: Boolean,
    val state: String
)

/** A room as a test sees it: the members' channels in joining order. */
data class RoomView(val channels: List<String>, val locked: Boolean)

/** A message left for an unavailable direct user through unavailabilityMessenger. */
data class LeftMessage(val username: String, val contact: String, val message: String)

/**
 * A frame a client sent: the channel of its sender (null before it joined), its type and its JSON
 * text.
 */
data class Frame(val channel: String?, val type: String, val json: String) {
    internal var taken = false
}
