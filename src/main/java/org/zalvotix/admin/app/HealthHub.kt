package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.Plain
import org.zalvotix.admin.health.AttentionAction
import org.zalvotix.admin.health.Calm
import org.zalvotix.admin.health.CalmMemory
import org.zalvotix.admin.health.HealthAlert
import org.zalvotix.admin.health.HealthAlerts
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthEpisodes
import org.zalvotix.admin.health.HealthRead
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.PlainHealth
import org.zalvotix.admin.health.Quiet
import org.zalvotix.admin.health.SshSnapshotReader
import org.zalvotix.admin.health.StatusSnapshotReader
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.SshMode

/**
 * Polls each server's health and turns its health document into alerts.
 */
class HealthHub(val controller: Controller) {
    /** Latest parsed status document per server id. */
    val docs = mutableStateMapOf<String, HealthDoc>()
    /** Latest read outcome per server id (drives the panel). */
    val reads = mutableStateMapOf<String, HealthRead>()
    /** Guard against overlapping polls of one server. Held with a start time so a read that
     *  never came back can't block this server's health for good. */
    val busy = mutableStateMapOf<String, Boolean>()

    /** A health look is running for some server. */
    val loading: Boolean get() = busy.values.any { it }
    private val busyAt = HashMap<String, Long>()
    /** Per-server memory for the calm computation. */
    private val calm = HashMap<String, CalmMemory>()
    /** Which server's uptime is on the screen. */
    var uptimeFor: String? by mutableStateOf(null)
    /** Per-server epoch ms when health was last polled (throttle). */
    private val last = HashMap<String, Long>()
    /** Per-server previous document, for alert diffs. */
    private val prev = HashMap<String, HealthDoc>()
    /** Per server:thing: epoch ms of recent auto restart attempts, for the retry limit. */
    private val tries = HashMap<String, MutableList<Long>>()
    private val limiter = RateLimit(6)
    /** Servers we have already noted "skipped, no key", so it is logged once each. */
    private val skipLogged = HashSet<String>()
    /** Where status snapshots are read from. */
    var snapshots: StatusSnapshotReader = SshSnapshotReader(controller)
    val dismissed = mutableStateListOf<String>()
    fun showUptime(s: Server) { controller.openSection(s, ServerSection.HEALTH); uptimeFor = s.id }

    // --- fix mode ---

    private fun modeKey(s: Server) = "${s.id}:health"

    fun mode(s: Server): StepMode {
        controller.settings.stepModes[modeKey(s)]?.let { n -> StepMode.entries.firstOrNull { it.name == n }?.let { return it } }
        controller.settings.stepModes["${s.id}:*"]?.let { n -> StepMode.entries.firstOrNull { it.name == n }?.let { return it } }
        return StepMode.AUTO
    }

    fun setMode(s: Server, m: StepMode) {
        controller.updateSettings(controller.settings.copy(stepModes = controller.settings.stepModes + (modeKey(s) to m.name)))
    }

    fun doc(s: Server): HealthDoc? = docs[s.id]
    fun needsUpgrade(s: Server): Boolean = reads[s.id] is HealthRead.NeedsUpgrade

    fun light(id: String): Light? = docs[id]?.let { HealthView.overall(it, controller.p.now()) }
    fun attention(id: String): List<String> = docs[id]?.let { HealthView.attention(it, controller.p.now()) }.orEmpty()

