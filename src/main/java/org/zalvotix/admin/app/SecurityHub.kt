package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.PlainFacts
import org.zalvotix.admin.health.PlainSecurity
import org.zalvotix.admin.health.SecurityAlert
import org.zalvotix.admin.health.SecurityAlerts
import org.zalvotix.admin.health.SecurityDoc
import org.zalvotix.admin.health.SecurityRead
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.SshMode

/** Polls each server's security status, keeps the latest read per server,
 *  and owns the Accept action. */
class SecurityHub(private val c: Controller) {
    val reads = mutableStateMapOf<String, SecurityRead>()

    /** The parsed document, kept separately when the read succeeded — a later
     *  Failed must not drop the last good render. */
    val docs = mutableStateMapOf<String, SecurityDoc>()
    val busy = mutableStateMapOf<String, Boolean>()

    private val last = HashMap<String, Long>()
    private val limiter = RateLimit(6)

    // Facts from the last plain read, kept so Accept can build a baseline
    // from them.
    private val facts = HashMap<String, PlainFacts>()

    private fun modeKey(s: Server) = "${s.id}:security"

    /**
     * An unknown stored name falls back to AUTO.
     */
    fun mode(s: Server): StepMode =
        c.settings.stepModes[modeKey(s)]?.let { n ->
            StepMode.values().firstOrNull { it.name == n }
        } ?: StepMode.AUTO

