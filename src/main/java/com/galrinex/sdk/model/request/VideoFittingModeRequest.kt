/*
 * Video-fitting request whose type and mode are fixed; mode is always "crop".
 */
package com.galrinex.sdk.model.request

class VideoFittingModeRequest {
    val type = SIG_SET_VIDEO_FITTING_MODE
    val mode = "crop"
}
