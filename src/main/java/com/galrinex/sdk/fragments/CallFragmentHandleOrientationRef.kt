/*
 * Mutable property reference bound to one CallFragment, whose get and set read and write that
 * fragment's dragLayout. Its name, owner and signature describe that property for reflection. The
 * set method casts its argument to DragLayout, so null or any other type fails.
 */
package com.galrinex.sdk.fragments

import com.galrinex.sdk.ui.DragLayout
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CallFragmentHandleOrientationRef(fragment: CallFragment) : MutablePropertyReference0(fragment) {
    override fun get() = (receiver as CallFragment).dragLayout

    override fun set(value: Any?) {
        (receiver as CallFragment).dragLayout = value as DragLayout
    }

    override val name: String
        get() = "dragLayout"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(CallFragment::class.java)

    override fun getSignature(): String = "getDragLayout()Lcom/galrinex/sdk/ui/DragLayout;"
}
