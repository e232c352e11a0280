package org.zalvotix.vault.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem

/**
 * The browser protocol. Each request is one JSON line and each answer is one
 * JSON line.
 *
 * Everything a request needs from the app goes through [BrowserPort]; the
 * sites the user chose never to be asked about live in [NeverHere].
 * What arrives is checked here rather than trusted.
 */
class BrowserHandler(
    private val port: BrowserPort,
    private val never: NeverHere,
    /**
     * Milliseconds since the epoch. Read by the wait for loading vaults and
     * for one-time codes.
     */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // When a login was first asked for while the vaults were still loading. Cleared
    // as soon as an answer can be given.
    private var waitingSince = 0L

    private fun stillBusy(): Boolean {
        if (!port.loading || port.readyVaults > 0) {
            waitingSince = 0L
            return false
        }
        val now = clock()
        if (waitingSince == 0L) waitingSince = now
        return now - waitingSince < BUSY_MS
    }

    fun handle(line: String): String {
        val msg = try {
            Json.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            return state("badrequest", null, ok = false)
        }
        val rawId = msg["id"]
        val id = (rawId as? JsonPrimitive)?.takeIf {
            (it.isString || it.longOrNull != null) && it.content.length < 40
        }
        var op = str(msg, "op", 20)
        port.tick()

        if (op == "hello") {
            return out({
                put("ok", true)
                put("state", gate())
                put("version", "1")
            }, id)
        }
        if (op == "open") {
            // Ask the app to come forward so the user can unlock it.
            port.wantsUnlock()
            return state(gate(), id)
        }
        if (op == "trace") {
            // A debugging aid; site and note are both capped in length.
            BrowserTrace.add("${str(msg, "site", 300) ?: ""} ${str(msg, "note", 1200) ?: ""}")
            return state("ok", id)
        }

        // Everything past this point is about a page, so it has to name one.
        val page = str(msg, "site") ?: return state("badsite", id, ok = false)
        var host = hostFor(page) ?: return state("badsite", id, ok = false)

        when (op) {
            "never" -> {
                never.add(host)
                return state("never", id)
            }

            "logins" -> {
                if (never.has(host)) return state("never", id)
                gate().takeIf { it != "ready" }?.let { return state(it, id) }
                val priv = privateSet(page)
                val cards = port.logins()
                    .filter { it.kind == Kind.LOGIN && (it.secret.isNotEmpty() || it.totp.isNotBlank()) && matches(page, it, priv) }
                    .sortedWith(compareByDescending<VaultItem> { it.favorite }.thenBy { it.name.lowercase() })
                    .take(20)
                // Nothing found while the vaults are still loading: say so rather
                // than answering that no login covers this site.
                if (cards.isEmpty() && stillBusy()) return state("busy", id)
                val more = port.loading
                val now = clock() / 1000
                return out({
                    put("ok", true); put("state", "ready"); put("host", host)
                    if (more) put("more", true)
                    putJsonArray("logins") {
                        for (item in cards) add(buildJsonObject {
                            put("id", item.id)
                            // A login without a name shows the host, not a blank line.
                            put("name", item.name.ifBlank { host })
                            put("username", item.username)
                            put("pw", item.secret.isNotEmpty())
                            Totp.parse(item.totp)?.let { t ->
                                put("code", true)
                                put("left", t.secondsLeft(now))
                            }
                        })
                    }
                }, id)
            }

            "search" -> {
                if (never.has(host)) return state("never", id)
                gate().takeIf { it != "ready" }?.let { return state(it, id) }
                val needle = (str(msg, "q", 100) ?: "")
                    .trim().lowercase()
                val cards = port.logins()
                    // Logins and one-time codes alike; only items that can do one of
                    // the two things the browser can ask for take a slot.
                    .filter { it.kind == Kind.LOGIN && (it.secret.isNotEmpty() || it.totp.isNotBlank()) }
                    .filter {
                        needle.isEmpty() ||
                            it.name.lowercase().contains(needle) ||
                            it.username.lowercase().contains(needle) ||
                            it.sites.any { s -> s.lowercase().contains(needle) }
                    }
                    .sortedWith(compareByDescending<VaultItem> { it.favorite }.thenBy { it.name.lowercase() })
                    .take(20)
                return out({
                    put("ok", true); put("state", "ready"); put("host", host)
                    if (port.loading) put("more", true)
                    putJsonArray("logins") {
                        for (item in cards) add(buildJsonObject {
                            put("id", item.id)
                            put("name", item.name.ifBlank { WebMatch.hostOf(item.uri)?.removePrefix("www.") ?: "Login" })
                            put("username", item.username)
                            put("pw", item.secret.isNotEmpty())
                            // The first of the login's sites that has a host.
                            put("site", item.sites.firstNotNullOfOrNull {
                                WebMatch.hostOf(it)?.removePrefix("www.")
                            } ?: "")
                            if (Totp.parse(item.totp) != null) put("code", true)
                            // Whether remembering this site is even on offer, so picking it is never a dead end.
                            put(
                                "canRemember",
                                item.orgId.isEmpty() && !item.isLocal &&
                                    page.trim().startsWith("https://", ignoreCase = true) &&
                                    !matches(page, item, emptySet()),
                            )
                        })
                    }
                }, id)
            }

            // Adds this page's site to a login the user picked.
            "remember" -> {
                if (!page.trim().startsWith("https://", ignoreCase = true)) return state("badsite", id, ok = false)
                gate().takeIf { it != "ready" }?.let { return state(it, id) }
                val loginId = str(msg, "loginId", 200) ?: return state("unknown", id, ok = false)
                val item = port.logins().firstOrNull { it.kind == Kind.LOGIN && it.id == loginId }
                    ?: return state("unknown", id, ok = false)
                // Organisation and local logins are not changed from here.
                if (item.orgId.isNotEmpty() || item.isLocal) return state("readonly", id)
                val siteHost = WebMatch.hostOf(page) ?: return state("badsite", id, ok = false)
                if (matches(page, item, emptySet())) return state("same", id)
                return when (val outcome = port.addSite(loginId, "https://$siteHost")) {
                    is BrowserSave.Done -> out({ put("ok", true); put("state", "saved"); put("message", outcome.message) }, id)
                    BrowserSave.Busy -> out({
                        put("ok", true); put("state", "busy")
                        put("message", "LibreVault is busy and will save it as soon as it can.")
                    }, id)
                    BrowserSave.Locked -> state("readonly", id)
                }
            }

            "fill" -> {
                gate().takeIf { it != "ready" }?.let { return state(it, id) }
                val loginId = str(msg, "loginId", 200) ?: return state("unknown", id, ok = false)
                // A login the user picked by hand fills on any https page; otherwise
                // it has to belong to this site.
                val picked = (msg["picked"] as? JsonPrimitive)?.booleanOrNull == true &&
                    page.trim().startsWith("https://", ignoreCase = true)
                val item = port.logins().firstOrNull {
                    it.kind == Kind.LOGIN && it.id == loginId && (picked || matches(page, it, privateSet(page)))
                } ?: return state("unknown", id, ok = false)
                val label = item.name.ifBlank { host }
                when (str(msg, "part", 10)) {
                    "user" -> {
                        port.audit("Filled the user name of $label on $host in the browser")
                        return out({
                            put("ok", true); put("state", "ready")
                            put("username", item.username)
                        }, id)
                    }

                    "code" -> {
                        val totp = Totp.parse(item.totp) ?: return state("nocode", id, ok = false)
                        val now = clock() / 1000
                        port.audit("Filled a one-time code for $label on $host in the browser")
                        return out({
                            put("ok", true); put("state", "ready")
                            put("code", totp.code(now))
                            put("left", totp.secondsLeft(now))
                        }, id)
                    }
                }
                if (item.secret.isEmpty()) return state("unknown", id, ok = false)
                port.audit("Filled $label on $host in the browser")
                return out({
                    put("ok", true); put("state", "ready")
                    put("username", item.username)
                    put("password", item.secret)
                }, id)
            }

            "save", "check" -> {}

            else -> return state("unknown", id, ok = false)
        }

        if (!page.trim().startsWith("https://", ignoreCase = true)) return state("badsite", id, ok = false)
        if (never.has(host)) return state("never", id)
        gate().takeIf { it != "ready" }?.let { return state(it, id) }

        val username = str(msg, "username", 500) ?: ""
        val password = str(msg, "password", 1000) ?: return state("badrequest", id, ok = false)
        if (password.isEmpty()) return state("none", id)

        val login = NewLogin("https://${WebMatch.hostOf(page) ?: return state("badsite", id, ok = false)}", username, password)
        if (op == "check") return state(port.check(login), id)
        return when (val outcome = port.save(login)) {
            is BrowserSave.Done -> out({ put("ok", true); put("state", "saved"); put("message", outcome.message) }, id)
            // Don't lose what the user just typed
            BrowserSave.Busy -> out({
                put("ok", true); put("state", "busy")
                put("message", "LibreVault is busy and will save it as soon as it can.")
            }, id)
            BrowserSave.Locked -> state("locked", id)
        }
    }

    /**
     * The host of a page without a leading "www.", with the page's own host
     * treated as private when it is one. Null when the address has no host.
     */
    fun hostFor(site: String): String? {
        val host = WebMatch.hostOf(site) ?: return null
        val priv = if (WebMatch.isPrivateHost(host)) setOf(host) else emptySet<String>()
        return (WebMatch.pageHost(site, priv) ?: return null).removePrefix("www.")
    }

    // --- the rules and the port glue ---

    /**
     * Whether [l] is offered for [site], through any of its sites and the
     * vault's site groups. [privateHosts] are hosts treated as private for
     * this check.
     */
    private fun matches(site: String, l: VaultItem, privateHosts: Set<String>): Boolean =
        SiteGroups.matchesAny(site, l.sites, privateHosts, port.groups)

    private inline fun out(fill: JsonObjectBuilder.() -> Unit, id: JsonElement?): String =
        buildJsonObject {
            id?.let { put("id", it) }
            fill()
        }.toString()

    private fun state(state: String, id: JsonElement?, ok: Boolean = true): String =
        out({ put("ok", ok); put("state", state) }, id)

    private fun str(msg: JsonObject, key: String, max: Int = 2000): String? {
        val prim = msg[key] as? JsonPrimitive ?: return null
        if (!prim.isString) return null
        val v = prim.content
        return if (v.length <= max) v else null
    }

    companion object {
        /**
         * How long a login request that finds nothing keeps answering "busy"
         * while the vaults are still loading.
         */
        const val BUSY_MS = 20_000L
    }

    private fun gate(): String = when {
        !port.hasVault -> "novault"
        !port.unlocked -> "locked"
        else -> "ready"
    }

    /**
     * The page's host when it is a private host, otherwise nothing.
     */
    private fun privateSet(site: String): Set<String> {
        val host = WebMatch.hostOf(site)
        return if (host != null && WebMatch.isPrivateHost(host)) setOf(host) else emptySet()
    }
}
