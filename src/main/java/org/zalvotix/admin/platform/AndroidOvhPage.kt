package org.zalvotix.admin.platform

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.ProfileStore
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.zalvotix.admin.ovh.OvhAct
import org.zalvotix.admin.ovh.OvhReport
import org.zalvotix.admin.ovh.OvhSignInFlow
import org.zalvotix.admin.ovh.OvhViewport

// The OVH sign-in page in a WebView with its own profile. The sign-in logic lives
// in OvhSignInFlow; this class only loads the page and runs a tick that probes it
// and carries out the flow's next action.
internal class AndroidOvhPage(
    private val ctx: Context,
    private val url: String,
    private val flow: OvhSignInFlow,
    private val inspect: Boolean,
) : TerminalSession {
    private val profile = "lp_ovh_signin"
    private val handler = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    private var closed = false
    private var inFlight = false

    private fun trusted(w: WebView): Boolean = OvhSignInFlow.trustedHost(w.url)

    private val script: String by lazy {
        AndroidOvhPage::class.java.getResourceAsStream("/ovh-createtoken.js")
            ?.use { it.readBytes().decodeToString() }
            .orEmpty()
    }

    private fun step() {
        val w = web ?: return
        // A tick does nothing while an evaluation is pending, once the flow has finished, or when
        // the page is off a trusted host.
        if (inFlight || flow.finished || !trusted(w)) return
        inFlight = true
        w.evaluateJavascript("typeof __lpOvh==='undefined'?'needs':__lpOvh.probe()") { raw ->
            inFlight = false
            if (closed) return@evaluateJavascript
            // The result comes back JSON-encoded, so the probe's "needs" string arrives with its
            // quotes still on.
            if (raw == "\"needs\"") {
                // The helper is injected only now; the next tick probes it. The host is checked
                // again because the page may have navigated while the probe was pending.
                if (script.isNotEmpty() && trusted(w)) w.evaluateJavascript(script, null)
                return@evaluateJavascript
            }
            // An unparseable report is dropped; the next tick probes again.
            val report = OvhReport.parse(raw) ?: return@evaluateJavascript
            // The host is checked again after parsing, since the callback runs after the page may
            // have changed.
            if (!trusted(w)) return@evaluateJavascript
            act(w, flow.next(report))
        }
    }

    private fun act(w: WebView, a: OvhAct) {
        // act is re-entered from evaluation callbacks, so the closed and host checks repeat on
        // every call.
        if (closed || !trusted(w)) return
        when (a) {
            is OvhAct.Js -> w.evaluateJavascript(a.code, null)
            OvhAct.ReadKeys -> {
                // Held during the read so the tick does not probe while the result is outstanding.
                inFlight = true
                w.evaluateJavascript("__lpOvh.readKeys()") { raw ->
                    inFlight = false
                    act(w, flow.keys(raw))
                }
            }
            OvhAct.ReadHtml -> {
                inFlight = true
                // evaluateJavascript hands the outerHTML back JSON-encoded, as a
                // quoted string.
                w.evaluateJavascript("document.documentElement.outerHTML") { raw ->
                    inFlight = false
                    act(w, flow.html(raw))
                }
            }
            // Nothing to do here; the tick keeps probing until the flow reports finished.
            OvhAct.Wait, OvhAct.Stop -> Unit
        }
    }

    private val tick = object : Runnable {
        // Reschedules itself every 700 ms until closed.
        override fun run() { if (!closed) { step(); handler.postDelayed(this, 700) } }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun build(): View {
        if (inspect) runCatching { WebView.setWebContentsDebuggingEnabled(true) }
        val view = WebView(ctx)
        // A failure to set the profile is ignored and the view still builds.
        runCatching { WebViewCompat.setProfile(view, profile) }
        view.setBackgroundColor(Color.WHITE)
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Never load http content into the https sign-in page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            // The WebView keeps no record of its own of what was typed into forms.
            @Suppress("DEPRECATION") saveFormData = false
        }
        // Third-party cookies are allowed for this sign-in WebView only; its profile
        // is wiped when the session closes.
        runCatching { CookieManager.getInstance().setAcceptThirdPartyCookies(view, true) }
        val w = view
        // Present a regular browser user agent: drop the WebView "; wv)" marker and
        // the "Version/x.y " token, once, when building the view.
        runCatching {
            w.settings.userAgentString =
                w.settings.userAgentString.replace("; wv)", ")").replace(Regex("Version/[\\d.]+ "), "")
        }
        // Keep algorithmic darkening off so the light OVH page is not force-darkened
        // and stays readable.
        runCatching {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(w.settings, false)
            }
        }
        view.webViewClient = object : WebViewClient() {
            // Only https navigations stay in the WebView; any other scheme (deep
            // links, intent schemes) is blocked.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) =
                !r.url.toString().startsWith("https://")
            // A new page load clears inFlight so an evaluation pending on the previous page cannot
            // keep the tick from probing.
            override fun onPageStarted(v: WebView, u: String?, favicon: Bitmap?) { inFlight = false }
            // Pin the page height once the page settles; see fixHeight.
            override fun onPageFinished(v: WebView, u: String?) { fixHeight(v) }
            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) = h.cancel()
        }
        web = view
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int,
                oL: Int, oT: Int, oR: Int, oB: Int,
            ) {
                // Loading waits for a non-zero size so the page first lays out at the view's real
                // dimensions.
                if (v.width <= 0 || v.height <= 0) return
                // Removed right away so the URL is loaded only once.
                v.removeOnLayoutChangeListener(this)
                // Skipped if the session closed or the view was replaced before it got a size.
                if (!closed && web === v) view.loadUrl(url)
            }
        })
        // The first tick comes 900 ms after building, then every 700 ms.
        handler.postDelayed(tick, 900)
        return view
    }

    // OvhViewport is the rule; this only applies its script, several times over,
    // because the page builds in waves.
    private fun fixHeight(w: WebView) {
        // Runs 0, 400, 1500 and 4000 ms after each page finish.
        for (delay in longArrayOf(0, 400, 1500, 4000)) {
            handler.postDelayed({
                val current = web
                // Each delayed run checks again that the session is open, the view is the same one
                // and the URL still applies.
                if (closed || current !== w || !OvhViewport.applies(w.url)) return@postDelayed
                w.evaluateJavascript(OvhViewport.script, null)
            }, delay)
        }
    }

    override fun runForResult(js: String, then: (String) -> Unit): Boolean {
        val w = web ?: return false
        // Returns false without running the script, and without calling then, when there is no
        // view, the session is closed or the host is untrusted.
        if (closed || !trusted(w)) return false
        w.evaluateJavascript(js) { then(it) }
        return true
    }

    override fun back(): Boolean {
        val w = web ?: return false
        return if (w.canGoBack()) { w.goBack(); true } else false
    }

    override fun reload() { web?.reload() }

    // Closing is idempotent: stop the tick and wipe the page on the main thread.
    override fun close() {
        if (closed) return
        closed = true
        // Drops the pending tick and fixHeight runs, so none fires after closing.
        handler.removeCallbacksAndMessages(null)
        handler.post { wipe() }
    }

    // Everything this page wrote leaves with it: the profile's cookies and storage
    // are cleared and the profile deleted, and the view destroyed.
    private fun wipe() {
        val w = web
        // Cleared first so pending callbacks and Content no longer reach this view.
        web = null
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
            runCatching { (w.parent as? ViewGroup)?.removeView(w); w.destroy() }
        }
        // Runs even when no view was ever built.
        runCatching { ProfileStore.getInstance().deleteProfile(profile) }
    }

    @Composable
    override fun Content(modifier: Modifier, fontScale: Float) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    // Reattach the existing WebView, detached from its old parent;
                    // build one only if there is none yet.
                    web?.let { w ->
                        (w.parent as? ViewGroup)?.removeView(w)
                        w
                    } ?: build()
                },
            )
        }
    }
}
