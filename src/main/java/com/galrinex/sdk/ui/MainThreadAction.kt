/*
 * Wraps an Action1 so that each value is posted through the fragment's main and handled there
 * later.
 */
package com.galrinex.sdk.ui

import rx.functions.Action1

class MainThreadAction<T>(
    private val fragment: CallContainerFragment,
    private val onChange: Action1<T>
) : Action1<T> {

    override fun call(t: T) {
        fragment.main.post { onChange.call(t) }
    }
}
