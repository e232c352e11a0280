/*
 * Shows one server page in a WebView inside a SwipeRefreshLayout and exposes it to Compose and the
 * host through TerminalSession. build() creates the view once, wiring navigation policy,
 * certificate pin checks, media permissions and popups, then begin() loads o.url and arms a
 * 25-second watchdog. Load failures go through retryOrFail, which reloads once before fail() sets
 * error, and setting error brings up the error card. One main-looper Handler runs every delayed
 * task: the token poll, the signed-out poll, the SSO clicks, and the stale-script and blank-page
 * probes. close() sets closed, which those tasks check before acting, and clears all pending
 * handler tasks before destroying the view.
 */
package org.zalvotix.admin.platform

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.security.MessageDigest

import org.json.JSONObject
import org.zalvotix.admin.ui.WebErrorCard
import org.zalvotix.admin.web.ResignGate
import org.zalvotix.admin.web.WebPolicy

/**
 * One page: a WebView for a ZalvoTix server, wrapped in a
 * SwipeRefreshLayout that shows the loading indicator.
 */
@SuppressLint("SetJavaScriptEnabled", "RestrictedApi")
internal class AndroidWebPage(
    private val ctx: Context,
    val o: WebOpen,
) : TerminalSession {

    /**
     * Falls back to the whole o.url when WebPolicy.origin returns null; every same-origin test,
     * the document-start script and the permission check compare against this value.
     */
    val server: String = WebPolicy.origin(o.url) ?: o.url

    /**
     * Bound to the main looper, so posted tasks touch the WebView and Compose state on the UI
     * thread; close() clears every task posted here with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Automatic retries since the last begin() or reload(). retryOrFail allows one, so the second
     * failure in a row shows the error.
     */
    private var tries = 0
    /**
     * Set only by close(). Polls, delayed probes and script callbacks test it so they do nothing
     * once the view is gone.
     */
    private var closed = false
    /**
     * Becomes true once the SSO click script reports a click. Nothing here resets it, so
     * auto-clicking stops after the first click that lands for the life of this object.
     */
    private var ssoTried = false
    // Decides when a signed-out page may be reported; reset once the page
    // shows it is signed in.
    private val gate = ResignGate()

    // When the view last left its window or lost focus; 0 while on screen.
    private var awaySince = 0L

    /**
     * Null before build() and after close(); every public method checks it first.
     */
    internal var web: WebView? = null

    /**
     * Kept so that Content can re-host the same layout, and the same loaded page, when its
     * AndroidView is created again.
     */
    private var frame: SwipeRefreshLayout? = null

    /**
     * Compose state: non-null means the load failed and the error card is shown. begin() clears
     * it; fail() sets it.
     */
    var error: String? by mutableStateOf(null)
    /**
     * Starts true; onPageStarted and begin() set it, and onPageFinished and fail() clear it. The
     * probes skip their work while it is true.
     */
    override var loading by mutableStateOf(true)

    /** The sign-in origin the server sends the page to, once seen. */
    internal var authOrigin: String? = null

    /** A load that hangs says so instead of spinning. */
    private val watchdog = Runnable {
        // Posted 25 seconds after each load starts and removed in onPageFinished and fail(), so it
        // acts only on a load that is still running without an error.
        if (loading && error == null) {
            retryOrFail("${host()} is taking too long to answer. Check this device's network or VPN, then try again.")
        }
    }

    /** Reads the page's session token every few seconds and hands it to the host. */
    private val tokenPoll: Runnable = object : Runnable {
        // Starts 5 seconds after build() and reposts itself every 5 seconds until closed is set,
        // whether or not a token was found.
        override fun run() {
            if (closed) return
            // The script answers the stored lp_session value, or an empty string when it is
            // missing or storage throws; WebPolicy.token decides from that raw result whether
            // anything is saved.
            web?.evaluateJavascript("(function(){try{return sessionStorage.getItem('lp_session')||''}catch(e){return ''}})()") { raw ->
                WebPolicy.token(raw)?.let { o.saveToken?.invoke(it) }
            }
            handler.postDelayed(this, 5_000)
        }
    }

    /** Re-checks for a signed-out page every 30 seconds. */
    private val signedOutPoll: Runnable = object : Runnable {
        // Posted only when o.signedOut is set; each run reposts itself, so it stops only when
        // closed is set or close() clears the handler.
        override fun run() {
            if (closed) return
            checkSignedOut()
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * Uses the named profile's cookie store when there is a profile and profiles are supported. If
     * that lookup throws, it uses the default store, so downloads and flushes read the store the
     * page most likely writes to.
     */
    private fun cookies(): CookieManager {
        val name = o.profile
        if (name != null && AndroidWebTabs.profilesSupported()) {
            runCatching { ProfileStore.getInstance().getOrCreateProfile(name).cookieManager }
                .getOrNull()?.let { return it }
        }
        return CookieManager.getInstance()
    }

    private fun host(): String = server.substringAfter("://")

    /** The page, with the error card on top when loading failed. */
    @Composable
    override fun Content(modifier: Modifier, frameRatio: Float) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // The factory runs each time this AndroidView is created. build() runs only the first
            // time; later runs detach the kept layout from its previous parent so it can be added
            // again.
            AndroidView(
                factory = {
                    // Reuse the built view: lift it out of its old parent first.
                    val swipe = frame ?: build()
                    (swipe.parent as? ViewGroup)?.removeView(swipe)
                    swipe
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Read once into a local, because the delegated state property can't be smart-cast.
            val showing = error
            if (showing != null) {
                // Retry goes through begin(), which also resets the retry count. The browser
                // button uses o.inBrowser when set, otherwise o.openOutside.
                WebErrorCard(host = host(), message = showing, retry = { begin() },
                    browser = { (o.inBrowser ?: o.openOutside)(o.url) })
            }
        }
    }

    /**
     * Order matters here: settings, profile, scripts and both clients are set up before begin()
     * makes the first request. web and frame are assigned before begin(), which loads through web.
     */
    private fun build(): SwipeRefreshLayout {
        val view = WebView(ctx)
        // Paired with WebBackground.remove in close().
        WebBackground.add(view)
        // The profile has to be set before the view loads anything. A failure is ignored and the
        // view keeps the default profile.
        o.profile?.takeIf { AndroidWebTabs.profilesSupported() }
            ?.let { runCatching { WebViewCompat.setProfile(view, it) } }

        view.setBackgroundColor(0xFF070B1A.toInt())
        view.settings.apply {
            // JavaScript and DOM storage are needed by the token, SSO and sign-out scripts; file
            // and content URLs are off.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Multiple windows must be on for onCreateWindow below to receive popups; with
            // automatic opening off, window.open needs a user gesture.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = true
            // The stock agent is kept and the app marker appended to it.
            userAgentString = userAgentString + " ZalvoTixApp/0.41.61"
        }
        // Runs before the page's own scripts, only on the server's origin.
        o.beforeLoad?.let { script ->
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The allowed-origin set is just server. When the feature is missing or the call
                // throws, no script is injected.
                runCatching { WebViewCompat.addDocumentStartJavaScript(view, script, setOf(server)) }
            }
        }

        // Only http and https downloads are passed on, together with that URL's cookies from the
        // same store the page uses, so the download request can carry the session.
        view.setDownloadListener { url, agent, disposition, mime, _ ->
            if (url.startsWith("http")) AndroidWebHooks.download?.invoke(
                url, agent, disposition, mime, cookies().getCookie(url))
        }

        view.webViewClient = object : WebViewClient() {

            // Destinations the policy sends out go to a real browser.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                // Main-frame URLs are checked with learnGate before the policy runs, so a redirect
                // to the sign-in origin is judged with authOrigin already known. Returning true
                // cancels the load in this view; false lets it proceed.
                val url = request.url.toString()
                if (request.isForMainFrame) learnGate(url)
                return when (WebPolicy.decide(
                    server = server,
                    url = url,
                    mainFrame = request.isForMainFrame,
                    userTapped = request.hasGesture(),
                    redirect = request.isRedirect,
                    authOrigin = authOrigin,
                    anySite = o.anySite,
                )) {
                    WebPolicy.Action.BROWSER -> {
                        o.openOutside(url)
                        true
                    }
                    else -> false
                }
            }

            // Called for every committed URL, including reloads and script-driven history changes,
            // so the host sees the current address.
            override fun doUpdateVisitedHistory(v: WebView, url: String?, isReload: Boolean) {
                url?.let { o.moved(it) }
            }

            // The spinner comes on for every main-frame load, including reloads and retries.
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                loading = true
                frame?.isRefreshing = true
                url?.let(::learnGate)
            }

            // Cookies are flushed after each finished load so a sign-in survives the process
            // ending.
            override fun onPageFinished(v: WebView, url: String?) {
                cookies().flush()
                loading = false
                frame?.isRefreshing = false
                handler.removeCallbacks(watchdog)

                // On the sign-in page, tick a "remember" checkbox once it shows up.
                if (error == null && authOrigin != null && url != null
                    && WebPolicy.sameOrigin(authOrigin!!, url)
                ) {
                    // The script searches for the first checkbox whose label text matches
                    // "remember" and clicks it only when it is unchecked. A MutationObserver
                    // reruns the search as the page changes, until one click happens or 15 seconds
                    // pass.
                    v.evaluateJavascript(
                        "(function(){try{var done=false;function go(){if(done)return;var c=document.querySelector('input[type=checkbox]');if(!c)return;var l=(c.closest('label')||document.body).innerText||'';if(/remember/i.test(l)){done=true;if(!c.checked)c.click()}}go();var o=new MutationObserver(go);o.observe(document.body,{childList:true,subtree:true});setTimeout(function(){o.disconnect()},15000)}catch(e){}})();",
                        null,
                    )
                }

                // Once a sign-in origin is known, click the login card's SSO
                // button, at most until one click lands.
                if (error == null && authOrigin != null && !ssoTried && url != null
                    && WebPolicy.sameOrigin(server, url)) {
                    // Two attempts, at 2.5 and 6 seconds. Each is skipped once a click has landed
                    // or the page closed. The script answers 0 when lp.noAutoSso is "1" or the
                    // login form or an enabled SSO button is missing, so every finished load on
                    // the server may schedule another pair.
                    for (ms in longArrayOf(2500, 6000)) {
                        handler.postDelayed({
                            if (ssoTried || closed) return@postDelayed
                            v.evaluateJavascript("(function(){try{if(sessionStorage.getItem('lp.noAutoSso')==='1')return 0;var f=document.getElementById('login-form');var b=document.querySelector('.login-card .auth-sso-btn[data-act=\"sso\"]');if(f&&b&&!b.disabled){b.click();return 1}}catch(e){}return 0})()") { r ->
                                if (r?.trim() == "1") ssoTried = true
                            }
                        }, ms)
                    }
                }
                // Extra checks at 3 and 9 seconds after a load, on top of the 30-second poll.
                if (error == null && o.signedOut != null) {
                    for (ms in longArrayOf(3000, 9000)) handler.postDelayed({ checkSignedOut() }, ms)
                }
                // Stale-bundle check: when the page's script list has changed
                // on the server, refetch the scripts and reload once.
                if (error == null && !o.anySite && url != null
                    && WebPolicy.sameOrigin(server, url)) {
                    // Runs 5 seconds after the load, and only if the page has settled without
                    // error and is still on the server origin, since it may have navigated away in
                    // between.
                    handler.postDelayed({
                        if (closed || error != null || loading) return@postDelayed
                        val at = v.url ?: return@postDelayed
                        if (!WebPolicy.sameOrigin(server, at)) return@postDelayed
                        // Same script as checkStale: it skips while media plays, a field has
                        // focus, or a stale reload ran in the last 600000 ms (10 minutes).
                        // Otherwise it refetches the HTML and, if any script src is new, refetches
                        // the origin's .js resources uncached and reloads.
                        v.evaluateJavascript(
                            "(function(){try{if([].some.call(document.querySelectorAll('video,audio'),function(m){return !m.paused&&!m.ended}))return 0;var a=document.activeElement;if(a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(a.tagName)))return 0;var k='lp.staleReload';try{if(Date.now()-(+sessionStorage.getItem(k)||0)<600000)return 0}catch(e){return 0}var have={};[].forEach.call(document.scripts,function(x){var v=x.getAttribute('src');if(v)have[v]=1});fetch(location.href.split('#')[0],{cache:'reload',credentials:'include'}).then(function(r){return r.ok&&/html/i.test(r.headers.get('content-type')||'')?r.text():null}).then(function(t){if(!t)return;var d=new DOMParser().parseFromString(t,'text/html');var miss=[].filter.call(d.querySelectorAll('script[src]'),function(x){return !have[x.getAttribute('src')]});if(!miss.length)return;var o=location.origin+'/',js=performance.getEntriesByType('resource').map(function(e){return e.name}).filter(function(n){return n.indexOf(o)===0&&/\\.js([?#]|$)/.test(n)});return Promise.all(js.map(function(n){return fetch(n,{cache:'reload',credentials:'include'}).catch(function(){})})).then(function(){var e=document.activeElement;if(e&&(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(e.tagName)))return;try{sessionStorage.setItem(k,String(Date.now()))}catch(x){}location.reload()})}).catch(function(){});return 1}catch(e){}return 0})()",
                            null,
                        )
                    }, 5000)
                }

                // Blank-screen probe, only when no load error is already shown.
                if (error == null) handler.postDelayed({
                    // The page may have reloaded, failed or closed during the 4-second wait.
                    if (closed || error != null || loading) return@postDelayed
                    // The result is the trimmed text length plus the count of images, canvases,
                    // inputs, buttons, SVGs, iframes and videos; a missing body also gives 0.
                    v.evaluateJavascript("(function(){var b=document.body;if(!b)return 0;return (b.innerText||'').trim().length+b.querySelectorAll('img,canvas,input,button,svg,iframe,video').length})()") { r ->
                        if (r?.trim() == "0") {
                            // As with other failures, the first blank page reloads o.url, and a
                            // second one in a row shows the message.
                            retryOrFail("The page came up empty. Try again, or check this device's network or VPN.")
                        }
                    }
                }, 4000)
            }

            override fun onReceivedError(
                v: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Subresource failures are ignored; only the document itself counts as a failed
                // page.
                if (!request.isForMainFrame) return
                // The 1.5-second delay comes before the single retry.
                retryOrFail(
                    message = "Couldn't reach ${host()}. Check that this device is on the right network or VPN.",
                    delayMs = 1_500,
                )
            }

            // A 5xx main document is a server having a bad moment: retry it.
            override fun onReceivedHttpError(
                v: WebView, request: WebResourceRequest, response: WebResourceResponse,
            ) {
                // Only 500 to 599 on the main document count; 4xx pages are left to show
                // themselves.
                if (!request.isForMainFrame || response.statusCode !in 500..599) return
                retryOrFail("The server answered with an error (${response.statusCode}). Try again in a moment.", 2_000)
            }

            // Only a certificate the pin rule trusts is let through; everything
            // else is refused, and a refusal on the server's own origins is shown.
            @Suppress("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(v: WebView, handler: SslErrorHandler, sslError: SslError) {
                // Here handler is the SslErrorHandler parameter, not the class's Handler.
                val dest = sslError.url
                val destOrigin = WebPolicy.origin(dest)
                // The certificate bytes are only read on API 29 and later; on older versions
                // actual stays null and WebPolicy.pinTrusts gets no hash.
                val der = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        sslError.certificate.x509Certificate?.encoded else null
                }.getOrNull()
                // SHA-256 of the certificate, as lowercase hex.
                val actual = der?.let { bytes ->
                    MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { "%02x".format(it) }
                }
                // Only used to choose which message is shown: whether a pin existed for this
                // origin.
                val expected = destOrigin?.let { o.pins[it] }
                // Every path must call proceed or cancel exactly once; this one proceeds and
                // returns.
                if (WebPolicy.pinTrusts(dest, o.pins, actual)) {
                    handler.proceed()
                    return
                }
                handler.cancel()
                // When any site is allowed, an error is shown only if the failing URL is the page
                // itself; other failures are cancelled silently.
                if (o.anySite) {
                    // Only the page itself fails, not one of its resources.
                    if (sslError.url == v.url) fail(
                        "This site's security certificate isn't valid, so the page was not opened.",
                    )
                    return
                }
                // For origins other than server and authOrigin the load is cancelled without a
                // message.
                if (destOrigin != null && (destOrigin == server || destOrigin == authOrigin)) {
                    fail(
                        if (expected != null) "This server's certificate has changed since pairing. Nothing was sent."
                        else "This server's certificate is not trusted on this device.",
                    )
                    // The origin and its hex hash go to the host only when a hash could be
                    // computed.
                    if (actual != null) o.untrusted(destOrigin, actual)
                }
            }
        }

        view.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                v: WebView,
                cb: ValueCallback<Array<Uri>?>,
                params: FileChooserParams,
            ): Boolean {
                // Without a chooser hook the pick is cancelled at once: once true is returned,
                // WebView requires the callback to be answered.
                val pick = AndroidWebHooks.chooseFile
                return if (pick != null) pick(cb, params) else {
                    cb.onReceiveValue(null)
                    true
                }
            }

            // Camera/mic only for the server's own origin, and only through
            // the host's prompt.
            override fun onPermissionRequest(request: PermissionRequest) {
                // Any origin other than server is denied before the host is asked.
                if (!WebPolicy.sameOrigin(server, request.origin.toString())) {
                    request.deny()
                    return
                }
                // Only video and audio capture map to Android permissions; other requested
                // resources are left out of this list.
                val platform = request.resources.mapNotNull {
                    when (it) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                        else -> null
                    }
                }.toTypedArray()
                // With no host prompt, nothing can be granted.
                val ask = AndroidWebHooks.askMedia
                if (ask == null) {
                    request.deny()
                    return
                }
                // The answer is applied on the main looper through the class's Handler.
                ask(platform) { granted ->
                    handler.post {
                        if (granted) request.grant(request.resources) else request.deny()
                    }
                }
            }

            // A popup never shows itself: its first URL is loaded in this tab
            // or sent out to the browser.
            override fun onCreateWindow(
                v: WebView, dialog: Boolean, gesture: Boolean, msg: Message,
            ): Boolean {
                // The popup view is never attached to a window. Its client sends the first real
                // URL either into this tab or to the browser, then stops and destroys the popup.
                val popup = WebView(ctx)
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(t: WebView, r: WebResourceRequest): Boolean =
                        route(t, r.url.toString())
                    override fun onPageStarted(t: WebView, url: String?, favicon: Bitmap?) {
                        // about:blank is skipped because popups commonly start there before their
                        // real URL.
                        if (url != null && url != "about:blank") route(t, url)
                    }
                    private fun route(t: WebView, url: String): Boolean {
                        val http = url.startsWith("http://") || url.startsWith("https://")
                        val home = WebPolicy.sameOrigin(server, url)
                        val pending = authOrigin?.let { WebPolicy.sameOrigin(it, url) } == true
                        // The server origin, a sign-in origin already seen, and, when any site is
                        // allowed, any http or https URL load in this tab; everything else opens
                        // outside.
                        if (!home && !pending && !(o.anySite && http)) o.openOutside(url)
                        else web?.loadUrl(url) // load it in this tab instead
                        t.stopLoading()
                        // Destroyed on the next frame rather than inside its own callback.
                        t.post { t.destroy() }
                        return true
                    }
                }
                (msg.obj as WebView.WebViewTransport).webView = popup
                msg.sendToTarget()
                return true
            }

            override fun onReceivedTitle(v: WebView, title: String?) {
                // The host sees each new document title.
                title?.let { o.retitle(it) }
            }

            // The page console is attacker-shaped input: never hand it to logcat.
            override fun onConsoleMessage(m: ConsoleMessage): Boolean = true
        }

        // Disabled so a pull gesture never triggers a refresh; it serves only as a loading
        // indicator driven by isRefreshing.
        val swipe = SwipeRefreshLayout(ctx).apply {
            setColorSchemeColors(0xFF00D4FF.toInt())
            setProgressBackgroundColorSchemeColor(0xFF1A2342.toInt())
            addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            isEnabled = false
        }
        web = view
        frame = swipe

        // Track time away from the screen; on return, check for a stale page.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // The detach time becomes awaySince; checkStale runs one second after the view is
            // attached again.
            override fun onViewAttachedToWindow(v: View) { handler.postDelayed({ checkStale() }, 1_000) }
            override fun onViewDetachedFromWindow(v: View) { awaySince = System.currentTimeMillis() }
        })
        // Losing focus records a time only if none is set yet, so the earliest moment of leaving
        // is kept.
        view.viewTreeObserver.addOnWindowFocusChangeListener { focused ->
            if (focused) {
                handler.postDelayed({ checkStale() }, 1_000)
            } else if (awaySince == 0L) awaySince = System.currentTimeMillis()
        }
        // Sign-out detection re-checks on attach, on window focus, and on a poll.
        if (o.signedOut != null) {
            // Added only when the host wants sign-out reports; these listeners run alongside the
            // stale-page listeners above.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) { handler.postDelayed({ checkSignedOut() }, 1_500) }
                override fun onViewDetachedFromWindow(v: View) {}
            })
            view.viewTreeObserver.addOnWindowFocusChangeListener { focused ->
                if (focused) handler.postDelayed({ checkSignedOut() }, 1_500)
            }
            // The first poll runs 30 seconds after build.
            handler.postDelayed(signedOutPoll, 30_000)
        }

        begin()
        // The first token read runs 5 seconds after the load starts.
        handler.postDelayed(tokenPoll, 5_000)
        return swipe
    }

    /**
     * After two minutes or more away, checks whether the page's scripts are
     * out of date and, if so, refetches them and reloads once.
     */
    private fun checkStale() {
        // awaySince is cleared on every call, so only the first check after returning acts. For
        // example, being away 90 seconds gives 90000 < 120000, so it returns, and later focus
        // changes do nothing until the view leaves again.
        val view = web ?: return
        val away = awaySince.also { awaySince = 0L }
        if (away == 0L) return
        if (System.currentTimeMillis() - away < 120_000 || closed ||
            error != null || loading || o.anySite || !view.isShown
        ) return
        val at = view.url ?: return
        if (!WebPolicy.sameOrigin(server, at)) return
        // The page decides whether a reload is actually needed; see the same script in
        // onPageFinished.
        view.evaluateJavascript(
            "(function(){try{if([].some.call(document.querySelectorAll('video,audio'),function(m){return !m.paused&&!m.ended}))return 0;var a=document.activeElement;if(a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(a.tagName)))return 0;var k='lp.staleReload';try{if(Date.now()-(+sessionStorage.getItem(k)||0)<600000)return 0}catch(e){return 0}var have={};[].forEach.call(document.scripts,function(x){var v=x.getAttribute('src');if(v)have[v]=1});fetch(location.href.split('#')[0],{cache:'reload',credentials:'include'}).then(function(r){return r.ok&&/html/i.test(r.headers.get('content-type')||'')?r.text():null}).then(function(t){if(!t)return;var d=new DOMParser().parseFromString(t,'text/html');var miss=[].filter.call(d.querySelectorAll('script[src]'),function(x){return !have[x.getAttribute('src')]});if(!miss.length)return;var o=location.origin+'/',js=performance.getEntriesByType('resource').map(function(e){return e.name}).filter(function(n){return n.indexOf(o)===0&&/\\.js([?#]|$)/.test(n)});return Promise.all(js.map(function(n){return fetch(n,{cache:'reload',credentials:'include'}).catch(function(){})})).then(function(){var e=document.activeElement;if(e&&(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)$/.test(e.tagName)))return;try{sessionStorage.setItem(k,String(Date.now()))}catch(x){}location.reload()})}).catch(function(){});return 1}catch(e){}return 0})()",
            null,
        )
    }

    /**
     * A full restart from o.url: clears the retry count and error, and re-arms the 25-second
     * watchdog.
     */
    private fun begin() {
        tries = 0
        error = null
        loading = true
        handler.removeCallbacks(watchdog)
        web?.loadUrl(o.url)
        handler.postDelayed(watchdog, 25_000)
    }

    /**
     * On the first failure since begin(), tries goes from 0 to 1 and, after delayMs, o.url (not
     * the current address) is reloaded with a fresh watchdog. Any later failure calls fail(). For
     * example, a connection error retries after 1.5 seconds, and if that attempt fails too, the
     * "Couldn't reach" message is shown.
     */
    private fun retryOrFail(message: String, delayMs: Long = 0) {
        if (tries < 1) {
            tries++
            handler.removeCallbacks(watchdog)
            handler.postDelayed({
                runCatching { web?.stopLoading() }
                web?.loadUrl(o.url)
                handler.postDelayed(watchdog, 25_000)
            }, delayMs)
        } else fail(message)
    }

    /**
     * Stops the spinner and watchdog; setting error makes Content show the card.
     */
    private fun fail(message: String) {
        handler.removeCallbacks(watchdog)
        loading = false
        frame?.isRefreshing = false
        error = message
    }

    /** Remembers the sign-in origin the server hands the page to. */
    private fun learnGate(url: String) {
        // Non-gate URLs return null and leave authOrigin unchanged; nothing here clears a learned
        // origin.
        WebPolicy.gateOrigin(server, url)?.let { authOrigin = it }
    }

    /**
     * Reports a page that shows the login form or the "again" card while no
     * session is stored, unless auto sign-on was turned off for the page.
     */
    private fun checkSignedOut() {
        // Skipped while loading, after an error or close, or when the view isn't visible on
        // screen.
        val signedOut = o.signedOut ?: return
        val view = web ?: return
        if (closed || error != null || loading || !view.isShown) return
        // The script answers 1 only when auto sign-on isn't turned off, no lp_session is stored,
        // and the login form or "again" element has a size or client rects.
        view.evaluateJavascript("(function(){try{if(sessionStorage.getItem('lp.noAutoSso')==='1')return 0;if(sessionStorage.getItem('lp_session'))return 0;function v(e){return !!e&&!!(e.offsetWidth||e.offsetHeight||e.getClientRects().length)}return (v(document.getElementById('login-form'))||v(document.querySelector('[data-act=\"again\"]')))?1:0}catch(e){}return 0})()") { raw ->
            if (closed) return@evaluateJavascript
            // A page that doesn't look signed out resets the gate; one that does is reported only
            // when the gate allows it at the current time.
            if (!WebPolicy.signedOutShowing(raw)) {
                gate.signedIn()
            } else if (gate.allow(System.currentTimeMillis())) {
                signedOut()
            }
        }
    }

    /**
     * Null after close() even if a URL was loaded.
     */
    override val address: String? get() = if (closed) null else web?.url

    override val failed: Boolean get() = error != null

    override fun back(): Boolean {
        val wv = web ?: return false
        val history = wv.copyBackForwardList()
        // Missing history entries become empty strings so indexes still line up with currentIndex.
        val urls = List(history.size) { index -> history.getItemAtIndex(index)?.url ?: "" }
        // WebPolicy.backSteps picks how many entries to step back; null leaves the back action to
        // the caller by returning false.
        WebPolicy.backSteps(server, urls, history.currentIndex, authOrigin)?.let { steps ->
            wv.goBackOrForward(-steps)
            return true
        }
        return false
    }

    /**
     * After an error, the page restarts from o.url. Otherwise, the current page reloads and the
     * retry allowance is reset.
     */
    override fun reload() {
        if (error != null) begin() else {
            tries = 0
            web?.reload()
        }
    }

    /**
     * True whenever a view exists; the script's result is discarded.
     */
    override fun run(js: String): Boolean = web?.evaluateJavascript(js, null) != null

    /** Runs the script and hands its result to [then]; false when there is no live page. */
    override fun runForResult(js: String, then: (String) -> Unit): Boolean {
        // then receives the raw JSON-encoded result on the UI thread.
        val wv = web ?: return false
        if (closed) return false
        wv.evaluateJavascript(js) { raw -> then(raw) }
        return true
    }

    override fun go(path: String): Boolean {
        val wv = web ?: return false
        // Only a single leading slash is accepted; "//host" would be read as a scheme-relative URL
        // to another host.
        if (!path.startsWith("/") || path.startsWith("//")) return false
        // Both values are embedded as JSON string literals. When already on the server origin and
        // the page provides navigateToRoute, the route changes in place; otherwise the browser
        // goes to server plus path. Either way the call returns true.
        wv.evaluateJavascript(
            "(function(p,h){if(location.origin===h&&typeof window.navigateToRoute==='function'){window.navigateToRoute(p);return 1}location.assign(h+p);return 0})(" +
                JSONObject.quote(path) + "," + JSONObject.quote(server) + ")",
            null,
        )
        return true
    }

    /**
     * closed is set first so callbacks still in flight see it, then all handler tasks are dropped.
     * Calling this twice only flushes cookies again.
     */
    override fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        // Persist cookies before the view goes.
        runCatching { cookies().flush() }
        val view = web
        if (view != null) {
            // The view is removed from the swipe layout before it is destroyed.
            WebBackground.remove(view)
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            web = null
        }
        frame = null
    }
}
