/*
 * An RxJava error handler that logs each throwable it receives through logCs.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.extensions.logCs

import rx.functions.Action1

object CallFailureLogger : Action1<Throwable> {

    override fun call(t: Throwable) {
        t.logCs()
    }
}
