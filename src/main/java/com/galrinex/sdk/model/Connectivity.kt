/*
 * Reports the device's network status from the active network's type, returning ONLINE or OFFLINE.
 * UNKNOWN is declared but is never returned by this code.
 */
package com.galrinex.sdk.model

import android.content.Context
import android.net.ConnectivityManager

import com.galrinex.sdk.extensions.connectivityManager

class Connectivity {

    enum class ConnectivityStatus {
        UNKNOWN, ONLINE, OFFLINE
    }

    companion object {

        fun getConnectivityStatus(context: Context): ConnectivityStatus {
            val cm = context.connectivityManager

            // Each branch inside run returns from the function, so a non-null network never
            // reaches the fallback.
            cm.activeNetworkInfo?.run {
                return when (type) {
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_ETHERNET,
                    ConnectivityManager.TYPE_VPN,
                    ConnectivityManager.TYPE_BLUETOOTH -> {
                        ConnectivityStatus.ONLINE
                    }

                    else -> ConnectivityStatus.OFFLINE
                }
            }
            // Reached only when activeNetworkInfo is null, meaning no network is active.
            return ConnectivityStatus.OFFLINE
        }
    }
}
