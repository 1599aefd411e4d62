/*
 * Reads an EditText's contents as a String with surrounding whitespace trimmed.
 */
package com.galrinex.sdk.extensions

import android.widget.EditText

val EditText.value: String get() = text.toString().trim()
