package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.CapsProbe
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Probes each server for its capabilities and serves them to every screen. */
class CapsHub(private val c: Controller) {
    val caps = mutableStateMapOf<String, Capabilities>()   // serverId → resolved, reactive
    private val probedAt = HashMap<String, Long>()

    /** Safe defaults while unknown — assume LP. */
    fun of(s: Server): Capabilities? = caps[s.id]
    /**
     * Unknown servers count as ZalvoTix; only an explicit lp = false says otherwise.
     */
    fun isLp(s: Server): Boolean = caps[s.id]?.lp != false
    fun label(s: Server): String = caps[s.id]?.label ?: "ZalvoTix"

    /** Probe one server. On success: cache + heal. On failure: leave the last good
     *  value (or null). Returns the resolved value or null. */
    suspend fun probe(s: Server, force: Boolean = false, maxAgeMs: Long = 0L): Capabilities? {
        val now = c.p.now()
        // With the default maxAgeMs of 0 this test only passes if the clock went backwards, so a
        // call without maxAgeMs always re-probes.
        if (!force && caps[s.id] != null && now - (probedAt[s.id] ?: 0L) < maxAgeMs) return caps[s.id]
        val r = run(s, CapsProbe.SCRIPT, 30)
        // SSH exit 255 or a timeout means the run never reached the script, so it is not parsed
        // and the last good value stays.
        val parsed = if (r.exit == 255 || r.timedOut) null else CapsProbe.parse(r.out)
        if (parsed != null) {
            caps[s.id] = parsed
            probedAt[s.id] = now
            // Heal: a backup server carries the "backupsink" app token.
            if (parsed.backupServer && (s.apps ?: emptyList()).contains("backupsink").not()) {
                c.upsertApps(s, (s.apps ?: emptyList()) + "backupsink")
            }
            // A pure backup server is managed as backupsink ONLY: drop its ZalvoTix mark unless
            // it lists "zalvotix" or is paired.
            if (parsed.backupServer && !parsed.lp &&
                (s.apps ?: emptyList()).contains("backupsink") &&
                (s.apps ?: emptyList()).contains("zalvotix").not() &&
                s.paired == null) c.dropZalvoTixMark(s.id)
        }
        // Can still be null when no probe has ever succeeded.
        return caps[s.id]
    }

    fun forget(id: String) { caps.remove(id); probedAt.remove(id) }

    /** Runs a generated script on `s` over SSH, on the IO dispatcher. */
    suspend fun run(s: Server, script: String, timeoutSec: Int = 30): RunResult =
        withContext(c.p.io) {
            // The SSH deadline is the script timeout plus 15 s, e.g. 30 s gives 45000 ms, so the
            // script's own limit expires first.
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", script, (timeoutSec + 15) * 1000))
        }

    // ── Effective root ──────
    /** `s` retargeted at the `root@` login; unchanged if it already is root. */
    internal fun rootTarget(s: Server): Server = if (s.sshUser == "root") s else s.copy(sshUser = "root")

    /** Verify (and cache) that the `root@` login reaches `s` as uid 0. Cached per server;
     *  `force` re-probes. */
    suspend fun probeRoot(s: Server, force: Boolean = false): Boolean {
        if (s.sshUser == "root") return true   // already root@server — nothing to probe
        // A cached false is returned too; only force re-probes a host once it is known not to
        // reach root.
        if (!force) rootOk[s.id]?.let { return it }
        val target = rootTarget(s)
        val res = withContext(c.p.io) { c.ssh.run(SshCall(SshTo.OfServer(target), c.bank.who(target), "sh -s", "id -u\necho lp-root-ok\n", 25_000)) }
        // Requires both uid "0" on the first line and the marker, so a login that runs but is cut
        // off or not uid 0 is never taken as root.
        val ok = res.exit == 0 && res.out.lineSequence().firstOrNull()?.trim() == "0" && res.out.contains("lp-root-ok")
        // Only CACHE a definitive answer — transient drops (SSH exit 255 / the 25s
        // timeout) must be invisible, else a brief wobble pins the host `ok=false`.
        if (ok || res.exit != 255 && !res.timedOut) rootOk[s.id] = ok
        return ok
    }

    /** Per-server result of [probeRoot]; in-memory only. */
    val rootOk = mutableStateMapOf<String, Boolean>()

    /** Can ZalvoTix administer this server? True unless we KNOW it can't (its capabilities
     *  say it can't act); a verified root login always allows it. */
    fun canAdmin(s: Server): Boolean = rootOk[s.id] == true || caps[s.id]?.canAct != false

    /** Run an ADMIN action on `s`: as root when a root login is verified and the run connects,
     *  else on the server's own login. */
    suspend fun runAdmin(s: Server, script: String, timeoutSec: Int = 30): RunResult {
        // probeRoot costs one SSH round trip per server until a definitive answer is cached.
        if (s.sshUser != "root" && probeRoot(s)) {
            val t = rootTarget(s)
            val r = withContext(c.p.io) {
                c.ssh.run(SshCall(SshTo.OfServer(t), c.bank.who(t), "sh -s", script, (timeoutSec + 15) * 1000))
            }
            // A dropped or timed-out root connection falls back to the ordinary login.
            if (r.exit != 255 && !r.timedOut) return r
        }
        return run(s, script, timeoutSec)
    }
}
