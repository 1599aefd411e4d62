/*
 * Single-method callback that receives one message as a raw string.
 */
package com.galrinex.sdk.interfaces

interface OnMessageCallback {

    fun onMessage(message: String)
}
