package com.galrinex.sdk.extensions

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.galrinex.sdk.R

/**
 * Shows alert dialog with a single [positiveText] button,
 * where [positiveAction] will be executed when user will tap the positive button
 */
fun Context.showAlertDialogSimple(@StringRes title: Int, @StringRes message: Int,
										  @StringRes positiveText: Int = R.string.grv_ok, positiveAction: () -> Unit) {
	// Back press or an outside tap closes the dialog without running positiveAction. The action
	// runs before the dialog is dismissed.
	AlertDialog.Builder(this, R.style.GrvMaterialAppCompatDialog)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveText) { dialog, _ ->
			positiveAction()
			dialog.dismiss()
		}
		.show()
}
