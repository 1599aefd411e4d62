/*
 * Immutable value pair of a name and a contact string.
 */
package com.galrinex.sdk.model

data class From (
    val name: String,
    val contact: String
)
