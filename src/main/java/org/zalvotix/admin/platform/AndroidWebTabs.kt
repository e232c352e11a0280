/*
 * Opens web pages as terminal sessions backed by AndroidWebPage, and reports through its companion
 * whether WebView multi-profile is supported.
 */
package org.zalvotix.admin.platform

import android.content.Context
import androidx.webkit.WebViewFeature

class AndroidWebTabs(private val context: Context) : WebTabs {
    /**
     * Packs the arguments into a WebOpen, taking the same path as the other overload.
     */
    override fun open(title: String, url: String, beforeLoad: String?): TerminalSession =
        AndroidWebPage(context, WebOpen(title, url, beforeLoad))
    override fun open(o: WebOpen): TerminalSession =
        AndroidWebPage(context, o)

    override val available: Boolean = true
    override val linksInPages: Boolean = true
    override val linksInTabs: Boolean = true

    companion object {
        /**
         * True once the WebView runtime ships MULTI_PROFILE support.
         */
        fun profilesSupported(): Boolean = try {
            // Any Throwable here counts as unsupported.
            WebViewFeature.isFeatureSupported("MULTI_PROFILE")
        } catch (_: Throwable) {
            false
        }
    }
}
