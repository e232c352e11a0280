package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.web.FillPage
import org.zalvotix.admin.web.WebFiller
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.admin.web.WebPolicy

/**
 * Signs the person in on an Authelia gate shown in the page, with the sign-in saved in
 * LibreVault; sends the one-time code from LibreVault on the second step, and keeps a
 * sign-in typed on the gate once Authelia took it.
 *
 * It never applies a sign-in of another person's, and never keeps a typed sign-in that
 * the gate refused.
 */
class GateSignIn(
    private val page: FillPage,
    start: String?,
    private val person: () -> String?,
    private val knownGate: () -> String?,
    private val saved: (url: String) -> Pair<String, String>?,
    /** Store what was typed, keyed by the gate asked; says whether it was kept. */
    private val keep: (login: String, password: String, gate: String) -> Boolean,
    /** Check a just-typed pair against the gate's own login. It is stored only after the gate takes it. */
    private val verify: suspend (login: String, password: String, url: String) -> Boolean = { _, _, _ -> false },
    private val background: (suspend () -> Unit) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
    /** Runs once something was kept, outside the lock. */
    private val kept: () -> Unit = {},
    /** The person's current one-time code for the gate address. Null when there is none. */
    private val code: (url: String) -> String? = { null },
    /** Runs on every beat the address is on a gate, before any sign-in work. */
    private val onGate: () -> Unit = {},
) {
    /** The gate origin a sign-in is under way on, if any. */
    @Volatile
    var working: String? = null
        private set
    private var hasSaved: Boolean? = null
    private val lock = Any()

    /** The last address seen away from the gate. */
    private var own: String? = start

    /**
     * The gate origins already tried, with when, so one that will not sign in on its
     * own is not retried every beat. Retried only after [RETRY_MS].
     */
    private val tried = mutableMapOf<String, Long>()

    /** When a gate last refused or did not answer; it is left alone for [RETRY_MS] after. */
    private val refused = mutableMapOf<String, Long>()

    /**
     * When a one-time code was sent, per gate: at most three in [RETRY_MS], and
     * [CODE_MS] apart.
     */
    private val tried2 = mutableMapOf<String, MutableList<Long>>()

    /** When LibreVault had no code for that gate: it is not asked again for [NO_CODE_MS]. */
    private val noCode = mutableMapOf<String, Long>()

    /** Where to go after signing in: the gate's redirect parameter, or the page that led to the gate. */
    private var target: String? = null

    /** When the last sign-in script was handed to the page. */
    private var sentAt = 0L

    /** The gate whose typed sign-in was kept or is being kept. */
    private var keptFor: String? = null

    /** A background read of the saved sign-in or code is running. */
    private var busy = false

    private var pending: String? = null
    private var pendingOrigin: String? = null

    private var seenUser: String? = null
    private var seenPass: String? = null
    private var seenOk = false
    private var seenGate: String? = null

    /** Whether a sign-in is under way on the url's origin. */
    fun quietOn(url: String): Boolean {
        val w = working ?: return false
        return WebPolicy.origin(url) == w
    }

    /** The gate origin of the url, or null: an https origin guarding our own address, or the known gate that is not our own. */
    fun gateOf(url: String): String? {
        val gate = WebPolicy.origin(url) ?: return null
        if (!gate.startsWith("https://")) return null
        val own = this.own
        if (own != null && WebPolicy.gateOrigin(own, url) != null) return gate
        val known = knownGate()?.let { WebPolicy.origin(it) } ?: return null
        if (known != gate) return null
        if (gate == own?.let { WebPolicy.origin(it) }) return null
        return gate
    }

    /** Called from the UI's repeating beat: hands a waiting script to the page, reads what was typed, signs in. */
    fun tick() {
        // A waiting script runs only on the origin it was made for.
        val carry = synchronized(lock) {
            val p = pending
            pending = null
            if (p != null && WebPolicy.origin(page.address ?: "") != pendingOrigin) {
                working = null
                null
            } else p
        }
        if (carry != null) {
            page.eval(carry) { raw ->
                synchronized(lock) {
                    if (SessionPage.unwrap(raw) != "sent") {
                        log("gate sign-in: the page was not ready")
                        working = null
                    }
                }
            }
            return
        }
        val current = page.address ?: return
        val gate = gateOf(current)
        if (gate == null) {
            leftGate(current)
            return
        }
        runCatching { onGate() }
        if (isSecondStep(current)) {
            secondTick(current, gate)
            return
        }
        // Watch what is typed under this gate, unless its sign-in is already kept.
        if (keptFor != gate) {
            page.eval(CAPTURE_JS(gate)) { raw -> seen(gate, raw) }
        }
        val n = now()
        synchronized(lock) {
            if (busy) return
            if (working == gate) {
                // Read the answer to the sign-in under way, or give up after [ANSWER_MS].
                page.eval(READ_JS(gate)) { raw -> answer(gate, raw) }
                if (n - sentAt > ANSWER_MS) {
                    log("gate sign-in: no answer from Authelia")
                    working = null
                    refused[gate] = n
                }
                return
            }
            if (n - (tried[gate] ?: 0L) < RETRY_MS) return
            if (n - (refused[gate] ?: (Long.MIN_VALUE / 2)) < RETRY_MS) return
            tried[gate] = n
            busy = true
            working = gate
            target = backTo(current, gate)
        }
        background {
            val saved = try {
                saved(current)
            } catch (e: Exception) {
                null
            }
            synchronized(lock) {
                busy = false
                hasSaved = saved != null
                if (saved == null || !saved.first.equals(person(), ignoreCase = true)) {
                    working = null
                    if (saved != null) log("gate sign-in: the saved sign-in is not this person's")
                    return@background
                }
                pending = SsoScript.start(gate, saved.first, saved.second, target)
                pendingOrigin = gate
                sentAt = now()
                log("gate sign-in: signing in on " + WebMatch.hostOf(gate))
            }
        }
    }

    /** Whether the address is Authelia's one-time password step. */
    private fun isSecondStep(url: String): Boolean =
        url.substringAfter("://").substringAfter('/', "").substringBefore('?').trimEnd('/')
            .endsWith("2fa/one-time-password")

    /**
     * Authelia's second step: sends the code from LibreVault, at most three times in
     * [RETRY_MS] and [CODE_MS] apart, and not for [NO_CODE_MS] after LibreVault had none.
     */
    private fun secondTick(current: String, gate: String) {
        val n = now()
        synchronized(lock) {
            if (busy) return
            if (working == gate) {
                page.eval(READ_JS(gate)) { raw -> answer(gate, raw) }
                if (n - sentAt > ANSWER_MS) {
                    log("gate sign-in: no answer from Authelia")
                    working = null
                }
                return
            }
            if (n - (noCode[gate] ?: (Long.MIN_VALUE / 2)) < NO_CODE_MS) return
            val asked = tried2.getOrPut(gate) { mutableListOf() }
            asked.removeAll { n - it > RETRY_MS }
            if (asked.size >= 3 || asked.lastOrNull()?.let { n - it < CODE_MS } == true) return
            asked.add(n)
            busy = true
            working = gate
            target = backTo(current, gate)
        }
        background {
            val code = try {
                code(current)
            } catch (e: Exception) {
                null
            }
            synchronized(lock) {
                busy = false
                if (code == null) {
                    working = null
                    // No code was sent, so this try does not count toward the cap.
                    tried2[gate]?.removeLastOrNull(); noCode[gate] = now()
                    return@background
                }
                pending = SECOND_JS(gate, code, target)
                pendingOrigin = gate
                sentAt = now()
                log("gate sign-in: sending the code from LibreVault")
            }
        }
    }

    private fun answer(gate: String, raw: String?) {
        val text = SessionPage.unwrap(raw)
        if (text.isNullOrEmpty()) return
        val reply = SsoScript.parse(raw)
        val ask: String?
        synchronized(lock) {
            if (working != gate) return
            working = null
            when (reply) {
                SsoScript.Reply.Ok -> { refused.remove(gate); keptFor = gate }
                // The second step shows only after the first was accepted.
                SsoScript.Reply.Second -> keptFor = gate
                else -> refused[gate] = now()
            }
            ask = target
        }
        when (reply) {
            SsoScript.Reply.Ok -> {
                // Go where Authelia redirects when it stays on the gate's site, else to
                // the saved target; with no redirect the page reloads.
                val go = redirectOf(text)?.let { redirect ->
                    redirect.takeIf { backTo(it, gate) != null } ?: ask
                }
                log("gate sign-in: signed in" + if (go == null) ", Authelia asks for its second step" else "")
                page.eval(if (go != null) GO_JS(gate, go) else RELOAD_JS(gate)) {}
            }
            // The code is sent on a later beat, once the page shows the second step.
            SsoScript.Reply.Second -> {
                log("gate sign-in: Authelia asks for its second step")
                page.eval(RELOAD_JS(gate)) {}
            }
            SsoScript.Reply.Refused -> log("gate sign-in: Authelia did not accept the saved sign-in")
            SsoScript.Reply.Stop -> log("gate sign-in: Authelia asked to wait")
            SsoScript.Reply.Other -> log("gate sign-in: no clear answer")
        }
    }

    private fun seen(gate: String, raw: String?) {
        val text = SessionPage.unwrap(raw) ?: return
        val state = runCatching { appJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return
        val user = (state[""] as? JsonPrimitive)?.contentOrNull ?: ""
        val pass = (state[""] as? JsonPrimitive)?.contentOrNull ?: ""
        val ok = (state[""] as? JsonPrimitive)?.booleanOrNull == true
        synchronized(lock) {
            if (user.isNotEmpty()) seenUser = user
            if (pass.isNotEmpty()) seenPass = pass
            seenGate = gate
            if (ok) seenOk = true
        }
        if (ok) keepTyped(verified = true)
    }

    /** The address left the gate: keep what was typed while it was there. */
    private fun leftGate(current: String) {
        synchronized(lock) {
            if (working != null && pending == null) working = null
            own = current
        }
        keepTyped(verified = false, back = current)
        synchronized(lock) {
            seenUser = null
            seenPass = null
            seenOk = false
            seenGate = null
        }
    }

    /**
     * Keep what was typed on the gate: right away when the page saw Authelia accept it,
     * otherwise only after [verify] says the gate takes it.
     */
    private fun keepTyped(verified: Boolean, back: String? = null) {
        val (user, pass, gate) = synchronized(lock) {
            if (!verified && seenOk) return keepTyped(verified = true)
            val u = seenUser ?: return
            val p = seenPass ?: return
            val g = seenGate ?: return
            seenOk = false
            seenPass = null
            if (keptFor == g ||
                // A saved sign-in for this gate exists and was not refused.
                (hasSaved == true && refused[g] == null)
            ) return
            if (!u.equals(person(), ignoreCase = true)) return
            if (!verified && (back == null || backTo(back, g) == null)) return
            keptFor = g
            Triple(u, p, g)
        }
        background {
            if (!verified) {
                // Only what the gate takes is kept.
                val ok = try {
                    verify(user, pass, back!!)
                } catch (e: Exception) {
                    false
                }
                if (!ok) {
                    log("gate sign-in: what was typed was not taken by Authelia; nothing kept")
                    synchronized(lock) { if (keptFor == gate) keptFor = null }
                    return@background
                }
            }
            val stored = try {
                keep(user, pass, gate)
            } catch (e: Exception) {
                false
            }
            log(if (stored) "gate sign-in: the sign-in typed on " + WebMatch.hostOf(gate) + " is kept in LibreVault" else "gate sign-in: LibreVault could not keep the typed sign-in now")
            if (stored) runCatching { kept() } else synchronized(lock) { if (keptFor == gate) keptFor = null }
        }
    }

    /**
     * The place after sign-in: the gate address's redirect parameter, or else the
     * address itself when it is not on the gate; only an https address on the gate's
     * registrable domain.
     */
    private fun backTo(current: String, gate: String): String? {
        val query = current.substringAfter('?', "").substringBefore('#')
        val asked = query.split('&').firstOrNull { it.substringBefore('=').lowercase() == "" }
            ?.substringAfter('=', "")?.let { decode(it) }
        val target = asked ?: if (WebPolicy.origin(current) != gate) current else return null
        val there = WebMatch.hostOf(target) ?: return null
        val here = WebMatch.hostOf(gate) ?: return null
        if (!target.startsWith("https://") || target.length > 2000) return null
        if (WebMatch.registrable(there) != WebMatch.registrable(here)) return null
        return target
    }

    /** The redirect in Authelia's answer, if any. */
    private fun redirectOf(text: String): String? = runCatching {
        val reply = appJson.parseToJsonElement(text) as? JsonObject
        val shown = (reply?.get("") as? JsonPrimitive)?.contentOrNull ?: return null
        val body = appJson.parseToJsonElement(shown) as? JsonObject
        val data = body?.get("data") as? JsonObject
        (data?.get("redirect") as? JsonPrimitive)?.contentOrNull
    }.getOrNull()

    /** Minimal query-value decoding: percent escapes as UTF-8, '+' as a space; the value itself when it fails. */
    private fun decode(value: String): String = runCatching {
        val bytes = mutableListOf<Byte>()
        val out = StringBuilder()
        var i = 0
        fun flush() {
            if (bytes.isNotEmpty()) { out.append(bytes.toByteArray().decodeToString()); bytes.clear() }
        }
        while (i < value.length) {
            val c = value[i]
            if (c == '%' && i + 2 < value.length) {
                bytes.add(value.substring(i + 1, i + 3).toInt(16).toByte())
                i += 3
            } else {
                flush()
                out.append(if (c == '+') ' ' else c)
                i += 1
            }
        }
        flush()
        out.toString()
    }.getOrDefault(value)

    companion object {
        /** Between two tries at one gate. */
        const val RETRY_MS = 5 * 60_000L

        /** Least time between two codes sent to one gate. */
        const val CODE_MS = 30_000L

        /** How long a gate is not asked for a code after LibreVault had none. */
        const val NO_CODE_MS = 10_000L

        /** How long to wait for Authelia's answer. */
        const val ANSWER_MS = 12_000L

        /** The value as a JavaScript string literal. */
        private fun lit(value: String): String = WebFiller.js(value)

        /** Watches what is typed on the gate and whether its first factor was accepted; returns it as JSON. */
        fun CAPTURE_JS(origin: String): String =
            "(function(O){try{if(window.top!==window.self||location.origin!==O)return '';var c=window.__lpCap;" +
                "if(!c){c=window.__lpCap={u:'',p:'',ok:false};" +
                "document.addEventListener('input',function(e){var t=e.target;if(!t||t.tagName!=='INPUT')return;" +
                "if(t.type==='password')c.p=t.value;else if(t.type==='text'||t.type==='email'||/user/i.test(t.id+' '+t.name+' '+(t.autocomplete||'')))c.u=t.value},true);" +
                "var X=XMLHttpRequest.prototype,op=X.open,sd=X.send;" +
                "X.open=function(m,u){this.__lpFF=/\\/api\\/firstfactor(\\?|\$)/.test(String(u));return op.apply(this,arguments)};" +
                "function okOf(v){try{if(typeof v==='string')v=JSON.parse(v);return !!v&&v.status==='OK'}catch(e){return false}}" +
                "X.send=function(){var x=this;if(x.__lpFF)x.addEventListener('readystatechange',function(){try{if(x.readyState===4&&x.status===200&&okOf(x.response))c.ok=true}catch(e){}});return sd.apply(this,arguments)};" +
                "var F=window.fetch;if(F)window.fetch=function(i,o){var p=F.apply(this,arguments);try{var u=typeof i==='string'?i:(i&&i.url)||'';" +
                "if(/\\/api\\/firstfactor(\\?|\$)/.test(u))p.then(function(r){if(r.status===200)r.clone().text().then(function(t){if(okOf(t))c.ok=true})})}catch(e){}return p}}" +
                "var a=JSON.stringify({u:c.u,p:c.p,ok:c.ok});if(c.ok){c.p='';c.ok=false}return a}catch(e){return ''}})(" + lit(origin) + ")"

        /**
         * Step two: posts the one-time code. The answer is not awaited; it is left in a
         * window flag and read on a later beat by [READ_JS].
         */
        fun SECOND_JS(origin: String, code: String, target: String?): String =
            "(function(o,c,t){try{if(location.origin!==o)return 'wrong';if(!/^[0-9]{6,8}\$/.test(c))return 'err';" +
                "window.__lpSso=null;var b={token:c};if(t){b.targetURL=t}" +
                "fetch('/api/secondfactor/totp',{method:'POST',credentials:'same-origin'," +
                "headers:{'Content-Type':'application/json','Accept':'application/json'},body:JSON.stringify(b)})" +
                ".then(function(r){return r.text().then(function(x){window.__lpSso=JSON.stringify({s:r.status,b:x.slice(0,400)})})})" +
                ".catch(function(){window.__lpSso=JSON.stringify({s:0,b:''})});return 'sent'}catch(e){return 'err'}})(" +
                lit(origin) + "," + lit(code) + "," + (if (target == null) "null" else lit(target)) + ")"

        /** The sent answer, once it exists. The flag is one-shot: it is cleared when read. */
        fun READ_JS(origin: String): String =
            "(function(O){if(location.origin!==O)return '';var v=window.__lpSso;if(v){window.__lpSso=null}return v||''})(" +
                lit(origin) + ")"

        /** Goes to the given address while still on the gate. */
        fun GO_JS(origin: String, to: String): String =
            "(function(O,T){if(location.origin===O)location.replace(T)})(" + lit(origin) + "," + lit(to) + ")"

        /** Reloads the page while still on the gate. */
        fun RELOAD_JS(origin: String): String =
            "(function(O){if(location.origin===O)location.reload()})(" + lit(origin) + ")"
    }
}