    /** Poll health if it's time AND the server is known online AND not already busy. */
    suspend fun poll(s: Server, force: Boolean = false) {
        if (controller.demo) return
        if (!(controller.hasSsh(s) && controller.reach[s.id] == Reach.ONLINE && controller.sshMode[s.id] == SshMode.OK)) return
        val now = controller.p.now()
        if (!force && now - (last[s.id] ?: 0L) < EVERY_MS) return
        // A busy flag older than three minutes is taken as a look that never finished.
        if (busy[s.id] == true && now - (busyAt[s.id] ?: 0L) < 180_000L) return
        if (busy[s.id] == true) controller.p.log("check " + s.name + " health: an earlier look never finished, looking again")
        busy[s.id] = true
        busyAt[s.id] = now
        try {
            last[s.id] = now
            // With the login account, sign in first; if that fails, skip the look and log it
            // once per server.
            if (controller.bank.who(s) == SshWho.Login) {
                val signedIn = withContext(controller.p.io) { controller.ssh.signIn(s, false) }
                if (signedIn != SignIn.OK) {
                    if (skipLogged.add(s.id)) controller.p.log("check " + s.name + " health: not looked, the login key isn't loaded and this device has no key of its own there")
                    return
                }
            }
            skipLogged.remove(s.id)
            // Capability probe first: basic servers are read with plain signals instead.
            val caps = controller.caps.probe(s, force, 600_000L)
            val read: HealthRead = when {
                caps != null && caps.basic -> plainRead(s, caps)
                else -> {
                    val r = snapshotRead(s, force) ?: withContext(controller.p.io) {
                        controller.ssh.run(SshCall(SshTo.OfServer(s), controller.bank.who(s), "",
                            LpCli.script(arrayOf("status", "--json"), timeoutSec = 25), 35_000))
                    }.let { HealthRead.of(it.exit, it.out, controller.p.now(), s.paired?.version) }
                    r
                }
            }
            if (read is HealthRead.Ok) {
                // Record when each app was first seen; apps seen within the last 26 hours count as new.
                val t = controller.p.now(); val seen = controller.settings.appFirstSeen
                val unknown = read.doc.apps.map { "${s.id}:${it.id}" }.filter { it !in seen }.associateWith { t }
                if (unknown.isNotEmpty()) controller.updateSettings(controller.settings.copy(appFirstSeen = seen + unknown))
                read.doc.newApps = read.doc.apps.map { it.id }.filter { t - (seen["${s.id}:$it"] ?: t) < 93_600_000L }.toSet()
                val memory = calm.getOrPut(s.id) { CalmMemory() }
                val wasUpdating = memory.wasUpdating
                read.doc.quiet = if (read.doc.basic) Quiet.NONE else Calm.compute(read.doc, controller.p.now(), memory)
                if (wasUpdating && !read.doc.quiet.updating) {
                    memory.wasUpdating = false
                    controller.fullNext(s.id)
                }
                val before = prev.put(s.id, read.doc)
                docs[s.id] = read.doc; reads[s.id] = read
                val downNow = read.doc.down()
                deliver(s, HealthAlerts.diff(s.name, before, read.doc, controller.p.now(), controller.settings.healthDown[s.id]?.toSet()))
                endEpisodes(s, read.doc, downNow.toSet())
                if (controller.settings.healthDown[s.id] != downNow) controller.updateSettings(controller.settings.copy(healthDown = controller.settings.healthDown + (s.id to downNow)))
            } else if (read is HealthRead.NeedsUpgrade) {
                controller.p.log("check " + s.name + " health: the server needs a newer ZalvoTix for this")
                reads[s.id] = read; docs.remove(s.id); prev.remove(s.id)
            } else if (read is HealthRead.Failed) {
                controller.p.log("check " + s.name + " health: " + read.why)
                if (reads[s.id] !is HealthRead.Ok) reads[s.id] = read
            }
        } finally { busy.remove(s.id) }
    }

    /** Reads the status snapshot; null means no usable snapshot, and the caller runs the full look. */
    private suspend fun snapshotRead(s: Server, z: Boolean): HealthRead? {
        val t0 = controller.p.now()
        val doc = runCatching { snapshots.read(s, z) }.getOrNull()
        controller.p.log("check " + s.name + " status snapshot: " + if (doc != null) "read in ${controller.p.now() - t0}" else "not usable, making the full look")
        return doc?.let { HealthRead.Ok(it) }
    }
    /** For basic servers: read plain signals over SSH instead. */
    private suspend fun plainRead(s: Server, caps: Capabilities): HealthRead {
        val r = controller.caps.run(s, PlainHealth.script(caps, domainsOf(s)), 60)
        if (r.exit == 255) return HealthRead.Failed("Couldn't reach the server over SSH.")
        val doc = PlainHealth.parse(r.out, controller.p.now())
            ?: return HealthRead.Failed("The server's answer wasn't understood.")
        if (caps.backupServer) doc.extra = controller.backupServers.healthRows(s)
        return HealthRead.Ok(doc)
    }

    /** The domains attached to a server: mapped to it, listed for it, or managed with it. */
    fun domainsOf(s: Server): List<String> {
        val mapped = controller.settings.domainServers.filterValues { it == s.id }.keys
        val user = controller.domains.serverDomains[s.id].orEmpty()
        val named = controller.settings.domains.filter { s.id in it.serverIds }.map { it.name }
        return (mapped + user + named).distinct()
    }

