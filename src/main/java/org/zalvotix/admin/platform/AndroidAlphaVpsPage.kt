package org.zalvotix.admin.platform

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.ProfileStore
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.zalvotix.admin.alphavps.AlphaVps
import org.zalvotix.admin.alphavps.AlphaVpsView

/**
 * One embedded AlphaVPS panel, backed by an Android WebView in its own named profile.
 * Closing the page discards all state and then deletes that profile.
 */
internal class AndroidAlphaVpsPage(
    private val ctx: Context,
    private var url: String,           // the https URL this page opened on (or was last sent to)
) : AlphaVpsView {
    /**
     * Every page uses this one fixed profile name, and wipe() clears and deletes the profile by
     * this name.
     */
    private val profile = "lp_alphavps_window"
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read from caller threads, written on the main thread, so kept volatile.
     */
    @Volatile private var web: WebView? = null

    @Volatile private var busy = false

    @Volatile private var seen: String? = null  // last URL the page reported

    @Volatile private var closed = false

    override val address: String? get() = seen

    override val loading: Boolean get() = busy

    // —————— control surface ———————————————————————————————————————————————————————————————————

    private fun trusted() = AlphaVps.trustedHost(seen)

    override fun runForResult(js: String, then: (String?) -> Unit): Boolean {
        val w = web
        // Returning false means `then` is never called. Returning true means it is called once
        // later, with null if the re-check fails.
        if (closed || w == null || !trusted()) return false
        handler.post {
            // re-check on the UI thread against the page's own url:
            // a load issued between dispatch and here must not see the script run against a foreign page.
            val target = web
            if (target != null && !closed && AlphaVps.trustedHost(target.url)) {
                target.evaluateJavascript(js) { then(it) }
            } else {
                then(null)
            }
        }
        return true
    }

    override fun load(url: String) {
        // Non-https or untrusted URLs are dropped without notice. The stored url is what the first
        // layout load uses if the view isn't built yet.
        if (closed || !url.startsWith("https://") || !AlphaVps.trustedHost(url)) return
        this.url = url
        // Before build() runs, web is null and nothing loads here; the layout listener loads the
        // stored url instead.
        handler.post { web?.loadUrl(url) }
    }

    // —————— content() ———————————————————————————————————————————————————————————————————————

    /**
     * build the WebView in this window's own profile, hardened: no file or content access,
     * no mixed content, no popups, no saved form data.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun build(): View = WebView(ctx).apply {
        // named profile: own cookie jar and storage, apart from other web views
        runCatching { WebViewCompat.setProfile(this, profile) }

        setBackgroundColor(android.graphics.Color.WHITE)
        importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_YES
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            saveFormData = false
        }

        runCatching { CookieManager.getInstance().setAcceptThirdPartyCookies(this, true) }

        // drop the WebView markers ("; wv" and "Version/x.y") from the user agent
        runCatching {
            // For example, "...; wv) ... Version/x.y Chrome/..." becomes "...) ... Chrome/...".
            settings.userAgentString = settings.userAgentString
                .replace("; wv)", ")")
                .replace(Regex("Version/[\\d.]+ "), "")
        }

        // no algorithmic darkening: show the panel's colours as-is
        runCatching {
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.ALGORITHMIC_DARKENING))
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
        }

        // track loading state and the current URL; refuse non-https navigation and bad certificates
        webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation. Only the scheme is checked here; host trust
            // is checked in load() and runForResult().
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean =
                !r.url.toString().startsWith("https://")     // only https navigation
            override fun onPageStarted(v: WebView, u: String?, f: Bitmap?) { busy = true; seen = u }
            // onPageFinished can pass a null url, so the view's own url is the fallback.
            override fun onPageFinished(v: WebView, u: String?) { busy = false; seen = u ?: v.url }
            override fun doUpdateVisitedHistory(v: WebView, u: String?, isReload: Boolean) { seen = u ?: v.url }
            // A certificate error always cancels the load; it never proceeds.
            override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) = h.cancel()
        }

        // Set before the first load, so the web === v check in the layout listener passes for this
        // view.
        web = this

        // start the first load once the view has been laid out with a real size
        addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
            override fun onLayoutChange(v: android.view.View, l: Int, t: Int, r: Int, b: Int,
                                        oL: Int, oT: Int, oR: Int, oB: Int) {
                // The listener removes itself, so the first load happens once, on the first layout
                // with a non-zero size.
                if (v.width > 0 && v.height > 0) {
                    v.removeOnLayoutChangeListener(this)
                    // Skips the load if the page was closed or this view is no longer the current
                    // one.
                    if (!closed && web === v) (v as WebView).loadUrl(this@AndroidAlphaVpsPage.url)
                }
            }
        })
    }

    override fun back(): Boolean {
        // Calls the WebView directly without posting, so it must be called on the main thread.
        val w = web ?: return false
        return if (w.canGoBack()) { w.goBack(); true } else false
    }

    override fun reload() { handler.post { web?.reload() } }

    override fun close() {
        if (closed) return
        closed = true
        // Pending loads and scripts are dropped, and their `then` callbacks never run.
        handler.removeCallbacksAndMessages(null)
        // wipe on the main thread, where the WebView lives
        handler.post { wipe() }
    }

    /** drop every byte of window state: drive the WebView to about:blank, clear its data and
     *  the profile's cookies and storage, detach and destroy() it — and only THEN delete the
     *  profile it was built from. */
    private fun wipe() {
        // Cleared first, so anything that runs later sees no view.
        val w = web.also { web = null }
        if (w != null) {
            runCatching { w.stopLoading() }
            runCatching { w.loadUrl("about:blank") }
            runCatching { w.clearHistory(); w.clearCache(true); w.clearFormData() }
            runCatching {
                val p = ProfileStore.getInstance().getProfile(profile)
                p?.cookieManager?.removeAllCookies(null)
                p?.cookieManager?.flush()
                p?.webStorage?.deleteAllData()
            }
            // detach from its parent before destroy()
            runCatching { (w.parent as? ViewGroup)?.removeView(w); w.destroy() }
        }
        // Runs even when no view was built, so the named profile is always deleted.
        runCatching { ProfileStore.getInstance().deleteProfile(profile) }
    }

    // —————— content() ———————————————————————————————————————————————————————————————————————

    @Composable
    override fun Content(modifier: Modifier, density: Float) {
        // The factory hands back the same WebView after detaching it, so page state survives
        // recomposition.
        Box(modifier) {
            // reuse the one WebView: detach it from its old parent instead of building another
            AndroidView(
                factory = {
                    (web?.also { (it.parent as? ViewGroup)?.removeView(it) })
                        ?: build()
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
