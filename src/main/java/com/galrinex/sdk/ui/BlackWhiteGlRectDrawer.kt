package com.galrinex.sdk.ui

import org.webrtc.GlRectDrawer

/**
 * The video drawer of [FitRatioVideoRenderer], with a black-and-white switch.
 */
class BlackWhiteGlRectDrawer : GlRectDrawer() {

    /**
     * Written from the UI thread and read by the render thread, hence volatile.
     */
    @Volatile
    var isBlackWhite = false
        private set

    fun toggleBlackWhite(enabled: Boolean) {
        isBlackWhite = enabled
    }
}
