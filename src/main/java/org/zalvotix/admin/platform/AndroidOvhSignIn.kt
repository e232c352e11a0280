package org.zalvotix.admin.platform

import android.content.Context

import org.zalvotix.admin.ovh.OvhSignIn
import org.zalvotix.admin.ovh.OvhSignInFlow

// The Android OVH sign-in: the OVH page runs in a dedicated WebView profile that is
// wiped when the session closes. Available only where WebView profiles are supported.
class AndroidOvhSignIn(private val context: Context) : OvhSignIn {
    override val available: Boolean get() = AndroidWebTabs.profilesSupported()

    override fun open(url: String, flow: OvhSignInFlow, inspect: Boolean): TerminalSession? {
        // Returns null rather than a session when profiles are unsupported.
        if (!available) return null
        // Only https pages are opened.
        if (!url.startsWith("https://")) return null
        return AndroidOvhPage(context, url, flow, inspect)
    }
}
