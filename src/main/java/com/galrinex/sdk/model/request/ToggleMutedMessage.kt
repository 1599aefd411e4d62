/*
 * Mute request; muted holds the wanted state, type is always SIG_SET_MUTE_STATE.
 */
package com.galrinex.sdk.model.request

data class ToggleMutedMessage(val muted: Boolean) {
    val type: String = SIG_SET_MUTE_STATE
}
