package org.zalvotix.admin.platform

import android.content.Context

import org.zalvotix.admin.hetzner.HetznerSignIn
import org.zalvotix.admin.hetzner.HetznerTokenFlow

// SIGN IN WITH HETZNER — Android. One real WebView per tab on its own
// cookie profile. See HetznerTokenFlow.

/** Android's Hetzner sign-in; opens only https pages, and only where
 *  WebView profiles are supported. */
class AndroidHetznerSignIn(private val context: Context) : HetznerSignIn {
    /**
     * When false, open always returns null.
     */
    override val available: Boolean get() = AndroidWebTabs.profilesSupported()
    override fun open(url: String, flow: HetznerTokenFlow, inspect: Boolean): TerminalSession? =
        if (available && url.startsWith("https://")) {
            AndroidHetznerPage(context, url, flow, inspect)
        } else {
            null
        }
}
