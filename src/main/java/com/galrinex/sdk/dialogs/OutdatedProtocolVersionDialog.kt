/*
 * Builds and shows an update prompt as soon as an instance is constructed, and reports the user's
 * decision to the caller as a DialogInterface button constant.
 */
package com.galrinex.sdk.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.galrinex.sdk.R

/**
 * Creating the object is what displays the dialog, so callers need not keep the reference; the
 * callback receives BUTTON_POSITIVE for update and BUTTON_NEGATIVE for ignore or cancel.
 */
class OutdatedProtocolVersionDialog(context: Context, callback: (result: Int) -> Unit) {
  init {

    // The chosen button is reported to the callback; cancelling counts as ignoring
    AlertDialog.Builder(context, R.style.GrvMaterialAppCompatDialog)
        .setTitle(R.string.grv_please_update)
        .setMessage(R.string.grv_outdated_protocol_version_description)
        .setOnCancelListener { callback(DialogInterface.BUTTON_NEGATIVE) }
        .setNegativeButton(R.string.grv_ignore) { _, which -> callback(which) }
        .setPositiveButton(R.string.grv_update) { _, which -> callback(which) }
        .show().setCanceledOnTouchOutside(true)

  }
}
