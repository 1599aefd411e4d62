/*
 * Stand-in for org.webrtc.SessionDescription of the WebRTC Android library. The real library needs
 * the native WebRTC engine, which cannot run on the JVM; this class is the same plain holder of a
 * description's type and SDP text.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** The lower-case name used on the wire, e.g. "offer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
