/*
 * Mutable property reference bound to one CallFragment that reads and writes its chatView through
 * get and set. Its name, owner class and getter signature identify that property for reflection.
 * The set method casts to ChatView, so passing null or another type fails.
 */
package com.galrinex.sdk.fragments

import com.galrinex.sdk.ui.ChatView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CallFragmentIsTabletLandscapeRef(fragment: CallFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as CallFragment).chatView
    }

    override fun set(value: Any?) {
        (receiver as CallFragment).chatView = value as ChatView
    }

    override val name: String
        get() = "chatView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CallFragment::class.java)
    }

    override fun getSignature(): String {
        return "getChatView()Lcom/galrinex/sdk/ui/ChatView;"
    }
}
