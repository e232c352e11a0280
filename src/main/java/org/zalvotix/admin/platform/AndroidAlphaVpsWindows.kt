package org.zalvotix.admin.platform

import android.content.Context
import org.zalvotix.admin.alphavps.AlphaVpsView
import org.zalvotix.admin.alphavps.AlphaVpsWindows

/** android impl: one sandboxed [AndroidAlphaVpsPage] per window, in its own WebView profile. */
class AndroidAlphaVpsWindows(private val context: Context) : AlphaVpsWindows {

    /** available only where WebView profiles are supported. */
    override val available: Boolean
        get() = AndroidWebTabs.profilesSupported()

    override fun open(url: String): AlphaVpsView? {
        // Only the scheme is checked here. Returns null where WebView profiles are unsupported.
        if (!available || !url.startsWith("https://")) return null
        return AndroidAlphaVpsPage(context, url)
    }
}
