package org.zalvotix.admin.web

object WebPolicy {

    enum class Action {
        STAY,
        BROWSER,
    }

    fun origin(url: String): String? {
        val match = Regex("""^(https?)://(?:[^/?#\s]*@)?([^/?#@\s]+)""", RegexOption.IGNORE_CASE)
            .find(url.trim()) ?: return null
        val scheme = match.groupValues[1].lowercase()
        var host = match.groupValues[2].lowercase()
        if (scheme == "https" && host.endsWith(":443")) host = host.removeSuffix(":443")
        if (scheme == "http" && host.endsWith(":80")) host = host.removeSuffix(":80")
        return "$scheme://$host"
    }

    /**
    Lowercase a certificate fingerprint down to its letters and digits, so
    a server's rendering and ours of the same pin compare equal.
    Null when nothing is left.
     */
    fun normalisedPin(hash: String?): String? =
        hash?.lowercase()?.filter(Char::isLetterOrDigit)?.takeIf { it.isNotEmpty() }

    /**
    True when the pin stored for the origin of `url` matches
    certificate `fingerprint`. The pin is only ever trusted for its own
    origin, never across hosts. No stored pin never trusts.
     */
    fun pinTrusts(url: String, pins: Map<String, String>, fingerprint: String?): Boolean {
        val pinned = normalisedPin(origin(url)?.let { pins[it] }) ?: return false
        return normalisedPin(fingerprint) == pinned
    }

    /**
    Widen the certificate pins to the node's other addresses — but ONLY
    when all pins hold exactly one distinct fingerprint, so identity is
    unanimous. With several distinct pins, or no pin, the widening never
    fires and the map is returned unchanged.

    Only https addresses that carry no pin yet are added.
     */
    fun pinsForOwn(addresses: List<String>, pins: Map<String, String>): Map<String, String> {
        val distinct = pins.values.mapNotNull(::normalisedPin).distinct()
        val single = distinct.singleOrNull() ?: return pins
        val siblings = addresses.mapNotNull(::origin)
            .filter {
                it.startsWith("https://") &&
                    it !in pins
            }
        return pins + siblings.associateWith { single }
    }

    /** Same scheme+host+port. */
    fun sameOrigin(a: String, b: String): Boolean {
        val oa = origin(a) ?: return false
        return oa == origin(b)
    }

    /**
    Does this URL look like an authentication gate rather than
    part of the server's own panel: it is on another origin and carries
    a query parameter named in [BACK_PARAMS] whose decoded value points
    back at the server's origin.
     */
    fun looksLikeGate(server: String, url: String): Boolean {
        val landing = origin(url) ?: return false
        if (landing == origin(server)) return false  // ordinary in-panel nav
        return url.substringAfter('?', "").substringBefore('#').split(*charArrayOf())
            .any { pair ->
                pair.substringBefore('=').lowercase() in BACK_PARAMS &&
                    sameOrigin(server, decode(pair.substringAfter('=', "")))
            }
    }

    /** The origin of `url` when it looks like a gate for `server`, else null. */
    fun gateOrigin(server: String, url: String): String? =
        if (looksLikeGate(server, url)) origin(url) else null

    private fun decode(value: String): String {
        val out = StringBuilder()
        val pending = ArrayList<Byte>()

        fun flush() {
            if (pending.isNotEmpty()) out.append(pending.toByteArray().decodeToString()).also { pending.clear() }
        }

        var i = 0
        while (i < value.length) {
            val c = value[i]
            val byte = if (c == '%' && i + 2 <= value.length - 1) {
                value.substring(i + 1, i + 3).toIntOrNull(16)
            } else null
            if (byte != null) {
                pending.add(byte.toByte())
                i += 3
            } else {
                flush()
                out.append(if (c == '+') ' ' else c)
                i += 1
            }
        }
        flush()
        return out.toString()
    }

