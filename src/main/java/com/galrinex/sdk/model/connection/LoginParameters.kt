/*
 * Carries what sendSocketLogin sends: client id, app version and call id.
 */
package com.galrinex.sdk.model.connection

data class LoginParameters(
    val clientId: String?,
    val appVersion: String?,
    val callId: Int
)
