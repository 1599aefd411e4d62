/*
 * Unlock-room request with no fields besides its fixed SIG_UNLOCK_ROOM type.
 */
package com.galrinex.sdk.model.request

class UnlockRoomMessage {
    val type: String = SIG_UNLOCK_ROOM
}
