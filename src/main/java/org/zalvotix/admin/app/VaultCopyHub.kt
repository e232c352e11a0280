package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.EngineWire
import org.zalvotix.admin.vpn.VaultLinkStandby

/**
 * The vault copies: turning a server's copy on a LibreBackup on or off, keeping each
 * standby pointed at the address it should fetch from, and watching whether the
 * standbys stay up to date.
 *
 * [opsFor] defaults to the real command runs; a test can swap it out.
 */
class VaultCopyHub(private val c: Controller) {

    /** The copy run the screen shows, if any. */
    var run: VaultCopyRun? by mutableStateOf(null)

    /** Set while a copy or a repoint is being started; [busy] reads it. */
    @Volatile
    private var starting = false

    /**
     * Kept as its own value so repoint can tell by identity whether opsFor was swapped out.
     */
    private val realOps: (Server, Server, String) -> VaultCopyOps = { s, b, app -> RealVaultCopyOps(c, s, b, app) }

    var opsFor: (Server, Server, String) -> VaultCopyOps = realOps

    /** The LibreBackups the app can reach over SSH, the online ones first. */
    internal fun backupServers(): List<Server> =
        c.backupServers.backupServers()
            .filter { c.hasSsh(it) }
            .sortedBy { if (c.reach[it.id] == Reach.ONLINE) 0 else 1 }

    fun runsLibreVault(s: Server): Boolean = "librevault" in s.apps.orEmpty()

    /** The vault apps [s] runs, in the order of [Standbys.APPS]. */
    fun vaultApps(s: Server): List<String> = Standbys.APPS.filter { it in s.apps.orEmpty() }

    val busy: Boolean get() = run?.running == true || starting

    /** Turns the copy between one server and one of its LibreBackups on or off. The backup is
     *  named by [standbyId], the vault app by [app] (blank means LibreVault). */
    suspend fun copy(serverId: String, action: String, standbyId: String = "", app: String = ""): CopyResult {
        // Anything but "on" or "off" is refused.
        val on = when (action) {
            "on" -> true
            "off" -> false
            else -> return CopyResult(false, "The request wasn't understood.")
        }
        val v = app.ifBlank { "librevault" }
        // Only the known vault apps are accepted.
        if (v !in Standbys.APPS) return CopyResult(false, "The request wasn't understood.")
        // Member servers of a pairing are not offered copies.
        val server = c.servers.find { it.id == serverId && it.paired?.isMember != true }
            ?: return CopyResult(false, "That server isn't in the app.")
        // The marker is set before [settle] suspends: two taps must not start two copies.
        if (busy) return CopyResult(false, "Another copy is being set up. Try again when it has finished.")
        // Cleared in finally, so a failed or cancelled copy does not leave the hub busy.
        starting = true
        try {
            return copyNow(server, on, standbyId, v)
        } finally {
            starting = false
        }
    }

