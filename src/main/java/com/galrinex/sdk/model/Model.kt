/*
 * Gives three UI views typed access to the repository held by their parent fragment.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.TopControlbar
import com.galrinex.sdk.ui.WaitingView

/**
 * Computed on every access, so no value is cached here.
 */
val BottomControlsView.callControlsRepository: ControlsRepository
    get() = mParentFragment.repository

val WaitingView.callSharingRepository: SharingRepository
    get() = mParentFragment.repository

val TopControlbar.callControlsRepository: ControlsRepository
    get() = mParentFragment.repository
