package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import rx.Observable
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

/**
 * A [FrameLayout] whose subscriptions live as long as it stays attached to a window.
 */
open class RxLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val subscriptions = CompositeSubscription()

    /**
     * Subscribes to [observable] and hands each value to [onNext] on the main thread, through
     * [view]'s message queue. Errors are only logged. The subscription ends when this layout is
     * detached.
     */
    fun <T> bind(view: View, observable: Observable<T>, onNext: (T) -> Unit) {
        subscriptions.add(observable.subscribe(Action1<T> { value -> view.post { onNext(value) } }, CallFailureLogger))
    }

    override fun onDetachedFromWindow() {
        // clear() keeps the composite usable, so a later bind still subscribes.
        subscriptions.clear()
        super.onDetachedFromWindow()
    }
}
