/*
 * A Boolean callback whose invoke ignores its argument and does nothing.
 */
package com.galrinex.sdk.ui

object NoOpBooleanCallback : Function1<Boolean, Unit> {

    override fun invoke(p: Boolean) {
    }
}
