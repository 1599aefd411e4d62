package com.galrinex.sdk.ui

import rx.functions.Action1

/**
 * Error handler that ignores any error it receives.
 */
private object IgnoreSendError: Action1<Throwable> {
    /**
     * Empty body, so every error, including a null Throwable, is dropped.
     */
    override fun call(e: Throwable?) {
    }
}
