/*
 * Extension properties and functions on Context that read dimension resources, fetch system
 * services, classify screen size and orientation, measure the system bars, and launch clipboard,
 * sharing, SMS and toast UI. Screen geometry is recomputed from the default display on every
 * access. The navigation bar checks compare realScreenSize with usableScreenSize and treat the gap
 * between the full panel and the area available to the app as the bar. Service getters cast
 * getSystemService results directly, so they assume each service exists. setupSpeakerphone relies
 * on isHeadsetConnected to pick the audio route.
 */
package com.galrinex.sdk.extensions

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.galrinex.sdk.R
import kotlin.math.min

/**
 * The same text serves as both the clip label and its content, and a confirmation toast follows
 * once the clip is set.
 */
fun Context.copyToClipboard(text: CharSequence) {
  clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text))
  toast(getString(R.string.grv_call_activity_copy_to_clipboard))
}

/**
 * Each dimension getter rereads its resource on every call and returns it already converted to
 * pixels for the current display density.
 */
val Context.activityMargin: Float get() = resources.getDimension(R.dimen.grv_activity_margin)

val Context.biggerMargin: Float get() = resources.getDimension(R.dimen.grv_bigger_margin)

val Context.buttonSize: Float get() = resources.getDimension(R.dimen.grv_button_size)

/**
 * Conversion to Int truncates toward zero, so a height of 47.9px becomes 47.
 */
val Context.callStripeSize: Int get() = resources.getDimension(R.dimen.grv_multiparty_stripe_height).toInt()

val Context.clipboardManager: ClipboardManager get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

val Context.connectivityManager: ConnectivityManager get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

val Context.controlbarButtonSize: Float get() = resources.getDimension(R.dimen.grv_controlbar_button_size)

val Context.controlbarHeight: Float get() = resources.getDimension(R.dimen.grv_controlbar_height)

val Context.inputMethodManager: InputMethodManager get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

/**
 * If resources or the configuration is null, the safe-call chain compares null with the constant
 * and yields false instead of throwing.
 */
val Context.landscape: Boolean get() = resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * The screen layout is masked down to its size bits before the comparison, so other flags packed
 * into the same field cannot change the result.
 */
val Context.largeScreen: Boolean get() =
  resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK) ==
      Configuration.SCREENLAYOUT_SIZE_LARGE

/**
 * True for the large and xlarge size classes; the small and normal classes are covered by
 * smallerScreens instead.
 */
val Context.largerScreens: Boolean get() = largeScreen || xlargeScreen

/**
 * The package lookup runs again on every read, so the value reflects the current install state.
 */
val Context.messengerAvailable: Boolean get() = isMessengerInstalled()

/**
 * @return current display's [DisplayMetrics]
 */
val Context.metrics: DisplayMetrics
  get() {
    val displayMetrics = DisplayMetrics()

    // getMetrics fills the new object in place with the default display's values at the moment of
    // the call.
    windowManager.defaultDisplay.getMetrics(displayMetrics)

    return displayMetrics
  }

/**
 * Check whether navigation bar is presented on the bottom of the screen.
 * @return **true** is navigation bar is presented, **false** - otherwise
 */
val Context.navigationBarBottom: Boolean get() = usableScreenSize.y < realScreenSize.y

/**
 * Only a bottom bar counts here; a bar on the right yields 0 and is reported by navigationBarWidth
 * instead.
 */
val Context.navigationBarHeight: Int get() = if (navigationBarBottom) navigationBarSize.y else 0

/**
 * Check whether navigation bar is presented on the right of the screen.
 * @return **true** is navigation bar is presented, **false** - otherwise
 */
val Context.navigationBarRight: Boolean get() = usableScreenSize.x < realScreenSize.x

/**
 * Return navigation bar size in pixels if it's placed on the bottom or on the right side of the screen.
 * {@link Point#x} will be filled if navigation bar is placed vertically (right side)
 * {@link Point#y} will be filled if navigation bar is placed horizontally (bottom side)
 * @return navigation bar size
 */
val Context.navigationBarSize: Point
  get() = when {
    // The right-side check wins when both axes differ. Example: a real size of 2280x1080 and a
    // usable size of 2154x1080 give Point(126, 1080).
    navigationBarRight -> Point(realScreenSize.x - usableScreenSize.x, usableScreenSize.y)
    // Example: a real size of 1080x2340 and a usable size of 1080x2214 give Point(1080, 126).
    navigationBarBottom -> Point(usableScreenSize.x, realScreenSize.y - usableScreenSize.y)
    else -> Point()
  }

val Context.navigationBarWidth: Int get() = if (navigationBarRight) navigationBarSize.x else 0

val Context.normalMargin: Float get() = resources.getDimension(R.dimen.grv_normal_margin)

val Context.normalScreen: Boolean get() =
  resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK) ==
      Configuration.SCREENLAYOUT_SIZE_NORMAL

val Context.notificationManager: NotificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * Returns orientation as integer
 * ORIENTATION_PORTRAIT - portrait
 * ORIENTATION_LANDSCAPE - otherwise
 */
val Context.orientationInt: Int get() = if (portrait) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE

