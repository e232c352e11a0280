package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.vpn.VaultWire
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.Totp

/**
 * Answers the ring's control requests.
 *
 * Refusals (ask, refused) are decided here; asking the person, the
 * rules, the audit log and the keys themselves stay in [ControlPort].
 *
 * Holds no key of its own: keys arrive from the port the moment they
 * are asked for and are gone when the answer is built.
 */
class ControlHandler(private val port: ControlPort) {

    private val K_TOTP = "totp"
    private val M_FIRSTKEYRING = "firstkeyring"
    private val K_PASSWORD = "password"
    private val K_CODE = "code"

    fun handle(method: String?, json: String?, caller: Caller? = null): String {
        val r = if (json.isNullOrBlank()) VaultRequest() else VaultWire.parseRequest(json)
            ?: return fail("That request wasn't understood.")
        port.tick()

        when (method) {
            // Whether there is a vault, whether it is unlocked and ready,
            // and its revision when it is.
            "hello" -> {
                val unlocked = port.unlocked
                val ready = unlocked && port.ready
                val rev = if (unlocked) runCatching { port.rev }.getOrNull() else null
                return reply(VaultReply(
                    ok = true,
                    hasVault = port.hasVault,
                    unlocked = unlocked,
                    ready = ready,
                    version = port.version,
                    rev = rev,
                ))
            }
            // The first keyring of all: only our own program may set it
            // up, and only while there is none.
            M_FIRSTKEYRING -> return firstKeyring(r, caller)
        }

        if (method !in setOf("servers", "disk", "root", "save", "has", "forget", "key", "account", "changes") +
            VaultControl.WEB_METHODS
        ) return fail("unknown")
        // Web sign-ins don't ask for the ring to be unlocked.
        val web = method in VaultControl.WEB_METHODS

        if (!port.hasVault) {
            if (!web) port.wantsUnlock(what(method, r))
            return fail("no-vault")
        }
        if (!port.unlocked) {
            if (!web) port.wantsUnlock(what(method, r))
            return fail("locked")
        }

        if (web) {
            if (caller != null) {
                val privateHosts = r.privateHosts.map { it.trim().lowercase() }.toSet()
                val pageHost = WebMatch.pageHost(r.site, privateHosts)
                    ?: return fail("Only an https page, or a page on one of your own servers' private addresses, can be signed in.")
                question(caller, "web", pageHost, "sign in to $pageHost")?.let { return it }
            }
            return webLogin(method!!, r)
        }

        // A caller that isn't auto goes through the gate for a login key,
        // a disk password or a company key.
        if (caller != null && !caller.auto &&
            method in setOf("key", "disk", "account")) {
            val label = if (method == "account") r.account else r.serverId
            // A blank label is left to the checks below.
            if (label.isNotBlank()) {
                question(caller,
                    when (method) { "key" -> "key"; "disk" -> "disk"; else -> "company" },
                    label, r.task.take(120))?.let { return it }
            }
        }

        when (method) {
            "has" -> return reply(VaultReply(
                ok = true,
                held = port.held(r.ids.take(500)),
            ))

            "changes" -> {
                if (r.serverId.isBlank()) return fail("unknown")
                val found = port.changes(r.serverId)
                    ?: return fail(if (port.sure(r.serverId)) "unknown" else "not-ready")
                return reply(VaultReply(ok = true, changes = found))
            }

            "forget" -> return if (port.forget(r.serverId))
                reply(VaultReply(ok = true))
            else fail("unknown")

            "servers" -> return reply(VaultReply(ok = true,
                servers = port.servers(),
            ))

            "key" -> {
                if (r.serverId.isBlank()) return fail("unknown")
                if (!port.knows(r.serverId)) return fail(
                    if (port.sure(r.serverId)) "unknown" else "not-ready")
                val ssh = port.loginKey(r.serverId)
                    ?: return fail(
                        if (port.sure(r.serverId)) "There is no login key saved for that server."
                        else "not-ready")
                handedOver(caller, "the login key of", r.serverId)
                return reply(VaultReply(ok = true, secret = ssh))
            }

            // A company key, by its account name.
            "account" -> {
                if (r.account.isBlank() || r.account.length > 200)
                    return fail("unknown")
                val value = port.accountKey(r.account)
                    ?: return fail(
                        if (port.sureAll()) "There is no key saved for that account."
                        else "not-ready")
                handedOver(caller, "the key of", r.account)
                return reply(VaultReply(ok = true, secret = value))
            }

            "disk", "root" -> {
                val kind = if (method == "disk") "disk" else "root"
                if (r.serverId.isBlank()) return fail("unknown")
                if (!port.knows(r.serverId)) return fail(
                    if (port.sure(r.serverId)) "unknown" else "not-ready")
                val value = port.secret(r.serverId, kind)
                    ?: return fail(
                        if (port.sure(r.serverId))
                            "There is no ${if (kind == "disk") "disk" else "root"} password saved for that server."
                        else "not-ready")
                // A root password goes through the gate with the task the
                // caller gave for it.
                if (kind == "root") {
                    question(caller, kind, r.serverId, r.task.take(120))?.let { return it }
                    // Our own program passes the gate unasked, so its
                    // handover is put on record here.
                    if (caller != null && caller.genuine) {
                        handedOver(caller, "the root password of", r.serverId)
                    }
                } else {
                    handedOver(caller, "the disk password of", r.serverId)
                }
                return reply(VaultReply(
                    ok = true,
                    secret = value,
                ))
            }

            "save" -> {
                // A full login: site, username, password and, optionally,
                // an authenticator key, all in one.
                if (r.records.any { it.kind == "login" }) {
                    val secret = r.records.singleOrNull { it.kind == "login" }
                        ?.takeIf { it.value.isNotEmpty() && it.value.length <= 1000 }
                        ?: return fail("Nothing valid to save.")
                    val authenticators = r.records.filter { it.kind == K_TOTP }
                    if (r.records.size != 1 + authenticators.size ||
                        authenticators.size > 1 ||
                        authenticators.any { it.value.isEmpty() || it.value.length > 1000 } ||
                        r.loginId.isBlank() || r.loginId.length > 200 ||
                        r.username.isBlank() || r.username.length > 200 ||
                        r.site.isBlank() || r.site.length > 500 ||
                        WebMatch.hostOf(r.site) == null
                    ) return fail("Nothing valid to save.")
                    val id = r.loginId
                    val plain = (if (authenticators.isEmpty())
                        port.saveLogin(id, secret.label.take(80),
                            r.username, r.site, secret.value)
                    else port.saveLogin(id, secret.label.take(80),
                        r.username, r.site, secret.value,
                        authenticators.single().value))
                        ?: return fail("unknown")
                    port.audit(if (authenticators.isEmpty()) "Kept the sign-in $id"
                    else "Kept the sign-in $id with its 2-step key")
                    return reply(VaultReply(ok = true,
                        saved = plain.isEmpty(),
                        waiting = if (plain.isEmpty()) null else plain))
                }
                val allowed = setOf("disk", "root", "key", "company")
                if (r.records.isEmpty() || r.records.size > 20 ||
                    r.records.any { it.kind !in allowed || it.value.isEmpty() }
                ) return fail("Nothing valid to save.")
                if (r.records.any {
                        (if (it.kind == "company") r.account else r.serverId).isBlank() })
                    return fail("Nothing valid to save.")
                val saved = port.save(r.serverId, r.account, r.records) ?: return fail("unknown")
                return reply(VaultReply(ok = true,
                    saved = saved.isEmpty(), waiting = saved.ifEmpty { null }))
            }
        }
        return fail("unknown")
    }

