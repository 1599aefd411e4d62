/*
 * Singleton factory; each invocation returns a new CallActivityRepository instance.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.model.CallActivityRepository

object CallActivityRepositoryFactory: () -> CallActivityRepository {
    override fun invoke() = CallActivityRepository()
}