    private suspend fun copyNow(server0: Server, on: Boolean, standbyId: String, app: String): CopyResult {
        val serverId = server0.id
        // Set once a waiting run page was opened because a setup was still running.
        var deferred = false
        val settled = c.autoSetup.settle(listOf(server0) + backupServers()) { running ->
            if (running) {
                // A placeholder run with the server as both ends, shown only while waiting; it is
                // replaced once the backup is chosen.
                run = VaultCopyRun(
                    server0.id, server0.name, backupServers().firstOrNull()?.name ?: "the LibreBackup",
                    on, opsFor(server0, server0, app)
                ).also {
                    it.waitingNote = "Waiting for setup to finish"
                }
                deferred = true
                c.go(Screen.VaultCopy(server0.id))
            }
        }
        fun refuse(message: String): CopyResult {
            if (deferred) {
                // A refusal after the waiting page was opened closes it again.
                run = null; c.goBack()
            }
            return CopyResult(false, message)
        }
        if (!settled) {
            return refuse("The setup of ${server0.name} hasn't finished yet. Try again in a few minutes.")
        }
        // Looked up again, so the copy is judged on the server that is in the list now.
        val server = c.servers.find { it.id == serverId && it.paired?.isMember != true }
            ?: return refuse("That server isn't in the app.")
        val chosen = standbyId.takeIf { it.isNotBlank() }
        val backup = if (!on) {
            // A named backup becomes a key for this app; otherwise the first copy of this app the
            // server keeps.
            val given = chosen?.let { StandbyKey.of(it, app) }
                ?: server.vaultCopies.find { StandbyKey.app(it) == app }
                ?: return refuse("No copy is kept for ${server.name}.")
            // A named backup must hold a copy the server actually keeps.
            if (given !in server.vaultCopies) return refuse("No copy is kept for ${server.name}.")
            c.servers.find { it.id == StandbyKey.host(given) }
                ?: return refuse("The LibreBackup that holds the copy isn't in the app any more.")
        } else {
            when {
                backupServers().isEmpty() ->
                    return refuse(if (runsLibreVault(server)) "Add a LibreBackup first." else "${server.name} doesn't run LibreVault.")
                app !in server.apps.orEmpty() ->
                    return refuse("${server.name} doesn't run ${if (app == "librevault") "LibreVault" else "that vault"}.")
                hostKey(server) == null ->
                    return refuse("The app doesn't know ${server.name}'s host key yet. Open the server once, then try again.")
                else -> {
                    // A named backup is looked up by id; otherwise the first one without this copy.
                    val who = if (chosen != null) {
                        backupServers().find { it.id == chosen }
                    } else {
                        backupServers().firstOrNull {
                            StandbyKey.of(it.id, app) !in server.vaultCopies
                        }
                    }
                    when {
                        // A named backup that already has this copy is refused; the unnamed search
                        // only picks backups without it.
                        who != null && StandbyKey.of(who.id, app) in server.vaultCopies ->
                            return refuse("A copy is already kept for ${server.name} on ${who.name}.")
                        who == null ->
                            return refuse(
                                if (standbyId.isNotBlank()) "That LibreBackup isn't in the app."
                                else "A copy is already kept for ${server.name} on every LibreBackup."
                            )
                        else -> who
                    }
                }
            }
        }
        // The run page opens before the run starts.
        val r = VaultCopyRun(server.id, server.name, backup.name, on, opsFor(server, backup, app))
        run = r
        // When deferred, the run page is already open and is only given the real run.
        if (!deferred) c.go(Screen.VaultCopy(server.id))
        return c.deliberately(server, backup) { r.go() }
            .also {
                // The kept copies and the backup's state change only when the run finished; a
                // failed run leaves them as they were.
                if (r.done) setState(server.id, StandbyKey.of(backup.id, app), on)
                if (r.done) c.backupServers.refresh(backup)
            }
    }

    /** Puts a standby of every vault app [s0] runs on every LibreBackup that lacks one.
     *  Returns null when done, else why it stopped. */
    suspend fun keepAll(s0: Server): String? {
        for (app in vaultApps(s0)) {
            for (backup in backupServers()) {
                // Looked up again each time, because setState replaces the server after every
                // standby made; a server that is gone ends the loop as done.
                val server = c.servers.find { it.id == s0.id } ?: return null
                if (StandbyKey.of(backup.id, app) in server.vaultCopies) continue
                if (c.reach[backup.id] != Reach.ONLINE) return "${backup.name} didn't answer."
                if (hostKey(server) == null) return "The app doesn't know ${server.name}'s host key yet."
                // The busy check and setting the marker have no suspension between them, so copy
                // and repoint refuse while this run goes.
                if (busy) return "Another copy is being set up."
                starting = true
                try {
                    val r = VaultCopyRun(server.id, server.name, backup.name, true, opsFor(server, backup, app))
                    val out = c.deliberately(server, backup) { r.go() }
                    // Stops at the first failure; the remaining backups are not tried.
                    if (!r.done) return out.message.ifBlank { "The standby on ${backup.name} wasn't made." }
                    setState(server.id, StandbyKey.of(backup.id, app), true)
                    c.backupServers.refresh(backup)
                } finally {
                    starting = false
                }
            }
        }
        return null
    }

    private val skipLoggedAt = HashMap<String, Long>()
    private val extrasOf = HashMap<String, List<Pair<String, VcCopyRow>>>()

    /** The standbys of [s] that the app is joined to and that report a usable address. */
    fun linkStandbys(s: Server): List<VaultLinkStandby> = buildList {
        for (info in standbysOf(s)) {
            val row = info.row ?: continue
            if (!joinedTo(info.host)) continue
            // Without an address, a positive port and a certificate hash the link cannot be used.
            if (row.address.isBlank() || row.port <= 0) continue
            if (row.certSha256.isBlank()) continue
            // A standby reported ok but late is shown as "late".
            val state = if (row.late && row.state == "ok") "late" else row.state
            val appliedAt = row.fetchedMs?.let {
                // to the second, so one poll and the next report the same text.
                Instant.ofEpochMilli(it / 1000 * 1000).toString()
            } ?: ""
            add(
                VaultLinkStandby(
                    info.key, info.hostName, "backup", info.order, row.address, row.port,
                    row.certSha256, state, info.app, appliedAt
                )
            )
        }
    }

