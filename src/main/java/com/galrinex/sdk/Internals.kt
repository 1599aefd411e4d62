package com.galrinex.sdk

/**
 * Settings the SDK reads at run time.
 */
object Internals {

    /**
     * Debug runs talk to the -dev hosts.
     */
    fun isDebug(): Boolean = System.getProperty("galrinex.debug") == "true"

    /**
     * host:port of a server on this machine. When set, every endpoint goes there instead of the
     * named hosts, keeping its path.
     */
    var localServer: String? = System.getProperty("galrinex.localServer")

    internal fun endpoint(url: String): String {
        val server = localServer ?: return url
        val scheme = if (url.startsWith("ws")) "ws" else "http"
        return "$scheme://$server/${url.substringAfter("://").substringAfter('/')}"
    }
}
