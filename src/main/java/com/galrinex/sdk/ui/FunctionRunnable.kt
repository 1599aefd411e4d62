/*
 * Adapts a Kotlin function to Runnable, discarding its result.
 */
package com.galrinex.sdk.ui

internal class FunctionRunnable(private val function: () -> Any): Runnable {
    override fun run() {
        function()
    }
}
