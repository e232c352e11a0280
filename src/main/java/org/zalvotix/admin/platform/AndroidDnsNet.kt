package org.zalvotix.admin.platform

import android.content.Context
import android.net.ConnectivityManager

/**
 * android: supply the system resolvers from the active network's dnsServers.
 */
class AndroidDnsNet(private val context: Context) : JvmDnsBase() {

    /**
     * Any failure yields an empty list rather than an exception.
     */
    override fun systemResolvers(): List<String> = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        // Null when there is no active network, which gives an empty list.
        val lp = active?.let { cm.getLinkProperties(it) }
        (lp?.dnsServers ?: emptyList())
            // strip IPv6 zone/scope (%wlan0) so the literal parses
            .mapNotNull { it.hostAddress?.substringBefore('%') }
            .take(3)     // at most three resolvers
    } catch (_: Exception) {
        emptyList()
    }
}