    /**
     * Sets up the very first keyring from a password and a one-pass code.
     * Only our own program may call this, and only while there is no
     * keyring yet.
     */
    private fun firstKeyring(r: VaultRequest, caller: Caller?): String {
        if (caller == null || !caller.genuine) return fail("refused")
        val pw = r.records.singleOrNull { it.kind == K_PASSWORD }?.value
        val code = r.records.singleOrNull { it.kind == K_CODE }?.value
        if (r.records.size != 2 || pw == null || code == null ||
            pw.length < 12 || pw.length > 128
        ) return fail("Nothing valid to set up.")
        // The one-pass code must be one that OnePass can read.
        val otp = OnePass.code(code)
            ?: return fail("Nothing valid to set up.")
        if (port.hasVault) return fail("has-keyring")
        val err = port.firstKeyring(pw, otp)
        return if (err == null) reply(VaultReply(ok = true))
        else fail(err)
    }

    /**
     * A sign-in for a page.  `weblogin` returns the matching sign-ins'
     * names and usernames only; `webfill` returns a single one of them,
     * with its secret, by its id; anything else returns that sign-in's
     * current authenticator code.  The match is by where the page is
     * (see [WebMatch]).
     */
    private fun webLogin(method: String, r: VaultRequest): String {
        val privateHosts = r.privateHosts.map { it.trim().lowercase() }.toSet()
        if (WebMatch.pageHost(r.site, privateHosts) == null)
            return fail("Only an https page, or a page on one of your own servers' private addresses, can be signed in.")
        val siteGroups = port.siteGroups
        val entries = port.logins().filter {
            it.kind == Kind.LOGIN && SiteGroups.matchesAny(r.site, it.sites, privateHosts,
                siteGroups)
        }
        if (method == "weblogin") {
            val choices = entries.sortedBy { it.name.lowercase() }.take(20).map {
                // The list carries names only: a secret is given on the
                // filling, once the person has picked.
                VaultWebLogin(it.id, it.name, it.username, "",
                    Totp.parse(it.totp) != null)
            }
            return reply(VaultReply(ok = true, logins = choices))
        }
        val entry = entries.find { it.id == r.loginId }
            ?: return fail("unknown")
        if (method == "webfill") {
            return reply(VaultReply(ok = true,
                logins = listOf(
                    VaultWebLogin(entry.id, entry.name, entry.username,
                        entry.secret, Totp.parse(entry.totp) != null)
                )))
        }
        // The sign-in's one-time code, with the seconds it stays valid.
        val totp = Totp.parse(entry.totp)
            ?: return fail("There is no authenticator key saved for that login.")
        val now = port.nowSeconds()
        return reply(VaultReply(ok = true,
            code = totp.code(now), codeSeconds = totp.secondsLeft(now)))
    }

