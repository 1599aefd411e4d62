package com.galrinex.sdk.fragments

import com.galrinex.sdk.model.DirectUser

/**
 * Applies the fetched callee on the UI thread: the name, the ring setting, the logo and the
 * background.
 */
internal class CallFragmentSetupCalleeBrandingUiRunnable(
    private val fetchRunnable: CallFragmentSetupCalleeBrandingRunnable,
    private val user: DirectUser
) : Runnable {

    override fun run() {
        fetchRunnable.fragment.parentFragment.userName = user.username
        // A missing flag counts as false.
        fetchRunnable.fragment.parentFragment.sendCodeWithRing = user.sendCodeWithRing == true
        fetchRunnable.fragment.setupCalleeLogo(user.logoUrl)
        fetchRunnable.fragment.setupCalleeBackground(user.backgroundImageUrl)
    }
}
