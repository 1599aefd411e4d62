/*
 * Only rotation values 0 and 180 count as acceptable; 90 and 270 fail.
 */
package com.galrinex.sdk.extensions

import android.widget.FrameLayout

internal fun FrameLayout.isRotationOK(rotation: Int): Boolean = rotation == 0 || rotation == 180
