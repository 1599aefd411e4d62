/*
 * Shows the waiting screen of a call before the other side joins: the call link, share buttons and
 * a progress text driven by the connection callbacks. After socketConnected, an Rx timer swaps the
 * progress text every 2.5 seconds until ICE connects. connectedToRoom sets the "establishing"
 * text, and the timer leaves that text alone. Click listeners exist only after setParentFragment
 * runs. The two arrange methods set margins, padding and offsets per orientation and undo each
 * other.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.FacebookSdk
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.copyToClipboard
import com.galrinex.sdk.extensions.messengerAvailable
import com.galrinex.sdk.extensions.navigationBarWidth
import com.galrinex.sdk.extensions.smallerScreens
import com.galrinex.sdk.extensions.smsAvailable
import com.galrinex.sdk.extensions.px
import com.galrinex.sdk.extensions.sendSms
import com.galrinex.sdk.extensions.shareViaMessenger
import com.galrinex.sdk.extensions.string
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.callSharingRepository
import java.util.concurrent.TimeUnit
import rx.Observable

class BasicCodeWaitingView(context: Context, attrs: AttributeSet)
    : WaitingView(context, attrs) {

    /**
     * Empty until initCallParams copies the channel identifier into it.
     */
    var callCode: String = ""

    override fun initCallParams(params: CallConnectionParameters) {
        callCode = params.channelIdentifier

        // The link is the URL resource, a slash and the lowercased code, so a code "AbC12" shows
        // as ".../abc12".
        findViewById<TextView>(R.id.call_link_text).text = """${string(R.string.grv_galrinex_url)}/${callCode.lowercase()}"""
    }

    override fun socketConnected() {
        findViewById<TextView>(R.id.basic_waiting_progress_text).text = string(R.string.grv_call_activity_progress_waiting_text)
        // The swapping only starts here, once the socket is up, not when the view is added.
        bindTextSwitchTimer()
    }

    /**
     * interval emits tick indexes 0, 1, 2…; timeInterval wraps each one with the elapsed time, and
     * map keeps only the index. takeUntil ends the stream when observeIceConnected emits.
     */
    private fun bindTextSwitchTimer() {
        bind(this,
                Observable.interval(2500L, TimeUnit.MILLISECONDS)
                        .timeInterval()
                        .takeUntil(callSharingRepository.observeIceConnected)
                        .map { it.value.toInt() },
                onNextInput@{
                    // Once connectedToRoom has shown the establishing text, later ticks leave it
                    // in place instead of overwriting it.
                    val text = findViewById<TextView>(R.id.basic_waiting_progress_text).text
                    if (text == string(R.string.grv_call_activity_establishing_call))
                        return@onNextInput

                    // alternate between the two waiting texts on each tick
                    if (it.rem(2) == 0) {
                        findViewById<TextView>(R.id.basic_waiting_progress_text).text = string(R.string.grv_call_activity_progress_notifications_text)
                    } else {
                        findViewById<TextView>(R.id.basic_waiting_progress_text).text = string(R.string.grv_call_activity_progress_waiting_text)
                    }
                })
    }

    override fun ringingStarted() {

    }

    override fun connectedToRoom() {
        findViewById<TextView>(R.id.basic_waiting_progress_text).text = string(R.string.grv_call_activity_establishing_call)
    }

    /**
     * The Messenger button needs both the app and an initialized Facebook SDK. The SMS button
     * depends only on SMS availability.
     */
    override fun viewAdded() {
        findViewById<ImageView>(R.id.call_share_messenger).beVisibleIf(context.messengerAvailable
                && FacebookSdk.isInitialized())
        findViewById<ImageView>(R.id.call_share_sms).beVisibleIf(context.smsAvailable)
        // OR-ing keeps the existing paint flags and only adds the underline.
        findViewById<TextView>(R.id.call_link_text).paintFlags = findViewById<TextView>(R.id.call_link_text).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.basic_waiting_progress_text).text = waitingText
    }

    /**
     * The right margin equals the navigation bar width, so the content clears a bar that sits on
     * the side in landscape.
     */
    override fun arrangeLandscapeLayout() {
        val params = findViewById<RelativeLayout>(R.id.basic_waiting_layout_container).layoutParams as FrameLayout.LayoutParams
        params.rightMargin = context.navigationBarWidth

        findViewById<RelativeLayout>(R.id.basic_waiting_layout_container).apply {
            setPadding(paddingLeft, px(8), paddingRight, paddingBottom)
        }

        findViewById<RelativeLayout>(R.id.grv_basic_waiting_screen_progress_dots_holder).apply {
            setPadding(0, 0, 0, getProgressDotsBottomPadding(context, false, ifFullScreen()))
        }

        if (context.smallerScreens) {
            val centerHolder = findViewById<RelativeLayout>(R.id.basic_waiting_layout_center_holder)
            // The shift is relative to the current y, so two landscape passes in a row move the
            // holder up twice. The portrait pass resets y to 0.
            centerHolder.y = centerHolder.y - px(48)
        }
    }

    /**
     * Reverses every landscape change: zero right margin, larger top padding, portrait dots
     * padding and y reset.
     */
    override fun arrangePortraitLayout() {
        (findViewById<RelativeLayout>(R.id.basic_waiting_layout_container).layoutParams as FrameLayout.LayoutParams).rightMargin = 0

        findViewById<RelativeLayout>(R.id.basic_waiting_layout_container).apply {
            setPadding(paddingLeft, px(48), paddingRight, paddingBottom)
        }

        findViewById<RelativeLayout>(R.id.grv_basic_waiting_screen_progress_dots_holder).apply {
            setPadding(0, 0, 0, getProgressDotsBottomPadding(context, true, ifFullScreen()))
        }

        findViewById<RelativeLayout>(R.id.basic_waiting_layout_center_holder).y = 0f
    }

    /**
     * The shared link comes from the parent fragment, not from callCode.
     */
    private fun getCallLink(): String {
        return mParentFragment.getShareableLink()
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.call_share_code_button).setOnClickListener {
            mParentFragment.shareCallCode()
        }

        findViewById<ImageView>(R.id.call_copy_to_clipboard).setOnClickListener {
            context.copyToClipboard(getCallLink())
        }

        // The SMS and Messenger shares tell the repository that sharing is in front. Copying and
        // the share-code button do not.
        findViewById<ImageView>(R.id.call_share_sms).setOnClickListener {
            context.sendSms(getCallLink())
            callSharingRepository.notifySharingInFront(true)
        }

        findViewById<ImageView>(R.id.call_share_messenger).setOnClickListener {
            // If the fragment has no activity the Messenger share is skipped, but sharing is still
            // reported as in front below.
            mParentFragment.activity?.let {
                it.shareViaMessenger(getCallLink())
            }
            callSharingRepository.notifySharingInFront(true)
        }
    }

    /**
     * Must be called before any share button can react, since the listeners are attached only
     * here. The center holder is shown only when isOurApp returns true.
     */
    fun setParentFragment(parentFragment: CallContainerFragment) {
        mParentFragment = parentFragment

        findViewById<RelativeLayout>(R.id.basic_waiting_layout_center_holder).beVisibleIf(mParentFragment.isOurApp())
        initListeners()
    }
}
