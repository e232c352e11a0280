package org.zalvotix.admin.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.VaultWebLogin

/**
 * Offers and performs sign-in fills from LibreVault for the page shown in [page].
 *
 * [tick] is called repeatedly. Vault calls run through [background], page scripts through [page],
 * and the state they share is guarded by one lock. A fill only runs in the top frame of the origin
 * it was made for.
 */
internal class WebFiller(
    private val vault: FillVault,
    private val page: FillPage,
    private val background: (() -> Unit) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val privateHosts: () -> Set<String> = { emptySet() },
    private val log: (String) -> Unit = {},
    /** Addresses where the filler stays out of the way. Evaluated on every pass. */
    private val quiet: (String) -> Boolean = { false },
) {
    var bar by mutableStateOf<FillBar>(FillBar.None)
        private set

    /** Host of the current page address, or null if the page has none. */
    val siteHost: String? get() = page.address?.let(WebMatch::hostOf)

    /** The last line logged, so the same line is not logged twice in a row. */
    private var said: String? = null

    private fun say(host: String?, what: String) {
        val line = "${host ?: "?"}: $what"
        // Only repeats in a row are skipped; the same line after a different one is logged again.
        if (line == said) return
        said = line
        // A failing log is ignored so it cannot break a pass or a callback.
        runCatching { log("sign-in filler: $line") }
    }

    private fun kindOf(l: FillLookup?): String = when (l) {
        null -> "not asked yet"
        FillLookup.Absent -> "no LibreVault on this device"
        FillLookup.Locked -> "LibreVault is locked"
        FillLookup.Failed -> "LibreVault gave no answer, or refused"
        is FillLookup.Matches -> "LibreVault has ${l.logins.size} login(s) for this page"
    }

    private var site: String? = null

    private var lookup: FillLookup? = null
    private var lookupAt = 0L

    /**
     * What the cached [lookup] was asked for: the origin (which includes the port) on an HTTP page,
     * the host otherwise. A cached answer is only reused for the same key.
     */
    private var lookupHost: String? = null

    /** Fills sent on this site, keyed by step, with the time each was sent. */
    private val sent = HashMap<String, Long>()
    private var lastSent = 0L

    /** The step the last fill was sent for. */
    private var lastStep: String? = null

    /** The login the user picked; fills on this site use it. */
    private var chosen: String? = null

    /** The user closed the bar; stay out of the way until the page changes. */
    private var hidden = false

    /** When the current run of "no login form here" started, so one missed read doesn't end it. */
    private var noneSince = 0L

    /** When this visit first looked like a sign-in, which starts the clock on [announceMs]. */
    private var announcedAt = 0L

    /** How long a login is announced on the bar before the first fill goes in on its own. */
    internal var announceMs = ANNOUNCE_MS

    /** The login the page appears to have signed in with. */
    private var signedIn: VaultWebLogin? = null

    /** A fill script waiting to be run on the page, and the origin it was made for. */
    private var pending: String? = null
    private var pendingOrigin: String? = null

    /**
     * Guards the state above; vault answers and page callbacks arrive on other threads.
     * [gone] is set by [close], after which late callbacks change nothing.
     */
    private val lock = Any()
    private var gone = false

    /** Use the login with [id] for the fills on this site. */
    fun pick(id: String) {
        synchronized(lock) {
            (lookup as? FillLookup.Matches)
                ?.logins?.firstOrNull { it.id == id }
                ?.let { login ->
                    chosen = id
                    // A newly picked login fills every step afresh.
                    sent.clear(); lastSent = 0
                    hidden = false
                    // If the page was taken as signed in, picking offers the next login instead of
                    // filling at once.
                    bar = if (signedIn != null) { signedIn = null; FillBar.Next(login) }
                        else FillBar.Working(login)
                }
        }
    }

    /** Close the bar; stay out of the way until the page changes. */
    fun hide() = synchronized(lock) {
        hidden = true
        bar = FillBar.None
    }

    /** Stop for good: nothing pending runs and later callbacks do nothing. */
    fun close() = synchronized(lock) {
        gone = true
        pending = null
        // [reset] also clears [busy]. Callbacks still in flight see [gone] and return.
        reset()
    }

    /** Forget everything learnt about the page we left. */
    private fun reset() {
        lookup = null; chosen = null; hidden = false
        sent.clear(); lastSent = 0
        announcedAt = 0
        lastStep = null
        signedIn = null; pending = null; pendingOrigin = null; noneSince = 0
        busy = false
        bar = FillBar.None
    }

    private var busy = false

    /**
     * One pass: run a fill that is waiting, or else find where the page is, ask the vault when there
     * is no recent answer, and decide what to show or do.
     */
    fun tick() {
        // A fill that is waiting is run first and on its own.
        val eval = synchronized(lock) {
            // A closed filler ignores every pass, including a fill that was already waiting.
            if (gone) return
            // The waiting fill is taken and cleared under the lock, so only one pass can run it.
            // If the page has left its origin, the fill is dropped and [sent] is cleared so the
            // steps can be filled again.
            val e = pending; pending = null
            // The page has to still be on the origin the fill was made for.
            if (e != null && WebMatch.originOf(page.address ?: "", privateHosts()) != pendingOrigin) { sent.clear(); null } else e
        }
        if (eval != null) {
            val site = WebMatch.hostOf(page.address ?: "")
            page.eval(eval) { r ->
                val s = (r ?: "").replace("\\\"", "\"")
                // Unescaping turns a result returned as a quoted string, such as "{\"ok\":true}",
                // back into plain text before the ok flag is matched.
                val text = when {
                    s.contains("\"ok\":true") -> "filled, and the page's own button pressed"
                    else -> {
                        // Only a lowercase reason is taken: origin, step, typed or error, as
                        // returned by [FILL_JS].
                        val why = Regex("\"why\"\\s*:\\s*\"([a-z]+)\"").find(s)?.groupValues?.get(1)
                        "the fill did not go in (${why ?: "no answer from the page"})"
                    }
                }
                say(site, text)
            }
        }
        // A pass that ran a fill does nothing else; the page is probed on the next pass, after the
        // fill had time to act.
        if (eval != null) return

        synchronized(lock) {
        // Only one vault ask, probe or fill is outstanding at a time. Later passes return until
        // its callback clears [busy].
        if (busy) return
        val url = page.address
        val host = url?.let { WebMatch.pageHost(it, privateHosts()) }
        if (url == null || host == null) {
            // Nothing usable to work with: leave the site we were on.
            if (site != null) { site = null; reset() }
            return
        }
        // Quiet addresses only hide the bar; the state learnt about the site is kept.
        if (quiet(url)) { bar = FillBar.None; return }
        val httpPage = url.trim().startsWith("http://", ignoreCase = true)
        // An HTTP page is its own site, keyed by origin (which includes the port); any other page
        // is keyed by its registrable domain.
        val site = if (httpPage) (WebMatch.originOf(url, privateHosts()) ?: host) else WebMatch.registrable(host)
        // A new site resets all per-site state. Subdomains of one registrable domain share a site.
        if (site != this.site) { reset(); this.site = site }

        val now = now()
        val lookup = this.lookup
        // A cached answer is reused only for the same key and for up to LOOKUP_MS. An answer
        // stored at 10_000 is reused through 13_000 and asked again at 13_001.
        val known = lookup != null && lookupHost == (if (httpPage) site else host) && (now - lookupAt) <= LOOKUP_MS

        // Ask the vault when there is no recent answer for this key.
        if (!known) {
            busy = true
            background {
                // Any exception from the vault counts as a refusal.
                val found = try { vault.logins(url) } catch (_: Exception) { FillLookup.Failed }
                synchronized(lock) {
                    busy = false
                    // An answer for a site the page has left is dropped, but it is still logged.
                    if (!gone && this@WebFiller.site == site) {
                        this@WebFiller.lookup = found
                        lookupAt = this@WebFiller.now()
                        lookupHost = if (httpPage) site else host
                    }
                }
                say(host, kindOf(found))
            }
            return
        }

        // A locked vault is worth mentioning only where the page shows a sign-in form.
        if (lookup !is FillLookup.Matches) {
            if (lookup is FillLookup.Locked && !hidden) {
                // [busy] is set before probing because the callback may run at once and clear it.
                // The callback's synchronized block then re-enters a lock this thread already
                // holds, which the JVM monitor allows.
                busy = true
                val site0 = site
                probe(target = url) { step ->
                    synchronized(lock) {
                        busy = false
                        if (gone || this@WebFiller.site != site0) return@synchronized
                        bar = if (step != "none") FillBar.Unlock else FillBar.None
                    }
                }
            } else if (lookup !is FillLookup.Locked) bar = FillBar.None
            return
        }
        val logins = lookup.logins
        if (logins.isEmpty()) { bar = FillBar.None; return }

        // Read what the page shows, then decide against that, if the site has not changed meanwhile.
        busy = true
        // The site is captured so that a late callback for a page already left changes nothing.
        val site0 = site; val host0 = host
        probe(target = url) { step ->
            say(host0, "${logins.size} login(s), the page shows: " + if (step == "none") "no sign-in form the app recognises" else "a $step box")
            synchronized(lock) {
                busy = false
                if (gone || this@WebFiller.site != site0) return@synchronized
                decide(url, host0, step, logins)
            }
        }
        }
    }

    /** Read which sign-in step the page shows; "none" when it cannot be read. */
    private fun probe(target: String, then: (String) -> Unit) {
        val origin = WebMatch.originOf(target, privateHosts()) ?: return then("none")
        // If eval reports that the script did not run, the step counts as "none".
        if (!page.eval(PROBE_JS(origin)) { then(step(it)) }) then("none")
    }

    private fun decide(url: String, host: String?, step: String, logins: List<VaultWebLogin>) {
        val now = now()
        // The picked login if it is still offered, otherwise the only one.
        val driving = chosen?.let { id -> logins.find { it.id == id } }
        // With two or more logins and none picked, [one] is null and the user is asked to pick.
        val one = driving ?: logins.singleOrNull()

        if (step == "none") {
            if (noneSince == 0L) noneSince = now
            // No form for a while after a password or code went in: take it as signed in.
            if (one != null && lastSent > 0 && (lastStep == "pass" || lastStep == "code") && now - lastSent > DONE_MS && now - noneSince > DONE_MS) {
                signedIn = one
                sent.clear()
            }
            // A page without a form right after a fill keeps showing the fill in progress.
            val persistent =
                if (signedIn != null) FillBar.SignedIn(signedIn!!, logins.filter { it.id != signedIn!!.id })
                else if (one != null && lastSent > 0L && now - lastSent < DONE_MS * 3) FillBar.Working(one)
                else bar.takeIf { it is FillBar.Next }
            bar = when { hidden -> FillBar.None; else -> persistent ?: FillBar.None }
            return
        }
        // The form is back: any earlier "signed in" conclusion is stale.
        noneSince = 0
        signedIn = null
        if (one == null) {
            bar = when { hidden -> FillBar.None; else -> FillBar.Pick(logins) }
            return
        }

        // Each step is filled once; a step that stays on screen too long is reported.
        val tried = sent[step]
        // A step sent at 0 that is still shown at 8_001 is reported as trouble. [sent] is cleared
        // by a pick, a site change, a signed-in conclusion or a fill dropped for a moved origin.
        if (tried != null) {
            bar = when {
                now - tried > STUCK_MS -> FillBar.Trouble(one, when (step) {
                    "code" -> "That code was not accepted. LibreVault tried it once."
                    else -> "The sign-in did not go through. Check the saved password in LibreVault."
                })
                else -> FillBar.Working(one)
            }
            return
        }

        // The page asks for a code this login cannot provide.
        if (step == "code" && !one.hasCode) {
            bar = FillBar.NeedCode(one)
            return
        }

        // The checks above still set the bar after [hide]; from here on a hidden bar stays empty
        // and nothing is filled.
        if (hidden) { bar = FillBar.None; return }

        // Before the first fill, unless a login was picked, announce it for [announceMs].
        if (sent.isEmpty() && chosen == null) {
            if (announcedAt == 0L) announcedAt = now
            if (now - announcedAt < announceMs) { bar = FillBar.Announce(one); return }
        }

        // The step is recorded before the vault is asked, so later passes do not send it twice. If
        // no fill comes back, the record is removed again.
        sent[step] = now
        lastSent = now
        lastStep = step
        bar = FillBar.Working(one)
        busy = true
        val site0 = site

        background {
            val code =
                try { WebMatch.originOf(url, privateHosts())?.let { origin ->
                    if (step == "code") vault.code(url, one.id)?.let { FILL_JS(origin, step, "", "", it) }
                    else vault.credentials(url, one.id)?.let { FILL_JS(origin, step, it.username, it.password, "") }
                } }
                catch (_: Exception) { null }
            synchronized(lock) {
                busy = false
                // Closed, or moved to another site meanwhile: the decision is void.
                if (gone || this@WebFiller.site != site0) return@synchronized
                val msg: String
                if (code == null) {
                    // Not sent after all, so the step may be tried again; the cached lookup is
                    // dropped so the vault is asked afresh.
                    sent.remove(step); bar = FillBar.Unlock
                    // The next pass asks the vault again instead of trusting the cached answer.
                    lookup = null
                    msg = "LibreVault did not hand over the $step"
                } else {
                    // Run on the next pass, if the page is still on this origin.
                    pending = code; pendingOrigin = WebMatch.originOf(url, privateHosts())
                    msg = "filling the $step box"
                }
                say(host, msg)
            }
        }
    }

    companion object {
        /** How long a fill is given to land before a page without a form counts as signed in. */
        const val DONE_MS = 2_500L

        /** How long a sent step may stay on the page before it is reported as trouble. */
        const val STUCK_MS = 8_000L

        /** How long this filler believes what the vault last answered before it asks again. */
        const val LOOKUP_MS = 3_000L

        /** Default for [announceMs]. */
        const val ANNOUNCE_MS = 1_500L

        /** The page-reading script shared by the probe and the fill, from the /webfill-find.js resource. */
        val FIND: String by lazy {
            // If the resource is absent, FIND is empty, which() is undefined, and the scripts'
            // catch returns "none" or "error".
            WebFiller::class.java.getResourceAsStream("/webfill-find.js")?.use { it.readBytes().decodeToString() }.orEmpty()
        }

        /** Script that reports the sign-in step shown, only in the top frame of [origin]. */
        fun PROBE_JS(origin: String) =
            "(function(O){try{if(window.top!==window.self||location.origin!==O)return '{\"s\":\"none\"}';\n" +
                FIND +
                "\nreturn JSON.stringify({s:which().s})}catch(e){return '{\"s\":\"none\"}'}})(" +
                js(origin) + ")"

        /** Read the step out of a probe result; "none" when there is none. */
        fun step(raw: String?): String {
            // A JSON-quoted result such as "{\"s\":\"pass\"}" becomes {"s":"pass"}. Any value
            // other than user, pass, code or none reads as "none".
            val r = raw?.trim()?.trim('"')?.replace("\\\"", "\"") ?: return "none"
            Regex(""""s"\s*:\s*"(user|pass|code|none)"""").find(r)?.let { return it.groupValues[1] }
            return "none"
        }

        /**
         * Script that fills one step, only in the top frame of [origin] and only if the page still
         * shows that step, then presses the page's own button.
         */
        fun FILL_JS(
            origin: String,
            step: String,
            user: String,
            pass: String,
            code: String,
        ) = "(function(O,S,U,P,C){try{if(window.top!==window.self||location.origin!==O)return '{\"ok\":false,\"why\":\"origin\"}';\n" +
            FIND +
            "\nvar w=which();if(w.s!==S)return '{\"ok\":false,\"why\":\"step\"}';" +
            "function key(e,t){e.dispatchEvent(new KeyboardEvent(t,{bubbles:true,cancelable:true,key:'Unidentified'}))}" +
            "function setv(e,v){var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');try{e.click()}catch(x){}e.focus();key(e,'keydown');d.set.call(e,v);key(e,'keyup');e.dispatchEvent(new InputEvent('input',{bubbles:true,inputType:'insertText',data:v}));e.dispatchEvent(new Event('change',{bubbles:true}))}" +
            "var fld=null;var did=false;" +
            "if(S==='user'){fld=w.u;if(!fld.value){setv(fld,U);did=true}else if(fld.value!==U)return '{\"ok\":false,\"why\":\"typed\"}'}" +
            "else if(S==='pass'){if(w.u&&!w.u.value){setv(w.u,U)}fld=w.p;if(fld.value)return '{\"ok\":false,\"why\":\"typed\"}';setv(fld,P);did=true}" +
            "else{fld=w.c[0];if(w.split){for(var i=0;i<w.c.length&&i<C.length;i++){if(w.c[i].value)return '{\"ok\":false,\"why\":\"typed\"}';setv(w.c[i],C.charAt(i))}did=true}else{if(fld.value)return '{\"ok\":false,\"why\":\"typed\"}';setv(fld,C);did=true}}" +
            "var scope=fld.form||(function(){var n=fld;for(var i=0;i<6&&n.parentElement;i++){n=n.parentElement;if(n.querySelector('button,input[type=submit]'))break}return n})();" +
            "var btns=[].slice.call(scope.querySelectorAll('button,input[type=submit],[role=button]')).filter(function(b){return b.offsetWidth>0&&!b.disabled});" +
            "var go=btns.filter(function(b){return /sign.?in|log.?in|continue|next|verify|submit|confirm|connect|valid|suivant|continuer|connexion|anmelden|weiter|iniciar|siguiente/i.test((b.innerText||b.value||'')+' '+(b.getAttribute('aria-label')||''))&&!/google|facebook|apple|microsoft|github|sso|passkey|forgot|create|register|sign.?up/i.test((b.innerText||b.value||''))});" +
            "var btn=go[0]||btns.filter(function(x){return x.type==='submit'})[0];" +
            "setTimeout(function(){try{if(btn)btn.click();else if(fld.form&&fld.form.requestSubmit)fld.form.requestSubmit();else fld.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13,bubbles:true}))}catch(e){}},250);" +
            "return '{\"ok\":true}'}catch(e){return '{\"ok\":false,\"why\":\"error\"}'}})(" +
            js(origin) + "," + js(step) + "," + js(user) + "," + js(pass) + "," + js(code) + ")"

        /**
         * Quote [s] as a JavaScript string literal. Angle brackets and line separators are escaped
         * too, so the literal stays inert wherever the script is placed.
         */
        fun js(s: String): String = buildString {
            append('"')
            for (c in s) {
                when (c) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '<' -> append("\\u003c"); '>' -> append("\\u003e")
                    '\u2028' -> append("\\u2028"); '\u2029' -> append("\\u2029")
                    else -> if (c.code < 0x20) append("\\u" + c.code.toString(16).padStart(4, '0')) else append(c)
                }
            }
            append('"')
        }
    }
}
