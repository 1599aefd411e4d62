/*
 * Passes this throwable to CallContainerFragment's debug listener when one is set, and otherwise
 * does nothing.
 */
package com.galrinex.sdk.extensions

import com.galrinex.sdk.ui.CallContainerFragment

internal fun Throwable.logCs() {
    (CallContainerFragment.debugListener)?.logThrowable(this)
}
