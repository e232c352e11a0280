package org.zalvotix.admin.app

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.SecondStep
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.web.FillLookup
import org.zalvotix.admin.web.FillPage

/** A member's sign-in to their servers' Authelia gate, kept in their own
 *  LibreVault together with the key for the server's 2-step.
 *  Owns this sign-in surface and its outcome, [last]. */
class MemberSso(private val c: Controller) {

    internal var opener: (Server) -> SsoOpener = { s -> SsoOpener { url -> c.openSsoPage(s, url) } }
    internal var wait: suspend (Long) -> Unit = { delay(it) }
    internal var retryMs: List<Long> = listOf(0L, 2500L, 4500L)
    internal var findGateMs = 15000L
    internal var answerMs = 10000L

    val last = HashMap<String, SsoOutcome>()  // how each sign-in went, by server id
    private val gates = ConcurrentHashMap<String, String>()  // each server's sign-in address this run, learned from its login page
    private val stepBusy = HashSet<String>()  // one 2-step attempt per server at a time
    private val stepAt = HashMap<String, Long>()  // when each was last started, so it isn't asked every time
    val stepLast = HashMap<String, String>()  // how the last 2-step attempt went

    fun itemName(s: Server) = "${s.name} sign-in"
    /**
     * Keyed by the paired server id when there is one; ownSaved and ownCode look this id up first.
     */
    fun itemId(s: Server) = "lp-sign-in:${s.paired?.serverId ?: s.id}"

    /** Where each server's sign-in page could be: its https tile addresses,
     *  then the panel hosts the server reported, without duplicates. */
    fun startsFor(s: Server): List<String> {
        val fromConfig = c.pair.tiles[s.id].orEmpty()
            .mapNotNull { it.address }
            .filter { it.startsWith("https://") }
        val fromRecord = s.paired?.panelHosts.orEmpty().map { "https://$it" }
        // distinct keeps first occurrences, so tile addresses are still tried before panel hosts.
        return (fromConfig + fromRecord).distinct()
    }

    /** Sign in with this password, keep it in the member's LibreVault and, once
     *  kept, set up the 2-step. Returns the job doing that, or null where there
     *  is no paired server. */
    fun afterPassword(s: Server, password: String, first: Boolean = false): Job? {
        if (s.paired == null) return null
        return c.scope.launch(c.p.io) {
            // A failed sign-in does not stop the vault save, which falls back to the recorded
            // autheliaUrl.
            runCatching { signIn(s, password) }
                .onFailure { c.p.log("sso: ${it::class.simpleName}") }
            val kept = runCatching { keepInVault(s, password) }
                .onFailure { c.p.log("sso vault: ${it::class.simpleName}") }
                .getOrDefault(false)
            // The 2-step is only set up once the password is kept, since its key is filed into
            // that same vault item.
            if (!kept) return@launch
            runCatching { secondStep(s, password) }
                .onFailure { c.p.log("2-step: ${it::class.simpleName}") }
        }
    }

    /** Open a server's sign-in with this password and report how it went. */
    internal suspend fun signIn(s: Server, password: String): SsoOutcome {
        val person = s.paired?.person ?: ""
        val signIn = AutheliaSignIn(opener(s), wait, { m -> c.p.log("${s.name} $m") }, retryMs, findGateMs, answerMs)
        val starts = startsFor(s)
        // With no candidate address, no page is opened.
        val outcome = if (starts.isEmpty()) SsoOutcome.NO_AUTHELIA else signIn.run(starts, person, password)
        synchronized(last) { last[s.id] = outcome }
        // The address that actually signed in is the one to come back to.
        signIn.gate?.let {
            gates[s.id] = it
            remember(s, it)
        }
        return outcome
    }

    /** Keep the learned sign-in address on the server's record. */
    internal fun remember(s: Server, gate: String) {
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        val cur = c.servers[i]
        val p = cur.paired ?: return
        if (p.autheliaUrl == gate) return
        c.servers[i] = cur.copy(paired = p.copy(autheliaUrl = gate))
        c.save()
    }