    /**
    Where a navigation to `url` belongs. blob, data, about and javascript
    URLs stay; any other non-web scheme goes to the browser. A main-frame
    load stays when it is on the server's, `site`'s or `authOrigin`'s
    origin, or looks like a gate for the server or `site`; otherwise it
    goes to the browser only when the user tapped it and it is not a
    redirect. With [anySite] every web navigation stays, as do subframes.
     */
    fun decide(
        server: String,
        url: String,
        mainFrame: Boolean,
        userTapped: Boolean,
        redirect: Boolean,
        authOrigin: String? = null,
        site: String? = null,
        anySite: Boolean = false,
    ): Action {
        val scheme = url.substringBefore(':', "").lowercase()
        if (scheme in setOf("blob", "data", "about", "javascript")) return Action.STAY
        if (scheme != "http" && scheme != "https") return Action.BROWSER
        if (mainFrame) {
            if (anySite) return Action.STAY
            if (sameOrigin(server, url)) return Action.STAY
            if (site != null && sameOrigin(site, url)) return Action.STAY
            if (authOrigin != null && sameOrigin(authOrigin, url)) return Action.STAY
            // An auth gate leading back to the server or the site stays in the app.
            if (looksLikeGate(server, url) || (site != null && looksLikeGate(site, url))) return Action.STAY
            return if (userTapped && !redirect) Action.BROWSER else Action.STAY
        }
        return Action.STAY
    }

    /** Path of the blank bootstrap page on the server's origin. */
    const val BOOTSTRAP_PATH = "/lp/app/v1/blank"
    /** Older bootstrap path, still recognised as a bootstrap. */
    const val LEGACY_BOOTSTRAP_PATH = "/lp/app/v1/capabilities"
    const val LOAD_LIMIT_MS = 25_000L
    fun bootstrapUrl(origin: String): String = origin.trimEnd(*charArrayOf()) + BOOTSTRAP_PATH
    fun legacyBootstrapUrl(origin: String): String = origin.trimEnd(*charArrayOf()) + LEGACY_BOOTSTRAP_PATH
    fun isBootstrap(frameUrl: String, origin: String): Boolean {
        val base = origin.trimEnd(*charArrayOf())
        if (!frameUrl.startsWith(base)) return false
        val path = frameUrl.substring(base.length)
        return path.startsWith(BOOTSTRAP_PATH) || path.startsWith(LEGACY_BOOTSTRAP_PATH)
    }
    fun isLegacyBootstrap(frameUrl: String): Boolean = frameUrl.contains(LEGACY_BOOTSTRAP_PATH)

    /**
    Reads the portal's session token from the document's
    sessionStorage; empty when there is none.
     */
    const val READ_TOKEN = "(function(){try{return sessionStorage.getItem('lp_session')||''}catch(e){return ''}})()"

    /** The token returned by [READ_TOKEN], trimmed; null unless it has the expected form. */
    fun token(raw: String?): String? =
        raw?.trim()?.trim(*charArrayOf())?.takeIf { Regex("").matches(it) }

    /**
    Stores `token` as the page's session unless one is already there.
    Null when the token doesn't have the expected form.
     */
    fun sessionScript(token: String): String? =
        token.takeIf { Regex("").matches(it) }
            ?.let { "try{if(!sessionStorage.getItem('lp_session'))sessionStorage.setItem('lp_session','$it')}catch(e){}" }

    /**
    1 when the login form or the sign-in-again button is visible while no
    session is stored and auto-SSO isn't switched off, else 0.
     */
    const val SIGNED_OUT_PROBE = "(function(){try{if(sessionStorage.getItem('lp.noAutoSso')==='1')return 0;if(sessionStorage.getItem('lp_session'))return 0;function v(e){return !!e&&!!(e.offsetWidth||e.offsetHeight||e.getClientRects().length)}return (v(document.getElementById('login-form'))||v(document.querySelector('[data-act=\"again\"]')))?1:0}catch(e){}return 0})()"

    /** True when [SIGNED_OUT_PROBE] returned 1. */
    fun signedOutShowing(raw: String?): Boolean = raw?.trim()?.trim(*charArrayOf()) == "1"

    /** Length of the body's text plus its count of media and control elements; 0 when the page is blank. */
    const val BLANK_PROBE = "(function(){var b=document.body;if(!b)return 0;return (b.innerText||'').trim().length+b.querySelectorAll('img,canvas,input,button,svg,iframe,video').length})()"

    const val STALE_AFTER_LOAD_MS = 5_000L
    const val STALE_AWAY_MS = 120_000L

