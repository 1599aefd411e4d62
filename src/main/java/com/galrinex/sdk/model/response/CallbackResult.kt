/*
 * Immutable callback record whose token and both codes may be null.
 */
package com.galrinex.sdk.model.response

internal data class CallbackResult(
    val reportCallToken: String?,
    val type: String,
    val partyOrder: Int,
    val code: String?,
    val directCode: String?
)
