package com.galrinex.sdk.model

/**
 * Why a call ended when it was not ended by this side.
 */
enum class CallEndReason {
    HANDLE_NONEXIST,
    ROOM_LIMIT_REACHED,
    ON_CALL,
    BUSY,
    FREE_MULTIPARTY_ENDED,
    FREE_DEMO_ENDED,
    CONNECTION_TIMEOUT,
    OTHER_PARTY
}
