/*
 * Persists one integer H.264 support setting in an app-private shared preferences file.
 */
package com.galrinex.sdk.helpers

import android.content.Context

class MySharedPrefs(val context: Context) {

    private val SHARED_PREFS_KEY = "shared_prefs_key"
    private val H264_SUPPORT = "h264_support"

    private val prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)

    var h264Support: Int
        get() {
            // Returns -1 until a value has been stored.
            return prefs.getInt(H264_SUPPORT, -1)
        }
        set(h264Support) {
            prefs.edit().putInt(H264_SUPPORT, h264Support).apply()
        }
}