    /** Put the password away in the member's own LibreVault. Returns whether
     *  it landed; the server is marked as still pending when it didn't. */
    internal fun keepInVault(s: Server, password: String): Boolean {
        val person = s.paired?.person ?: ""
        // With no gate learned or recorded, this returns false without marking the server pending.
        val site = gates[s.id] ?: s.paired?.autheliaUrl ?: return false
        // A blank person saves nothing and marks the server pending.
        val saved = person.isNotBlank() &&
            c.p.serverSecrets.saveWebLogin(itemId(s), itemName(s), site, person, password)
        mark(s, !saved)
        return saved
    }

    /** Record on the server whether its vault login is still to be saved. */
    private fun mark(s: Server, pending: Boolean) {
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        val cur = c.servers[i]
        val p = cur.paired ?: return
        // The server list is saved only when the flag actually changes.
        if (p.vaultLoginPending != pending) {
            c.servers[i] = cur.copy(paired = p.copy(vaultLoginPending = pending))
            c.save()
        }
    }

    /** Try again to keep the password in the member's LibreVault. */
    fun saveLater(s: Server, password: String): Boolean {
        return keepInVault(s, password)
    }

    /** Sign-in helper for a server's gate page open in a terminal session,
     *  backed by the member's own LibreVault; null without one. */
    fun gateFor(s: Server, session: TerminalSession, start: String): GateSignIn? {
        // Only LibreVault-backed secrets give a helper.
        val lv = c.p.serverSecrets as? LibreVaultSecrets ?: return null
        // The server as currently listed, falling back to the one given.
        fun live() = c.servers.firstOrNull { it.id == s.id } ?: s
        return GateSignIn(
            page = object : FillPage {
                override val address: String get() = session.address.orEmpty()
                override fun eval(js: String, then: (String) -> Unit) = session.runForResult(js, then)
            },
            start = start,
            person = { live().paired?.person ?: "" },
            knownGate = { live().paired?.autheliaUrl },   // read at call time, this moves
            saved = { site -> ownSaved(lv, live(), site) },
            keep = { _, password, gate ->
                val now = live()
                gates[now.id] = gate
                c.scope.launch { remember(now, gate) }
                keepInVault(now, password)
            },
            // A single try against this one address; only a sign-in that got through counts.
            verify = { user, password, site ->
                val good = setOf(SsoOutcome.SIGNED_IN, SsoOutcome.SECOND_FACTOR)
                val out = AutheliaSignIn(opener(live()), wait, { m -> c.p.log("${s.name} $m") }, listOf(0L), findGateMs, answerMs)
                    .run(listOf(site), user, password)
                out in good
            },
            background = { work -> c.scope.launch(c.p.io) { work() } },
            log = { c.p.log("${s.name} $it") },
            // Tell the member their sign-in is kept, and set up the 2-step right away.
            kept = {
                c.scope.launch { c.say("Your sign-in to ${s.name} is kept in LibreVault: it won't be asked for again") }
                ensureSecondStepSoon(live(), force = true)
            },
            code = { site -> ownCode(lv, live(), site) },
            onGate = { ensureSecondStepSoon(live()) },
        )
    }

    /** The member's own sign-in for one server, read out of their own LibreVault. */
    internal fun ownSaved(lv: LibreVaultSecrets, s: Server, site: String): Pair<String, String>? {
        val person = s.paired?.person?.takeIf { it.isNotBlank() } ?: return null
        val hosts = c.ownServerHosts()
        // Narrowed to this member's own server hosts.
        val all = lv.webLogins(site, hosts) as? FillLookup.Matches ?: return null
        val item = all.logins.firstOrNull { it.id == itemId(s) }
            ?: all.logins.firstOrNull { it.username.equals(person, ignoreCase = true) } ?: return null
        val cred = lv.webCredentials(site, item.id, hosts) ?: return null
        // A blank username or empty password counts as no saved sign-in.
        if (cred.username.isBlank() || cred.password.isEmpty()) return null
        return cred.username to cred.password
    }

