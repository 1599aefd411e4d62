// Stands in for the Galrinex signalling server and REST API, which cannot be had: a small working
// replacement on okhttp3 MockWebServer that speaks the SDK's signalling protocol. It listens on
// loopback (127.0.0.1) only.
package com.galrinex.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Serves `/signal/<version>` (the signalling WebSocket), `GET /api/security/users/<name>`,
 * `POST /api/call/unavailabilityMessenger` and `GET /files/<name>`. All state sits behind one lock.
 */
class SignalServer {

    /** The version the login answer names. */
    @Volatile var protocolVersion = "1.7"
    @Volatile var reconnectionTimeoutSeconds = 30
    @Volatile var multipartyTimeoutMs = 120000L
    @Volatile var ringDelayMs = 1500L
    /** When true, start_recording fails with over_quota. */
    @Volatile var recordingQuotaFull = false
    @Volatile var answerPings = true

    private val web = MockWebServer()
    private val gson = Gson()
    private val lock = ReentrantLock()
    private val framesChanged = lock.newCondition()
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "SignalServer timer").apply { isDaemon = true }
    }

    private val connections = HashMap<WebSocket, Connection>()
    /** Codes match whatever their case, as the SDK hands out links with lowercased codes. */
    private val roomsByCode = TreeMap<String, Room>(String.CASE_INSENSITIVE_ORDER)
    private val users = HashMap<String, User>()
    private val proClients = HashSet<String>()
    private val apiKeys = HashMap<String, String>()
    private val files = HashMap<String, ByteArray>()
    /** Leave-a-message token -> the direct user it was issued for. */
    private val messagingTokens = HashMap<String, String>()
    private val messages = ArrayList<LeftMessage>()
    private val reportTokens = ArrayList<String>()
    private val frames = ArrayList<Frame>()

    /** Starts listening on 127.0.0.1; port 0 picks a free one. */
    fun start(port: Int = 0) {
        web.dispatcher = HttpDispatcher()
        web.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** "127.0.0.1:<port>", the value of the SDK's local-server setting. */
    val hostPort: String
        get() = "127.0.0.1:${web.port}"

    /** Makes the login of clientId pro: its login answer says so and it may record. */
    fun makePro(clientId: String) = lock.withLock { proClients += clientId }

    /** The key whose HMAC-SHA256 over the api_auth token clientId must send back. */
    fun setApiKey(clientId: String, key: String) = lock.withLock { apiKeys[clientId] = key }

    /** A direct-code user; state is "available", "busy" or "unreachable". */
    fun addUser(
        username: String,
        logoUrl: String? = null,
        backgroundImageUrl: String? = null,
        sendCodeWithRing: Boolean = false,
        state: String = "available"
    ) = lock.withLock {
        users[username.lowercase()] = User(username, logoUrl, backgroundImageUrl, sendCodeWithRing, state)
    }

    /** Bytes served at /files/<name>. */
    fun putFile(name: String, bytes: ByteArray) = lock.withLock { files[name] = bytes }

    val leftMessages: List<LeftMessage>
        get() = lock.withLock { messages.toList() }

    /** The tokens of the report_call frames received. */
    val reports: List<String>
        get() = lock.withLock { reportTokens.toList() }

    val rooms: Map<String, RoomView>
        get() = lock.withLock {
            roomsByCode.mapValues { (_, room) -> RoomView(room.members.map { it.channel }, room.locked) }
        }

    /** Every frame the clients sent, in order. */
    val received: List<Frame>
        get() = lock.withLock { frames.toList() }

    /**
     * Waits for a frame of this type (from this channel, when one is given) that no earlier call
     * returned. Null when none came within timeoutMs.
     */
    fun awaitFrame(type: String, timeoutMs: Long = 5000, channel: String? = null): Frame? {
        lock.withLock {
            var nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (true) {
                val frame = frames.firstOrNull { !it.taken && it.type == type && (channel == null || it.channel == channel) }
                if (frame != null) {
                    frame.taken = true
                    return frame
                }
                if (nanos <= 0) return null
                nanos = framesChanged.awaitNanos(nanos)
            }
        }
    }

    private inner class HttpDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val segments = request.requestUrl?.pathSegments() ?: emptyList()
            val path = segments.joinToString("/")
            return when {
                segments.size == 2 && segments[0] == "signal" ->
                    MockResponse().withWebSocketUpgrade(SocketListener())
                request.method == "GET" && segments.size == 4 && path.startsWith("api/security/users/") ->
                    user(segments[3])
                request.method == "POST" && path == "api/call/unavailabilityMessenger" ->
                    leaveMessage(request.body.readUtf8())
                request.method == "GET" && segments.size == 2 && segments[0] == "files" ->
                    file(segments[1])
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun json(body: Any) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(body))

    private fun user(name: String): MockResponse = lock.withLock {
        val user = users[name.lowercase()] ?: return MockResponse().setResponseCode(404)
        json(mapOf(
            "username" to user.username,
            "logoUrl" to user.logoUrl,
            "backgroundImageUrl" to user.backgroundImageUrl,
            "sendCodeWithRing" to user.sendCodeWithRing
        ))
    }

    private fun leaveMessage(body: String): MockResponse = lock.withLock {
        val request = parse(body) ?: return MockResponse().setResponseCode(400)
        val token = request.str("token")
        val username = messagingTokens[token] ?: return MockResponse().setResponseCode(403)
        messages += LeftMessage(username, request.str("contact") ?: "", request.str("message") ?: "")
        json(mapOf("result" to "ok"))
    }

    private fun file(name: String): MockResponse = lock.withLock {
        val bytes = files[name] ?: return MockResponse().setResponseCode(404)
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            lock.withLock { connections[webSocket] = Connection(webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            lock.withLock { connections[webSocket]?.let { onFrame(it, text) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            socketGone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = socketGone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = socketGone(webSocket)
    }

    // Everything below runs with the lock held.

    private fun parse(text: String): JsonObject? =
        try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: RuntimeException) {
            null
        }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.int(name: String): Int? = get(name)?.takeIf { it.isJsonPrimitive }?.asInt

    private fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean

    private fun randomHex(length: Int) = (1..length).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")

    private val iceServers get() = listOf(mapOf("url" to "stun:$hostPort"))

    private fun send(connection: Connection?, type: String, vararg fields: Pair<String, Any?>) {
        connection?.socket?.send(gson.toJson(linkedMapOf<String, Any?>("type" to type, *fields)))
    }

    private fun send(member: Member, type: String, vararg fields: Pair<String, Any?>) =
        send(member.connection, type, *fields)

    private fun callback(connection: Connection, callId: Int?, result: Any? = "ok", vararg extra: Pair<String, Any?>) =
        send(connection, "callback", "call_id" to callId, "result" to result, *extra)

    private fun error(connection: Connection, callId: Int?, code: String) =
        send(connection, "callback", "call_id" to callId, "error" to mapOf("code" to code))

    private fun member(channel: String?): Member? =
        roomsByCode.values.firstNotNullOfOrNull { room -> room.members.firstOrNull { it.channel == channel } }

    private fun isPro(clientId: String?) = clientId != null && clientId in proClients

    private fun onFrame(connection: Connection, text: String) {
        val frame = parse(text) ?: return
        val type = frame.str("type") ?: return
        val channelBefore = connection.member?.channel
        handle(connection, type, frame)
        frames += Frame(channelBefore ?: connection.member?.channel, type, text)
        framesChanged.signalAll()
    }

    private fun handle(connection: Connection, type: String, frame: JsonObject) {
        val callId = frame.int("call_id")
        val member = connection.member
        when (type) {
            "login" -> {
                connection.clientId = frame.str("clientId")
                callback(
                    connection, callId, "ok",
                    "pro" to isPro(connection.clientId),
                    "protocolVersion" to protocolVersion
                )
            }
            "logout" -> connection.clientId = null
            "join" -> join(connection, callId, frame.str("code") ?: "")
            "get_status" ->
                if (member == null) error(connection, callId, "not_in_call")
                else callback(connection, callId, mapOf(
                    "id" to member.channel,
                    "code" to member.room.code,
                    "reconnectionTimeout" to reconnectionTimeoutSeconds
                ))
            "ping" -> if (answerPings) send(connection, "pong")
            "report_call" -> frame.str("reportCallToken")?.let { reportTokens += it }
            "api_auth_request" -> {
                val token = randomHex(32)
                connection.authToken = token
                callback(connection, callId, token)
            }
            "api_auth" -> {
                val key = apiKeys[frame.str("clientId")]
                val token = connection.authToken
                if (key != null && token != null && frame.str("signature").equals(hmacHex(key, token), true)) {
                    callback(connection, callId)
                } else {
                    error(connection, callId, "invalid_credentials")
                }
            }
            "reconnect" -> reconnect(connection, callId, frame.str("id"))
            else -> if (member != null) {
                inRoom(connection, member, type, callId, frame)
            } else if (callId != null) {
                error(connection, callId, "not_in_call")
            }
        }
    }

    private fun inRoom(connection: Connection, member: Member, type: String, callId: Int?, frame: JsonObject) {
        val room = member.room
        val others = room.members.filter { it !== member }
        when (type) {
            "new_description" ->
                relay(member, type, frame.str("channel"), "sdp" to frame.get("sdp"), "ice_servers" to iceServers)
            "new_ice_candidate" ->
                relay(member, type, frame.str("channel"), "candidate" to frame.get("candidate"))
            "restart", "restart_ready" ->
                relay(member, type, frame.str("channel"), "ice_servers" to iceServers)
            "ice_connection" -> if (frame.bool("connected") == true) {
                member.pendingConnected.forEach {
                    send(member, "connected", "channel" to it.channel, "partyOrder" to it.partyOrder, "ice_servers" to iceServers)
                }
                member.pendingConnected.clear()
            }
            "message" -> others.forEach {
                send(it, "message", "from" to member.channel, "message" to frame.str("message"), "partyOrder" to member.partyOrder)
            }
            "set_mute_state" -> others.forEach {
                send(it, type, "channel" to member.channel, "muted" to frame.bool("muted"))
            }
            "set-video-fitting-mode" -> others.forEach {
                send(it, type, "channel" to member.channel, "mode" to frame.str("mode"))
            }
            "lock_room", "unlock_room" -> {
                room.locked = type == "lock_room"
                room.members.forEach { send(it, type) }
            }
            "start_recording" -> when {
                !isPro(connection.clientId) -> error(connection, callId, "not_pro")
                room.recordingId != null -> error(connection, callId, "already_recording")
                recordingQuotaFull -> {
                    error(connection, callId, "over_quota")
                    send(connection, "recording_space", "state" to "full")
                }
                else -> {
                    val id = randomHex(12)
                    room.recordingId = id
                    callback(connection, callId, "recording_$id")
                    // The ids are the recording members' channels: the client looks for its own
                    room.members.forEach { send(it, "recording_info", "recordingIds" to listOf(member.channel)) }
                }
            }
            "stop_recording" ->
                if (room.recordingId == null) {
                    error(connection, callId, "not_recording")
                } else {
                    room.recordingId = null
                    callback(connection, callId)
                    room.members.forEach { send(it, "recording_info", "recordingIds" to emptyList<String>()) }
                }
            "hangup" -> {
                if (member.ringing && room.directUser != null && room.members.size == 1) {
                    callback(connection, callId, mapOf("unavailabilityMessagingToken" to messagingToken(room.directUser)))
                } else {
                    // No result: the SDK reads any result of a hang-up as a leave-a-message token.
                    callback(connection, callId, null)
                }
                leave(member, "hangup")
            }
        }
    }

    /** Hands a frame to the member its channel names; "sender" names the sender's partner. */
    private fun relay(sender: Member, type: String, channel: String?, vararg fields: Pair<String, Any?>) {
        val target = if (channel == SENDER) sender.senderPartner else sender.room.members.firstOrNull { it.channel == channel }
        target ?: return
        send(target, type, "channel" to (if (target.senderPartner === sender) SENDER else sender.channel), *fields)
    }

    private fun join(connection: Connection, callId: Int?, code: String) {
        if (connection.member != null) {
            error(connection, callId, "repeat_join_attempted")
            return
        }
        if (code.isEmpty() || code == "shuffle") {
            // Shuffle: the newcomer takes the place of someone waiting alone, or waits in a fresh room.
            val room = roomsByCode.values.firstOrNull { it.shuffle && it.members.size == 1 && !it.locked }
                ?: Room(randomHex(12), shuffle = true)
            admit(connection, callId, room)
            return
        }
        if (!code.startsWith("@")) {
            admit(connection, callId, roomsByCode[code] ?: Room(code))
            return
        }
        val name = code.substring(1).lowercase()
        val room = roomsByCode["@$name"]
        if (room != null) {
            // The callee (or anyone else) joins the caller who rings.
            admit(connection, callId, room)
            return
        }
        val user = users[name]
        when (user?.state) {
            "available" -> {
                val ringing = Room("@$name", directUser = name)
                val caller = admit(connection, callId, ringing, name) ?: return
                ringing.ring = timer.schedule({ lock.withLock { ring(ringing, caller) } }, ringDelayMs, TimeUnit.MILLISECONDS)
            }
            "busy" -> {
                refuse(connection, callId, "@$name", name)
                send(connection, "busy", "reason" to ON_CALL, "unavailabilityMessagingToken" to messagingToken(name))
            }
            "unreachable" -> {
                refuse(connection, callId, "@$name", name)
                send(connection, "unreachable", "unavailabilityMessagingToken" to messagingToken(name))
            }
            else -> {
                refuse(connection, callId, "@$name", null)
                send(connection, "nonexist")
            }
        }
    }

    /** The waiting answer of a join that does not enter the room; the refusal follows it. */
    private fun refuse(connection: Connection, callId: Int?, code: String, directCode: String?, partyOrder: Int = 1) =
        callback(connection, callId, waitingOrJoined("waiting", partyOrder, code, directCode, randomHex(16)))

    private fun waitingOrJoined(type: String, partyOrder: Int, code: String, directCode: String?, reportCallToken: String) =
        linkedMapOf(
            "type" to type,
            "partyOrder" to partyOrder,
            "code" to code,
            "directCode" to directCode,
            "reportCallToken" to reportCallToken
        )

    /** Null when the room refused the newcomer, being locked or full. */
    private fun admit(connection: Connection, callId: Int?, room: Room, directCode: String? = null): Member? {
        val reason = when {
            room.locked -> "room_locked"
            room.members.size >= ROOM_LIMIT -> ROOM_LIMIT_REACHED
            else -> null
        }
        if (reason != null) {
            refuse(connection, callId, room.code, room.directUser, room.everJoined + 1)
            send(connection, "busy", "reason" to reason)
            return null
        }
        val existing = room.members.toList()
        val member = Member(randomHex(12), room, connection, connection.clientId, room.everJoined + 1, randomHex(16))
        room.everJoined++
        room.members += member
        roomsByCode[room.code] = room
        connection.member = member
        val first = existing.firstOrNull()
        callback(connection, callId, waitingOrJoined(
            if (first == null) "waiting" else "joined", member.partyOrder, room.code, directCode, member.reportCallToken
        ))
        if (first != null) {
            member.senderPartner = first
            if (first.senderPartner == null) first.senderPartner = member
            send(member, "connected", "channel" to first.channel, "partyOrder" to first.partyOrder, "ice_servers" to iceServers)
            member.pendingConnected += existing.drop(1)
            existing.forEach {
                send(it, "joined", "channel" to member.channel, "partyOrder" to member.partyOrder, "ice_servers" to iceServers)
            }
        }
        updateCountdown(room, member)
        return member
    }

    private fun ring(room: Room, caller: Member) {
        if (roomsByCode[room.code] !== room || room.members != listOf(caller)) return
        caller.ringing = true
        send(caller, "ringing")
    }

    private fun messagingToken(username: String): String {
        val token = randomHex(32)
        messagingTokens[token] = username
        return token
    }

    private fun reconnect(connection: Connection, callId: Int?, channel: String?) {
        val member = member(channel)
        if (member == null) {
            error(connection, callId, "not_in_call")
            return
        }
        val old = member.connection
        if (old != null && old !== connection) {
            old.member = null
            old.socket.close(1000, "reconnected elsewhere")
        }
        member.brokenTimeout?.cancel(false)
        member.brokenTimeout = null
        member.connection = connection
        connection.member = member
        callback(connection, callId)
        member.room.members.filter { it !== member }.forEach { send(it, "reconnected", "id" to member.channel) }
    }

    private fun socketGone(webSocket: WebSocket) = lock.withLock {
        val connection = connections.remove(webSocket) ?: return@withLock
        val member = connection.member ?: return@withLock
        connection.member = null
        member.connection = null
        member.room.members.filter { it !== member }.forEach { send(it, "broken_connection", "id" to member.channel) }
        member.brokenTimeout = timer.schedule({
            lock.withLock {
                if (member.connection == null && member in member.room.members) leave(member, BROKE_CONNECTION)
            }
        }, reconnectionTimeoutSeconds.toLong(), TimeUnit.SECONDS)
    }

    /** A `close` ends the room: its last member is taken out with it. */
    private fun leave(member: Member, reason: String) {
        val room = member.room
        detach(member)
        room.members.forEach {
            if (it.senderPartner === member) it.senderPartner = null
            it.pendingConnected.remove(member)
        }
        when (room.members.size) {
            0 -> end(room)
            1 -> closeRoom(room, reason)
            else -> {
                room.members.forEach {
                    send(it, "destroy", "channel" to member.channel)
                    send(it, "caller_left", "channel" to member.channel)
                }
                updateCountdown(room, null)
            }
        }
    }

    private fun detach(member: Member) {
        member.room.members.remove(member)
        member.connection?.member = null
        member.connection = null
        member.brokenTimeout?.cancel(false)
    }

    private fun closeRoom(room: Room, reason: String) {
        room.members.toList().forEach {
            send(it, "close", "reason" to reason)
            detach(it)
        }
        end(room)
    }

    private fun end(room: Room) {
        room.ring?.cancel(false)
        room.countdown?.cancel(false)
        if (roomsByCode[room.code] === room) roomsByCode.remove(room.code)
    }

    /**
     * The free multiparty countdown: runs while the room has 3 or more members and none is pro. A
     * newcomer to a counting room is told the time left.
     */
    private fun updateCountdown(room: Room, newcomer: Member?) {
        val due = room.members.size >= 3 && room.members.none { isPro(it.clientId) }
        if (due && room.countdown == null) {
            val time = multipartyTimeoutMs
            room.countdownEndsAt = System.currentTimeMillis() + time
            room.countdown = timer.schedule({
                lock.withLock { if (roomsByCode[room.code] === room) closeRoom(room, NON_PRO_MULTIPARTY_TIMEOUT) }
            }, time, TimeUnit.MILLISECONDS)
            room.members.forEach { send(it, "call_timeout", "time" to time) }
        } else if (due && newcomer != null) {
            send(newcomer, "call_timeout", "time" to maxOf(0L, room.countdownEndsAt - System.currentTimeMillis()))
        } else if (!due && room.countdown != null) {
            room.countdown?.cancel(false)
            room.countdown = null
            room.members.forEach { send(it, "call_timeout") }
        }
    }

    private fun hmacHex(key: String, token: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(token.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val SENDER = "sender"
        const val ROOM_LIMIT = 4
        const val ROOM_LIMIT_REACHED = "room_limit_reached"
        const val ON_CALL = "on_call"
        const val NON_PRO_MULTIPARTY_TIMEOUT = "non_pro_multiparty_timeout"
        const val BROKE_CONNECTION = "broke_connection"
    }
}
