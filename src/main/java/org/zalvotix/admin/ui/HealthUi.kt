package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.HealthRead
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.Weekly
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/** The colour that goes with a health light. */
fun lightTint(l: Light): Color = when (l) {
    Light.OK -> Lp.green
    Light.INFO -> Lp.cyan
    Light.WARN -> Lp.amber
    Light.DOWN -> Lp.red
    Light.UNKNOWN -> Lp.faint
}

/** A health light said in words. */
fun lightWord(l: Light?): String = when (l) {
    // OK and INFO read the same. Null and UNKNOWN both fall to "Not known".
    Light.OK, Light.INFO -> "All well"
    Light.WARN -> "Things that may need your attention"
    Light.DOWN -> "Something is down"
    else -> "Not known"
}

@Composable
private fun Dot(light: Light, size: Int = 10) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(lightTint(light)))
}

/** The icon for a health row, by its id. */
fun rowIcon(id: String): ImageVector = when (id) {
    "vaultwarden" -> LpIcons.key
    "zalvotix" -> LpIcons.home
    "backup" -> LpIcons.download
    "memory" -> LpIcons.activity
    "traefik" -> LpIcons.globe
    "reboot" -> LpIcons.refresh
    "updates" -> LpIcons.update
    "cert" -> LpIcons.lock
    "disk" -> LpIcons.drive
    "crons" -> LpIcons.clock
    "bs:alerts" -> LpIcons.warn
    "stalwart" -> LpIcons.mail
    "authelia" -> LpIcons.lock
    "crowdsec" -> LpIcons.shield
    else -> if (id.startsWith("bs:")) LpIcons.drive else LpIcons.grid
}

