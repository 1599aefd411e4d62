/*
 * Implements a mutable property reference to a CallContainerFragment's callFragmentsAdapter. get
 * and set cast the bound receiver and read or write the adapter directly, while name, owner and
 * signature describe it to Kotlin reflection. set fails on any value that is not a
 * CallFragmentsAdapter.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.adapters.CallFragmentsAdapter

import kotlin.jvm.internal.MutablePropertyReference0

import kotlin.reflect.KDeclarationContainer

class CallFragmentsAdapterProperty(fragment: CallContainerFragment) : MutablePropertyReference0(fragment) {

    override fun get(): Any? = (receiver as CallContainerFragment).callFragmentsAdapter

    override fun set(value: Any?) {
        (receiver as CallContainerFragment).callFragmentsAdapter = value as CallFragmentsAdapter
    }

    override val name: String get() = "callFragmentsAdapter"

    override fun getOwner(): KDeclarationContainer = CallContainerFragment::class

    override fun getSignature() = "getCallFragmentsAdapter()Lcom/galrinex/sdk/adapters/CallFragmentsAdapter;"
}
