package com.galrinex.sdk

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrinex.sdk.interfaces.CallDebugListener
import com.galrinex.sdk.interfaces.CallEventsListener
import com.galrinex.sdk.model.GRV_EXTRA_CALL_CODE
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host app's side of a call under Robolectric: the Intent a host builds, its permissions, and
 * a main looper kept in step with real time.
 */
object Host {

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    fun intent(code: String): Intent {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return Intent(app, CallActivity::class.java).putExtra(GRV_EXTRA_CALL_CODE, code)
    }

    /**
     * Sets the SDK's listeners the way a host app does; everything the host hears goes to hear.
     */
    fun listen(hear: (String) -> Unit) {
        CallContainerFragment.eventsListener = object : CallEventsListener {
            override fun recordingStateChanged(isRecordingByMe: Boolean, isOtherSideRecording: Boolean) =
                    hear("[host] recording by me: $isRecordingByMe, by the other side: $isOtherSideRecording")

            override fun recordingFilename(filename: String) = hear("[host] recording file $filename")

            override fun requestToSignApiAuthToken(token: String) = hear("[host] asked to sign $token")
        }
        CallContainerFragment.debugListener = object : CallDebugListener {
            override fun logMessage(message: String) = hear("[log] $message")

            override fun logThrowable(throwable: Throwable) = hear("[log] $throwable")

            override fun notifyOutdatedProtocol(result: Int) = hear("[host] outdated protocol, answer $result")
        }
    }

    /**
     * Lets ms of real time pass, with the main looper's clock moved on by as much.
     */
    fun step(ms: Long = 20) {
        // Frames must not move the clock themselves, or an endless animation (the unread-chat
        // pulse) keeps idleFor from returning.
        ShadowChoreographer.setPaused(true)
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            step()
        }
        return condition()
    }

    /**
     * The visible views under root with their ids and texts, one line each.
     */
    fun screen(root: View, depth: Int = 0, lines: MutableList<String> = ArrayList()): List<String> {
        if (root.visibility != View.VISIBLE) return lines
        val id = if (root.id != View.NO_ID) runCatching { root.resources.getResourceEntryName(root.id) }.getOrDefault("") else ""
        val text = (root as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        if (id.isNotEmpty() || text != null) {
            lines.add("  ".repeat(depth) + root.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + (if (text != null) " \"$text\"" else ""))
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) screen(root.getChildAt(i), depth + 1, lines)
        return lines
    }
}
