package org.zalvotix.vault.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.newest

/**
 * Session state and actions. Keyring work goes through [call], [callWithin] and
 * [later], which run it on a single background thread unless `inline` is set.
 */
class VaultModel(
    /** When true, every keyring call runs on the caller. Otherwise it is queued onto `worker`. */
    private val inline: Boolean = false,
) {

    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    val servers = SnapshotStateList<ServerView>()
    val activity = SnapshotStateList<String>()

    /** Saved login data: keys kept for servers with no vault, device company keys, and known servers. */
    private val loginBook = LoginBook()
    private val accessOf = HashMap<String, ServerAccess>()
    private val hiddenSids = HashSet<String>()

    private var mainPw: String? = null

    /** The app this server is linked to: its own link, the connection's, or the newest plain server key's ref. */
    fun appIdOf(v: ServerView): String? =
        v.linkId ?: v.conn.linkId ?: v.items.filter {
            it.kind == Kind.SERVER_KEY && it.orgId.isEmpty() && it.ref.isNotBlank() && !SystemNames.isSpare(it.ref)
        }.newest()?.ref

    fun kindItemIn(v: ServerView, kind: CliKind): VaultItem? {
        val own = v.items.filter { it.orgId.isEmpty() }
        return when (kind) {
            // An item whose ref is "disk:pending" is never chosen.
            CliKind.DISK -> own.filter { it.kind == Kind.DISK && it.ref != "disk:pending" }.newest()
            CliKind.ROOT -> own.filter { it.kind == Kind.ROOT }.newest()
            CliKind.SIGNIN -> {
                // An empty ref falls back to the name when deciding whether a key is a spare.
                val keys = own.filter { it.kind == Kind.SERVER_KEY && !SystemNames.isSpare(it.ref.ifEmpty { it.name }) }
                val appId = appIdOf(v)
                // Prefer the key for this server's app, matched by ref, then by name or former name.
                val byApp = if (appId != null) {
                    keys.filter { it.ref == appId }.newest()
                        ?: keys.filter { it.name == appId || it.was == appId }.newest()
                } else null
                // With no app match, a key is returned only when exactly one exists; zero or
                // several give null.
                byApp ?: keys.singleOrNull()
            }
            CliKind.SPARE -> own.filter {
                (it.kind == Kind.SERVER_KEY && SystemNames.isSpare(it.ref.ifEmpty { it.name })) || it.kind == Kind.SPARE_KEY
            }.newest()
        }
    }

    fun cliKindItem(vault: String?, kind: CliKind): VaultItem? = cliTarget(vault)?.let { kindItemIn(it, kind) }

    fun cliNamedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? {
        val view = cliTarget(vault) ?: return null
        // A folder name that is given but unknown gives null rather than a search of every folder.
        val folderId = if (!folder.isNullOrBlank()) view.vault.folderId(folder, false) ?: return null else null
        return view.items.filter {
            // Names match after trimming, ignoring case.
            it.orgId.isEmpty() && it.kind == type && it.name.trim().equals(name.trim(), ignoreCase = true) &&
                (folderId == null || it.folderId == folderId)
        }.newest()
    }

    fun cliReplace(old: VaultItem, item: VaultItem, vault: String?): CliStored? {
        if (getKeyring() == null) return null
        val view = cliTarget(vault) ?: return null
        if (view.items.none { it.id == old.id }) return null
        // Keeping the old id, revision, folder and item key makes the save replace the old item in
        // place.
        val saved = saveNow(view, item.copy(id = old.id, revision = old.revision, folderId = old.folderId, itemKey = old.itemKey))
        // Any other save result counts as failure.
        if (saved !is Saved.Done && saved !is Saved.Waiting) return null
        return CliStored(view.name, saved is Saved.Waiting, view.vault.folders()[old.folderId])
    }

    fun cliStoreKind(kind: CliKind, item: VaultItem, vault: String?): CliStored? {
        getKeyring() ?: return null
        val view = cliTarget(vault) ?: return null
        val ref = when (kind) {
            CliKind.SIGNIN -> appIdOf(view) ?: return null
            CliKind.SPARE -> {
                val appId = appIdOf(view) ?: return null
                // Tying the ref to the secret's fingerprint makes each spare distinct, for example
                // "app:1a2b3c4d". With no fingerprint, nothing is stored.
                val tail = Changed.fingerprint(item)?.takeLast(8) ?: return null
                "$appId:$tail"
            }
            else -> kind.title
        }
        val fresh = SystemNames.fresh(view.vault, kind.kind, ref, "", item.secret, tidyContext(view))
        // On clashing keys, entries from item.sys override the fresh ones.
        val saved = saveNow(view, fresh.copy(username = item.username, sys = fresh.sys + item.sys))
        if (saved !is Saved.Done && saved !is Saved.Waiting) return null
        val folder = fresh.folderId.takeIf { it.isNotEmpty() }?.let { view.vault.folders()[it] }
        return CliStored(view.name, saved is Saved.Waiting, folder)
    }

    /** A short digest over every server item's id and revision, to tell when any of them changed. */
    @Throws(NoSuchAlgorithmException::class)
    fun serverItemsRev(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (view in servers.toList()) {
            for (item in view.items.toList().filter { it.kind.isServerItem() }.sortedBy { it.id }) {
                // Servers are read in list order and items sorted by id, so reordering servers
                // changes the digest but reordering items does not. A changed "lv-at" value also
                // counts as a change.
                digest.update("${view.conn.id}/${item.id}/${item.revision}/${item.sys["lv-at"] ?: ""}\n".toByteArray())
            }
        }
        // Keeps the first 9 bytes of the SHA-256, so the result is always 18 lowercase hex
        // characters.
        return digest.digest().take(9).joinToString("") { "%02x".format(it) }
    }

    /** Run `work` on the worker and wait up to 120 seconds for its result. */
    fun <T> call(work: () -> T): T {
        if (inline) return work()
        // The worker is a single thread, so calling this from work already on the worker would
        // wait on itself until the 120 second timeout. Failures come back wrapped in
        // ExecutionException.
        return worker.submit<T> { work() }.get(120, TimeUnit.SECONDS)
    }

    /** As [call], but give up after `ms` milliseconds and hand back `null`. */
    fun <T> callWithin(ms: Long, work: () -> T): Result<T>? {
        // Inline, the result is never null, and every Throwable from the work becomes a failure.
        if (inline) return runCatching(work)
        val job = worker.submit<T> { work() }
        return try {
            Result.success(job.get(ms, TimeUnit.MILLISECONDS))
        } catch (e: TimeoutException) {
            null
        } catch (e: ExecutionException) {
            Result.failure(e.cause ?: e)
        }
    }

    /** Queue work without waiting for it; the queue keeps the trips in order and drops their failures. */
    fun later(work: () -> Unit) {
        // Inline, failures reach the caller; only queued work has them dropped.
        if (inline) work()
        else worker.execute {
            try {
                work()
            } catch (e: Exception) {
            }
        }
    }

    fun deviceCompany(account: String): String? = loginBook.forNewServer[account]?.second

    /** The login key uses the app id itself; other kinds are stored under "appId#kind". */
    private fun noVaultSlot(appId: String, kind: String): String = if (kind != "key") "$appId#$kind" else appId

    fun noVaultKey(appId: String): String? = loginBook.noVaultKeys[appId]?.second

    fun noVaultSecret(appId: String, kind: String): String? = loginBook.noVaultKeys[noVaultSlot(appId, kind)]?.second

    /**
     * Reverses noVaultSlot, listing "key" for the bare app id and the text after '#' for the
     * others.
     */
    fun noVaultKinds(appId: String): List<String> =
        loginBook.noVaultKeys.keys.mapNotNull { key ->
            if (key == appId) "key"
            else if (key.startsWith("$appId#")) key.substringAfter('#')
            else null
        }

    private fun moveNoVaultKeys(v: ServerView, appId: String?) {
        if (appId == null) return
        for (kind in noVaultKinds(appId)) {
            val slot = noVaultSlot(appId, kind)
            val (label, value) = loginBook.noVaultKeys[slot] ?: continue
            val itemKind = when (kind) {
                "disk" -> Kind.DISK
                "root" -> Kind.ROOT
                else -> Kind.SERVER_KEY
            }
            v.vault.save(SystemNames.fresh(v.vault, itemKind, label, "", value, tidyContext(v)))
            // The slot is removed only after the save returns, so a save that throws keeps the key
            // in the book.
            loginBook.noVaultKeys.remove(slot)
        }
        // The book is written only once a main password is known; before that the change stays in
        // memory.
        mainPw?.let { loginBook.save(it) }
        v.items = v.vault.items()
    }

    fun keepNoVaultKey(appId: String, label: String, value: String) {
        keepNoVault(appId, "key", label, value)
    }

    fun keepNoVault(appId: String, kind: String, label: String, value: String) {
        loginBook.noVaultKeys[noVaultSlot(appId, kind)] = label to value
        mainPw?.let { loginBook.save(it) }
        activity.add(
            if (kind == "key") "Kept a login key for a server with no vault"
            else "Kept a ${if (kind != "disk") "root" else "disk"} password for a server with no vault"
        )
    }

    fun setDeviceCompany(account: String, label: String, value: String) {
        loginBook.forNewServer[account] = label to value
        mainPw?.let { loginBook.save(it) }
    }

    private fun moveWaitingKeys(v: ServerView) {
        if (loginBook.forNewServer.isEmpty()) return
        // Iterates over a copy because entries are removed from the map inside the loop.
        for ((account, entry) in loginBook.forNewServer.toList()) {
            v.vault.save(SystemNames.fresh(v.vault, Kind.COMPANY_KEY, entry.first, account, entry.second, tidyContext(v)))
            loginBook.forNewServer.remove(account)
        }
        mainPw?.let { loginBook.save(it) }
        v.items = v.vault.items()
    }

    fun forget(id: String) {
        val keyring = getKeyring()
        val sid = keyring?.server(id)?.sid
        keyring?.unplace(id)
        servers.removeAll { it.conn.id == id }
        accessOf.remove(id)
        // The sid is recorded only when a keyring was present and knew this server.
        if (sid != null) hiddenSids.add(sid)
        loginBook.servers.remove(id)
        activity.add("Stopped showing a server the ZalvoTix app removed; its vault password is still in your Keyring")
    }
}
