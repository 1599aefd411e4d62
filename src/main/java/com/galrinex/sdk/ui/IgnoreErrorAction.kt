/*
 * An RxJava error handler that discards every throwable it receives.
 */
package com.galrinex.sdk.ui

import rx.functions.Action1

object IgnoreErrorAction : Action1<Throwable> {

    override fun call(t: Throwable) {
    }
}