    // --- storing ---

    /** What is being done right now, keyed "server:thing", with the words shown for it. */
    val working = mutableStateMapOf<String, String>()
    /** A lasting line of what the last act did, success included, keyed "server:thing". */
    val results = mutableStateMapOf<String, String>()
    /** The last act asked per server:thing. */
    val lastAction = mutableStateMapOf<String, String>()

    // --- forget ---
    fun forget(id: String) { reads.remove(id); docs.remove(id); busy.remove(id); last.remove(id); prev.remove(id) }

    /** Re-read a server's health right now (the user retrying after a failure). */
    fun refresh(s: Server) {
        controller.scope.launch { poll(s, force = true) }
    }

    // --- fix mode ---

    /** Open episodes for a server: thing to start time, -1 once told. */
    private fun episodes(s: Server): Map<String, Long> = HealthEpisodes.parse(controller.settings.healthEpisodes[s.id])

    private fun setEpisodes(s: Server, m: Map<String, Long>) {
        val enc = HealthEpisodes.encode(m)
        if ((controller.settings.healthEpisodes[s.id] ?: emptyList()) != enc)
            controller.updateSettings(controller.settings.copy(healthEpisodes = if (enc.isEmpty()) controller.settings.healthEpisodes - s.id else controller.settings.healthEpisodes + (s.id to enc)))
    }

    private fun markTold(s: Server, thing: String) = setEpisodes(s, episodes(s) + (thing to -1L))

    /** Close any episode whose thing is no longer down, and tell about those it reports as recovered. */
    private fun endEpisodes(s: Server, doc: HealthDoc, down: Set<String>) {
        val open = episodes(s)
        if (open.isEmpty()) return
        val (next, recovered) = HealthEpisodes.step(open, down, controller.p.now())
        setEpisodes(s, next)
        if (!controller.settings.notifications || controller.settings.notifyOff.contains(AlertKind.SERVICE_DOWN.key)) return
        recovered.forEach { thing ->
            if (controller.notices.hold(s.id)) return@forEach
            controller.p.notifier.notify(HealthView.titleOf(doc, thing) + " is working again on " + s.name, "It has been running for 15 minutes.", "Open") {
                controller.openSection(s, ServerSection.HEALTH); controller.bringToFront?.invoke()
            }
        }
    }

    internal fun deliver(s: Server, alerts: List<HealthAlert>) {
        controller.weekly.record("down", alerts.count { it.kind == "down" })
        if (alerts.isEmpty() || !controller.settings.notifications) return
        alerts.forEach { a ->
            val kindOf = when (a.kind) { "down" -> AlertKind.SERVICE_DOWN; "cert" -> AlertKind.CERT_SOON; else -> AlertKind.BACKUP_LATE }
            if (kindOf.key in controller.settings.notifyOff) return@forEach
            val thing = a.restart
            if (thing != null && a.kind == "down" && episodes(s).containsKey(thing)) {
                // Already told about this episode: only a quiet auto restart may follow.
                if (mode(s) == StepMode.AUTO && !stoppedPlainly(s, thing) && claimAutoRestart(s, thing)) autoRestart(s, thing, a, quiet = true)
                return@forEach
            }
            if (!limiter.allow("${s.id}:${a.key}", controller.p.now())) return@forEach
            if (controller.notices.hold(s.id)) return@forEach
            if (thing != null && a.kind == "down") {
                markTold(s, thing)
                val restarted = docs[s.id]?.app(thing)?.state == "restarting"
                val a2 = if (restarted) HealthAlert(a.key, a.kind, a.title.replace(" is down on ", " keeps stopping on "), a.body, a.restart) else a
                when (mode(s)) {
                    StepMode.AUTO -> if (!stoppedPlainly(s, thing) && claimAutoRestart(s, thing)) {
                            if (restarted) {
                                controller.p.notifier.notify(a2.title, Brand.name + " is retrying.", "Open") {
                                    controller.openSection(s, ServerSection.HEALTH); controller.bringToFront?.invoke()
                                }
                                autoRestart(s, thing, a, quiet = true)
                            } else autoRestart(s, thing, a)
                        }
                        else offer(s, a2, thing)
                    StepMode.CHECK -> offer(s, a2, thing)
                    StepMode.MANUAL -> controller.p.notifier.notify(a2.title, a.body + " To restart it: " + command(thing), "Open") {
                        controller.openSection(s, ServerSection.HEALTH); controller.bringToFront?.invoke()
                    }
                }
            } else controller.p.notifier.notify(a.title, a.body, "Open") {
                controller.openSection(s, ServerSection.HEALTH); controller.bringToFront?.invoke()
            }
        }
    }

