package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.CopyCheck
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.CopyStatusResult
import org.zalvotix.vault.core.CopyTone
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.VaultCopyClient

class VaultModel(
    private val platform: VaultPlatform,
    private val inline: Boolean = false,
    private val copyHttp: (CopyEndpoint) -> Http,
    private val link: ZalvoTixLink? = null,
    private val mono: () -> Long = { java.lang.System.currentTimeMillis() },
    private val wall: () -> Long = { java.lang.System.currentTimeMillis() / 1000 },
) {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    private val copies = FileCopyStore(platform.dataDir)

    private val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    private val activity: SnapshotStateList<String> = mutableStateListOf()

    /** Server ids whose copy offer the user turned down. */
    private var declinedNow: Set<String> by mutableStateOf(declined())

    private val autoCopyTries = HashMap<String, Int>()

    private val autoCopyAt = HashMap<String, Long>()

    private fun checkCopyNow(v: ServerView) {
        val copies = v.conn.copies
        if (copies.isEmpty()) {
            v.copyLine = null
            v.standbyLines.clear()
            return
        }
        val revision = v.vault.mainRevision()
        val now = wall()
        val lines = copies.map { endpoint ->
            val result = VaultCopyClient(copyHttp(endpoint)).status(endpoint)
            val key = "${endpoint.address}:${endpoint.port}"
            val line = CopyCheck.line(result, revision, now)
            if (result !is CopyStatusResult.Unreachable && result !is CopyStatusResult.Refused &&
                result !is CopyStatusResult.Unusable
            ) {
                // A reachable answer resets the failure clock, so the next failure starts its wait
                // from zero.
                v.copyBadSince.remove(key)
                endpoint to line
            } else {
                // A failing copy shows no line until it has been failing for a while.
                val since = v.copyBadSince.getOrPut(key) { now }
                // A failing copy's first failure time is kept in copyBadSince until a check
                // succeeds. Its line stays hidden until 1_800_000 wall() units have passed since
                // then.
                endpoint to (if (now - since < 1_800_000L) null else line)
            }
        }
        v.standbyLines.clear()
        v.standbyLines.addAll(lines)
        // Safe because copies was checked non-empty above. The first copy's line is the one shown
        // as the main line.
        v.copyLine = lines.first().second
        // A wrong certificate seen by the vault overrides whatever the first copy reported.
        if (v.vault.copyCertificateWrong && v.copyLine?.health != CopyHealth.WRONG_CERTIFICATE) {
            v.copyLine = CopyLine(CopyHealth.WRONG_CERTIFICATE, CopyTone.AMBER)
        }
    }

    private val declinedFile: File
        get() = File(platform.dataDir, "copy-declined.txt")

    // A missing or unreadable file counts as nothing declined. Blank lines are ignored.
    private fun declined(): Set<String> = runCatching {
        declinedFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }.getOrDefault(emptySet())

    val copyOffered: List<ServerView>
        get() = servers.filter {
            // An offer is shown only when the app reports "possible", no copy is set up here, and
            // the user has not declined it.
            it.copyOffer == "possible" && it.conn.copies.isEmpty() && it.conn.id !in declinedNow
        }

    fun loadCopyOffers() {
        io {
            val link = link ?: return@io
            val list = try {
                link.servers()
            } catch (e: Exception) {
                null
            } ?: return@io
            for (view in servers) {
                val host = hostOf(view.conn.addresses.first())
                val match = list.firstOrNull {
                    it.address == host || it.name == view.conn.name ||
                        vaultAddress(it) == view.conn.addresses.first()
                }
                view.linkId = match?.id
                // Without a match the offer becomes "none", which keeps the server out of
                // copyOffered.
                view.copyOffer = match?.vaultCopy ?: "none"
                rememberLink(view, match?.id)
                if (match != null) adoptStandbys(view, match)
            }
            val now = mono()
            // Snapshot, because turnCopy sets copyOffer to "on", which removes the view from
            // copyOffered mid-loop.
            for (view in copyOffered.toList()) {
                val tries = autoCopyTries[view.conn.id] ?: 0
                // After a failed try, wait longer with each further try.
                if (tries > 0 && now - (autoCopyAt[view.conn.id] ?: 0L) < autoCopyWait(tries)) continue
                // The try is counted before its result is known, so a failing server backs off on
                // the next pass.
                autoCopyTries[view.conn.id] = tries + 1
                autoCopyAt[view.conn.id] = now
                turnCopy(view, "on")
            }
        }
    }

    private fun adoptStandbys(v: ServerView, m: VaultLinkServer) {
        val keyring = this.keyring ?: return
        // Sorting by id keeps the comparison below from seeing a change when only the order
        // differs. Standbys that CopyEndpoint.of rejects are dropped.
        val list = m.standbys.sortedBy { it.id }.mapNotNull { standby ->
            CopyEndpoint.of(
                standby.address, standby.port, standby.certSha256,
                standby.name.ifBlank { backupLabel }, standby.id, standby.app,
            )
        }
        // The app lists no standbys while its copy is on: keep copies set up here without an id.
        if (list.isEmpty() && m.vaultCopy == "on" && v.conn.copies.any { it.id.isBlank() }) return
        if (list.isEmpty() && v.conn.copies.isEmpty()) return
        // An unchanged list skips rewriting the keyring and rechecking.
        if (list == v.conn.copies) return
        keyring.setCopies(v.conn.id, list)
        v.vault.standbys = keyring.server(v.conn.id)?.standbysForAccount() ?: emptyList()
        reloadConn(v)
        // The view is looked up again after reloadConn, since the one held may no longer be the
        // listed one.
        serverView(v.conn.id)?.let {
            checkCopy(it)
            it.vault.writeStandbyList(list)
        }
    }

    internal fun setStandbyFor(id: String, list: List<CopyEndpoint>) {
        val keyring = this.keyring ?: return
        keyring.setCopies(id, list)
        val view = servers.firstOrNull { it.conn.id == id } ?: return
        view.vault.standbys = keyring.server(id)?.standbysForAccount() ?: emptyList()
        reloadConn(view)
    }

    private fun autoCopyRetry() {
        val now = mono()
        if (copyOffered.any { view ->
                val tries = autoCopyTries[view.conn.id] ?: 0
                // Uses the same wait test as loadCopyOffers, so that reload runs only when some
                // server's wait is over.
                tries > 0 && now - (autoCopyAt[view.conn.id] ?: 0L) >= autoCopyWait(tries)
            }
        ) {
            loadCopyOffers()
        }
    }

    fun declineOffer() {
        // Merges with the file rather than declinedNow, so ids declined earlier stay declined.
        val declined = declined() + copyOffered.map { it.conn.id }
        declinedNow = declined
        runCatching {
            // If the write fails, the decline holds only for this run.
            PrivateFiles.atomic(declinedFile, declined.joinToString("\n") + "\n")
        }
    }

    fun keepCopy(v: ServerView) {
        io { turnCopy(v, "on") }
    }

    fun stopCopy(v: ServerView) {
        io { turnCopy(v, "off") }
    }

    fun keepCopyAll() {
        io {
            for (view in copyOffered.toList()) turnCopy(view, "on")
        }
    }

    fun setCopyUpAgain(v: ServerView) {
        io {
            // Turning on again is tried only after the off step succeeded.
            if (turnCopy(v, "off")) turnCopy(v, "on")
        }
    }

    /** Asks the ZalvoTix app to turn the vault copy of [v] on or off; true when it did. */
    private fun turnCopy(v: ServerView, action: String): Boolean {
        val link = this.link
        v.copyBusy = true
        v.copyMessage = null
        // The same matching rules as loadCopyOffers fill linkId when no earlier load found it.
        if (v.linkId == null && link != null) {
            val list = try {
                link.servers()
            } catch (e: Exception) {
                null
            }
            val host = hostOf(v.conn.addresses.first())
            list?.firstOrNull {
                it.address == host || it.name == v.conn.name ||
                    vaultAddress(it) == v.conn.addresses.first()
            }?.let { v.linkId = it.id }
        }
        val linkId = v.linkId
        try {
            if (link != null && linkId != null) {
                val reply = try {
                    link.vaultCopy(linkId, action)
                } catch (e: Exception) {
                    null
                }
                if (reply == null) {
                    v.copyMessage = "Couldn't reach the ZalvoTix app. Open it, then try again."
                    return false
                }
                if (!reply.ok) {
                    // "refused" and "locked" are replaced by a generic message; any other error
                    // text is shown as is.
                    v.copyMessage = reply.error?.takeIf { it != "refused" && it != "locked" }
                        ?: "The ZalvoTix app isn't ready. Open it, then try again."
                    return false
                }
                if (action == "off") {
                    this.keyring?.setCopies(v.conn.id, emptyList())
                    v.vault.standbys = emptyList()
                    v.copyOffer = "possible"
                    v.copyLine = null
                    v.standbyLines.clear()
                    reloadConn(v)
                    activity.add("Stopped keeping a copy of ${v.name}")
                    return true
                }
                val endpoint = CopyEndpoint.of(reply.address, reply.port, reply.certSha256, backupLabel)
                if (endpoint == null) {
                    v.copyMessage = "The ZalvoTix app's answer wasn't understood. Nothing was changed here."
                    return false
                }
                this.keyring?.let { keyring ->
                    val id = v.conn.id
                    // Replaces an existing copy at the same address and port and keeps all the
                    // others.
                    val others = (keyring.server(v.conn.id)?.copies ?: emptyList())
                        .filterNot { it.address == endpoint.address && it.port == endpoint.port }
                    keyring.setCopies(id, others + endpoint)
                    v.vault.standbys = keyring.server(v.conn.id)?.standbysForAccount() ?: emptyList()
                }
                v.copyOffer = "on"
                reloadConn(v)
                activity.add("Keeping a copy of ${v.name} on ${endpoint.backupName}")
                serverView(v.conn.id)?.let { checkCopy(it) }
                return true
            }
            v.copyMessage = "Open the ZalvoTix app and add this server there first."
        } finally {
            v.copyBusy = false
            val view = serverView(v.conn.id)
            // If the server's view was replaced meanwhile, the current one gets the same state.
            if (view != null && view !== v) {
                view.copyBusy = false
                view.copyMessage = v.copyMessage
            }
        }
        return false
    }

    /** Runs [work] off the caller's thread unless inline; failures are dropped silently. */
    private fun quiet(work: () -> Unit) {
        // When inline, work runs on the caller's thread and its exceptions reach the caller.
        if (inline) {
            work()
        } else {
            worker.execute {
                try {
                    work()
                } catch (e: Exception) {
                }
            }
        }
    }

    fun refreshLinks() {
        quiet { refreshLinksNow() }
    }
}
