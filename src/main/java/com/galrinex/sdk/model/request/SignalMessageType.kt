/*
 * String type tags for request messages; several request classes copy one of these into a fixed
 * type field at construction.
 */
package com.galrinex.sdk.model.request

val SIG_PING: String = "ping"
val SIG_JOIN: String = "join"
val SIG_RECONNECT: String = "reconnect"
val SIG_HANGUP: String = "hangup"
val SIG_MESSAGE: String = "message"
val SIG_SET_MUTE_STATE: String = "set_mute_state"
/**
 * This tag uses hyphens while the others use underscores, so any matching must use this exact
 * spelling.
 */
val SIG_SET_VIDEO_FITTING_MODE: String = "set-video-fitting-mode"
val SIG_NEW_DESCRIPTION: String = "new_description"
val SIG_NEW_ICE_CANDIDATE: String = "new_ice_candidate"
val SIG_RESTART: String = "restart"
val SIG_RESTART_READY: String = "restart_ready"
val SIG_START_RECORDING: String = "start_recording"
val SIG_STOP_RECORDING: String = "stop_recording"
val SIG_REPORT_CALL: String = "report_call"
val SIG_LOCK_ROOM: String = "lock_room"
val SIG_UNLOCK_ROOM: String = "unlock_room"
val SIG_LOGIN: String = "login"
val SIG_LOGOUT: String = "logout"
val SIG_GET_STATUS: String = "get_status"
val SIG_API_AUTH: String = "api_auth"
/**
 * This is a separate tag from SIG_API_AUTH; the two differ only by the request suffix.
 */
val SIG_API_AUTH_REQUEST: String = "api_auth_request"
