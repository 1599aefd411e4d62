/*
 * An RxJava error handler that logs each throwable at error level through Timber.
 */
package com.galrinex.sdk.ui

import rx.functions.Action1

import timber.log.Timber

object TimberErrorAction : Action1<Throwable> {

    override fun call(t: Throwable) {
        Timber.e(t)
    }
}
