/*
 * Implements a mutable, no-argument property reference bound to one container fragment: get and
 * set cast the stored receiver and read or write its callFragment, while name, owner and signature
 * describe that property to Kotlin reflection.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.fragments.CallFragment
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to the callFragment property of a CallContainerFragment.
internal class CallFragmentReference(fragment: CallContainerFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as CallContainerFragment).callFragment
    }

    /**
     * A value that isn't a CallFragment, including null, makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CallContainerFragment).callFragment = value as CallFragment
    }

    override val name: String
        get() = "callFragment"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CallContainerFragment::class.java)
    }

    override fun getSignature(): String {
        return "getCallFragment\$sdk_release()Lcom/galrinex/sdk/fragments/CallFragment;"
    }
}
