package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.Tidy
import org.zalvotix.vault.core.TidyContext
import org.zalvotix.vault.core.VaultItem

/** Everything a button can do, mapped onto the core. */
class VaultModel(
    private val platform: VaultPlatform,
    /** Run background work right away instead of handing it to a thread. */
    private val inline: Boolean = false,
    /** The clock, in milliseconds. */
    private val wall: () -> Long = { System.currentTimeMillis() },
) {
    /** The one thread every background job runs on, so no two run at once. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor {
        // A daemon thread, so a queued or running job never keeps the process alive on its own.
        Thread({ it.run() }, "vault-background").apply { isDaemon = true }
    }

    /** Every server this vault is linked to. Each is unlocked on its own. */
    val servers = mutableStateListOf<ServerView>()

    /** The recent news: what synced, what was tidied, what was kept. */
    val activity = mutableStateListOf<String>()

    private val refusedOnce = HashSet<String>()
    private val retried = HashSet<String>()

    /** Held while a refresh runs, so only one runs at a time. */
    private val refreshGate = AtomicBoolean(false)

    /** By server id, the time before which tidying is not tried again. */
    private val tidyAfter = HashMap<String, Long>()

    var autofillStep: AutofillStep by mutableStateOf(AutofillStep.NONE)

    /**
     * Refresh the links, then each server, or only `only` when given.
     * A failure on one server doesn't stop the others.
     */
    fun refreshServers(only: ServerView? = null) {
        // A second call while a refresh is running returns at once and does nothing, even if it
        // names a different server; the gate is released only when the running one ends.
        if (!refreshGate.compareAndSet(false, true)) return
        setRefreshing(true)
        val work: () -> Unit = {
            try {
                runCatching { refreshLinksNow() }
                // A snapshot, so servers added or removed during the loop don't disturb it.
                val vs = (only?.let { listOf(it) }) ?: servers.toList()
                for (v in vs) runCatching { refreshNow(v) }
            } finally {
                setRefreshing(false)
                refreshGate.set(false)
            }
        }
        if (inline) work() else worker.execute(work)
    }

    private fun apply(v: ServerView, a: Access) {
        v.access = a
        if (a is Access.Opened) {
            // An open server starts over, with no refusal or retry remembered.
            refusedOnce.remove(v.conn.id)
            retried.remove(v.conn.id)
        }
        val fresh = v.vault.items()
        val syncedAt = v.vault.syncedAt
        v.items = FirstSync.items(
            fetched = fresh, shown = v.items,
            syncedAt = syncedAt, lastSync = v.lastSync,
        )
        v.lastSync = syncedAt
        val open = a is Access.Opened
        val terms = !v.items.isEmpty()
        // Only ever set to true here; nothing in apply clears it.
        if (FirstSync.done(terms, syncedAt, open || a is Access.Fixed)) v.synced = true
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        v.loading = false
        // Only a fixed access leaves a note up.
        if (a is Access.Fixed) {
            v.note = a.message
        }
        if (open) {
            tidy(v)
            machines.keepSoon(v)
        }
    }

    /** The ids that stand for this server, and a lookup of the other
     *  servers' names by id. */
    fun tidyContext(v: ServerView): TidyContext = TidyContext(
        setOfNotNull(v.conn.id, v.linkId, v.conn.linkId),
    ) { if (it.isBlank()) null else viewNow(it)?.takeIf { vv -> vv !== v }?.name }

    /**
     * File what's waiting into folders, quietly, on an open server that is
     * online and not shown from a copy.
     */
    private fun tidy(v: ServerView) {
        try {
            if (!v.vault.isOpen || v.vault.offline || v.vault.viaCopy != null) return
            if (Tidy.pending(v.items).isEmpty()) return
            val key = v.conn.id
            // Wait out the pause set after a stopped or failed run.
            if (wall() < (tidyAfter[key] ?: 0L)) return
            val result = Tidy.run(v.vault, tidyContext(v))
            // A stopped run pauses tidying on this server for a while; a finished one doesn't.
            tidyAfter[key] = if (result.stopped) wall() + TIDY_AGAIN else 0L
            if (result.tidied > 0) {
                activity.add(
                    "Tidied " + (if (result.tidied == 1) "1 entry" else "${result.tidied} entries") +
                        " into folders for ${v.name}",
                )
                // Tidying moved entries, so the list and the waiting count are read again.
                v.items = v.vault.items()
                v.waiting = v.vault.waiting
                v.folderTick++
            }
        } catch (_: Exception) {
            // Try again later; nothing was lost.
            tidyAfter[v.conn.id] = wall() + TIDY_AGAIN
        }
    }

    /** Shows the password field; no call to the server. */
    fun typeInstead(v: ServerView) {
        v.access = Access.NeedsPassword(0, null)
    }

    fun typePassword(v: ServerView, password: String) = io {
        apply(v, accessFor(v).type(password))
    }

    /** Only the digits of a typed or pasted code are sent. */
    fun typeCode(v: ServerView, code: String) = io {
        // For example "123 456" is sent as "123456".
        apply(v, accessFor(v).withCode(code.filter { it.isDigit() }))
    }

    /** Try again every server that is offline or unreachable, except one
     *  whose item is open in the editor. */
    fun retryUnreachable() = io {
        for (v in servers.toList()) {
            // A server whose item is open in the editor still refreshes its copy below, but is not
            // retried.
            val inUse = (screen as? Screen.EditItem)?.id == v.conn.id
            // A server shown from its copy refreshes that copy first.
            if (v.viaCopy != null && v.vault.refreshFromStandby()) {
                v.items = v.vault.items()
                v.viaCopyAt = v.vault.viaCopyAt
                v.folderTick++
            }
            // Offline is retried too.
            if ((v.offline || v.access is Access.Unreachable) && !inUse) {
                val next = accessFor(v).retry()
                if (next != null) {
                    // Read before apply, which overwrites v.offline with the vault's new state.
                    val afterOffline = v.offline
                    apply(v, next)
                    checkCopy(v)
                    // Back from offline: say so.
                    if (afterOffline && next is Access.Opened && !next.offline) {
                        // No report counts as 0 sent.
                        v.backLine = CopyText.backOn(v.name, next.report?.sent ?: 0)
                        v.backAt = wall()
                    }
                }
            }
        }
    }

    fun save(v: ServerView, item: VaultItem) = io { saveNow(v, item) }

    /** Saves on the calling thread, leaves a note on what happened, and
     *  hands back how it went. */
    private fun saveNow(v: ServerView, item: VaultItem): Saved {
        val outcome = v.vault.save(item)
        // Every save replaces the note; Waiting and unlisted outcomes clear it.
        v.note = when (outcome) {
            is Saved.Waiting -> null
            is Saved.ServerWon -> {
                val survivor = outcome.keptAs
                if (survivor != null) {
                    "Someone else changed ${outcome.name} at the same time. Theirs was kept, " +
                        "and yours is saved as $survivor in your own passwords."
                } else {
                    "The server had a newer version of ${outcome.name}, so that one was kept."
                }
            }
            is Saved.ReadOnly -> "${outcome.name} is shared with you to read only, so it wasn't changed."
            else -> null
        }
        v.items = v.vault.items()
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        return outcome
    }

    /** [SaveRules] decides where a new login goes; this carries the
     *  decision out and returns what to say about it. */
    fun saveNewLogin(l: NewLogin): String? {
        keyring ?: return null
        val targets = servers.map {
            // Only a server that is open and done loading can take the save.
            SaveTarget(it.conn.id, fullName(it), it.access is Access.Opened && !it.loading, it.items)
        }
        val plan = SaveRules.plan(targets, l)
        val intoWhat = when (plan) {
            is SaveRules.Plan.Add -> plan.target
            is SaveRules.Plan.Update -> plan.target
            is SaveRules.Plan.Same -> plan.target
            else -> null
        }
        val v = servers.firstOrNull { it.conn.id == intoWhat }
        when (plan) {
            is SaveRules.Plan.Add -> saveNow(v!!, plan.item)
            is SaveRules.Plan.Update -> saveNow(v!!, plan.item)
            else -> {}
        }
        // Same and other plans save nothing but still get something to say.
        return SaveRules.say(plan, v?.name)
    }

    /** The keep prompt's save: [SaveRules] decides where the sign-in belongs. */
    fun saveSignIn(loginId: String, name: String, username: String, site: String, password: String, totp: String? = null): String? {
        keyring ?: return null
        val targets = servers.map {
            SaveTarget(it.conn.id, fullName(it), it.access is Access.Opened && !it.loading, it.items)
        }
        val plan = SaveRules.signIn(targets, loginId, name, username, site, password, totp)
        val v = servers.firstOrNull {
            // The `return null` here leaves saveSignIn itself, since firstOrNull is inline: a plan
            // other than Add, Update or Same gives null, as does a target with no matching server.
            it.conn.id == when (plan) {
                is SaveRules.Plan.Add -> plan.target
                is SaveRules.Plan.Update -> plan.target
                is SaveRules.Plan.Same -> plan.target
                else -> return null
            }
        } ?: return null
        val outcome = when (plan) {
            is SaveRules.Plan.Add -> saveNow(v, plan.item)
            is SaveRules.Plan.Update -> saveNow(v, plan.item)
            else -> return ""
        }
        activity.add("Kept the sign-in for ${v.name}")
        // An empty string means it was saved right away.
        return if (outcome is Saved.Waiting) "Waiting to save to ${v.name}" else ""
    }

    /** Adds a site to one of your own logins, on the open server that holds it. */
    fun addSiteToLogin(loginId: String, site: String): String? {
        keyring ?: return null
        val v = servers.firstOrNull { x ->
            x.access is Access.Opened && !x.loading &&
                x.items.any { it.id == loginId && it.orgId.isEmpty() && !it.isLocal }
        } ?: return null
        val item = v.items.first { it.id == loginId }
        val displayName = item.name.ifBlank { "this login" }
        // A site with no readable host saves nothing.
        val host = WebMatch.hostOf(site) ?: return null
        if (item.sites.any { it.trim().lowercase().trimEnd('/') == site.trim().lowercase().trimEnd('/') }) {
            return "${host.removePrefix("www.")} is already saved for $displayName"
        }
        // The site is added as one more URI; the others are kept.
        saveNow(v, item.copy(moreUris = item.moreUris + site))
        return "Saved ${host.removePrefix("www.")} for $displayName"
    }

    /** The state of the first installed browser, or null when there is no
     *  autofill or it names no browser. */
    fun browserState(): AutofillPrompt.ThirdParty? {
        val owner = platform.autofill
        if (owner == null || owner.browserName == null) return null
        return owner.browsers()?.firstOrNull()?.state
    }

    /** Whether the browser card is due, from the browser's state, whether
     *  it was done, and when it was last closed. */
    private fun browserCardDue(now: Long): Boolean {
        return AutofillPrompt.browserCardDue(
            browserState(), setting("autofillbrowser") == "done",
            setting("autofillbrowserclosed")?.toLongOrNull() ?: 0L, now,
        )
    }

    /** Is it time to ask? About autofill first, else about the browser:
     *  never both at once. */
    fun checkAutofillAsk(now: Long = wall()) {
        val owner = platform.autofill ?: return
        // One question at a time.
        if (autofillStep != AutofillStep.NONE) return
        // A missing or unreadable time of the last ask counts as 0.
        if (AutofillPrompt.due(owner.supported, owner.isOn(), setting("autofillasked")?.toLongOrNull() ?: 0L, now)) {
            autofillStep = AutofillStep.ASK
        } else if (owner.supported && owner.isOn() && browserCardDue(now)) {
            autofillStep = AutofillStep.BROWSER
        }
    }

    fun autofillNotNow() {
        // The time of "not now", in milliseconds, is what due() reads back as the last ask.
        putSetting("autofillasked", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** After the autofill question was answered by turning it on, the
     *  browser card follows if it is due. */
    fun autofillIsNowOn() {
        // Only an answer to the autofill question moves on to the browser card.
        if (autofillStep != AutofillStep.ASK) return
        autofillStep = if (browserCardDue(wall())) AutofillStep.BROWSER else AutofillStep.NONE
    }

}

/**
 * Ten minutes, in milliseconds.
 */
private const val TIDY_AGAIN = 10L * 60 * 1000
