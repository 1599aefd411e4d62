package com.galrinex.sdk.utils

import android.os.Build
import com.galrinex.sdk.extensions.logDebug

object AppRTCUtils {

    /**
     * Logs the device's build facts, prefixed with tag.
     */
    fun logDeviceInfo(tag: String) {
        ("$tag: Android SDK: ${Build.VERSION.SDK_INT}, Release: ${Build.VERSION.RELEASE}, " +
            "Brand: ${Build.BRAND}, Device: ${Build.DEVICE}, Id: ${Build.ID}, " +
            "Hardware: ${Build.HARDWARE}, Manufacturer: ${Build.MANUFACTURER}, " +
            "Model: ${Build.MODEL}, Product: ${Build.PRODUCT}").logDebug()
    }

    /**
     * The calling thread, e.g. "@[name=main, id=1]".
     */
    val threadInfo: String
        get() = "@[name=${Thread.currentThread().name}, id=${Thread.currentThread().id}]"
}
