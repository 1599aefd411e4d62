/*
 * Implements a mutable property reference to a CallContainerFragment's callFragment. get and set
 * cast the bound receiver and access the property directly, while name, owner and signature
 * describe the property to Kotlin reflection. set fails on any value that is not a CallFragment.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.fragments.CallFragment

import kotlin.jvm.internal.MutablePropertyReference0

import kotlin.reflect.KDeclarationContainer

class CallFragmentProperty(fragment: CallContainerFragment) : MutablePropertyReference0(fragment) {

    override fun get(): Any? = (receiver as CallContainerFragment).callFragment

    override fun set(value: Any?) {
        (receiver as CallContainerFragment).callFragment = value as CallFragment
    }

    override val name: String get() = "callFragment"

    override fun getOwner(): KDeclarationContainer = CallContainerFragment::class

    override fun getSignature() = "getCallFragment${'$'}sdk_release()Lcom/galrinex/sdk/fragments/CallFragment;"
}
