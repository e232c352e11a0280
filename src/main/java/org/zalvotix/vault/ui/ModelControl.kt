package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Kind.COMPANY_KEY
import org.zalvotix.vault.core.Kind.DISK
import org.zalvotix.vault.core.Kind.LOGIN
import org.zalvotix.vault.core.Kind.ROOT
import org.zalvotix.vault.core.Kind.SERVER_KEY
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

/**
 * What the app asks of the vault, answered from what the model holds. Reads try
 * the live model first and fall back to the last shown view when it is slow, so
 * the app is never left waiting.
 */
class ModelControl(private val m: VaultModel) : ControlPort {

    override val hasVault: Boolean get() = m.hasConnector()

    override val unlocked: Boolean get() = m.keyring != null

    override val version: String get() = "0.1.78"

    override val ready: Boolean get() = m.vaultsReady()

    private val ServerView.sure: Boolean get() = m.settled(this)

    // logs the answer given to the app and why, then returns it
    private fun said(who: String, sure: Boolean, why: String): Boolean {
        KeyLog.info("answer to the app for $who: ${if (sure) "none (sure)" else "unsure"}: $why")
        return sure
    }

    /**
     * Checks run in order: still opening, then a pending item, then the server's own view, then
     * keys kept on the device, then the app's list.
     */
    override fun sure(serverId: String): Boolean {
        // while the vaults are still opening the answer is unsure, given at once
        if (!ready) return said(serverId, false, "vaults are still opening")
        // Any pending item from the app's list makes the answer unsure, and its text becomes the
        // logged reason.
        m.listedPending().firstOrNull()?.let { return said(serverId, false, it) }
        val server = m.viewNow(serverId)
        if (server != null) return said(serverId, server.sure,
            if (server.sure) "its vault is open" else "its vault is not open")
        // a server whose keys are kept on this device is known
        if (m.noVaultKinds(serverId).isNotEmpty()) return said(serverId, true, "kept on this device")
        val linked = m.linkAnswers()
        return said(serverId, linked, if (linked) "no vault for it, every listed vault is open"
            else "the app's list did not answer")
    }

    override fun sureAll(): Boolean {
        if (!ready) return said("any company", false, "vaults are still opening")
        m.listedPending().firstOrNull()?.let { return said("any company", false, it) }
        // The list is copied before it is walked. With no servers at all, all() is true, so the
        // answer is sure.
        val all = m.servers.toList().all { it.sure }
        return said("any company", all, if (all) "every vault is open" else "a vault is not open")
    }

    /**
     * The live model is used only when it answers in time with a value. A null answer or a failure
     * from it also falls back to the current view. False when neither finds the server.
     */
    override fun knows(serverId: String): Boolean =
        quick({ m.serverFor(serverId) != null || m.noVaultKinds(serverId).isNotEmpty() },
            { m.viewNow(serverId) != null || m.noVaultKinds(serverId).isNotEmpty() }) ?: false

    // asks the live model within QUICK_MS; without an answer in time, reads the current view instead
    private fun <T : Any> quick(work: () -> T?, now: () -> T?): T? =
        m.callWithin(QUICK_MS, work)?.getOrNull() ?: runCatching(now).getOrNull()

    private fun <T> call(work: () -> T): T = LinkCalls.incoming { m.call(work) }

    override fun servers(): List<VaultServer> = serversNow()

    override val rev: String? get() = runCatching { m.serverItemsRev() }.getOrNull()

    override fun changes(serverId: String): List<VaultChange>? = quick(
        {
            val b = m.serverFor(serverId) ?: return@quick null
            changesOf(b.vault.items(), serverId)
        },
        {
            val b = m.viewNow(serverId) ?: return@quick null
            changesOf(b.items, serverId)
        })

    private fun changesOf(items: List<VaultItem>, serverId: String): List<VaultChange> {
        // Only items with no orgId count as this server's own.
        val own = items.filter { it.orgId.isEmpty() }
        // the login key by ref first, then by name or former name, then the only one
        val key = own.filter { it.kind == SERVER_KEY && it.secret.isNotEmpty() }.let { keys ->
            keys.filter { it.ref == serverId }.newest()
                ?: keys.filter { it.name == serverId || it.was == serverId }.newest()
                ?: keys.singleOrNull()
        }
        // A disk item whose ref is still "disk:pending" is not reported.
        val disk = own.filter { it.kind == DISK && it.ref != "disk:pending" }.newest()
        val root = own.filter { it.kind == ROOT }.newest()
        return listOfNotNull(
            disk?.let { "disk" to it }, root?.let { "root" to it }, key?.let { "key" to it },
        ).mapNotNull { (name, item) ->
            val changed = Changed.at(item).ifEmpty { return@mapNotNull null }
            val (by, from) = Changed.by(item)
            VaultChange(name, changed, by, from)
        }
    }

    private fun serversNow(): List<VaultServer> = m.servers.toList().map {
        VaultServer(it.conn.id, it.name, VaultModel.hostOf(it.conn.addresses.first()), 22,
            emptyList(), !it.conn.separate)
    }

