package com.galrinex.sdk.fragments

import com.galrinex.sdk.model.DirectUser

/**
 * Applies the fetched callee on the UI thread: the name, the ring setting, the logo and the
 * background.
 */
internal class CallFragmentSetupCalleeBrandingUiRunnable(
    private val outer: CallFragmentSetupCalleeBrandingRunnable,
    private val user: DirectUser
) : Runnable {

    override fun run() {
        outer.fragment.parentFragment.userName = user.username
        // A missing flag counts as false.
        outer.fragment.parentFragment.sendCodeWithRing = user.sendCodeWithRing == true
        outer.fragment.setupCalleeLogo(user.logoUrl)
        outer.fragment.setupCalleeBackground(user.backgroundImageUrl)
    }
}