/**
 * This returns false for every non-portrait value, including an undefined orientation, which
 * orientationInt maps to landscape.
 */
val Context.portrait: Boolean get() = resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT

/**
 * @return real screen size (point x = width (horizontal axis), point y = height (vertical axis))
 */
val Context.realScreenSize: Point
  get() {
    val display = windowManager.defaultDisplay
    val realSize = Point()

    // getRealSize reports the full panel including system decorations, unlike getSize in
    // usableScreenSize, and the navigation bar checks rely on that difference.
    display.getRealSize(realSize)

    return realSize
  }

val Context.smallMargin: Float get() = resources.getDimension(R.dimen.grv_small_margin)

val Context.smallScreen: Boolean get() =
  resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL

val Context.smallerScreens: Boolean get() = smallScreen || normalScreen

val Context.smsAvailable: Boolean get() = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

val Context.statusBarHeight: Int
  get() {
    // The platform's own dimen is looked up by name, and an identifier of 0 means it was not
    // found, so the height falls back to 0.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
  }

/**
 * @return smallest width of screen in density independent pixels
 */
val Context.swWidth: Int
  get() {
    val displayMetrics = metrics
    val dpHeight = displayMetrics.heightPixels / displayMetrics.density

    // Both sides are converted to dp and the smaller one is kept, so the result does not depend on
    // rotation. Example: 1080x2340 at density 2.75 gives min(392.7, 850.9), which becomes 392.
    return min(displayMetrics.widthPixels / displayMetrics.density, dpHeight).toInt()
  }

val Context.tinyMargin: Float get() = resources.getDimension(R.dimen.grv_tiny_margin)

/**
 * @return current display's usable screen size (point x = width (horizontal axis), point y = height (vertical axis))
 */
val Context.usableScreenSize: Point
  get() {
    val display = windowManager.defaultDisplay
    val size = Point()

    // getSize excludes the area taken by system decorations, so this can be smaller than
    // realScreenSize.
    display.getSize(size)

    return size
  }

val Context.windowManager: WindowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

val Context.xlargeScreen: Boolean get() =
  resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK) ==
      Configuration.SCREENLAYOUT_SIZE_XLARGE

fun Context.isHeadsetConnected(): Boolean {
  val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
  val adapter = BluetoothAdapter.getDefaultAdapter()

  // Because && binds tighter than ||, a wired headset decides the result on its own, and Bluetooth
  // is checked only when a default adapter exists.
  return audioManager.isWiredHeadsetOn || adapter != null &&
      adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
}

val Context.isLTRLayout: Boolean get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR

@Suppress("BooleanLiteralArgument")
fun Context.isMessengerInstalled(): Boolean {
  return try {
    // A NameNotFoundException means the package is not installed and becomes false; any other
    // exception still propagates.
    packageManager.getPackageInfo("com.facebook.orca", 0)

    true
  } catch (e: PackageManager.NameNotFoundException) {
    false
  }

}

/**
 * Converts [dp] to pixels using the display density.
 */
fun Context.px(dp: Int): Int = (dp * (resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()

@Suppress("DEPRECATION")
fun Context.sendSms(text: String) {
  // From KitKat on, the send intent is pinned to the default SMS app when one is set, and
  // otherwise any text handler may answer it.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    val defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this)
    val smsIntent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "${getString(R.string.grv_call_activity_share_code_sms_text)}\n$text")

    if (defaultSmsPackageName != null) smsIntent.setPackage(defaultSmsPackageName)

    // Checking resolveActivity first means that when no app can handle the intent, nothing happens
    // instead of startActivity throwing.
    if (smsIntent.resolveActivity(packageManager) != null) startActivity(smsIntent)
  } else {
    // On older releases the SMS app is targeted through the legacy MIME type, and the body travels
    // in the sms_body extra.
    val smsIntent = Intent(Intent.ACTION_VIEW)
        .putExtra("sms_body", "${getString(R.string.grv_call_activity_share_code_sms_text)}\n$text")
        .setType("vnd.android-dir/mms-sms")

    if (smsIntent.resolveActivity(packageManager) != null) startActivity(smsIntent)
  }
}

fun Context.setupSpeakerphone() {
  val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

  // The speaker is switched on only when no headset is detected, and it is switched off whenever
  // one is, overriding any earlier setting.
  audioManager.isSpeakerphoneOn = !isHeadsetConnected()
}

fun Activity.shareViaMessenger(url: String) {
  // The URL serves both as the link target and as its visible description, and the title comes
  // from a string resource.
  MessageDialog.show(this, ShareLinkContent.Builder().apply {
    setContentUrl(Uri.parse(url))
    setContentTitle(getString(R.string.grv_call_activity_share_code_messenger_text))
    setContentDescription(url)
  }.build())
}

fun Context.showShareDialog(url: String) {
  // Unlike sendSms, only the bare URL is sent, without the prefix text, and the chooser is left to
  // the system.
  startActivity(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url).setType("text/plain"))
}

fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
  Toast.makeText(this, message, duration).show()
}

/**
 * The resource is resolved to text before the toast is built, and the toast is otherwise the same
 * as the String overload.
 */
fun Context.toast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
  Toast.makeText(this, this.getString(resId), duration).show()
}
