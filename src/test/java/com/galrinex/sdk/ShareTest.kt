/*
 * Starts the host as one of the own apps and checks the sharing controls of its waiting view:
 * copying the call link, the system share sheet, a share by SMS, and a Messenger share through the
 * Facebook SDK. Each test first shapes the shadow package manager, because whether the SMS and
 * Messenger buttons show follows what is installed and which device features exist. Started
 * intents are then read back from the activity's shadow, one per click, and compared with the link
 * that startOwnApp builds from the call code.
 */
package com.galrinex.sdk

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import com.facebook.FacebookSdk
import com.galrinex.sdk.model.GRV_EXTRA_IS_GALRINEX_APP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/**
 * Sharing the call from the basic waiting view of the own apps.
 */
class ShareTest : CallTest() {

    /**
     * A getter, so each use reaches the package manager of the application Robolectric sets up for
     * the running test.
     */
    private val packages
        get() = shadowOf(Host.app.packageManager)

    private fun startOwnApp(): String {
        val code = newCode()
        start(code) { putExtra(GRV_EXTRA_IS_GALRINEX_APP, true) }
        // The link every share must carry is this base followed by the call's code.
        return "https://call.sdk.example/$code"
    }

    @Test
    fun copiesAndSharesTheLink() {
        // a phone with an SMS app
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val sms = ComponentName("com.example.sms", "com.example.sms.Compose")
        packages.addActivityIfNotPresent(sms)
        packages.addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val link = startOwnApp()
        val sharing = ArrayList<Boolean>()
        // Every value emitted is recorded; over all three clicks below exactly one true must
        // arrive and no false.
        container.repository.observeSharingScreenInFront.subscribe { sharing.add(it) }

        view<View>(R.id.call_copy_to_clipboard).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The toast confirming the copy must carry the copy string resource.
        assertEquals(activity.getString(R.string.grv_call_activity_copy_to_clipboard), ShadowToast.getTextOfLatestToast())

        view<View>(R.id.call_share_code_button).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so the later read gets the
        // SMS intent rather than this one.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))

        assertTrue(view<View>(R.id.call_share_sms).isShown)
        view<View>(R.id.call_share_sms).performClick()
        val text = shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)
        // The SMS text is the SMS string resource, a newline, then the link.
        assertEquals("${activity.getString(R.string.grv_call_activity_share_code_sms_text)}\n$link", text)
        assertEquals(listOf(true), sharing)
    }

    @Test
    fun messengerHiddenWhenNotInstalled() {
        startOwnApp()
        assertTrue(view<View>(R.id.call_share_code_button).isShown)
        assertFalse(view<View>(R.id.call_share_messenger).isShown)
    }

    @Test
    fun messengerSharesWhenInstalledAndSdkInitialised() {
        installMessenger()
        // The Facebook SDK is given an application id and initialised before the call starts,
        // since the Messenger share goes through it.
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.sdkInitialize(Host.app)
        val link = startOwnApp()

        val messenger = view<View>(R.id.call_share_messenger)
        assertTrue(messenger.isShown)
        messenger.performClick()
        // The Messenger share is started for a result, so it is read from the for-result queue
        // rather than nextStartedActivity.
        val share = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.facebook.orca", share.`package`)
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", share.action)
        assertEquals(link, share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getString("LINK"))
    }

    /**
     * Messenger as the Facebook SDK finds it: its platform activity, and its provider naming the
     * protocol versions it speaks. On an emulator build of a debuggable app the SDK does not check
     * Messenger's signature.
     */
    private fun installMessenger() {
        // The package alone is installed first; the activity and provider below are registered
        // under its name.
        packages.installPackage(PackageInfo().apply { packageName = "com.facebook.orca" })
        val platform = ComponentName("com.facebook.orca", "com.facebook.orca.PlatformActivity")
        packages.addActivityIfNotPresent(platform)
        // The SDK finds Messenger's platform activity through a filter on this action with the
        // default category.
        packages.addIntentFilterForActivity(platform, IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val authority = "com.facebook.orca.provider.PlatformProvider"
        // The provider is listed in the package manager so it resolves by authority, and its
        // instance is registered with the content resolver so queries reach it.
        packages.addOrUpdateProvider(ProviderInfo().apply { this.authority = authority; packageName = "com.facebook.orca"; name = "PlatformProvider" })
        ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
            override fun onCreate() = true
            // Every query, whatever its uri or arguments, returns the same two rows in a single
            // version column.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                    MatrixCursor(arrayOf("version")).apply { addRow(arrayOf(20140204)); addRow(arrayOf(20170417)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        ShadowBuild.setBrand("generic")
        Host.app.applicationInfo.flags = Host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }
}