    fun setMode(s: Server, m: StepMode) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(s) to m.name)))
    }

    fun doc(s: Server) = docs[s.id]

    /** Device ids that belong to this app (enrolled, this device, paired
     *  servers) and the SSH fingerprints of the enrolled devices. */
    private fun ownIds(): Pair<Set<String>, Set<String>> {
        val enrolled = c.settings.enrolled
        // A failing device-id lookup just leaves this device out.
        val self = runCatching { c.enroll.deviceId() }.getOrNull()
        val ids = (enrolled.map { it.id } +
            listOfNotNull(self) +
            c.servers.mapNotNull { it.paired?.deviceId }).toSet()
        // Blank fingerprints are dropped so they can't match a key.
        val fps = c.settings.enrolled.map { it.sshFp }.filter { it.isNotBlank() }.toSet()
        return ids to fps
    }

    /** True when the server refused the packaged command. */
    fun needsUpgrade(s: Server) = reads[s.id] is SecurityRead.NeedsUpgrade

    /** Polls one server, at most once every EVERY_MS unless forced. */
    suspend fun poll(s: Server, force: Boolean = false) {
        if (!(c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE && c.sshMode[s.id] == SshMode.OK)) return
        val now = c.p.now()
        // A server never polled counts from 0, so its first poll runs at once. EVERY_MS is 10 × 60
        // × 1000 = 600000 ms.
        if (!force && now - (last[s.id] ?: 0L) < EVERY_MS) return
        // Skips overlapping polls of one server. The finally below always clears the flag, even on
        // an early return.
        if (busy[s.id] == true) return
        busy[s.id] = true
        try {
            // Stamped before sign-in and the read, so a failed sign-in or read still waits
            // EVERY_MS before the next unforced try.
            last[s.id] = now
            if (c.bank.who(s) == SshWho.Login &&
                withContext(c.p.io) { c.ssh.signIn(s, false) } != SignIn.OK) return

            val caps = c.caps.of(s)
            val read: SecurityRead = if (caps != null && caps.basic) {
                plainRead(s, caps)
            } else {
                val run = c.health.lp(
                    s, arrayOf("security", "events", "--since", "24h", "--json"), 40,
                )
                SecurityRead.of(run.exit, run.out, c.p.now(), s.paired?.version)
            }
            // Failed only replaces a read that isn't Ok, so the last good render stays on screen.
            when (read) {
                is SecurityRead.Ok -> {
                    // Best-effort: a failure here must not stop the security read.
                    runCatching { c.deviceKeys.read(s) }
                    val own = ownIds()
                    val roles = c.keyRec.roles(s)
                    val doc = read.doc.withoutKeys { k ->
                        k.fingerprint in own.second ||
                            roles[k.fingerprint]?.role == KeyRole.OWN ||
                            k.fingerprint in c.ownFingerprints() ||
                            k.fingerprint in c.appKeys.fingerprints() ||
                            // Keys labelled by ZalvoTix for one of this
                            // app's own devices.
                            (k.label.substringBefore(':') in setOf("zalvotix-app", "zalvotix-root") &&
                                k.label.substringAfter(':', "") in own.first)
                    }
                    // The filtered doc goes into both maps so they agree.
                    docs[s.id] = doc
                    reads[s.id] = SecurityRead.Ok(doc)
                    // On a server's first read the seen set is null.
                    val alerts = SecurityAlerts.diff(s.name, doc, c.settings.securitySeen[s.id]?.toSet())
                    c.weekly.record("keys", alerts.count { it.key.startsWith("k:") })
                    c.weekly.record("ports", alerts.count { it.key.startsWith("p:") })
                    tell(s, alerts)
                    // Sorted so the same set compares equal to the stored list, and settings are
                    // only rewritten when it changed.
                    val now0 = SecurityAlerts.now(doc).toList().sorted()
                    if (c.settings.securitySeen[s.id] != now0) {
                        c.updateSettings(c.settings.copy(securitySeen = c.settings.securitySeen + (s.id to now0)))
                    }
                }
                is SecurityRead.NeedsUpgrade -> {
                    reads[s.id] = read
                    // Unlike Failed, this drops the last good doc.
                    docs.remove(s.id)
                }
                is SecurityRead.Failed -> if (reads[s.id] !is SecurityRead.Ok) reads[s.id] = read
            }
        } finally { busy.remove(s.id) }
        // Reached only when the read ran to the end; an early return inside try leaves poll before
        // these.
        runCatching { c.blocks.reconcile(s) }
        runCatching { c.sshVpn.read(s) }
    }

    /** Reads a server through the plain security script instead of the
     *  ZalvoTix command. */
    private suspend fun plainRead(s: Server, caps: Capabilities): SecurityRead {
        val run = c.caps.run(s, PlainSecurity.script(caps), 60)
        // 255 is the exit status ssh itself uses for its own errors.
        if (run.exit == 255) return SecurityRead.Failed("Couldn't reach the server over SSH.")
        val parsed = PlainSecurity.parse(run.out, c.p.crypto)
            ?: return SecurityRead.Failed("The server's answer wasn't understood.")
        facts[s.id] = parsed
        // The first successful read of a server sets the baseline.
        val base = c.settings.plainBaselines[s.id]
            ?: PlainSecurity.baselineOf(parsed, c.p.now()).also {
                // Written only when the server has no baseline yet; later reads compare against it
                // until Accept replaces it.
                c.updateSettings(c.settings.copy(plainBaselines = c.settings.plainBaselines + (s.id to it)))
            }
        return SecurityRead.Ok(PlainSecurity.doc(parsed, base, caps.crowdsec, c.p.now()))
    }

    /**
     * force skips only the interval, not the reach, SSH or busy checks.
     */
    fun refresh(s: Server) { c.scope.launch { poll(s, force = true) } }

    fun forget(id: String) {
        // Clearing last lets a re-added id poll at once.
        facts.remove(id); reads.remove(id); docs.remove(id); busy.remove(id); last.remove(id)
    }

    // ── Notifications ───────────────────────────────────────────────────────

    private fun tell(s: Server, alerts: List<SecurityAlert>) {
        // Notifications are sent only in AUTO mode.
        if (alerts.isEmpty() || !c.settings.notifications || mode(s) != StepMode.AUTO) return
        if (AlertKind.SECURITY_NEW.key in c.settings.notifyOff) return
        for (a in alerts) {
            // The limit is per server and per alert, so one alert doesn't throttle another.
            val key = "${s.id}:${a.key}"
            if (!limiter.allow(key, c.p.now())) continue
            if (c.notices.hold(s.id)) continue
            // A key alert opens the Keys tab; anything else lands on the
            // overview.
            val t = if (a.key.startsWith("k:")) org.zalvotix.admin.app.ServerSection.KEYS
                    else org.zalvotix.admin.app.ServerSection.OVERVIEW
            c.p.notifier.notify(a.title, a.body, "Open") {
                c.openSection(s, t); c.bringToFront?.invoke()
            }
        }
    }

    // ── Accept ──────────────────────────────────────────────────────────────

    /** Accepts the server's current keys and open ports as normal. Null on
     *  success, else a message for the caller. */
    suspend fun accept(s: Server): String? {
        val caps = c.caps.of(s)
        if (caps != null && caps.basic) {
            // The baseline for these servers lives in the settings. Re-read
            // first so it is built from fresh facts.
            poll(s, force = true)
            // facts holds the last successful parse; if that forced poll was skipped or failed,
            // this may be an earlier read or nothing.
            val f = facts[s.id] ?: return "Couldn't look at ${s.name} just now."
            val base = PlainSecurity.baselineOf(f, c.p.now())
            c.updateSettings(c.settings.copy(plainBaselines = c.settings.plainBaselines + (s.id to base)))
            c.users.log(s, "Accepted the SSH keys and open ports as normal")
            // Polls again so the doc is rebuilt against the new baseline.
            poll(s, force = true)
            return null
        }
        val out = c.health.lp(s, arrayOf("security", "baseline", "--json"), 30)
        if (out.out.contains("lp-no-cli")) return "ZalvoTix isn't on ${s.name}."
        if (out.exit != 0) {
            // A nonzero exit with no JSON answer is taken as a ZalvoTix too old for this
            // command.
            return if (LpCli.json(out.out) == null)
                "Needs ZalvoTix 0.10.58." else "${s.name} didn't take it."
        }
        c.users.log(s, "Accepted the SSH keys and open ports as normal")
        poll(s, force = true)
        return null
    }

    companion object { const val EVERY_MS = 10 * 60 * 1000L }
}
