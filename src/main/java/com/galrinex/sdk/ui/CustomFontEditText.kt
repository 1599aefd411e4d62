package com.galrinex.sdk.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The EditText of the SDK's forms. No custom font is set, so it behaves like AppCompatEditText.
 */
class CustomFontEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
