/*
 * Adds view helpers for visibility, fades, dp conversion and string lookup, plus an Rx stream of
 * an EditText's text after each edit. The toggles differ in their false case: invisible keeps
 * layout space, while gone drops it.
 */
package com.galrinex.sdk.extensions

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import androidx.annotation.IdRes
import androidx.annotation.StringRes

import rx.Observable
import rx.subscriptions.Subscriptions

/**
 * Throws if the id is missing or not an EditText; returns the watcher it adds.
 */
private fun View.afterTextChanged(id: Int, action: (String) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(text: Editable) = action(text.toString())
    }.also { findViewById<EditText>(id).addTextChangedListener(it) }

/**
 * Every subscription adds its own watcher, removed when it unsubscribes; the stream never completes.
 */
internal fun View.afterTextChangedEvent(@IdRes id: Int): Observable<String> = Observable.create { subscriber ->
    val watcher = afterTextChanged(id) { text -> subscriber.onNext(text) }
    // The EditText is looked up by id again at unsubscribe, so removal acts on whichever view
    // holds that id at that time.
    subscriber.add(Subscriptions.create { findViewById<EditText>(id).removeTextChangedListener(watcher) })
}

internal val View.isVisible get() = visibility == View.VISIBLE

internal val View.isGone get() = visibility == View.GONE

internal fun View.beVisible() {
    visibility = View.VISIBLE
}

internal fun View.beInvisible() {
    visibility = View.INVISIBLE
}

internal fun View.beGone() {
    visibility = View.GONE
}

/**
 * True makes the view invisible but still taking space; false makes it visible.
 */
internal fun View.beInvisibleIf(condition: Boolean) = if (condition) beInvisible() else beVisible()

internal fun View.beVisibleIf(condition: Boolean) = if (condition) beVisible() else beGone()

/**
 * Inverts to beVisibleIf, so true gives GONE and false gives VISIBLE.
 */
internal fun View.beGoneIf(condition: Boolean) = beVisibleIf(!condition)

internal fun View.px(dp: Int) = context.px(dp)


internal fun View.string(@StringRes resId: Int) = resources.getString(resId)

/**
 * The dimmed state is 0.25 alpha rather than zero, so the view stays faintly shown.
 */
internal fun View.beOpaqueIf(condition: Boolean) { alpha = if (condition) 1f else 0.25f }

internal fun View.fadeIn() {
    beVisible()
    // The view is made visible first, so one left INVISIBLE by fadeOut can be seen while its alpha
    // rises to 1.
    animate().apply { alpha(1f) }
}

internal fun View.fadeOut() {
    // INVISIBLE is applied only when the fade ends, so the view stays visible until its alpha
    // reaches 0.
    animate().apply { alpha(0f) }.withEndAction { beInvisible() }
}

internal fun View.fadeInIf(condition: Boolean) {
    if (condition) fadeIn() else fadeOut()
}
