package com.galrinex.sdk.model.connection

/**
 * channelIdentifier is the code joined; directCode is the name without "@" for a direct code, else
 * null.
 */
data class CallConnectionParameters(
    val channelIdentifier: String,
    val directCode: String?
)
