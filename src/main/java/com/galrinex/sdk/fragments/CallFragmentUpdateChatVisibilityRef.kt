/*
 * Mutable property reference bound to one CallFragment that gets and sets its chatView. Name,
 * owner and getter signature identify that property for reflection. The set method casts its
 * argument to ChatView, so null or any other type fails.
 */
package com.galrinex.sdk.fragments

import com.galrinex.sdk.ui.ChatView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CallFragmentUpdateChatVisibilityRef(fragment: CallFragment) : MutablePropertyReference0(fragment) {
    override fun get() = (receiver as CallFragment).chatView

    override fun set(value: Any?) {
        (receiver as CallFragment).chatView = value as ChatView
    }

    override val name: String
        get() = "chatView"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CallFragment::class.java)

    override fun getSignature(): String = "getChatView()Lcom/galrinex/sdk/ui/ChatView;"
}
