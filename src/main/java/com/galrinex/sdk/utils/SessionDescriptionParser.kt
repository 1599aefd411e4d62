package com.galrinex.sdk.utils

/**
 * Edits SDP text. Lines keep the separator the description uses ("\r\n", or "\n").
 */
object SessionDescriptionParser {

    /**
     * Moves the payload types of codec (read from its "a=rtpmap:<pt> <codec>/..." lines in the audio
     * or video section) to the front of that section's m= line, keeping their order. For example
     * "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104 9 0" with ISAC at 103 and 104 becomes
     * "m=audio 9 UDP/TLS/RTP/SAVPF 103 104 111 9 0". Without the m= line or the codec the
     * description comes back unchanged.
     */
    fun preferCodec(sdpDescription: String, codec: String, isAudio: Boolean): String {
        val separator = if (sdpDescription.contains("\r\n")) "\r\n" else "\n"
        val lines = sdpDescription.split(separator).toMutableList()
        val mLineIndex = lines.indexOfFirst { it.startsWith(if (isAudio) "m=audio " else "m=video ") }
        if (mLineIndex == -1) {
            return sdpDescription
        }

        // The section runs up to the next m= line.
        var sectionEnd = lines.size
        for (i in mLineIndex + 1 until lines.size) {
            if (lines[i].startsWith("m=")) {
                sectionEnd = i
                break
            }
        }
        val rtpmap = Regex("^a=rtpmap:(\\d+) ([^/\\s]+)/.*$")
        val codecPayloadTypes = lines.subList(mLineIndex + 1, sectionEnd).mapNotNull { line ->
            rtpmap.find(line)?.takeIf { it.groupValues[2].equals(codec, ignoreCase = true) }?.groupValues?.get(1)
        }

        // m=<media> <port> <proto> <payload types...>
        val parts = lines[mLineIndex].split(" ")
        if (parts.size <= 3) {
            return sdpDescription
        }
        val payloadTypes = parts.drop(3)
        val preferred = payloadTypes.filter { it in codecPayloadTypes }
        if (preferred.isEmpty()) {
            return sdpDescription
        }
        lines[mLineIndex] = (parts.take(3) + preferred + payloadTypes.filter { it !in codecPayloadTypes })
            .joinToString(" ")
        return lines.joinToString(separator)
    }
}