    // the app's kind names; anything else is a server key
    private fun kindOf(kind: String): Kind = when (kind) {
        "key" -> SERVER_KEY
        "disk" -> DISK
        "root" -> ROOT
        "company" -> COMPANY_KEY
        else -> SERVER_KEY
    }

    override fun secret(serverId: String, kind: String): String? {
        // An unknown kind name reads the server key. The device fallback below gets the raw kind
        // name instead.
        val wanted = kindOf(kind)
        return quick(
            {
                // a server without a vault answers from what is kept on the device
                val server = m.serverFor(serverId) ?: return@quick m.noVaultSecret(serverId, kind)
                // An empty stored secret reads as null, the same as no item.
                server.vault.items().filter { it.kind == wanted }.newest()?.secret.orEmpty()
                    .ifEmpty { null }
            },
            {
                val server = m.viewNow(serverId) ?: return@quick m.noVaultSecret(serverId, kind)
                server.items.filter { it.kind == wanted }.newest()?.secret.orEmpty().ifEmpty { null }
            },
        )
    }

    // the server's login key: by ref, then by name or former name, then the only one
    private fun ownKey(items: List<VaultItem>, serverId: String): String? {
        val keys = items.filter { it.kind == SERVER_KEY && it.secret.isNotEmpty() }
        return (keys.filter { it.ref == serverId }.newest()
            ?: keys.filter { it.name == serverId || it.was == serverId }.newest()
            ?: keys.singleOrNull())?.secret
    }

    override fun loginKey(serverId: String): String? = quick(
        { ownKey(m.serverFor(serverId)?.vault?.items() ?: return@quick m.noVaultKey(serverId), serverId) },
        { ownKey(m.viewNow(serverId)?.items ?: return@quick m.noVaultKey(serverId), serverId) },
    )

    /**
     * A company key found in any vault wins over the one kept on the device. The device copy
     * answers only when no vault holds one.
     */
    override fun accountKey(account: String): String? = quick(
        { m.servers.firstNotNullOfOrNull { view ->
            view.vault.items()
                .filter { it.kind == COMPANY_KEY && it.account == account && it.secret.isNotEmpty() }
                .newest()?.secret
        } ?: m.deviceCompany(account) },
        { m.servers.toList().firstNotNullOfOrNull { view ->
            view.items
                .filter { it.kind == COMPANY_KEY && it.account == account && it.secret.isNotEmpty() }
                .newest()?.secret
        } ?: m.deviceCompany(account) },
    )

    override fun tick() { m.checkAutoLock() }

    override fun firstKeyring(password: String, code: String): String? =
        m.firstKeyring(password, code)

    override fun audit(line: String) { m.later { m.activity.add(line) } }

    // a pending answer or a remembered allow answers at once; with the screen off and
    // no auto answer the request is queued, otherwise the owner is asked
    override fun gate(kind: String, subject: String, task: String): Gate {
        m.gate.take(kind, subject)?.let { return it }
        if (m.allowedForever(kind, subject)) return Gate.ALLOW
        val title = m.useKeyTitle(kind, subject)
        val body = m.useKeyBody(kind, subject, task)
        // With the screen on, or with an auto answer set, the owner is asked instead of the
        // request being queued.
        if (!m.screenOn && m.autoAnswer == null) {
            // the task text is cut to keep the queued item small
            m.gate.queue(GateItem(kind, subject, task.take(120)))
            return Gate.ASK
        }
        return if (m.ask(title, body,
                nudge = NudgeText.allow(NudgeText.thing(kind), m.useKeyName(kind, subject)))) {
            // Remembered, so the next request for this kind and subject returns ALLOW before any
            // prompt.
            m.rememberAllow(kind, subject)
            Gate.ALLOW
        } else Gate.REFUSED
    }