    /** True when the thing was stopped on purpose, so it is not restarted on its own. */
    private fun stoppedPlainly(s: Server, thing: String): Boolean = docs[s.id]?.app(thing)?.state == "stopped"

    private fun offer(s: Server, a: HealthAlert, thing: String) =
        controller.p.notifier.notify(a.title, a.body, "Restart") {
            controller.scope.launch { restart(s, thing) }
        }

    /** Limit: at most two auto restarts per thing in a rolling hour. */
    private fun claimAutoRestart(s: Server, thing: String): Boolean {
        val now = controller.p.now()
        synchronized(tries) {
            val recent = tries.getOrPut("${s.id}:$thing") { ArrayList() }
            recent.removeAll { now - it > 3_600_000L }
            if (recent.size < 2) {
                recent.add(now)
                return true
            }
        }
        return false
    }

    /** Restart in the background. quiet=true when a notification already spoke. */
    private fun autoRestart(s: Server, thing: String, a: HealthAlert, quiet: Boolean = false) {
        controller.scope.launch {
            val err = restart(s, thing)
            if (err == null) controller.weekly.record("restarted")
            if (quiet) return@launch
            if (err == null) controller.p.notifier.notify(
                HealthView.pretty(thing) + " restarted on " + s.name,
                "It was down, so " + Brand.name + " restarted it. It is running again.",
                "Open",
            ) { controller.openSection(s, ServerSection.HEALTH); controller.bringToFront?.invoke() }
            else controller.p.notifier.notify(a.title, Brand.name + " tried to restart it and couldn't: " + err, "Restart") {
                controller.scope.launch { restart(s, thing) }
            }
        }
    }

    /** The restart command for a thing, as typed into a shell; units restart as root. */
    fun command(thing: String): String = when {
        thing.startsWith("unit:") -> "sudo systemctl restart ${thing.removePrefix("unit:")}"
        thing == "crowdsec" -> "zalvotix crowdsec enable"
        else -> "zalvotix app restart $thing"
    }

