package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.ui.NeedsYou

/** Key health across servers: the rows of the "All keys" page, the counts of
 *  keys to renew, and the disk password pages. [opsFor] supplies the disk operations. */
class KeyHealthHub(private val c: Controller) {

    var run: DiskRenewRun? by mutableStateOf(null)

    var runFor: String? by mutableStateOf(null)

    /** The disk page state, keyed by server id. */
    val views: SnapshotStateMap<String, DiskKeyView> = mutableStateMapOf()

    /** The disk renew runs, keyed by server id; only one runs per server at a time. */
    val runs: SnapshotStateMap<String, DiskRenewRun> = mutableStateMapOf()

    /** Extra disk passwords found per server id, counted from the last inspection. */
    val extrasFound: SnapshotStateMap<String, Int> = mutableStateMapOf()

    /** Per-server disk operations; the default is [RealDiskOps] and it can be replaced. */
    var opsFor: (Server) -> DiskRenewOps = { RealDiskOps(c, it) }

    /** Disk passwords typed in by the user, per server id, used before the stored one. */
    private val typed = HashMap<String, String>()

    private fun diskSecret(s: Server): String? = c.quietly { c.secrets.get(SecretKind.DISK_PASSWORD, s.id) }

    /** A disk password wants renewing when it is shared, was typed in, or is shorter than 20 characters. */
    fun wantsRenew(origin: String?, shared: Boolean, length: Int): Boolean =
        shared || origin == "typed" || length < 20

    /** The other server whose disk password is the same as this one's, or null. */
    fun sameAs(s: Server): Server? {
        val key = diskSecret(s) ?: return null
        // Each other server's secret is read in turn, and the first match wins.
        return c.servers.firstOrNull { it.id != s.id && diskSecret(it) == key }
    }

    /** The key rows shown for one server. */
    fun rows(s: Server): List<KeyRow> {
        val out = mutableListOf<KeyRow>()
        // A paired member's server lists no keys here.
        if (s.paired?.isMember == true) return out
        // With no enrolled identity, no sign-in row is shown.
        val me = c.enroll.me()
        // Your sign-in key: this device's identity.
        if (me != null && c.hasSsh(s)) {
            val due = c.sshRefresh.due(me)
            out += KeyRow(KeyRow.Kind.SIGNIN, "Sign-in key", c.sshRefresh.status(me), due)
        }
        // The built-in keys, where the server's key facts are known.
        if (c.hasSsh(s) && c.settings.keyFacts[s.id] != null) {
            for (a in NeedsYou.access(c, s)) {
                // Any other access key gets no row here.
                val name = when (a.key) {
                    "root" -> "Admin (root) key"
                    "unlockkey" -> "Lock-screen key"
                    else -> continue
                }
                // Only a key known to be missing gets a row, with its note capitalized.
                if (a.known && !a.ok) out += KeyRow(KeyRow.Kind.MISSING, name,
                    a.note?.replaceFirstChar { it.uppercase() } ?: "Missing · add it on the SSH keys page",
                    false, false)
            }
        }
        val key = diskSecret(s)
        if (key != null) {
            val sharedWith = sameAs(s)
            out += KeyRow(KeyRow.Kind.DISK,
                "Disk encryption password",
                listOfNotNull("${key.length} characters",
                    sharedWith?.let { "same as ${it.name}" }).joinToString(" · "),
                wantsRenew(null, shared = sharedWith != null, length = key.length))
        }
        return out
    }

    /** Renews this device's sign-in key on every server; what the refresh says is shown. */
    suspend fun refresh() {
        c.sshRefresh.refresh()?.let { c.say(it) }
    }

    /** Rows on one server that the hub offers to renew. */
    fun toRenew(s: Server): Int = rows(s).count { it.renewWanted }

    /** How many keys want renewing. The sign-in key counts once, however many
     *  servers show it; disk passwords count per server. Paired members are skipped. */
    fun toRenewAll(): Int {
        val all = c.servers.filter { it.paired?.isMember != true }
        // The sign-in key is the same on every server, so it counts as one key if any server wants
        // it renewed.
        val sign = all.any { f -> rows(f).any { it.kind == KeyRow.Kind.SIGNIN && it.renewWanted } }
        val disks = all.sumOf { s -> rows(s).count { it.kind == KeyRow.Kind.DISK && it.renewWanted } }
        return (if (sign) 1 else 0) + disks
    }

    /** The one-line summary of [toRenewAll]. */
    fun line(): String {
        val n = toRenewAll()
        return when (n) {
            0 -> "Every key is in good shape"
            1 -> "1 key to renew"
            else -> "$n keys to renew"
        }
    }

    fun view(s: Server): DiskKeyView? = views[s.id]

    /**
     * A typed password takes precedence over the stored one.
     */
    private fun working(s: Server): String? = typed[s.id] ?: diskSecret(s)

    fun open(s: Server) {
        c.go(Screen.RenewDisk(s.id))
        // A running renew keeps its run and is not checked again.
        val live = runs[s.id]
        if (live != null && live.running) return
        // A finished run is cleared so the page shows a fresh check instead of old results.
        runs.remove(s.id)
        check(s)
    }

