/*
 * Holds a proximity screen-off wake lock and watches the default display.
 * updateProximitySensorMode(true) acquires the lock, and false or tearDown() releases it. The
 * display listener is registered at construction and reports only on/off transitions, and the
 * callback runs when the display turns back on. If the platform does not support the wake-lock
 * level, the lock is null and both toggles do nothing.
 */
package com.galrinex.sdk.utils.hardwareUtils

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.PowerManager
import android.view.Display
import com.galrinex.sdk.extensions.logDebug

class ProximitySensorController(context: Context, private val callback: Runnable) {
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Null when the proximity level is unsupported.
     */
    private val mProximityWakeLock: PowerManager.WakeLock? = if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
    } else {
        null
    }
    private val mDisplayListener = ProximityDisplayListener(context, context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)

    init {
        mDisplayListener.register()
    }

    private fun turnOffProximitySensor() {
        mProximityWakeLock?.takeIf { it.isHeld }?.let {
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This flag releases the lock without turning the screen on while an object is
                // still near the sensor.
                it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            } else {
                it.release()
            }
        }
    }

    private fun turnOnProximitySensor() {
        // Acquires only if not already held, so repeated starts add no second hold.
        mProximityWakeLock?.takeIf { !it.isHeld }?.let {
            it.acquire()
        }
    }

    internal fun onDisplayStateChanged(isDisplayOn: Boolean) {
        "Proximitysensor turning display ${if (isDisplayOn) "on" else "off"}".logDebug()
        // Only a transition to on runs the callback.
        if (isDisplayOn) callback.run()
    }

    fun tearDown() {
        mDisplayListener.unregister()
        turnOffProximitySensor()
    }

    /**
     * Synchronized so that concurrent toggles cannot interleave the held check with acquire or
     * release.
     */
    @Synchronized
    fun updateProximitySensorMode(start: Boolean) {
        if (start) {
            turnOnProximitySensor()
        } else {
            turnOffProximitySensor()
        }
    }

    inner class ProximityDisplayListener(private val context: Context, private val mDisplayManager: DisplayManager) : DisplayManager.DisplayListener {
        /**
         * Starts true, so the first event reporting off is a transition, while an initial on is
         * not.
         */
        private var isDisplayOn = true

        override fun onDisplayAdded(displayId: Int) {
        }

        override fun onDisplayRemoved(displayId: Int) {
        }

        private fun isDisplayOn(): Boolean =
            if (SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
                @Suppress("DEPRECATION")
                display.state == Display.STATE_ON
            } else {
                @Suppress("DEPRECATION")
                powerManager.isScreenOn
            }

        override fun onDisplayChanged(displayId: Int) {
            if (displayId == Display.DEFAULT_DISPLAY) {
                // Reports only when the default display's state differs from the last one
                // recorded.
                isDisplayOn().takeIf { it != isDisplayOn }?.let {
                    isDisplayOn = it
                    onDisplayStateChanged(it)
                }
            }
        }

        internal fun register() {
            // A null handler delivers callbacks on the calling thread's looper.
            mDisplayManager.registerDisplayListener(this, null)
        }

        internal fun unregister() {
            mDisplayManager.unregisterDisplayListener(this)
        }
    }

    companion object {
        private val TAG = ProximitySensorController::class.java.simpleName
    }
}