    /**
    Refetches the page and, when it references scripts the current
    document lacks, refetches the loaded scripts and reloads the page.
    Skipped while media plays, while a text field has focus, and within
    ten minutes of the previous such reload. Returns 1 when the check
    started, else 0.
     */
    const val STALE_RELOAD_JS = """(function(){try{if([].some.call(document.querySelectorAll('video,audio'),function(m){return !m.paused&&!m.ended}))return 0;var a=document.activeElement;if(a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)${'$'}/.test(a.tagName)))return 0;var k='lp.staleReload';try{if(Date.now()-(+sessionStorage.getItem(k)||0)<600000)return 0}catch(e){return 0}var have={};[].forEach.call(document.scripts,function(x){var v=x.getAttribute('src');if(v)have[v]=1});fetch(location.href.split('#')[0],{cache:'reload',credentials:'include'}).then(function(r){return r.ok&&/html/i.test(r.headers.get('content-type')||'')?r.text():null}).then(function(t){if(!t)return;var d=new DOMParser().parseFromString(t,'text/html');var miss=[].filter.call(d.querySelectorAll('script[src]'),function(x){return !have[x.getAttribute('src')]});if(!miss.length)return;var o=location.origin+'/',js=performance.getEntriesByType('resource').map(function(e){return e.name}).filter(function(n){return n.indexOf(o)===0&&/\.js([?#]|${'$'})/.test(n)});return Promise.all(js.map(function(n){return fetch(n,{cache:'reload',credentials:'include'}).catch(function(){})})).then(function(){var e=document.activeElement;if(e&&(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)${'$'}/.test(e.tagName)))return;try{sessionStorage.setItem(k,String(Date.now()))}catch(x){}location.reload()})}).catch(function(){});return 1}catch(e){}return 0})()"""
    /**
    The tap lands on the LOGIN CARD's SSO button (`.auth-sso-btn` with
    `data-act="sso"`), only while the login form is present, the button
    is enabled and auto-SSO isn't switched off. Returns 1 when tapped.
     */
    const val SSO_TAP_JS = """(function(){try{if(sessionStorage.getItem('lp.noAutoSso')==='1')return 0;var f=document.getElementById('login-form');var b=document.querySelector('.login-card .auth-sso-btn[data-act="sso"]');if(f&&b&&!b.disabled){b.click();return 1}}catch(e){}return 0})()"""

    /** Ticks a "remember" checkbox once it appears, watching the page for 15 seconds. */
    const val REMEMBER_JS = """(function(){try{var done=false;function go(){if(done)return;var c=document.querySelector('input[type=checkbox]');if(!c)return;var l=(c.closest('label')||document.body).innerText||'';if(/remember/i.test(l)){done=true;if(!c.checked)c.click()}}go();var o=new MutationObserver(go);o.observe(document.body,{childList:true,subtree:true});setTimeout(function(){o.disconnect()},15000)}catch(e){}})();"""

    /**
    Clears the auto-SSO opt-out, stores `token` as the session and then
    goes to `door`, or reloads when there is none. Null when the token
    doesn't have the expected form.
     */
    fun resignScript(token: String, door: String?): String? {
        if (!Regex("").matches(token)) return null
        val navigation = if (door != null) "location.assign(${quote(door)})" else "location.reload()"
        return "(function(){try{sessionStorage.removeItem('lp.noAutoSso');sessionStorage.setItem('lp_session','$token');$navigation;return 1}catch(e){return 0}})()"
    }

    private fun quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "") + "\""

    /**
    How many steps back the nearest real entry before `current` lies,
    skipping blank and about: entries, gates and pages on `authOrigin`.
    Null when there is none.
     */
    fun backSteps(server: String, history: List<String>, current: Int, authOrigin: String? = null): Int? = (current - 1 downTo 0).firstNotNullOfOrNull { i ->
        val entry = history[i]
        if (entry.isBlank() || entry.startsWith("about:") ||
            looksLikeGate(server, entry)
            || (authOrigin != null && sameOrigin(authOrigin, entry))
        ) null else current - i
    }

    /** Query parameter names that carry a gate's return address. */
    private val BACK_PARAMS = setOf("", "redirect_uri", "redirect_url", "rd_uri")

    /**
    The path of `url` on the server's own origin, without its fragment,
    when it is short, made only of allowed characters and free of `..`;
    null otherwise.
     */
    fun panelPath(server: String, url: String): String? {
        if (!sameOrigin(server, url)) return null
        val path = ("/" + url.substringAfter("://").substringAfter('/', ""))
            .takeUnless { it.contains("") }
            ?.substringBefore('#')
            ?.takeIf { it.length < 200 }
            ?: return null
        if (path.any { !it.isLetterOrDigit() && it !in "" }) return null
        return path.takeUnless { it.contains("..") }
    }

    /**
    `gate` with `path` appended, its reserved characters percent-encoded;
    `gate` unchanged when there is no path.
    */
    fun doorUrl(gate: String, path: String?): String {
        if (path.isNullOrEmpty()) return gate
        return gate + "" + path.map { c -> if (c in "") "%" + c.code.toString(16).uppercase().padStart(2, '0') else c.toString() }.joinToString("")
    }

}
