/*
 * Checks that the signalling client routes each JSON frame kind to the right RoomSignalingEvents
 * callback, and that preferCodec reorders payload types in SDP. A dynamic proxy stands in for the
 * events interface and logs every call it receives. Each logged call is compared with an expected
 * string, frame by frame.
 */
package com.galrinex.sdk

import com.galrinex.sdk.api.signaling.GalrinexWebSocketClient
import com.galrinex.sdk.api.signaling.WebSocketJsonParser
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.connection.SignalingParameters
import com.galrinex.sdk.utils.SessionDescriptionParser
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.SessionDescription

/**
 * The client's parser and dispatcher, and the codec preference of outgoing descriptions.
 */
class SignallingTest : CallTest() {

    @Test
    fun eachFrameKindReachesItsEvent() {
        val calls = ArrayList<String>()
        // Each call is logged as name:arg. A SignalingParameters argument is written as
        // channel,initiator, a String or Boolean as itself, and anything else as empty.
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RoomSignalingEvents::class.java)) { _, method, args ->
            calls.add(method.name + ":" + (args?.firstOrNull()?.let { if (it is SignalingParameters) "${it.channel},${it.initiator}" else if (it is String || it is Boolean) it else "" } ?: ""))
            null
        } as RoomSignalingEvents
        val client = GalrinexWebSocketClient("ws://${server.hostPort}/signal/1.7", events)
        // A linked map keeps the frames in the listed order. Both connect frames show how
        // initiator follows the frame type: connected with partyOrder 1 gives a1,true and joined
        // with partyOrder 2 gives b2,false. A null expectation means the frame must raise no
        // event.
        val frames = linkedMapOf(
                """{"type":"connected","channel":"a1","partyOrder":1,"ice_servers":[{"url":"stun:x"}]}""" to "onConnectedToRoom:a1,true",
                """{"type":"joined","channel":"b2","partyOrder":2}""" to "onConnectedToRoom:b2,false",
                """{"type":"restart","channel":"sender"}""" to "onRestart:sender,false",
                """{"type":"restart_ready","channel":"sender"}""" to "onRestart:sender,true",
                """{"type":"talking","id":"c3"}""" to "onTalking:c3",
                """{"type":"reconnected","id":"c3"}""" to "onReconnected:c3",
                """{"type":"broken_connection","id":"c3"}""" to "onBrokenConnection:c3",
                """{"type":"caller_left","channel":"c3"}""" to "onCallerLeft:c3",
                """{"type":"lock_room"}""" to "onRoomLockChanged:true",
                """{"type":"unlock_room"}""" to "onRoomLockChanged:false",
                """{"type":"media","id":"c3","receiving":false}""" to "onMedia:",
                """{"type":"recording_space","state":"full"}""" to "onRecordingSpaceState:full",
                """{"type":"nonexist"}""" to "onReservedCodeNonExist:",
                """{"type":"no_such_kind"}""" to null)
        frames.forEach { (frame, expected) ->
            calls.clear()
            feed(frame, client)
            // The null expectation becomes an empty list, and socket-open callbacks are filtered
            // out. The frame text serves as the failure message.
            assertEquals(frame, listOfNotNull(expected), calls.filter { !it.startsWith("onSocketOpen") })
        }
        client.closeSocket()

        // The nested sdp object holds the description, and its type answer maps to ANSWER.
        val sdp = WebSocketJsonParser.parseSessionDescription(WebSocketJsonParser.parseMessage(
                """{"type":"new_description","channel":"sender","sdp":{"type":"answer","sdp":"v=0"}}""")!!)
        assertEquals(SessionDescription.Type.ANSWER, sdp.type)
    }

    @Test
    fun preferCodecMovesTheCodecToTheFrontOfItsSection() {
        val sdp = "v=0\r\nm=audio 9 RTP/SAVPF 111 103 9\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:103 ISAC/16000\r\n" +
                "m=video 9 RTP/SAVPF 96 98 102\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\n"
        // With true, only the audio m-line changes. ISAC's payload 103 moves first and the rest
        // keep their order: 111 103 9 becomes 103 111 9.
        val audio = SessionDescriptionParser.preferCodec(sdp, "ISAC", true)
        assertEquals(sdp.replace("111 103 9", "103 111 9"), audio)
        // With false, the video line is used: H264 is 102, so 96 98 102 becomes 102 96 98.
        assertEquals(sdp.replace("96 98 102", "102 96 98"), SessionDescriptionParser.preferCodec(sdp, "H264", false))
        // a codec the section does not offer leaves the description as it is
        assertEquals(sdp, SessionDescriptionParser.preferCodec(sdp, "AV1", false))
    }
}
