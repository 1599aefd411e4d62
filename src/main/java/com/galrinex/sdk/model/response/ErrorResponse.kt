/*
 * Wraps one error code string and exposes a boolean check for each known code.
 */
package com.galrinex.sdk.model.response

data class ErrorResponse(
    val code: String
) {
    /**
     * Each check is an exact, case-sensitive match, so an unrecognized code leaves every check
     * false; for example, "Over_Quota" does not set isOverQuota.
     */
    val isAlreadyRecording: Boolean
        get() = code == "already_recording"

    val isNotRecording: Boolean
        get() = code == "not_recording"

    val isTemporarilyBanned: Boolean
        get() = code == "temporarily_banned"

    val isNotPro: Boolean
        get() = code == "not_pro"

    val isOverQuota: Boolean
        get() = code == "over_quota"

    val isInternalError: Boolean
        get() = code == "internal_error"

    val isInvalidCredentials: Boolean
        get() = code == "invalid_credentials"

    val isRepeatJoinAttempted: Boolean
        get() = code == "repeat_join_attempted"

    val isNotInCall: Boolean
        get() = code == "not_in_call"
}
