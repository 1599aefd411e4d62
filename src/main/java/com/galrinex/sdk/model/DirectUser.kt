/*
 * Immutable user record: a required username plus nullable URLs and boolean flags.
 */
package com.galrinex.sdk.model

data class DirectUser(
    val username: String,
    val subscriptionUrl: String?,
    val logoUrl: String?,
    val backgroundImageUrl: String?,
    val sendCodeWithRing: Boolean?,
    val emailConfirmed: Boolean?
)