    /** Replaces the ops used when repointing a standby; null means [opsFor]. */
    internal var opsForCopy: ((Server, Server, VcCopyRow) -> VaultCopyOps)? = null
    internal var joinedHook: ((Server) -> Boolean)? = null
    val rows = mutableStateMapOf<String, List<VcCopyRow>>()
    private fun backupOrder(): List<String> = c.backupServers.backupServers().map { it.id }

    /** When each standby went amber. */
    private val amberAt = HashMap<String, Long>()
    /** The amber standbys a notice was already given for. */
    private val told = HashSet<String>()
    private fun joinedTo(host: String): Boolean {
        // The host may match a server's id or its backup id.
        val standby = c.servers.find { it.id == host || c.backupServers.idOf(it) == host } ?: return false
        joinedHook?.let { return it(standby) }
        // Any failure reading the networks counts as not joined.
        return runCatching { c.networks.forServer(standby.id) != null }.getOrDefault(false)
    }

    /** Takes in one poll of [backup]'s copy list. */
    fun reconcile(backup: Server, rowsRead: List<VcCopyRow>?, now: Long = c.p.now()) {
        // A poll that read nothing is not an empty answer.
        if (rowsRead == null) return
        rows[backup.id] = rowsRead
        val r = Standbys.read(rowsRead, c.servers.toList())
        extrasOf[backup.id] = r.extras
        var changed = false
        for ((i, sv) in Standbys.reconcile(c.servers.toList(), backupOrder(), mapOf(backup.id to r)).withIndex()) {
            // Relies on Standbys.reconcile returning the servers in the same order and number as
            // c.servers, since results are written back by index.
            if (sv != c.servers[i]) {
                c.servers[i] = sv; changed = true
            }
        }
        if (changed) c.save()
        watchAmber(backup, r, now)
    }

    /** Every copy [s] keeps, with the backup's name and the row the backup last reported for it. */
    fun standbysOf(s: Server): List<StandbyInfo> = s.vaultCopies.mapIndexed { i, key ->
        val host = StandbyKey.host(key)
        val app = StandbyKey.app(key)
        // The row is the one chosen for this server and app on that backup.
        val row = rows[host]?.let { Standbys.read(it, c.servers.toList()).chosen[s.id to app] }
        val name = c.servers.find { it.id == host }?.name ?: "Backup Server"
        StandbyInfo(key, host, name, app, i, row)
    }

    /** Tells the admin once when a standby has been amber for two hours. */
    private fun watchAmber(backup: Server, r: Standbys.Reading, now: Long) {
        val live = HashSet<String>()
        for ((key, st) in r.chosen) {
            // The backup id is part of the key, so one server's standby on two backups is tracked
            // separately.
            val k = "${backup.id}|${key.first}|${key.second}"
            live += k
            val since = Standbys.amberSince(st, now)
            if (since == null) {
                amberAt.remove(k); told.remove(k); continue
            }
            // Keeps the first amber time seen, so later polls don't restart the two-hour wait.
            val went = amberAt.getOrPut(k) { since }
            // two hours
            if (now - went < 7_200_000L || !told.add(k)) continue
            val standbyName = c.servers.find { it.id == key.first }?.name ?: "A server"
            c.notices.tell(
                "A standby is behind",
                "The ${Standbys.appLabel(key.second)} standby of $standbyName on ${backup.name} has not been up to date for over 2 hours. Open ${backup.name} to see why.",
                false, null, false
            )
        }
        // Only this backup's entries are pruned; the other backups' entries wait for their own
        // polls.
        amberAt.keys.retainAll { !it.startsWith("${backup.id}|") || it in live }
        told.retainAll { !it.startsWith("${backup.id}|") || it in live }
    }

    /** Standbys on [backup] that none of the app's servers keeps. */
    fun leftovers(backup: Server): List<Pair<Server, VcCopyRow>> = extrasOf[backup.id].orEmpty().mapNotNull { (hid, e) ->
        c.servers.find { it.id == hid }?.let { it to e }
    }