    /** The second-step code for one server, read out of the member's own
     *  LibreVault; only a code of six to eight digits is returned. */
    internal fun ownCode(lv: LibreVaultSecrets, s: Server, site: String): String? {
        val person = s.paired?.person?.takeIf { it.isNotBlank() } ?: return null
        val hosts = c.ownServerHosts()
        val all = lv.webLogins(site, hosts) as? FillLookup.Matches ?: return null
        val item = all.logins.firstOrNull { it.id == itemId(s) }
            ?: all.logins.firstOrNull { it.username.equals(person, ignoreCase = true) } ?: return null
        if (!item.hasCode) return null
        val n = lv.webCode(site, item.id, hosts) ?: return null
        return n.takeIf { it.length in 6..8 && it.all(Char::isDigit) }
    }

    internal var stepPollMs = 2000L
    internal var stepWaitMs = 90000L

    /** Make sure this server's 2-step is set up, at most once per
     *  [STEP_EVERY_MS] unless forced, and never while an attempt is running. */
    fun ensureSecondStepSoon(s: Server, force: Boolean = false) {
        val now = c.p.now()
        synchronized(stepBusy) {
            if (s.id in stepBusy) return
            // Halving Long.MIN_VALUE keeps now minus it from overflowing, so a server never
            // started before is always past the window. Without the halving the difference would
            // wrap negative and block it. STEP_EVERY_MS is 600000 ms, ten minutes.
            if (!force && now - (stepAt[s.id] ?: (Long.MIN_VALUE / 2)) < STEP_EVERY_MS) return
            // The time is stamped before the launch, so a second unforced call inside the window
            // returns at once. A forced one launched while another runs gets "busy" from
            // secondStep.
            stepAt[s.id] = now
        }
        c.scope.launch(c.p.io) {
            runCatching { secondStep(s) }.onFailure { c.p.log("2-step: ${it::class.simpleName}") }
        }
    }

    /** Set up a server's 2-step with a key kept in the member's LibreVault,
     *  and record how it went. */
    internal suspend fun secondStep(s: Server, given: String? = null): String {
        // One at a time per server.
        synchronized(stepBusy) { if (!stepBusy.add(s.id)) return "busy" }
        return try {
            val result = secondStepRun(s, given)
            synchronized(stepLast) { stepLast[s.id] = result }
            c.p.log("${s.name} 2-step: $result")
            result
        } finally {
            // The server is freed even when the run throws or is cancelled; otherwise every later
            // attempt would return "busy".
            synchronized(stepBusy) { stepBusy.remove(s.id) }
        }
    }