/** One health row: its state on the right, with a fix or restart button when one applies. */
@Composable
private fun HealthRowView(c: Controller, s: Server, r: HealthRow, first: Boolean, onOpen: (() -> Unit)? = null) {
    val rowKey = "${s.id}:${r.id}"
    // The working, result and link-opened maps all share the "serverId:rowId" key.
    val doing = c.health.working[rowKey]
    val result = c.health.results[rowKey]
    val mode = c.health.mode(s)
    // Restart is not the main button when a fix exists. The fix takes that place, and restart
    // moves to the "Restart instead" link.
    val canRestart = r.restart && r.light == Light.DOWN && mode != StepMode.MANUAL && doing == null && r.fix == null
    // A fix is offered only while the row is down and nothing is already running for it.
    val fix = r.fix?.takeIf { doing == null && r.light == Light.DOWN }
    // A link fix that was already opened once offers to try again.
    val fixLabel = fix?.let {
        if (it.kind == "link" && c.health.linkOpened["${s.id}:${r.id}"] == true) "Try again"
        else it.label.ifBlank { "Fix it" }
    }
    // Rows that are not built-in checks link to their app.
    val appId = r.id.takeIf {
        // Ids with a colon, such as "bs:" rows, and the built-in system checks get no app link.
        // For them appId stays null.
        it !in setOf("crons", "reboot", "disk", "memory", "cert", "backup", "updates") && ':' !in it
    }
    Column(
        Modifier.fillMaxWidth().then(
            if (onOpen != null) Modifier.clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClick = onOpen)
            else Modifier
        )
    ) {
        ListRowItem(
            rowIcon(r.id), lightTint(r.light), first,
            {
                // The order is: an action in progress, then a fix, then restart, then the plain
                // state tag. Only one of these shows.
                if (doing != null) {
                    Tag(doing, Lp.cyan)
                } else if (fix != null) {
                    // fixLabel is non-null whenever fix is.
                    PillButton(fixLabel!!, LpIcons.wrench, { c.scope.launch { HealthRowFixJob(c, s, r, fix).run() } },
                        Modifier, PillStyle.FILLED)
                } else if (canRestart) {
                    PillButton("Restart", LpIcons.refresh, { c.scope.launch { HealthRowViewRestartJob(c, s, r).run() } },
                        Modifier, PillStyle.FILLED)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // waitingFor takes priority over reason. The detail text shows only when
                        // neither is set.
                        Tag(
                            if (r.reason == null && r.waitingFor == null) r.detail
                            else if (r.waitingFor != null) "Waiting" else "Not healthy",
                            lightTint(r.light),
                        )
                        if (onOpen != null) {
                            Spacer(Modifier.width(10.dp))
                            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
                        }
                    }
                }
            },
        ) {
            // A non-blank title from the paired tile replaces the row's own title.
            val title = c.pair.tiles[s.id]?.firstOrNull { it.app == r.id }?.title?.takeIf { it.isNotBlank() } ?: r.title
            OneLine(title, MaterialTheme.typography.bodyLarge)
            // The last result, unless the row is still down with nothing running;
            // otherwise the detail when there is something to act on or wait for.
            val line = result?.takeIf { r.light != Light.DOWN || doing != null }
                ?: r.detail.takeIf { canRestart || doing != null || fix != null || r.reason != null || r.waitingFor != null }
            line?.let {
                Text(
                    it,
                    color = if (r.light == Light.DOWN || r.light == Light.WARN) lightTint(r.light) else Lp.faint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only when a fix is shown. Otherwise a restartable row already has Restart as its
            // button.
            if (fix != null && r.restart && mode != StepMode.MANUAL) {
                Text(
                    "Restart instead",
                    Modifier.clickable(role = Role.Button) { c.scope.launch { HealthRowViewRestartJob(c, s, r).run() } }
                        .padding(vertical = 4.dp),
                    color = Lp.cyan, style = MaterialTheme.typography.bodySmall,
                )
            }
            // In manual mode, show the command to run by hand.
            if (r.light == Light.DOWN && r.restart && mode == StepMode.MANUAL) {
                Text(
                    c.health.command(r.id), color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

/** Health section: the pulse card on top, the services and apps below, and Uptime as a sheet. */
@Composable
fun HealthSection(c: Controller, s: Server) {
    val h = c.health
    val read = h.reads[s.id]
    val doc = h.doc(s)
    val unicorn = c.reach[s.id]
    // Ticks every five seconds so the "ago" times keep moving between refreshes.
    val now = remember { mutableStateOf(c.p.now()) }
    // Keyed on the server id, so switching servers reads again.
    LaunchedEffect(s.id) { h.refresh(s) }
    // Keyed on Unit, so the ticker starts once and stops when this section leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(5_000); now.value = c.p.now() } }
    val light = h.light(s.id)
    // A fleet server skips the upgrade card further down but still gets the fallback details.
    val fleetServer = c.backupServers.isBackupServer(s) || Roles.of(s) == org.zalvotix.admin.app.Role.BACKUP
    val subtitle = doc?.let { (if (it.basic) "Basic server · " else "") + "${lightWord(light)} · ${Fmt.ago(it.takenAt, now.value)}" } ?: "How ${s.name} is doing"
    SectionHeader(LpIcons.activity, "Health", subtitle)
    // Without ssh this device cannot read the server.
    if (!c.hasSsh(s)) { NoteLine("This device can't look inside ${s.name} yet.", color = Lp.muted, icon = LpIcons.infoCircle); return }
    val sv = c.status[s.id]
    // Uptime sheet, opened from the pulse card.
    if (h.uptimeFor == s.id) {
        LpSheet(
            title = "Uptime", subtitle = s.name,
            onClose = { h.uptimeFor = null },
            icon = LpIcons.clock,
        ) { UptimeBody(c, s) }
    }
    // The pulse card: current state, tiles and quick actions.
    if (doc != null || sv != null || unicorn == Reach.UNREACHABLE || unicorn == Reach.WAITING_UNLOCK) {
        val nowMs = now.value
        // 0 when neither the doc nor the status read has a time.
        val takenAt = doc?.takenAt ?: sv?.takenAt ?: 0L
        val p = pulseOf(doc, sv, unicorn, nowMs, takenAt, c.cpuHistory[s.id] ?: emptyList())
        // With a health doc and pulse tiles, the system rows other than disk,
        // memory and updates join as extra tiles.
        val richSystem = if (doc != null && p.tiles.isNotEmpty()) {
            // The backup row drops its "Last backup " prefix, so "Last backup yesterday" becomes
            // "Yesterday".
            HealthView.system(doc, now.value)
                .filter { r -> r.id != "disk" && r.id != "memory" && r.id != "updates" }
                .map { r ->
                    PulseTile(
                        r.id, rowIcon(r.id), r.title,
                        if (r.id == "backup") r.detail.removePrefix("Last backup ").replaceFirstChar { it.uppercase() } else r.detail,
                        serviceMark(r.light),
                    )
                }
        } else emptyList()
        // Extra system tiles come after the pulse's own tiles.
        val pulse = Pulse(p.tone, p.title, p.sub, p.tiles + richSystem, p.issues)
        PulseCard(
            p = pulse,
            busy = h.busy[s.id] == true,
            onCheck = { h.refresh(s) },
            onUptime = if (c.weekly.days(s.id).isNotEmpty()) ({ h.showUptime(s) }) else null,
            onUpdates = if (((sv?.updates ?: 0) > 0) || (doc?.updatesWaiting ?: 0) > 0) ({ c.updateAll.showFor(s) }) else null,
            // Disk tools only for ZalvoTix hosts reachable over ssh.
            onDisk = if (s.runsZalvoTix == true && c.hasSsh(s)) ({ c.disk.open(s) }) else null,
            onBackup = ({ c.openSection(s, ServerSection.BACKUPS) }),
            onWeb = WebLinks.panel(c, s, "/admin/system"),
        )
    }
    // Where the overview's security-changes chip leads: the review and its accept.
    SecurityCard(c, s)
    // The waiting card needs unlock settings on the server. The auto-unlock note shows only once
    // it is online again.
    if (unicorn == Reach.WAITING_UNLOCK && s.unlock != null) {
        WaitingCard(c, s)
    } else if (unicorn == Reach.ONLINE && c.diskUnlock.autoAt[s.id] != null) {
        // Unlocked without help.
        val t = c.diskUnlock.autoAt[s.id]!!
        NoteLine("Unlocked automatically · ${Fmt.ago(t, now.value)}", color = Lp.green, icon = LpIcons.check)
    }
    // The card also shows without a doc when the server has unlock settings.
    if (s.unlock != null || doc != null) GoWrongCard(c, s, doc != null)
    // On basic servers, the note about what needs sudo.
    c.caps.of(s)?.takeIf { it.basic }?.sudoNote?.let { NoteLine(it, color = Lp.amber, icon = LpIcons.warn) }
    if (doc != null) {
        val rows = HealthView.services(doc)
        val apps = HealthView.apps(doc)
        AppSheets(c)
        // On a basic server the apps list holds the failed services, and the key-services rows are
        // not shown.
        if (doc.basic) {
            // A basic server has no key-services card; list its failed services instead.
            LpCard {
                CardTitle(LpIcons.server, "Services", if (apps.isEmpty()) "None have failed" else "${plural(apps.size, "failed service")}")
                apps.forEachIndexed { i, row -> HealthRowView(c, s, row, i == 0) }
            }
        } else if (rows.isNotEmpty()) KeyServicesCard(c, s, doc, rows)
        // Basic servers get no Apps card.
        if (!doc.basic)
        LpCard {
            CardTitle(LpIcons.grid, "Apps",
                if (apps.isEmpty()) "None installed yet" else plural(apps.size, "app"),
                trailing = { AppUpdateButton(c, s) })
            // Apps needing attention first as full rows, the rest as tiles.
            val attention = apps.filter { it.light == Light.DOWN || it.light == Light.WARN }
            // The two filters are exact complements, so every app lands in exactly one group.
            val healthy = apps.filter { it.light != Light.DOWN && it.light != Light.WARN }
            if (apps.isNotEmpty()) Spacer(Modifier.height(Dim.headerGap))
            // Each group starts its own first row. Only these rows open the app on tap.
            attention.forEachIndexed { i, row -> HealthRowView(c, s, row, i == 0) { c.apps.open(s, row.id) } }
            if (attention.isNotEmpty() && healthy.isNotEmpty()) Spacer(Modifier.height(Spacing.rowGap))
            if (healthy.isNotEmpty()) TileGrid(healthy.size) {
                // Keyed by app id so tile state follows the app when the list changes order.
                healthy[it].let { r ->
                    key(r.id) {
                        val tile = c.pair.tiles[s.id]?.firstOrNull { it.app == r.id }
                        IconTileCell(
                            icon = rowIcon(r.id),
                            title = tile?.title?.takeIf { it.isNotBlank() } ?: r.title,
                            sub = if (r.light == Light.WARN) r.detail else null,
                            mark = serviceMark(r.light),
                            contentDescription = "${tile?.title?.takeIf { it.isNotBlank() } ?: r.title} is ${lightWord(r.light).lowercase()}.",
                            onClick = { c.apps.open(s, r.id) },
                        )
                    }
                }
            }
        }
    } else when (val r = read) {
        // No health doc: say why, then the status numbers we have.
        is HealthRead.NeedsUpgrade -> {
            // The note still follows when the card is skipped.
            if (!fleetServer) LpCard {
                if (r.installed) {
                    CardTitle(LpIcons.update, "Needs ZalvoTix 0.10.58", "This server's ZalvoTix is older",
                        trailing = { HealthSectionInfo(s) })
                } else {
                    CardTitle(LpIcons.server, "Basic server", "ZalvoTix isn't on this server",
                        trailing = { BasicServerNote() })
                }
            }
            FallbackHealth(c, s, now.value)
        }
        is HealthRead.Failed -> { CantCheckCard(c, s, r.why); FallbackHealth(c, s, now.value) }
        // Otherwise a spinner while reading, or the last status numbers.
        else -> if (h.busy[s.id] == true) PageLoading("Looking at ${s.name}…") else FallbackHealth(c, s, now.value)
    }
}

/** Kilobytes as gigabytes: whole numbers from 10 up, one decimal below. */
private fun gb(kb: Long): String {
    // 1,048,576 is 1024 × 1024, so kilobytes become gigabytes. For example, 15,728,640 kB is 15.0,
    // shown as "15 GB", and 5,242,880 kB is 5.0, shown with one decimal.
    val g = kb / 1_048_576.0
    // toLong truncates, so 10.9 shows as "10 GB", not 11.
    return if (g >= 10.0) "${g.toLong()} GB" else "${Fmt.fixed(g, 1)} GB"
}

/** The glance lines from a status read: disk, memory, apps, security and updates, each with whether it is fine. */
fun glanceLines(st: ServerStatus): List<GlanceLine> {
    val out = ArrayList<GlanceLine>()
    // Free space is clamped at zero when used exceeds size.
    st.worstDisk?.let { d ->
        val free = (d.sizeKb - d.usedKb).coerceAtLeast(0L)
        // 85% or more marks the disk as not fine.
        out.add(GlanceLine("disk", LpIcons.drive, "Disk",
            "${d.pct}% full · ${gb(free)} free" + (if (d.pct >= 85) " · running out of room" else ""), d.pct < 85))
    }
    st.memUsedPct?.let { pct ->
        val avail = st.memAvailKb?.let { " · ${gb(it)} free" } ?: ""
        out.add(GlanceLine("memory", LpIcons.activity, "Memory",
            "$pct% in use$avail" + (if (pct >= 85) " · nearly full" else ""), pct < 85))
    }
    st.docker?.let { dk ->
        val parts = listOfNotNull(
            "${dk.running} running",
            if (dk.exited > 0) "${dk.exited} stopped" else null,
            if (dk.unhealthy > 0) "${dk.unhealthy} not healthy" else null,
        )
        // Apps count as fine only with no stopped and no unhealthy containers.
        out.add(GlanceLine("apps", LpIcons.grid, "Apps running", parts.joinToString(" · "),
            dk.exited == 0 && dk.unhealthy == 0))
    }
    val lp = st.lp
    // The line appears only when CrowdSec is reported installed as true. Null leaves it out.
    if (lp != null && lp.crowdsecInstalled == true) {
        out.add(GlanceLine("security", LpIcons.shield, "Security",
            if (lp.crowdsecRunning == true) "CrowdSec is on" else "CrowdSec is stopped", lp.crowdsecRunning == true))
    }
    // Waiting updates never mark this line as not fine.
    st.updates?.let { n ->
        out.add(GlanceLine("updates", LpIcons.update, "Updates", if (n == 0) "Up to date" else "$n waiting", true))
    }
    return out
}

/** The extra status facts as label and value: up time, load, processor and restart. */
fun glanceMore(st: ServerStatus): List<Pair<String, String>> = listOfNotNull(
    st.uptimeSec?.let { "Up time" to Fmt.uptime(it) },
    st.load1?.let {
        // The load1, load5 and load15 values appear in that order. Null ones are dropped.
        val loads = listOfNotNull(st.load1, st.load5, st.load15).joinToString(" · ") { Fmt.fixed(it, 2) }
        val cores = st.cpus?.let { " on ${plural(it, "core")}" } ?: ""
        "Load" to loads + cores
    },
    st.cpuPct?.let { "Processor" to "$it% busy" },
    "Restart" to if (st.restartNeeded) st.restartReason ?: "Waiting for a restart" else "Nothing waiting",
)

/** Without a health doc: the status extras in a fold. */
@Composable
private fun FallbackHealth(c: Controller, s: Server, now: Long) {
    // Without a status read nothing is drawn.
    val st = c.status[s.id] ?: return
    val more = glanceMore(st)
    if (more.isNotEmpty()) {
        FoldLine(LpIcons.server, "More details", "Up time, load and the last restart") {
            more.forEach { (k, v) ->
                EntryBox(interactive = false) { DetailLine(k, v) }
            }
        }
    }
}

/** Health could not be read: say why, and tap through to the server's keys. */
@Composable
private fun CantCheckCard(c: Controller, s: Server, why: String) {
    LpCard {
        // Opens the keys section.
        val source = Modifier.clip(RoundedCornerShape(14.dp)).clickable(
            role = androidx.compose.ui.semantics.Role.Button,
        ) { c.openSection(s, ServerSection.KEYS) }
        EntryBox(false, modifier = source, interactive = false) {
            org.zalvotix.admin.ui.cantCheckContent(why, c, s)
        }
    }
}

/** "Waiting for its disk password": the unlock button, or progress while unlocking,
 *  and a note when no saved password can be used. */
@Composable
fun WaitingCard(c: Controller, s: Server) {
    val oneTap = c.canOneTapUnlock(s)
    // This server's inline unlock progress, if the controller has one running.
    val panel = c.unlockPanel?.takeIf { it.serverId == s.id }
    LpCard(Modifier, true) {
        CardTitle(LpIcons.lock, "Waiting for its disk password",
            "${s.name} restarted and is asking to be unlocked",
            trailing = { WaitingDiskNote() })
        VSpace(12)
        // While unlocking, the button is replaced by text, so a second unlock can't be started
        // from here.
        if (panel != null && panel.working) {
            Text("Unlocking…", color = Lp.cyan, style = MaterialTheme.typography.bodyMedium)
        } else {
            PillButton(
                if (oneTap) "Unlock with the saved password" else "Unlock",
                LpIcons.unlock,
                { if (oneTap) c.oneTapUnlock(s) else c.unlock(s) },
                Modifier.fillMaxWidth(),
                PillStyle.FILLED,
            )
        }
        // Explains why one tap isn't possible: LibreVault unavailable, or no saved disk password.
        if (!oneTap) {
            VSpace(8)
            Text(
                if (!c.secretsAvailable) LibreVaultNeeded.line(c.secrets.status)
                else "No disk password is kept in LibreVault yet. Save it after the next unlock.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The uptime body: the percentage over the last 30 days and a bar per day. */
@Composable
fun UptimeBody(c: Controller, s: Server) {
    val days = c.weekly.days(s.id)
    // Nothing is drawn but the note until at least one day is recorded.
    if (days.isEmpty()) { NoteLine("No days seen yet.", color = Lp.muted, icon = LpIcons.infoCircle); return }
    val today = c.weekly.today()
    val sinceDays = 30
    val pct = c.weekly.uptime(s.id, sinceDays)
    LpCard {
        // With no uptime figure the title falls back to "Uptime".
        CardTitle(LpIcons.clock, pct?.let { Weekly.pct(it) } ?: "Uptime",
            "Over the last ${plural(days.size, "day")}", trailing = { uptimeSlot(s) })
        VSpace(12)
        // 30 daily bars: green fully up, amber at least 95% up, red below that,
        // and a thin lane for a day with no data.
        val byDay = days.associateBy { it.day }
        val up = Lp.green; val mid = Lp.amber; val down = Lp.red
        val lane = Look.palette.wash.copy(alpha = 0.13f)
        androidx.compose.foundation.Canvas(
            Modifier.fillMaxWidth().height(56.dp),
        ) {
            val gap = 3.dp.toPx()
            // Thirty bars share the width with 29 gaps between them. At 300 px wide with 3 px
            // gaps, each bar is (300 − 87) / 30 = 7.1 px.
            val bw = (size.width - gap * (sinceDays - 1)) / sinceDays
            for (i in 0 until sinceDays) {
                // Bar 0 is today − 29 and bar 29 is today, so the oldest day is on the left.
                val day = today - (sinceDays - 1 - i)
                val d = byDay[day]
                val x = i * (bw + gap)
                // A day with a zero total draws the lane instead, so the ratio below never divides
                // by zero.
                if (d == null || d.total == 0) {
                    drawRect(color = lane, topLeft = androidx.compose.ui.geometry.Offset(x, size.height - 3.dp.toPx()), size = androidx.compose.ui.geometry.Size(bw, 3.dp.toPx()))
                } else {
                    val ratio = d.up.toFloat() / d.total
                    // A day with zero up still gets a 4 dp red stub, taller than the 3 dp lane, so
                    // it can't be mistaken for a day with no data.
                    val h = (size.height * ratio).coerceAtLeast(4.dp.toPx())
                    // 999 of 1000 checks up is green, 960 is amber, and 900 is red.
                    val color = if (ratio >= 0.999f) up else if (ratio >= 0.95f) mid else down
                    drawRect(color = color, topLeft = androidx.compose.ui.geometry.Offset(x, size.height - h), size = androidx.compose.ui.geometry.Size(bw, h))
                }
            }
        }
        VSpace(6)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("30 days ago", Modifier.weight(1f), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            Text("Today", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Update every app that has one waiting, when any has. */
@Composable
private fun AppUpdateButton(c: Controller, s: Server) {
    if ((c.health.doc(s)?.updatesWaiting ?: 0) > 0)
        PillButton("Update", LpIcons.update, { c.updateAll.showFor(s) }, Modifier, PillStyle.TONAL, compact = true)
}

/** One healthy app as a tile: its icon, name and mark; [contentDescription] reads it out whole. */
@Composable
private fun IconTileCell(
    icon: ImageVector, title: String, sub: String?, mark: TileMark, contentDescription: String, onClick: () -> Unit,
) {
    HalfTile({ Icon(icon, null, Modifier.size(20.dp), tint = Lp.cyan) }, title, sub ?: "", mark,
        Modifier.semantics(mergeDescendants = true) { this.contentDescription = contentDescription }, onOpen = onClick)
}

/** What a basic server is. */
@Composable
private fun BasicServerNote() {
    InfoButton("Basic server",
        "ZalvoTix isn't installed here, so the app reads what it can over SSH: up time, load, disk and memory. " +
            "Install ZalvoTix for the health of every app.")
}

/** One fact: its name, then its value. */
@Composable
private fun DetailLine(k: String, v: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(k, Modifier.weight(1f), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Text(v, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Why the health couldn't be read, and where to look. */
@Composable
internal fun cantCheckContent(why: String, c: Controller, s: Server) {
    Text("Can't check ${s.name}", style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
    Text(why, color = Lp.amber, style = MaterialTheme.typography.bodySmall)
    Text(if (c.hasSsh(s)) "Tap to see its keys" else "Tap to give the app a key to it",
        color = Lp.cyan, style = MaterialTheme.typography.bodySmall)
}

/** Why a server waits for its disk password. */
@Composable
private fun WaitingDiskNote() {
    InfoButton("Waiting for its disk password",
        "The server's disk is encrypted. After a restart it waits for the disk password before anything on it runs.")
}

/** Today's state of [s], beside its uptime. */
@Composable
private fun uptimeSlot(s: Server) {
    val c = LocalController.current ?: return
    val on = c.reach[s.id] == Reach.ONLINE
    Tag(if (on) "Up now" else "Not answering", if (on) Lp.green else Lp.amber)
}
