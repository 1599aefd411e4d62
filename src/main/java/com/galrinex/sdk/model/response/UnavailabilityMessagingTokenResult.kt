/*
 * Wraps one non-null token string, with value equality from the data class.
 */
package com.galrinex.sdk.model.response

internal data class UnavailabilityMessagingTokenResult(val unavailabilityMessagingToken: String)
