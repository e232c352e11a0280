package org.zalvotix.admin.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import javax.net.SocketFactory

/**
 * The underlying network, beneath any VPN.
 *
 * A socket pinned to it (Network.socketFactory) does not go through the VPN.
 */
class DirectNetwork(context: Context) {
    /**
     * The application context avoids holding the caller's context for this object's lifetime.
     */
    private val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /** A non-VPN network with internet capability, preferring a validated one;
     * null if there is none or the lookup fails. */
    fun network(): Network? {
        // Any failure in the lookup yields null instead of an exception.
        return try {
            // Networks with null capabilities are dropped. If no candidate is validated, the first
            // unvalidated one is used.
            val candidates = cm!!.allNetworks
                .mapNotNull { n -> cm.getNetworkCapabilities(n)?.let { n to it } }
                .filter { (_, caps) ->
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            (candidates.firstOrNull { (_, caps) ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: candidates.firstOrNull())?.first
        } catch (t: Throwable) { null }
    }

    /** Factory bound to network(), or null without one. */
    fun socketFactory(): SocketFactory? = network()?.socketFactory
}
