/*
 * Parses strings into OkHttp URLs, flags codes starting with "@", and sends log lines both to
 * Timber and to the debug listener.
 */
package com.galrinex.sdk.extensions

import com.galrinex.sdk.ui.CallContainerFragment

import okhttp3.HttpUrl

/**
 * Throws when the string is not a valid HTTP URL, since parse returns null then.
 */
internal fun String.toUrl() = HttpUrl.parse(this)!!

internal val String.isDirectCode get() = startsWith("@")

internal fun String.logDebug() {
    timber.log.Timber.d(this)
    this.logCs()
}

internal fun String.logError() {
    timber.log.Timber.e(this)
    this.logCs()
}

internal fun String.logCs() {
    (CallContainerFragment.debugListener)?.logMessage(this)
}
