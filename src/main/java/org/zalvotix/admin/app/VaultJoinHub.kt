package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * The "Join your two vaults" act. It runs the join over SSH and keeps the
 * last status read per server, so the page can show the account and whether
 * the two vaults are joined.
 */
class VaultJoinHub(private val c: Controller) {

    /** The join run the window watches. Null until somebody asks. */
    var run by mutableStateOf<VaultJoinRun?>(null)

    /** What the last check saw, per server id. */
    val status = mutableStateMapOf<String, VaultJoinStatus>()

    /** Servers whose status has already been asked for, so a check runs once unless forced. */
    private val asked = HashSet<String>()

    /** When an account read was last started per server id, to space out the reads. */
    private val triedAt = HashMap<String, Long>()

    /**
     * The offer is hidden while any join is running.
     */
    fun offered(s: Server): Boolean = status[s.id]?.offer == true && !busy

    /** The email the two vaults were joined with; empty while they are not joined. */
    fun emailFor(s: Server): String = status[s.id]?.takeIf { it.joined }?.email.orEmpty()

    /** Whether this server can run the join: reachable over SSH, not a paired
     *  member, and carrying both apps. */
    fun applies(s: Server): Boolean {
        if (!c.hasSsh(s)) return false
        if (s.paired?.isMember == true) return false
        val apps = s.apps ?: emptyList()
        return "librevault" in apps && "vaultwarden" in apps
    }

    /** Whether this server's account can be read: SSH, not a paired member, and librevault present. */
    fun canAskAccount(s: Server): Boolean {
        if (!c.hasSsh(s)) return false
        if (s.paired?.isMember == true) return false
        return "librevault" in (s.apps ?: emptyList())
    }

    /** The account the last check read, falling back to the joined email. */
    fun accountFor(s: Server): String {
        if (!canAskAccount(s)) return ""
        val st = status[s.id] ?: return ""
        return if (st.account.isBlank()) {
            if (st.joined) st.email else ""
        } else {
            st.account
        }
    }

    /** Starts one status read for an online server nothing is known about yet,
     *  at most once a minute per server. */
    fun learnAccount(s: Server) {
        if (status[s.id] != null || !canAskAccount(s) || c.reach[s.id] != Reach.ONLINE) return
        val now = c.p.now()
        synchronized(triedAt) {
            // Half of Long.MIN_VALUE stands for never tried: the first read goes through, and now
            // minus last cannot overflow.
            val last = triedAt[s.id] ?: (Long.MIN_VALUE / 2)
            // Returning here leaves the synchronized block without recording a new time.
            if (now - last < 60_000L) return
            triedAt[s.id] = now
        }
        c.scope.launch { check(s) }
    }

    /**
     * Reads the join status of one server and stores it. Without [force] a
     * server is asked only once; a failed or unreadable read lets it be asked
     * again.
     */
    suspend fun check(s: Server, force: Boolean = false) {
        // Without force, asked.add fails for an id already present and the read is skipped; with
        // force it always runs.
        if (!canAskAccount(s) || (!force && !asked.add(s.id))) return
        if (force) asked.add(s.id)
        val (code, out, quiet) =
            try {
                opsFor().status(s)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                asked.remove(s.id)
                c.p.log(
                    "vault join ${s.name}: status not asked: ${e.javaClass.simpleName} " +
                        (e.message ?: "").take(160)
                )
                return
            }
        val read = VaultJoinCli.status(out)
        // When nothing could be parsed, log the last non-blank output line instead.
        val state = read?.state ?: "unread (${out.lines().lastOrNull { it.isNotBlank() }.orEmpty().take(160)})"
        c.p.log("vault join ${s.name}: status exit=$code quiet=$quiet state=$state")
        // An unreadable answer drops the old status too, so learnAccount may start a fresh read
        // after its one-minute spacing.
        if (read == null) {
            asked.remove(s.id)
            status.remove(s.id)
        } else {
            status[s.id] = read
        }
    }

    /** The server whose offer the user is being asked about, or null. Set by
     *  [ask], cleared by [dismiss] and [start]. */
    var asking: Server? by mutableStateOf(null)

    /** Makes the ops that run the join and the status read. */
    var opsFor: () -> VaultJoinOps = { RealVaultJoinOps(c) }

    fun ask(s: Server) {
        if (!busy && offered(s)) asking = s
    }

    fun dismiss() {
        asking = null
    }

    /** A join run is going. */
    val busy: Boolean get() = run?.running == true

    /** Drops the run once it is no longer running, so the window goes back to idle. */
    fun leave() {
        // A run still going is kept so the window keeps watching it.
        val r = run
        if (r == null || !r.running) {
            run = null
        }
    }

    /**
     * The join itself. Opens the join screen, runs the join, and on success
     * reads the status again so the page shows the joined pair.
     */
    fun start(s: Server) {
        // Cleared first, so the question closes even when the join is refused.
        asking = null
        if (busy || !applies(s)) return
        // Taken before the run so the email and vault counts survive a follow-up read that lacks
        // them.
        val before = status[s.id]
        val r = VaultJoinRun(s.id, s.name).also { it.running = true; run = it }
        c.apps.close()
        c.go(Screen.VaultJoin(s.id))
        c.scope.launch {
            val (code, out, cancelled) =
                try {
                    c.deliberately(s) { opsFor().run(s) { r.feed(it) } }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other failure counts as a cancelled run with exit code 1.
                    Triple(1, "", true)
                }
            r.finish(out, code, cancelled)
            // A failed run leaves the stored status as it was.
            if (!r.ok) {
                c.activity.appTaskEnded(s, "Join your two vaults", r.ok)
                return@launch
            }
            // The pairing exists now, whatever the follow-up reads,
            // so the page must show it even if the read comes up empty.
            val joined =
                VaultJoinStatus(
                    state = "joined",
                    reason = "The two vaults are already joined.",
                    email = before?.email.orEmpty(),
                    vaultwardenAccounts = before?.vaultwardenAccounts,
                    vaultwardenItems = before?.vaultwardenItems,
                )
            status[s.id] = joined
            // Forced because asked already holds this id; an unreadable answer here removes the
            // entry set just above, so it is put back.
            check(s, force = true)
            if (status[s.id] == null) status[s.id] = joined
            // Keep the email we had rather than show a gap.
            if (status[s.id]?.email.isNullOrBlank() && before != null) {
                status[s.id] =
                    VaultJoinStatus(
                        state = "joined",
                        reason = "",
                        email = before.email,
                        vaultwardenAccounts = before.vaultwardenAccounts,
                        vaultwardenItems = before.vaultwardenItems,
                    )
            }
            // Reported only once the follow-up read has settled the status.
            c.activity.appTaskEnded(s, "Join your two vaults", r.ok)
        }
    }
}