    /** Removes every leftover from [backup], then takes the standby's key away from its server
     *  when the row belongs to that server. Returns what could not be done. */
    suspend fun removeLeftovers(backup: Server): List<String> {
        val problems = leftovers(backup).mapNotNull { (standby, row) ->
            val tail = if (row.app == "librevault") "" else " --app ${shq(row.app)}"
            val copy = c.deliberately(standby, backup) {
                c.caps.runAdmin(
                    backup,
                    "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                        "\$S librebackup vault-copy remove --id ${shq(row.id.substringBefore('~'))}$tail\n",
                    120
                )
            }
            if (copy.exit != 0) "${row.name} on ${backup.name} was not removed."
            else if (row.id == standby.id || row.id.substringBefore('~') == standby.id) {
                // LibreVault's main id is "default"; other apps derive theirs from it.
                val mid = if (row.app == "librevault") "default" else StandbyKey.mainId("default", row.app)
                val gone = c.deliberately(standby, backup) {
                    c.caps.runAdmin(
                        standby,
                        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                            "\$S zalvotix vault-copy revoke --id ${shq(mid)}\n",
                        60
                    )
                }
                if (gone.exit != 0) "The key on ${standby.name} was not taken away."
                else null
            } else null
        }
        // Refreshed even when some removals failed, so the screen shows what is left.
        c.backupServers.refresh(backup)
        return problems
    }

    fun stateOf(s: Server): String =
        VaultCopyState.of(s.vaultCopies.isNotEmpty(), backupServers().isNotEmpty(), runsLibreVault(s))

    /** True when a vault app of [s] has no standby on some LibreBackup that could take one. */
    fun lacks(s: Server): Boolean {
        // Without a backup or a known host key nothing could be added, so nothing counts as
        // lacking.
        if (backupServers().isEmpty() || hostKey(s) == null) return false
        return vaultApps(s).any { app ->
            backupServers().any { StandbyKey.of(it.id, app) !in s.vaultCopies }
        }
    }

    /** Logs why a standby was not repointed, at most once an hour per standby and reason. */
    private fun skip(s: String, reason: String, line: String, now: Long) {
        // Paced per standby and reason, so a new reason is logged at once.
        val name = "$s|$reason"
        val last = skipLoggedAt[name]
        // A missing entry counts as one full hour ago, so the first skip of each kind is always
        // logged.
        if (now - (last ?: -SKIP_LOG_EVERY_MS) < SKIP_LOG_EVERY_MS) return
        skipLoggedAt[name] = now
        c.p.log("vault copy: $s: not repointed ($reason): $line")
    }

    private val repointedAt = HashMap<String, Long>()

    /** Points each standby on [backup] at the address it reads for its link, when that differs
     *  from where the backup says it fetches from. */
    suspend fun repoint(backup: Server, now: Long = c.p.now()) {
        val read = rows[backup.id] ?: return
        val servers = c.servers.toList()
        val r = Standbys.read(read, servers)

        // A row the app cannot match to a server cannot be repaired: say so once an hour.
        for (row in read) if (row.active && Standbys.serverOf(row, servers) == null)
            skip(
                "${row.id} on ${backup.name}", "no server",
                "no server in the app matches its source '${row.source}'", now
            )

        for ((key, st) in r.chosen) {
            val what = "${st.id} on ${backup.name}"
            val source = st.fetchFrom
            if (source == null) {
                skip(
                    what, "no fetchFrom",
                    "the Backup Server does not say where it fetches from (an older LibreBackup)", now
                )
                continue
            }
            val standby = servers.find { it.id == key.first } ?: continue
            if (standby.paired?.isMember == true) {
                skip(what, "member", "${standby.name} is only a member server here", now)
                continue
            }
            val kept = StandbyKey.of(backup.id, st.app)
            if (kept !in standby.vaultCopies) {
                skip(what, "not kept", "${standby.name} does not list $kept as a standby", now)
                continue
            }
            if (st.app !in Standbys.APPS) {
                skip(what, "app", "'${st.app}' is not a vault app", now)
                continue
            }
            if (hostKey(standby) == null) {
                skip(
                    what, "host key",
                    "the app does not know ${standby.name}'s host key yet", now
                )
                continue
            }
            val pacing = "${backup.id}|${standby.id}|${st.app}"
            // A missing entry counts as one full interval ago, so the first repoint always goes;
            // after one at 1_000_000 ms, a call at 1_500_000 is skipped and one at 1_600_000 goes.
            if (now - (repointedAt[pacing] ?: -REPOINT_EVERY_MS) < REPOINT_EVERY_MS) continue
            if (busy) {
                skip(what, "busy", "another copy run is going", now)
                // Returns rather than skipping ahead: the remaining standbys wait for the next
                // call.
                return
            }
            // Stamped before the attempt, so a failed repoint also waits ten minutes, as the log
            // lines say.
            repointedAt[pacing] = now
            starting = true
            try {
                // When opsFor is still the real one, the ops are built with the row's own copy id
                // so the commands reach this standby's copy; a swapped-in opsFor is used as it is,
                // and opsForCopy overrides both.
                val ops = opsForCopy?.invoke(standby, backup, st)
                    ?: if (opsFor === realOps) RealVaultCopyOps(c, standby, backup, st.app, copyIdOf(st))
                    else opsFor(standby, backup, st.app)
                val tested = ops.fetchTarget()
                if (tested == null) {
                    c.p.log("vault copy: $what: ${standby.name}'s address on its link to the Backup Server could not be read; tried again in 10 minutes")
                    continue
                }
                // Already fetching from the right address: nothing to do.
                if (tested == source) continue

                val o = ops.prepare()
                // A failed prepare or an answer that does not parse both leave prepared null.
                val prepared = o.ok.takeIf { it }
                    ?.let { o.json() }?.let { s ->
                        runCatching { EngineWire.json.decodeFromString(VcPrepared.serializer(), s) }
                            .getOrNull()
                    }
                if (prepared == null || prepared.publicKey.isBlank() || prepared.from.isBlank()) {
                    c.p.log("vault copy: $what: could not point it at $tested (prepare: ${why(o)}); tried again in 10 minutes")
                    continue
                }
                val out = ops.allow(prepared.publicKey, prepared.from)
                if (!out.ok) {
                    c.p.log("vault copy: $what: could not point it at $tested (allow: ${why(out)}); tried again in 10 minutes")
                    continue
                }
                c.p.log("vault copy: $what now fetches from $tested (was $source)")
                // A fetch that did not start is not an error; the next scheduled fetch uses the
                // new address.
                val f = ops.fetchNow()
                if (!f.ok) {
                    c.p.log("vault copy: $what: a fetch was not started now (${why(f)}); it comes with the next one")
                }
                c.backupServers.refresh(backup)
            } finally {
                starting = false
            }
        }
    }

