/*
 * Checks API auth signing, the controls that hide by themselves, dragging the self preview to
 * corners, the duration on a wide screen, moving an open chat on rotation, and video fitting that
 * follows the other side. Calls are started through CallTest, and connected adds the peer process
 * to a call by its code and waits for ICE. Layout tests pick screens with @Config qualifiers, and
 * rotation uses an activity controller of its own so it can apply a configuration change. Each
 * test that connects ends the call from the peer.
 */
package com.galrinex.sdk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.galrinex.sdk.model.GRV_EXTRA_CLIENT_ID
import com.galrinex.sdk.ui.CallActivity
import com.galrinex.sdk.ui.CallContainerFragment
import com.galrinex.sdk.ui.DragLayout
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * API auth, screen behaviour and the host's listeners.
 */
class ScreenTest : CallTest() {

    /**
     * The default argument starts a fresh call as a side effect; a caller passing its own code
     * must already have started that call, as the rotation test does.
     */
    private fun connected(code: String = newCode().also { start(it) }) {
        peer.command("call $code")
        waitFor("ICE to connect", 60000) { CallContainerFragment.iceConnected }
    }

    @Test
    fun apiAuthAsksTheHostToSignAndChecksTheSignature() {
        // The server is given the key the host must sign with for this client id.
        server.setApiKey("screen-client", "screen-key")
        start(newCode()) { putExtra(GRV_EXTRA_CLIENT_ID, "screen-client") }
        hears("[host] asked to sign ")
        // The token is the last space-separated word of the first line asking the host to sign.
        val token = heard.first { it.startsWith("[host] asked to sign ") }.substringAfterLast(' ')

        // A signature that does not match comes first: the server must refuse it, and a second
        // signature for the same token is still taken afterwards.
        CallContainerFragment.callActions!!.tokenSigned("0badc0de")
        hears("[log] CallContainerFragment api auth refused: invalid_credentials")
        // HMAC-SHA256 over the token's bytes, keyed with the same key given to setApiKey; each of
        // the 32 result bytes becomes two lowercase hex digits, so byte -1 gives "ff" and byte 10
        // gives "0a".
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("screen-key".toByteArray(), "HmacSHA256")) }
        CallContainerFragment.callActions!!.tokenSigned(mac.doFinal(token.toByteArray()).joinToString("") { "%02x".format(it) })
        hears("[log] CallContainerFragment api auth accepted")
    }

    @Test
    fun tapTogglesTheControlsThatHideByThemselves() {
        connected()
        val actions = view<View>(R.id.actions_layout)
        // The controls fade out on their own first; each tap on the call frame then flips their
        // alpha between 1 and 0.
        waitFor("the controls to hide by themselves") { actions.alpha == 0f }
        view<View>(R.id.call_frame).performClick()
        waitFor("a tap to show them") { actions.alpha == 1f }
        view<View>(R.id.call_frame).performClick()
        waitFor("a tap to hide them") { actions.alpha == 0f }
        peer.command("action endCall")
    }

    @Test
    fun selfPreviewSnapsToTheCornerItIsDraggedTo() {
        start(newCode())
        val dragLayout = container.callFragment.dragLayout
        val frame = dragLayout.frame
        val indicator = view<View>(R.id.call_recording_indicator)
        waitFor("the preview") { frame.width > 0 }

        // Letting go near 1, 1 puts the preview in the top-left corner; position is checked at
        // once, while the frame itself reaches its place by animation.
        drag(frame, 1f, 1f)
        assertEquals(DragLayout.Position.TOP_LEFT, DragLayout.position)
        waitFor("the preview to snap to the top left") {
            // The frame must sit inside the top-left quarter, away from both edges: its x above 0
            // and below half the width less its own width, and the same for y with heights.
            frame.x > 0 && frame.x < dragLayout.width / 2 - frame.width && frame.y > 0 && frame.y < dragLayout.height / 2 - frame.height
        }
        // the recording indicator makes way
        waitFor("the corner items to follow") { indicator.x > dragLayout.width / 4 }

        // A release at the right edge moves the preview to the top right, and the indicator
        // returns left of a quarter width.
        drag(frame, dragLayout.width - 1f, 1f)
        assertEquals(DragLayout.Position.TOP_RIGHT, DragLayout.position)
        waitFor("the preview to snap to the top right") { frame.x > dragLayout.width / 2 && frame.x + frame.width < dragLayout.width }
        waitFor("the corner items to follow") { indicator.x < dragLayout.width / 4 }
    }

    /**
     * An 800 by 480 dp landscape xhdpi screen; the duration must show once ICE connects.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land-xhdpi")
    fun durationShowsOnceConnectedOnAWideScreen() {
        connected()
        waitFor("the duration") { view<View>(R.id.controlbar_call_duration).isShown }
        peer.command("action endCall")
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    fun rotationMovesTheOpenChatFromTheTabletSidebarToTheOverlay() {
        val code = newCode()
        // Its own controller is built instead of start because configurationChange needs it;
        // assigning activity lets view find views in this activity.
        val controller = Robolectric.buildActivity(CallActivity::class.java, Host.intent(code)).setup()
        activity = controller.get()
        connected(code)
        // The controls may already have hidden by themselves, and a tap toggles them, so it is
        // sent only when they are not fully shown.
        if (view<View>(R.id.actions_layout).alpha < 1f) view<View>(R.id.call_frame).performClick()
        waitFor("the controls") { view<View>(R.id.actions_layout).alpha == 1f }
        view<View>(R.id.button_chat).performClick()
        // the chat shows on the next layout pass, which nothing else may ask for here
        activity.window.decorView.requestLayout()
        waitFor("the chat in the sidebar") { view<View>(R.id.chat_sidebar).isShown }

        // "+port" keeps the smallest-width qualifier and makes the screen portrait;
        // configurationChange then hands the new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        waitFor("the chat over the call") { view<View>(R.id.chat_transparent).isShown && !view<View>(R.id.chat_sidebar).isShown }
        peer.command("action endCall")
    }

    @Test
    fun videoFittingFollowsTheOtherSide() {
        connected()
        // The non-sender channel carries the other side's video, so its renderer is the one whose
        // fitting must follow the frames.
        val other = container.callFragment.nonSenderChannel
        val renderer = container.callFragment.getRendererForChannel(other)!!
        // another client shares its screen, then its camera again
        feed("""{"type":"set-video-fitting-mode","channel":"$other","mode":"fit"}""")
        waitFor("the video to fit") { renderer.forceFit }
        feed("""{"type":"set-video-fitting-mode","channel":"$other","mode":"crop"}""")
        waitFor("the video to fill") { !renderer.forceFit }
        peer.command("action endCall")
    }

    /**
     * Grabs view in its middle and lets it go with its middle at x, y of its parent.
     */
    private fun drag(view: View, x: Float, y: Float) {
        // All three events share the down time, which marks them as one gesture.
        val down = SystemClock.uptimeMillis()
        val event = { action: Int, atX: Float, atY: Float ->
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, atX, atY, 0))
        }
        // The press lands on the view's middle, computed from its position in its parent plus half
        // its size.
        event(MotionEvent.ACTION_DOWN, view.x + view.width / 2f, view.y + view.height / 2f)
        // held longer than a click, then moved and let go at once, so no snap in flight moves it back
        Host.step(200)
        event(MotionEvent.ACTION_MOVE, x, y)
        event(MotionEvent.ACTION_UP, x, y)
        // After the up event the layout must no longer count itself as dragged.
        assertTrue(!DragLayout.isDragged)
    }
}
