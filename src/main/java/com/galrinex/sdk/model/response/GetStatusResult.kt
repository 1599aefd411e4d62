/*
 * Immutable status record with non-null id, code and integer reconnection timeout.
 */
package com.galrinex.sdk.model.response

internal data class GetStatusResult(
    val id: String,
    val code: String,
    val reconnectionTimeout: Int
)