    suspend fun restart(s: Server, thing: String): String? =
        if (thing.startsWith("unit:")) {
            val unit = thing.removePrefix("unit:")
            if (!Plain.unit(unit)) "That name looks wrong."
            else exec(s, thing, "Restarting\u2026", arrayOf(), 120, "restart",
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\nset -e\n\$S systemctl restart '$unit'\necho ok\n")
        } else exec(s, thing, "Restarting\u2026",
            if (thing == "crowdsec") arrayOf("crowdsec", "enable")
            else arrayOf("app", "restart", thing), 300, "restart")

    // --- in-app setting editor ---

    /** A setting the screen asks the user to type; the text is validated before anything is sent. */
    var settingAsk: SettingAsk? by mutableStateOf(null); class SettingAsk(val server: Server, val app: String, val action: AttentionAction)

    /** Save a typed setting value, then run the follow-up tool if there is one. */
    suspend fun saveSetting(ask: SettingAsk, value: String): String? {
        val key = ask.action.key ?: return "The server didn't name the setting."
        val v = value.trim()
        if (v.isEmpty()) return "Type it first."
        if (v.length > 300 || v.any { it.isISOControl() }) return "That doesn't look right."
        exec(ask.server, ask.app, "Saving\u2026", arrayOf(), 120, "tool",
            LpCli.scriptSetConfig(key, v))?.let { return it }
        var err: String? = null
        ask.action.then?.takeIf { it.kind == "tool" && !it.tool.isNullOrBlank() }?.let { then ->
            err = exec(ask.server, ask.app, "Working\u2026", arrayOf("app", "tool", then.app ?: ask.app, then.tool!!), 180, "tool")
        }
        settingAsk = null
        poll(ask.server, force = true)
        return err
    }

    /** Links already opened once, keyed "server:app"; the next press acts. */
    val linkOpened = mutableStateMapOf<String, Boolean>()

    /** Point press: a setting asks for its value here, a link opens once and the second press
     *  runs its follow-up tool, a tool runs. */
    suspend fun resolve(s: Server, app: String, a: AttentionAction): String? {
        val mk = "${s.id}:$app"
        fun tool(x: AttentionAction): suspend () -> String? = {
            exec(s, app, "Working\u2026", arrayOf("app", "tool", x.app ?: app, x.tool.orEmpty()), 180, "tool")
        }
        val err = when (a.kind) {
            "setting" -> if (a.key != null && LpCli.settingKey(a.key)) { settingAsk = SettingAsk(s, app, a); null }
                         else { controller.openPanel(s); null }
            "tool" -> tool(a)()
            "link" -> if (linkOpened[mk] != true) { a.url?.let { controller.openUrl(it, false) }; linkOpened[mk] = true; null }
                      else {
                          val then = a.then?.takeIf { it.kind == "tool" }
                          val tailErr = then?.let { tool(it)() }
                          tailErr.also { if (it == null) linkOpened.remove(mk) }
                      }
            else -> null
        }
        if (err == null) poll(s, force = true)  // re-read now so the fix lands on screen
        return err
    }

    // --- update / backup from the health panel ---

    suspend fun update(s: Server, app: String): String? = exec(s, app, "Updating\u2026", arrayOf("app", "update", app), 1800, "update")
    suspend fun backUp(s: Server, app: String): String? = exec(s, app, "Backing up\u2026", arrayOf("backup", "now", app), 1800, "backup")

    /**
     * One action at a time per health row, busy state while running. Afterwards a fresh read, so
     * the fix that just landed shows up without a refresh click.
     */
    suspend fun exec(s: Server, thing: String, doing: String, words: Array<String>, timeoutSec: Int, what: String, script: String? = null): String? {
        val key = "${s.id}:$thing"
        if (!LpCli.plain(thing)) return "That name looks wrong."
        // Say what is already happening instead of silently dropping the press.
        working[key]?.let { return "Already " + it.trimEnd(*charArrayOf()).lowercase() + "." }
        working[key] = doing
        results.remove(key)
        lastAction[key] = what
        return try {
            // The script variant runs a shell command instead of the ZalvoTix CLI.
            val r = withContext(controller.p.io) {
                controller.ssh.run(SshCall(SshTo.OfServer(s), controller.bank.who(s), "",
                    script ?: LpCli.script(words, timeoutSec = timeoutSec), (timeoutSec + 20) * 1000))
            }
            val out = r.out + "\n" + r.err
            val err = when {
                "password is required" in r.out + r.err -> "This login has no passwordless sudo, so the app can't do that here."
                "" in r.out -> "ZalvoTix isn't on " + s.name + "."
                r.exit == 255 -> "Couldn't reach " + s.name + " over SSH."
                r.timedOut || r.exit == 124 -> "It took too long. Look at " + s.name + "."
                r.exit != 0 -> lastLine(out) ?: if (what == "restart") "It didn't restart." else s.name + " refused."
                else -> null
            }
            // Success is recorded too, so a finished act leaves a visible line.
            results[key] = err ?: when (what) {
                "restart" -> "Restarted just now"
                "update" -> "Updated just now"
                else -> if (what == "tool") "Done just now" else "Backed up just now"
            }
            err?.let { if ("Needs ZalvoTix" in it) it else fix(it) }
        } finally {
            working.remove(key); last[s.id] = 0L; poll(s, force = true)
        }
    }

    internal suspend fun lp(s: Server, words: Array<String>, timeoutSec: Int = 60): RunResult = withContext(controller.p.io) {
        controller.ssh.run(SshCall(SshTo.OfServer(s), controller.bank.who(s), "",
            LpCli.script(words, timeoutSec = timeoutSec), (timeoutSec + 20) * 1000))
    }
    @JvmName("lpWords") internal suspend fun lp(s: Server, vararg words: String, timeoutSec: Int = 60): RunResult = lp(s, arrayOf(*words), timeoutSec)

    /** A line an older CLI gives for a command it doesn't know, said as what it means. */
    private fun fix(line: String): String =
        if (line.contains("Unknown", ignoreCase = true) || line.contains("Usage", ignoreCase = true)) "Needs ZalvoTix 0.10.58" else line

    /** Final non-blank line, cleaned and capped at 160 characters. */
    private fun lastLine(out: String): String? {
        fun strip(s: String) = Regex("").replace(s, "")
        return out.lineSequence().map { strip(it).trim() }.filter { it.isNotBlank() }.lastOrNull()?.take(160)
    }

    companion object {
        const val EVERY_MS = 120_000L
    }
}
