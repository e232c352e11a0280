package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

internal object SaveRules {

    // Passed as [signIn]'s totp to remove a saved 2FA code.
    const val TOTP_CLEAR = "clear"

    // The site a sign-in should save under, from the field the page reported (a web domain) or the package (an app).
    fun siteFor(packageName: String, webDomain: String?, webScheme: String?): String? {
        if (packageName.startsWith("org.zalvotix.vault")) return null // our own app
        if (webDomain != null && webDomain.isNotBlank()) {
            // A web origin is only a save target over HTTPS.
            if (webScheme != null && !webScheme.equals("https", true)) return null
            val host = WebMatch.hostOf("https://${webDomain.trim()}") ?: return null
            return "https://$host"
        }
        return packageName.takeIf { it.isNotBlank() }?.let { "androidapp://$it" }
    }

    // A friendly name offered for a sign-in: the host without "www.", or the app's short name.
    fun nameFor(site: String): String {
        if (site.startsWith("androidapp://")) {
            val pkg = site.removePrefix("androidapp://").substringAfterLast('.')
            return pkg.replaceFirstChar { it.uppercase() }
        }
        return WebMatch.hostOf(site)?.removePrefix("www.") ?: site
    }

    private fun sameSite(item: VaultItem, site: String): Boolean =
        if (site.startsWith("androidapp://")) item.sites.any { it.trim().lowercase().removeSuffix("/") == site.lowercase() }
        else WebMatch.matchesAny(site, item.sites)

    // Where a saved login with this username + site should land: an existing personal, non-local login with the
    // same site and username gets the new password (or is reported as already saved); otherwise it is added to
    // the first writable vault.
    fun plan(targets: List<SaveTarget>, login: NewLogin): Plan {
        if (login.password.isEmpty()) return Plan.None("No password was typed.")
        val writable = targets.filter { it.writable }
        if (writable.isEmpty()) return Plan.None("No vault is open to save into.")
        for (target in writable) {
            // Vaults are searched in the given order, and the first one with a match wins.
            val hit = target.items.firstOrNull { item ->
                item.kind == Kind.LOGIN && item.orgId.isEmpty() && !item.isLocal &&
                    sameSite(item, login.site) && item.username.equals(login.username, ignoreCase = true)
            } ?: continue
            // Same password means nothing to write; a blank stored name falls back to the login's.
            return if (hit.secret == login.password) Plan.Same(target.id, hit.name.ifBlank { login.name })
            else Plan.Update(target.id, hit.copy(secret = login.password))
        }
        // No match anywhere, so the login goes to the first writable vault in the given order.
        val first = writable.first().id
        return Plan.Add(first, VaultItem(id = "", kind = Kind.LOGIN, name = login.name, secret = login.password, username = login.username, uri = login.site))
    }

    // Where a signed-in session should land. [loginId] is matched against each personal login's ref, so a
    // password change updates the newest matching entry instead of adding a duplicate; with no match, a new entry
    // carrying the ref is added to the first writable vault. [totp]: null keeps the saved code, [TOTP_CLEAR]
    // removes it, anything else must parse and replaces it.
    fun signIn(
        targets: List<SaveTarget>, loginId: String, name: String, username: String,
        site: String, password: String, totp: String? = null,
    ): Plan {
        if (loginId.isBlank() || password.isEmpty() || username.isBlank() || WebMatch.hostOf(site) == null) {
            return Plan.None("Nothing valid to save.") // never file a sign-in under nothing
        }
        // A code that fails to parse rejects the whole save instead of being dropped.
        if (totp != null && totp != TOTP_CLEAR && Totp.parse(totp) == null) return Plan.None("Nothing valid to save.")
        val writable = targets.filter { it.writable }
        if (writable.isEmpty()) return Plan.None("No vault is open to save into.")
        // The given name, or one derived from the site.
        val fresh = name.trim().ifBlank { nameFor(site) }
        for (target in writable) {
            val hit = target.items
                .filter { it.kind == Kind.LOGIN && it.orgId.isEmpty() && !it.isLocal && it.ref == loginId }
                .newest() ?: continue
            val carried = hit.copy(
                name = fresh, username = username, secret = password, uri = site,
                totp = when { totp == TOTP_CLEAR -> ""; totp != null -> totp; else -> hit.totp },
            )
            // An unchanged entry reports Same, so nothing is written.
            return if (carried.sameContent(hit)) Plan.Same(target.id, hit.name) else Plan.Update(target.id, carried)
        }
        val first = writable.first().id
        val item = VaultItem(id = "", kind = Kind.LOGIN, name = fresh, secret = password, username = username, uri = site, totp = if (totp == TOTP_CLEAR) "" else totp ?: "", sys = mapOf("lv-ref" to loginId))
        return Plan.Add(first, item)
    }

    fun say(plan: Plan, vaultName: String?): String = when (plan) {
        is Plan.Add -> "Saved to ${vaultName ?: "LibreVault"}"
        is Plan.Update -> "Password updated in ${vaultName ?: "LibreVault"}"
        is Plan.Same -> "Already saved in LibreVault"
        is Plan.None -> plan.why
    }

    /**
     * Only Add and Update carry an item to write into [target].
     */
    sealed interface Plan {
        class Add(val target: String, val item: VaultItem) : Plan
        class Update(val target: String, val item: VaultItem) : Plan
        class Same(val target: String, val name: String) : Plan
        class None(val why: String) : Plan
    }
}