    // saves the records the app sends; returns "" when saved, a note when a save is
    // waiting, and null when they cannot be placed
    override fun save(serverId: String, account: String, records: List<VaultRecord>): String? =
        call {
            // A blank serverId skips the lookup and saves only company keys.
            val caller = if (serverId.isBlank()) null else m.serverFor(serverId)
            if (serverId.isBlank() || caller != null) {
                var view = caller
                var note: String? = null
                records.forEach { r ->
                    val kind = kindOf(r.kind)
                    // This tests the raw kind name; kindOf maps "company" to the same kind.
                    if (r.kind == "company") {
                        // an account key goes to the caller's vault, or else to every
                        // vault already holding a key for that account
                        val name = r.label.ifBlank { account }
                        val homes = view?.let { listOf(it) }?.toList()
                            ?: m.servers.filter { v ->
                                v.vault.items().any { it.kind == kind && it.account == account }
                            }
                        // This happens only without a caller view and with no vault holding this
                        // account yet.
                        if (homes.isEmpty()) {
                            // no vault holds it yet: keep it on the device
                            m.setDeviceCompany(account, name, r.value)
                            m.activity.add("Kept the key of $account until a server exists")
                            return@forEach
                        }
                        homes.forEach { target ->
                            val item = target.vault.items()
                                .filter { it.kind == kind && it.account == account }.newest()
                            if (item == null || item.secret != r.value) {
                                val saved = if (item != null) item.copy(secret = r.value)
                                else SystemNames.fresh(target.vault, kind, name, account, r.value,
                                    m.tidyContext(target))
                                // Only a waiting save sets the note. A later save that completes
                                // leaves an earlier note in place, so one waiting vault is enough
                                // for the whole call to return a note.
                                note = if (target.vault.save(Changed.stamp(saved, "app")) is Saved.Waiting)
                                    "Waiting to save to ${target.name}" else note
                                // The shown view is refreshed after each save so fallback reads
                                // see the new secret and waiting state.
                                target.items = target.vault.items()
                                target.waiting = target.vault.waiting
                                m.activity.add("Saved the key of $account for ${target.name}")
                            }
                        }
                        return@forEach
                    }
                    val name = r.label.ifBlank {
                        // A "key" record without a label is named after the server. Other kinds
                        // use their kind title.
                        if (r.kind == "key") serverId else kind.title
                    }
                    val ref = SystemNames.refOf(kind, name)
                    // With a blank serverId there is no view, so any record that is not a company
                    // key ends the whole save with null, even after company keys earlier in the
                    // list were already saved.
                    val target = view ?: return@call null
                    val items = target.vault.items()
                    // matched by ref first, then by name or former name
                    val item = items.filter { it.kind == kind && ref != null && it.ref == ref }
                        .newest()
                        ?: items.filter { it.kind == kind && (it.name == name || it.was == name) }
                            .newest()
                    // An unchanged value is neither saved nor logged.
                    if (item != null && item.secret == r.value) return@forEach
                    val saved = if (item != null) item.copy(secret = r.value)
                    else SystemNames.fresh(target.vault, kind, name, "", r.value, m.tidyContext(target))
                    note = if (target.vault.save(Changed.stamp(saved, "app")) is Saved.Waiting)
                        "Waiting to save to ${target.name}" else note
                    m.activity.add("Saved the ${kind.title.lowercase()} for ${target.name}")
                    target.items = target.vault.items()
                    target.waiting = target.vault.waiting
                }
                // An empty string means every save completed; it is not a missing answer.
                note ?: ""
            } else {
                // a server without a vault: its keys are kept on the device, only
                // when every record is a known kind with a value
                val kinds = setOf("key", "disk", "root")
                // An empty list, an unknown kind or an empty value refuses the whole batch before
                // anything is kept.
                if (records.isEmpty() || !records.all { it.kind in kinds && it.value.isNotEmpty() }) {
                    return@call null
                }
                records.forEach { r ->
                    val name = r.label.ifBlank {
                        if (r.kind == "key") serverId else kindOf(r.kind).title
                    }
                    m.keepNoVault(serverId, r.kind, name, r.value)
                }
                ""
            }
        }

    override fun saveLogin(
        loginId: String, name: String, username: String, site: String, password: String,
    ): String? = call { m.saveSignIn(loginId, name, username, site, password) }

    override fun saveLogin(
        loginId: String, name: String, username: String, site: String, password: String, totp: String?,
    ): String? = call { m.saveSignIn(loginId, name, username, site, password, totp) }

    // returns the ids the vault or the device holds, by item id or as "server:kind"
    override fun held(ids: List<String>): List<String> = call {
        val owned = HashSet<String>()
        m.servers.forEach { view ->
            view.vault.items().forEach { item ->
                owned.add(item.id)
                // Logins and server keys both answer as "key".
                val kind = when (item.kind) {
                    DISK -> "disk"
                    ROOT -> "root"
                    COMPANY_KEY -> "company"
                    else -> "key"
                }
                // Each item is listed under the connection id and, when present, the link id, so
                // asking by either id finds it.
                owned.add("${view.conn.id}:$kind")
                view.linkId?.let { owned.add("$it:$kind") }
            }
        }
        ids.forEach { id ->
            if (id.substringAfterLast(':') in m.noVaultKinds(id.substringBeforeLast(':'))) {
                owned.add(id)
            }
        }
        ids.filter { it in owned }
    }

    override val siteGroups: List<Set<String>> get() = call {
        m.siteGroups()
    }

    override fun logins(): List<VaultItem> = call {
        m.servers.flatMap { it.vault.items().filter { item -> item.kind == LOGIN } }
    }

    override fun forget(serverId: String): Boolean = call {
        val server = m.serverFor(serverId)
        if (server != null) {
            // The found view's own connection id is passed, not serverId as given.
            m.forget(server.conn.id)
            true
        } else false
    }

    override fun wantsUnlock(what: String) {
        m.unlockReason = "The ZalvoTix app is asking to continue: $what"
        m.platform.bringForward(if (m.hasConnector()) NudgeText.locked() else NudgeText.noVault())
    }

    private companion object {
        // how long a question waits on the live model before the current view answers
        const val QUICK_MS = 2_500L
    }
}