    fun leave(s: Server) {
        // The typed password is dropped even during a run, because a running renew already holds
        // its own copy.
        typed.remove(s.id)
        // A running renew keeps its run and view.
        val live = runs[s.id]
        if (live == null || !live.running) {
            runs.remove(s.id)
            views.remove(s.id)
        }
    }

    /**
     * Inspects the server's disks with the typed or stored password and fills a
     * new [DiskKeyView]. A typed [pw] is kept for this server; with [saveToVault]
     * it is saved once it opens a disk.
     */
    fun check(s: Server, pw: String? = null, saveToVault: Boolean = false) {
        // The password is stored before the launch so that working(s) inside the coroutine picks
        // it up.
        if (pw != null) typed[s.id] = pw
        val v = DiskKeyView()
        // Each check writes into its own view object, so an older check that finishes late cannot
        // overwrite this one.
        views[s.id] = v
        c.scope.launch {
            val ops = opsFor(s)
            val held = working(s)
            val inspection = DiskKeys.inspect(ops, held)
            if (inspection == null) {
                v.phase = DiskKeyView.Phase.UNREACHABLE
                v.message = "The disks couldn't be read. Check that the server is on, then try again."
                return@launch
            }
            v.inspection = inspection
            // The count is only updated when the disks could be read.
            extrasFound[s.id] = inspection.disks.sumOf { it.extras.size }
            when {
                inspection.disks.isEmpty() -> v.phase = DiskKeyView.Phase.NONE
                // Disks exist but there is no password to try them with.
                held == null -> {
                    v.phase = DiskKeyView.Phase.ASK
                    v.message = "LibreVault doesn't have the disk password. Type it once to go on."
                }
                inspection.disks.any { it.pwOpens } -> {
                    v.phase = DiskKeyView.Phase.READY
                    // A typed password is saved only after it has opened a disk.
                    if (saveToVault && pw != null) ops.saveVault(pw, origin = "typed", pending = false)
                }
                else -> {
                    // The password opens no disk: forget what was typed and ask again.
                    typed.remove(s.id)
                    v.phase = DiskKeyView.Phase.ASK
                    v.message = if (pw != null)
                        "That password doesn't open any disk on ${s.name}. Nothing was changed."
                        else "The saved password doesn't open any disk on ${s.name}. " +
                            "Type the current one to go on."
                }
            }
        }
    }

    fun renew(s: Server) {
        // Returns without doing anything when there is no password, no view, no inspection, or no
        // disk marked to renew.
        val pw = working(s) ?: return
        val v = view(s) ?: return
        val inspection = v.inspection ?: return
        val disks = inspection.disks.filter { it.renew }.map { it.disk }
        if (disks.isEmpty()) return
        // Only one run per server at a time.
        val current = runs[s.id]
        if (current != null && current.running) return
        val run = DiskRenewRun(s.name, opsFor(s), disks)
        // The run is stored before the launch, so open and leave find it for this server.
        runs[s.id] = run
        c.scope.launch {
            // The password was read before the launch, so the run uses the one current at call
            // time.
            run.go(pw, newPassword())
            // The typed password is not kept once the run ends.
            typed.remove(s.id)
        }
    }

    fun removeExtras(s: Server, dev: String) {
        val pw = working(s) ?: return
        val v = view(s) ?: return
        val inspection = v.inspection ?: return
        val d = inspection.disks.firstOrNull { it.disk.dev == dev } ?: return
        // The view is marked busy before the coroutine starts.
        v.busy = true
        v.note = ""
        c.scope.launch {
            val ops = opsFor(s)
            var removed = 0
            var why: String? = null
            // The slot numbers are read once, before any removal; the first failure stops the loop.
            for (n in d.extras.map { it.n }) {
                val failed = DiskKeys.removeExtra(ops, d.disk, n, pw)
                if (failed != null) {
                    why = failed
                    break
                }
                removed++
            }
            // The disks are inspected again even after a failure, so the view shows any removals
            // that already happened.
            val fresh = DiskKeys.inspect(ops, pw)
            if (fresh != null) {
                v.inspection = fresh
                extrasFound[s.id] = fresh.disks.sumOf { it.extras.size }
            }
            v.busy = false
            // With no failure and no extras, this reads "0 extra passwords were removed."
            v.note = why ?: if (removed == 1) "The extra password was removed."
                else "$removed extra passwords were removed."
            v.noteBad = why != null
        }
    }

    /**
     * A 32 character password from the platform's random bytes, drawn without
     * modulo bias; it is padded with "x" if too few bytes were usable.
     */
    fun newPassword(): String {
        val alnum = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        val b = c.p.crypto.randomBytes(64)
        val sb = StringBuilder()
        for (x in b) {
            if (sb.length == 32) break
            // 256 / 57 = 4, so mul is 228. Bytes 0..227 cover each of the 57 characters exactly
            // four times, and bytes 228..255 are skipped, which keeps the draw free of modulo
            // bias.
            val mul = (256 / alnum.length) * alnum.length
            // Kotlin bytes are signed, so the mask turns them into 0..255 before the comparison.
            val u = x.toInt() and 0xff
            if (u < mul) sb.append(alnum[u % alnum.length])
        }
        return sb.toString().let { it + "x".repeat(32 - it.length) }
    }
}
