package com.galrinex.sdk.extensions

import android.app.Activity
import android.view.View
import android.view.WindowManager

fun Activity.hideKeyboard() {
  val imm = inputMethodManager
  //Find the currently focused view, so we can grab the correct window token from it.
  val view = currentFocus ?: View(this)
  imm.hideSoftInputFromWindow(view.windowToken, 0)

  // Keeps the keyboard hidden when the window regains focus. Throws if the window is null.
  window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
  currentFocus?.clearFocus()
}