    private suspend fun secondStepRun(s: Server, given: String?): String {
        val paired = s.paired ?: return "not-paired"
        val person = paired.person?.takeIf { it.isNotBlank() } ?: return "no-person"
        // The address learned this run wins over the recorded one.
        val gate = gates[s.id] ?: paired.autheliaUrl ?: return "no-gate"
        val current = c.pair.onServerPublic(s) { a, k, sv ->
            c.pair.api.secondStep(a, k, sv)
        } as? AppResult.Ok<SecondStep>
            ?: return "unknown"
        val step = current.value ?: return "unknown"
        if (!step.wanted) return "off"
        // Only a step not set up yet, or one that failed, is set up again.
        if (step.state !in setOf("none", "failed")) return step.state

        val secrets = c.p.serverSecrets as? LibreVaultSecrets
        // A password passed in wins over the one read from the vault.
        val answer = given ?: secrets?.let { ownSaved(it, s, gate)?.second }
        // Nothing is filed without a password to file the key with.
        if (answer == null) return "waiting"
        // The key is filed with the sign-in before the server is asked to use it.
        val key = newKey()
        val otpauth = otpauth(s, person, key)
        val kept = c.p.serverSecrets.saveWebLogin(itemId(s), itemName(s), gate, person, answer, otpauth)
        if (!kept)
            return "kept-nothing"
        val arm = c.pair.onServerPublic(s) { a, k, sv ->
            c.pair.api.secondStepSet(a, k, key, pin = sv)
        }
        if (arm is AppResult.Err) {
            // The server never took the key, so the one filed with the sign-in is overwritten.
            clearKey(s, gate, person, answer)
            return "failed"
        }

        // Poll the server until the step settles or the wait runs out.
        var elapsed = 0L
        // Time is counted in requested waits, not by the clock. At 2000 ms a poll and 90000 ms in
        // all, that is 45 polls at most.
        while (elapsed < stepWaitMs) {
            wait(stepPollMs)
            elapsed += stepPollMs
            val done = c.pair.onServerPublic(s) { a, k, sv ->
                c.pair.api.secondStep(a, k, sv)
            } as? AppResult.Ok<SecondStep>
            // A failed or unreadable call gives a null state, and polling goes on. Any state not
            // listed also keeps polling.
            when (val state = done?.value?.state) {
                "failed", "off", "own", "none" -> {
                    clearKey(s, gate, person, answer)
                    return state
                }
                "ready" -> return "ready"
            }
        }
        // The wait ran out while the server had not settled; the key stays filed.
        return "pending"
    }

    /** Overwrite the filed key with "clear"; any failure is ignored. */
    private fun clearKey(s: Server, site: String, person: String, answer: String) {
        runCatching {
            // "clear" is passed in the key's place, replacing the filed otpauth URI.
            c.p.serverSecrets.saveWebLogin(itemId(s), itemName(s), site, person, answer, "clear")
        }
    }

    /** The otpauth URI for a server's 2-step key: TOTP, SHA-1, six digits,
     *  30 seconds. */
    internal fun otpauth(s: Server, person: String, key: String): String {
        // Percent-encodes every UTF-8 byte except ASCII letters, digits and -._~
        fun enc(text: String): String {
            val out = StringBuilder()
            for (b in text.encodeToByteArray()) {
                val v = b.toInt() and 0xff
                val ch = v.toChar()
                // && binds tighter than ||, so a byte of 128 or more is always encoded, even where
                // its Char is a letter. For example "é" (UTF-8 C3 A9) becomes "%C3%A9" and a space
                // becomes "%20".
                if (ch.isLetterOrDigit() && v < 128 || ch in "-._~") out.append(ch)
                else out.append('%').append(v.toString(16).uppercase().padStart(2, '0'))
            }
            return out.toString()
        }
        // A blank server name falls back to "ZalvoTix", used for both the label and the issuer.
        val issuer = s.name.ifBlank { "ZalvoTix" }
        val label = enc(issuer) + ":" + enc(person)
        return "otpauth://totp/$label?secret=$key&issuer=${enc(issuer)}&algorithm=SHA1&digits=6&period=30"
    }

    /**
     * 20 bytes are 160 bits, exactly 32 base32 characters, so no partial group or padding arises.
     */
    internal var newKey: () -> String = { base32(c.p.crypto.randomBytes(20)) }

    companion object {
        private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        const val STEP_EVERY_MS = 10 * 60_000L

        /** RFC 4648 base32, unpadded. */
        fun base32(bytes: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0; var bits = 0
            for (b in bytes) {
                // The buffer's high bits overflow away harmlessly. At most 12 bits are pending,
                // and only the low ones are read.
                buffer = (buffer shl 8) or (b.toInt() and 0xff)
                bits += 8
                while (bits >= 5) {
                    out.append(B32[(buffer shr (bits - 5)) and 31])
                    bits -= 5
                }
            }
            // Leftover bits are padded with zeros on the right. For one byte 0xFF, 11111 gives
            // '7', then 111 shifted to 11100 (28) gives '4', making "74".
            if (bits > 0) out.append(B32[(buffer shl (5 - bits)) and 31])
            return out.toString()
        }
    }
}
