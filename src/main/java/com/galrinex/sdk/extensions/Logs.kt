package com.galrinex.sdk.extensions

/*
 * Plain-call forms of the logging extensions of String.kt and Throwable.kt. They live in a
 * file of their own: beside the extensions they would clash on the JVM.
 */

internal fun logCs(message: String) = message.logCs()

internal fun logCs(throwable: Throwable) = throwable.logCs()

internal fun logDebug(message: String) = message.logDebug()

internal fun logError(message: String) = message.logError()