    private fun why(o: VcOut): String = when {
        o.refused -> "login refused"
        o.unreachable -> "no answer"
        // Exit 0 with output that did not parse.
        o.ok -> "an answer that was not understood"
        else -> "exit ${o.exit}"
    }

    /** Adds [key] to or takes it off the copies the server [serverId] keeps, and saves. */
    private fun setState(serverId: String, key: String, on: Boolean) {
        val i = c.servers.indexOfFirst { it.id == serverId }
        if (i < 0) return
        val server = c.servers[i]
        // distinct keeps one entry per key, so removing the key takes it off entirely.
        val copies = if (on) (server.vaultCopies + key).distinct() else server.vaultCopies - key
        c.servers[i] = server.copy(vaultCopies = copies)
        c.save()
    }

    /** Quotes [s] for the shell, keeping only letters, digits and "-._". */
    private fun shq(s: String): String =
        "'" + buildString {
            // Other characters are dropped, not escaped, so the quoted text never holds a quote;
            // "a b;c" becomes 'abc'.
            for (ch in s) if (ch.isLetterOrDigit() || ch in "-._") append(ch)
        } + "'"

    /** Drops the run once it is no longer going. */
    fun leave() {
        if (run?.running != true) run = null
    }

    companion object {
        /**
         * Lists IPv4 addresses only on the interface named backupserver or lpbs- followed by six
         * hex digits.
         */
        const val LINK_CMD = "ip -4 -o addr show 2>/dev/null | awk '\$2==\"backupserver\" || \$2 ~ /^lpbs-[0-9a-f]{6}\$/'"
        const val REPOINT_EVERY_MS = 600_000L
        const val SKIP_LOG_EVERY_MS = 3_600_000L

        private val KEY = Regex("(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp[0-9]+) [A-Za-z0-9+/=]+( [A-Za-z0-9@._-]+)?")
        private val LINK_ADDRESS = Regex("\\binet ((?:\\d{1,3}\\.){3}\\d{1,3})/\\d+")

        /** The copy's id without what follows '~'. */
        fun copyIdOf(row: VcCopyRow): String = row.id.substringBefore('~')

        /**
         * The whole trimmed string must match: key type, base64 body and an optional comment.
         */
        fun safeKey(k: String): Boolean = KEY.matches(k.trim())

        /** The one IPv4 address in [ipOutput], or null when there is none or more than one. */
        fun linkAddress(ipOutput: String): String? =
            LINK_ADDRESS.findAll(ipOutput).map { it.groupValues[1] }.distinct().toList().singleOrNull()

        /** The server's ed25519 host key, else its first one. */
        fun hostKey(s: Server): String? =
            s.hostKeys.firstOrNull { it.startsWith("ssh-ed25519") } ?: s.hostKeys.firstOrNull()
    }
}