    /**
     * Puts a request to the gate.  Our own program is never asked; for
     * anyone else the answer is null when the gate allows it, or an
     * "ask" or "refused" failure.
     */
    private fun question(caller: Caller?, kind: String, subjectLabel: String,
        why: String): String? {
        if (caller != null && caller.genuine) return null
        return when (port.gate(kind, subjectLabel, why)) {
            Gate.ALLOW -> null
            Gate.ASK -> fail("ask")
            Gate.REFUSED -> fail("refused")
        }
    }

    /**
     * Puts on the audit log that a key went to an auto caller without
     * asking.
     */
    private fun handedOver(caller: Caller?, what: String, subjectLabel: String) {
        if (caller == null || !caller.auto) return
        // Names the server rather than its id, where it has a name.
        val subjectLabel = port.servers().find { it.id == subjectLabel }?.name ?: subjectLabel
        port.audit("Gave ${caller.name} $what $subjectLabel " +
            "without asking (process ${caller.pid}, ${caller.exe})")
    }

    /** What a request is about, for the unlock notice. */
    private fun what(method: String?, r: VaultRequest): String = when (method) {
        "disk" -> "a disk password"
        "root" -> r.task.take(80).ifBlank { "a root password" }
        "key" -> "a login key"
        "account" -> "a company key"
        "save" -> "to save new passwords"
        else -> "to carry on"
    }

    private fun reply(r: VaultReply): String = VaultWire.reply(r)

    private fun fail(error: String): String =
        reply(VaultReply(ok = false, error = error))
}
