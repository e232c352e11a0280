/*
 * Answers a browser's questions from the live VaultModel: lock state comes from the keyring,
 * logins from an index over every server's items (empty while locked), and saves or site additions
 * run through callWithin with a 3_000 limit. No result becomes Busy, a failed or null result
 * becomes Locked.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.VaultItem

/** Browser bridge backed by the live [VaultModel]. */
class ModelBrowserPort(private val m: VaultModel) : BrowserPort {
    /**
     * A configured connector counts as a vault even without a keyring, so hasVault can be true
     * while unlocked is false.
     */
    override val hasVault get() = m.keyring != null || m.hasConnector()
    override val unlocked get() = m.keyring != null
    override val loading get() = m.servers.any { it.loading }
    override val readyVaults get() = m.servers.count { !it.loading }
    override fun logins(): List<VaultItem> =
        if (m.keyring == null) emptyList() else siteIndex.logins()
    private val siteIndex = LoginIndex { m.servers.map { it.items } }
    override fun check(l: NewLogin): String {
        // Each server becomes a target marked usable only when it is opened and not loading; the
        // SaveRules plan is reduced to one word, and any plan other than Add, Update or Same gives
        // "none".
        val targets = m.servers.map { SaveTarget(
            it.conn.id, m.fullName(it), it.access is Access.Opened && !it.loading, it.items) }
        return when (SaveRules.plan(targets, l)) {
            is SaveRules.Plan.Add -> "new"
            is SaveRules.Plan.Update -> "changed"
            is SaveRules.Plan.Same -> "same"
            else -> "none"
        }
    }

    override val groups: List<Set<String>> get() = m.siteGroups()

    override fun addSite(loginId: String, site: String): BrowserSave {
        val r = m.callWithin(3_000) { m.addSiteToLogin(loginId, site) } ?: return BrowserSave.Busy
        return r.getOrNull()?.let { BrowserSave.Done(it) } ?: BrowserSave.Locked
    }

    override fun save(l: NewLogin): BrowserSave {
        val r = m.callWithin(3_000) { m.saveNewLogin(l) } ?: return BrowserSave.Busy
        return r.getOrNull()?.let { BrowserSave.Done(it) } ?: BrowserSave.Locked
    }

    override fun wantsUnlock() {
        m.unlockReason = "The browser is asking to continue"
        m.platform.bringForward(if (m.hasConnector()) NudgeText.locked() else NudgeText.noVault())
    }
    override fun audit(line: String) { m.later { m.activity.add(line) } }
    override fun tick() { m.checkAutoLock() }
}
