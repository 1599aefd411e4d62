/*
 * Fetches the callee's user record with a blocking OkHttp GET, parses it into a DirectUser with
 * Gson and hands it to a UI thread runnable. Because execute blocks, run belongs off the main
 * thread.
 */
package com.galrinex.sdk.fragments

import com.google.gson.Gson
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.model.DirectUser
import com.galrinex.sdk.model.addPath
import com.galrinex.sdk.model.userUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class CallFragmentSetupCalleeBrandingRunnable(val fragment: CallFragment, private val username: String) : Runnable {

    override fun run() {
        try {
            val request = Request.Builder().url(addPath(userUrl(), username)).build()
            val response = OkHttpClient().newCall(request).execute()
            // A null body throws on the !! and, like network and parse errors, ends in the catch.
            val user = Gson().fromJson(response.body()!!.string(), DirectUser::class.java)
            // Results that arrive after the parent fragment is destroyed are dropped.
            if (!fragment.parentFragment.isDestroyed) {
                fragment.activity?.runOnUiThread(CallFragmentSetupCalleeBrandingUiRunnable(this, user))
            }
        } catch (e: Exception) {
            // Any failure is only logged and the UI is not updated.
            e.logCs()
        }
    }
}
