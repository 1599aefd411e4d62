/*
 * Hosts a call screen: it applies a full-screen theme, routes its context through ViewPump, then
 * adds a CallContainerFragment built from the launching intent or reuses the one restored after
 * recreation. Back presses are handed to that fragment.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galrinex.sdk.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class CallActivity : AppCompatActivity() {

    /**
     * Assigned in both branches of onCreate; reading it before then throws.
     */
    internal lateinit var fragment: CallContainerFragment

    private fun transparentStatusBar() {
        // statusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.grv_status_bar_transparent)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Closes the chat if shown, otherwise disconnects; super is never called here, so this method
     * does not finish the activity itself.
     */
    override fun onBackPressed() {
        if (fragment.isChatVisible()) {
            fragment.returnFromChat()
        } else {
            fragment.disconnectWithoutBackgrounding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to the window.
        setTheme(R.style.GrvAppTheme_FullScreen)
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.grv_activity_call)
        // make sure the fragment is created only once
        if (savedInstanceState == null) {
            fragment = CallContainerFragment.getInstance(intent)
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        } else {
            // The system re-adds the saved fragment itself, so only a lookup is needed.
            fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as CallContainerFragment
        }
        transparentStatusBar()
    }
}
