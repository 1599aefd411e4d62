/*
 * Pairs a layout id with a callback that populates a view.
 */
package com.galrinex.sdk.ui

import android.view.View

data class ListItem(val layoutId: Int, val show: (View) -> Unit)
