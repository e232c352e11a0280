package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.BackupServerHub
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.health.BsDoc
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr
import org.zalvotix.admin.status.Fmt

/**
 * Bytes in a binary gigabyte (2^30); every size on this screen is divided by it.
 */
private const val GIB = 1_073_741_824.0

/** A LibreBackup's own section: the summary, its sources, the people and copies
 *  cards, and whichever sheet is open for it. */
@Composable
fun BackupServerSection(c: Controller, s: Server) {
    val hub = c.backupServers
    val doc = hub.doc(s)
    // Keyed on the server id, so a new read starts whenever another server's section is shown.
    LaunchedEffect(s.id) { hub.refresh(s) }
    // A live clock, so ages and lateness move on without a new read.
    var now by remember { mutableStateOf(c.p.now()) }
    // Keyed on Unit: the ticker runs for as long as the section is on screen and stops with it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000L)
            now = c.p.now()
        }
    }
    val worst = c.health.doc(s)?.worstDisk
    val summary = bsSummary(
        doc, now, c.hasSsh(s), c.reach[s.id],
        worst?.freeBytes, worst?.usedPct?.toInt(),
    )
    BsSummaryCard(c, s, summary)
    // Without a login or a first read, only the summary card is drawn; no sources, cards or
    // sheets.
    if (doc == null || !c.hasSsh(s)) return
    BsSourcesCard(c, s, doc, now)
    // Shown here only when this server is the target and a source server is chosen; BackUpToCard
    // shows the same sheet from the source's side.
    if (c.backupLink.bs?.id == s.id && c.backupLink.lp != null) BackupLinkSheet(c)
    BsPeopleCard(c, s)
    BackupStandbysCard(c, s)
    BsSafetyCard(c, s, doc)
    LibreBackupAccessCard(c, s)

    // Sheet keys are "source:<name>", "addsource", "addadmin", "device", "hz" and "box"; any other
    // key draws nothing.
    val sheet = hub.sheet[s.id]
    val close: () -> Unit = { hub.sheet.remove(s.id) }
    when {
        sheet == null -> {}
        sheet.startsWith("source:") -> {
            val x = doc.source(sheet.removePrefix("source:"))
            if (x != null) {
                // The server this source is, when it is one of ours.
                val linked = c.servers.firstOrNull { other ->
                    other.id != s.id && c.backupServers.sourceFor(other).let {
                        // Another server is linked when its own backup entry points at this
                        // LibreBackup under the same source name.
                        it != null && it.first.id == s.id && it.second.name == x.name
                    }
                }
                SourceSheet(c, s, x, now, linked, close)
            }
        }
        sheet == "addsource" -> AddSourceSheet(c, s, close)
        sheet == "addadmin" -> AddAdminSheet(c, s, close)
        sheet == "device" -> {
            val link = hub.deviceLink[s.id]
            if (link != null) {
                // Closing drops the invite as well as the sheet, so the one-time link is not shown
                // again.
                DeviceLinkSheet(c, s, link) {
                    hub.deviceLink.remove(s.id)
                    close()
                }
            }
        }
        sheet == "hz" -> LpSheet(
            title = "Hetzner Storage Box",
            subtitle = hzLine(c, s),
            onClose = close,
            icon = LpIcons.drive,
        ) {
            LibreBackupHetznerCard(c, s)
        }
        sheet == "box" -> LpSheet(
            title = "Off-site copy",
            subtitle = storageBoxLine(c, s),
            onClose = close,
            icon = LpIcons.drive,
        ) {
            StorageBoxCard(c, s, true)
        }
        else -> {}
    }
}

/** Bytes → "12 GB" / "1.2 TB" — the whole screen speaks gigabytes and terabytes. */
fun bsGb(bytes: Long): String {
    val gb = bytes / GIB
    // Below 1024 GB it stays in whole GB; from 1024 it is divided again, so 1536 GB reads "1.5
    // TB".
    return if (gb >= 1024) "${Fmt.fixed(gb / 1024, 1)} TB" else "${Fmt.fixed(gb, 0)} GB"
}

/** A source's age in everyday words — "2 hours ago", not "2h ago". Reads the
 *  stamped instant when there is one, falling back to the parsed age string. */
fun bsAge(x: BsSource, now: Long): String {
    x.lastBackupMs?.let { return Fmt.ago(it, now).replaceFirstChar { it.uppercase() } }
    return BackupServerRead.age(x, now).replaceFirstChar { it.uppercase() }
}

/** Space used for one source, as "12 of 500 GB" when it has a limit. */
fun bsSpace(x: BsSource): String {
    // Quota usage when reported, else the source's size, else zero.
    val used = x.quota?.usedBytes ?: x.sizeBytes ?: 0L
    // With no limit the elvis returns the used size alone.
    val limit = x.quota?.limitBytes?.let { bsGb(it) } ?: return bsGb(used)
    val usedText = bsGb(used)
    // The unit is said once when both are in GB ("12 of 500 GB"); mixed units keep both ("800 GB
    // of 1.5 TB").
    return if (usedText.endsWith(" GB") && limit.endsWith(" GB")) "${usedText.removeSuffix(" GB")} of $limit"
    else "$usedText of $limit"
}

/** One source's standing in a word, with the light to match — measured against the
 *  live clock, so a source that has gone quiet reads "2 days late" without waiting
 *  for the next read to arrive. */
fun bsTag(x: BsSource, now: Long): Pair<String, Light> {
    val light = BackupServerRead.light(x)
    // Order decides the word: held states (moved, waiting, paused, running) win over the light, an
    // OK light wins over drill and quota trouble, and a failed drill or full quota is named only
    // while the source itself reports ok.
    val tag = when {
        x.movedTo != null -> "Moved to ${x.movedTo}"
        x.pendingApproval -> "Waiting to be approved"
        x.paused -> "Paused"
        x.running -> "Backing up now"
        light == Light.OK -> "Backed up"
        x.drill?.result == "failed" && x.ok -> "Restore drill failed"
        x.quota?.state == "full" && x.ok -> "Storage full"
        // A source with neither a stamp nor an age has never finished a backup, and this must be
        // decided before the STALE branch counts days from nothing.
        x.lastBackupMs == null && x.ageHours == null -> "No backup yet"
        x.state == "STALE" -> {
            // Days late are counted from the last backup, not from when the next one was due: the
            // stamp when present, else the parsed age truncated to whole days, so 50 hours reads
            // "2 days late" and anything under a day reads "Late".
            val days = x.lastBackupMs?.let { (now - it) / 86_400_000L }
                ?: x.ageHours?.let { (it / 24).toLong() } ?: 0L
            if (days >= 1) "${plural(days.toInt(), "day")} late" else "Late"
        }
        !x.ok -> "Backup failed"
        else -> "Needs a look"
    }
    return tag to light
}

/** Why a source needs a look, as a clause for a sentence — lowercase-first.
 *  Prefers the source's first alert, then its note, then its tag. */
private fun bsWhy(x: BsSource, now: Long): String {
    // Falls back from the first alert to the note to the tag, so there is always a clause.
    val text = x.alerts.firstOrNull()?.text ?: x.note ?: bsTag(x, now).first
    return text.replaceFirstChar { it.lowercase() }
}

/** True when a source needs a look at all (WARN or DOWN). */
private fun bsTrouble(x: BsSource): Boolean {
    val light = BackupServerRead.light(x)
    return light == Light.WARN || light == Light.DOWN
}

/** Boil a service's whole document down to the sentence that opens the section and
 *  the tiles under it. Every troubled source rides along with its reason, then the
 *  document's alerts that don't name one of its sources. Pure; the card paints
 *  what it returns. */
fun bsSummary(
    doc: BsDoc?,
    now: Long,
    canLook: Boolean,
    reach: Reach?,
    freeBytes: Long?,
    diskPct: Int?,
): BsSummary {
    // The login check runs before the doc check, so a device without SSH never shows "Checking…",
    // even with an earlier read in hand.
    if (!canLook) return BsSummary(
        Tone.PLAIN, "Can't look inside yet", "This device has no login on it", emptyList(), emptyList(),
    )
    if (doc == null) return BsSummary(
        Tone.PLAIN, "Checking…", "Looking at the LibreBackup", emptyList(), emptyList(),
    )

    // A null reach counts as online, so the line reads "Checked …" until the server is known not
    // to answer.
    val checked = if (reach != null && reach != Reach.ONLINE) "Not answering · showing what it said last"
                  else "Checked ${Fmt.ago(doc.takenAt, now)}"

    // The quiet numbers — shown on every non-empty read, good news included.
    val tiles = buildList {
        // The newest stamp across all sources; the tile is left out when no source has one.
        doc.sources.mapNotNull { it.lastBackupMs }.maxOrNull()?.let {
            // Fresh when within 26 hours.
            add(PulseTile("last", LpIcons.clock, "Last backup", Fmt.ago(it, now).replaceFirstChar { it.uppercase() },
                if (now - it < 93_600_000L) TileMark.OK else TileMark.LOOK))
        }
        if (doc.sources.isNotEmpty()) {
            val failed = doc.sources.count { it.drill?.result == "failed" }
            val partial = doc.sources.count { it.drill?.result == "partial" }
            val none = doc.sources.count { it.drill == null }
            // Any failed drill wins over partial ones, then "None run yet" only when no source has
            // one; any other result counts as passed. Five sources with two never drilled and
            // three ok read "3 passed".
            add(when {
                failed > 0 -> PulseTile("drills", LpIcons.shield, "Restore drills", "$failed failed", TileMark.BAD)
                partial > 0 -> PulseTile("drills", LpIcons.shield, "Restore drills", "$partial partly passed", TileMark.LOOK)
                none == doc.sources.size -> PulseTile("drills", LpIcons.shield, "Restore drills", "None run yet", TileMark.NONE)
                else -> PulseTile("drills", LpIcons.shield, "Restore drills",
                    if (none > 0) "${doc.sources.size - none} passed" else "All passed", TileMark.OK)
            })
            // Same fallback as bsSpace: quota usage, else size on disk, else zero.
            val used = doc.sources.sumOf { it.quota?.usedBytes ?: it.sizeBytes ?: 0L }
            val caps = doc.sources.mapNotNull { it.quota?.limitBytes }
            // Capacity is shown only when every source has a limit; a sum over just some limits
            // set against usage from all sources would overstate how full it is.
            val space = if (caps.size == doc.sources.size) {
                val usedText = bsGb(used)
                val capText = bsGb(caps.sum())
                if (usedText.endsWith(" GB") && capText.endsWith(" GB")) "${usedText.removeSuffix(" GB")} of $capText"
                else "$usedText of $capText"
            } else bsGb(used)
            add(PulseTile("space", LpIcons.drive, "Space used", space,
                if (doc.sources.any { it.quota?.state == "full" }) TileMark.LOOK else TileMark.OK))
        }
        // Free space comes from the server's worst disk; with no percentage it is marked OK, from
        // 85% it needs a look and from 95% it is bad.
        freeBytes?.let {
            add(PulseTile("free", LpIcons.activity, "Free space", "${bsGb(it)} free", when {
                diskPct == null -> TileMark.OK
                diskPct >= 95 -> TileMark.BAD
                diskPct >= 85 -> TileMark.LOOK
                else -> TileMark.OK
            }))
        }
    }

    // Sorting on a Boolean descending puts DOWN sources first; the sort is stable, so each group
    // keeps the doc's order.
    val troubled = doc.sources.filter(::bsTrouble)
        .sortedByDescending { BackupServerRead.light(it) == Light.DOWN }
    // Alerts that name one of the doc's sources are left to that source's own line and appear only
    // if it is troubled; alerts naming no known source, blank included, are reported under
    // "LibreBackup".
    val fleetWide = doc.alerts.filter { a -> doc.sources.none { it.name == a.source } }
    val problems = troubled.map { "${it.name}: ${bsWhy(it, now)}" } +
        fleetWide.map { a -> "${a.source.ifBlank { "LibreBackup" }}: ${a.text.replaceFirstChar { it.lowercase() }}" }
    // The first problem becomes the title; the rest are counted in the line under it.
    if (problems.isNotEmpty()) {
        // Only a DOWN source makes the card red; problems that come only from alerts leave it
        // amber.
        val tone = if (troubled.any { BackupServerRead.light(it) == Light.DOWN }) Tone.BAD else Tone.WARN
        // Three problems give "And 2 more · checked 5 minutes ago" under the first problem as
        // title.
        val sub = if (problems.size > 1) {
            "And ${problems.size - 1} more · ${checked.replaceFirstChar { it.lowercase() }}"
        } else checked
        return BsSummary(tone, problems.first(), sub, tiles, problems)
    }

    // Checked after the problems, so alerts still surface on a LibreBackup that has no sources
    // yet.
    if (doc.sources.isEmpty()) return BsSummary(
        Tone.PLAIN, "No sources yet", "Add a source to send its backups here", tiles, emptyList(),
    )
    // Held sources — paused, waiting to be approved, or moved — are named, not
    // counted as backed up.
    val held = doc.sources.count { it.paused || it.pendingApproval || it.movedTo != null }
    val title = when {
        held == 0 && doc.sources.size == 1 -> "Its source is backed up"
        held == 0 -> "All ${doc.sources.size} sources backed up"
        else -> "${doc.sources.size - held} of ${doc.sources.size} sources backing up"
    }
    // For example "1 paused · 2 moved · checked 3 minutes ago"; counts that are zero are left out.
    val sub = if (held == 0) checked else listOf(
        doc.sources.count { it.paused }.takeIf { it > 0 }?.let { "$it paused" },
        doc.sources.count { it.pendingApproval }.takeIf { it > 0 }?.let { "$it waiting to be approved" },
        doc.sources.count { it.movedTo != null }.takeIf { it > 0 }?.let { "$it moved" },
    ).filterNotNull().joinToString(" · ") + " · " + checked.replaceFirstChar { it.lowercase() }
    // Everything can be backed up and the card still turns amber when the LibreBackup isn't
    // answering, because the figures are from the last read.
    val reachTone = if (reach != null && reach !in listOf(Reach.ONLINE)) Tone.WARN else Tone.GOOD
    return BsSummary(reachTone, title, sub, tiles, emptyList())
}

@Composable
private fun BsSummaryCard(controller: Controller, server: Server, summary: BsSummary) {
    val hub = controller.backupServers
    ToneCard(summary.tone) {
        CardTitle(
            icon = when (summary.tone) {
                Tone.GOOD -> LpIcons.checkCircle; Tone.PLAIN -> LpIcons.drive; else -> LpIcons.warn
            },
            title = summary.title,
            sub = summary.sub,
            headExtras = { BsSummaryCardInfo(server, hub, controller)() },
        )
        if (summary.tiles.isNotEmpty()) {
            Spacer(Modifier.height(Dim.headerGap))
            TileGrid(summary.tiles.size) {
                BsSummaryCardTile(summary).Content(it)
            }
        }
        // Notes in order: the last read's error, the sudo note, then the missing-login hint; the
        // muted colour picks the info icon instead of the warning.
        listOfNotNull(
            hub.errors[server.id]?.let { it to Lp.amber },
            controller.caps.of(server)?.sudoNote?.let { it to Lp.amber },
            if (!controller.hasSsh(server))
                "This device can't look inside ${server.name} yet. Add an SSH login in its Settings." to Lp.muted
            else null,
        ).forEach { (text, color) ->
            Spacer(Modifier.height(Spacing.rowGap)); NoteLine(text, color,
                if (color == Lp.muted) LpIcons.infoCircle else LpIcons.warn)
        }
        // First read on an empty card gets an honest working line, not a blank gap.
        if (hub.doc(server) == null && hub.errors[server.id] == null && controller.hasSsh(server))
            LoadingLine("Looking…")
    }
}

private fun lightColor(l: Light) = when (l) {
    Light.OK -> Lp.green
    Light.WARN -> Lp.amber
    Light.DOWN -> Lp.red
    Light.INFO -> Lp.cyan
    Light.UNKNOWN -> Lp.faint
}

@Composable
private fun BsSourcesCard(controller: Controller, server: Server, doc: BsDoc, now: Long) {
    val hub = controller.backupServers
    // Trouble first.
    val srcs = doc.sources.sortedBy {
        when (BackupServerRead.light(it)) {
            Light.DOWN -> 0; Light.WARN -> 1; else -> 2
        }
    }
    val bad = srcs.count(::bsTrouble)

    LpCard {
        CardTitle(
            icon = LpIcons.server,
            title = "Sources",
            sub = when {
                srcs.isEmpty() -> "None yet"
                // For example "3 servers · 1 needs a look", or "2 need" when more than one does.
                bad > 0 -> "${plural(srcs.size, "server")} · ${if (bad == 1) "1 needs" else "$bad need"} a look"
                srcs.size == 1 -> "1 server sends its backups here"
                else -> "${plural(srcs.size, "server")} send their backups here"
            },
            headExtras = { BsSourcesCardInfo(controller, server).Content() },
        )
        srcs.forEachIndexed { index, x ->
            val (tag, light) = bsTag(x, now)
            // Same "serverId:sourceName" key the source sheet reads, so the row and the sheet show
            // the same running job.
            val moving = hub.working["${server.id}:${x.name}"]
            EntryBox(
                index == 0,
                Modifier.clip(RoundedCornerShape(14.dp))
                    .clickable(onClickLabel = "Open ${x.name}", role = Role.Button) {
                        hub.sheet[server.id] = "source:${x.name}"
                    },
            ) {
                with(BsSourcesCardEntryBox(lightColor(light), x, now, moving, tag, light)) { Content() }
            }
        }
        Spacer(Modifier.height(if (srcs.isEmpty()) Dim.headerGap else Spacing.rowGap + 4.dp))
        PillButton("Add a source", LpIcons.plus, { hub.sheet[server.id] = "addsource" },
            Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
    }
}

/** Asks for a restore drill of the source; the hub's message, or none, replaces the error line. */
private suspend fun restoreDrillNow(hub: BackupServerHub, server: Server, x: BsSource, error: MutableState<String>) {
    error.value = hub.runDrill(server, x.name).orEmpty()
}

/** Pauses a running source or resumes a paused one. */
private suspend fun pauseOrResume(hub: BackupServerHub, server: Server, x: BsSource, error: MutableState<String>) {
    error.value = hub.setPaused(server, x.name, !x.paused).orEmpty()
}

/** The device invite on screen: its QR code, its text code when there is one,
 *  and ways to copy or share the link. */
@Composable fun DeviceLinkSheet(
    c: Controller, s: Server, d: BackupServerHub.DeviceLink, close: () -> Unit,
) {
    val clip = LocalClipboardManager.current
    // Encoded once per link; if encoding throws, qr is null and the sheet shows no code but keeps
    // the copy and share buttons.
    val qr = remember(d.link) { runCatching { Qr.encode(d.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
    LpSheet(
        title = if (d.person != null) "Invite a device for ${d.person}" else "Invite a device",
        subtitle = "A one-time link with full access",
        icon = LpIcons.qr,
        onClose = close,
    ) {
        NoteLine(
            "It works once, for one hour, and gives full access to ${s.name}" +
                (d.person?.let { ", as $it" } ?: "") +
                ". Scan it in the ${Brand.name} app on the new phone. It is shown only now. Keep it private until it is used.",
            Lp.muted, LpIcons.infoCircle,
        )
        qr?.let { Box(Modifier.fillMaxWidth(), Alignment.Center) { QrView(it, 240.dp) } }
        d.code?.let { code ->
            EntryBox(lastRow = false) {
                DeviceLinkSheetTitle(code).run { Content() }
            }
        }
        Fact("Runs out in ${d.lasts}", LpIcons.clock)
        PillButton("Copy the link", LpIcons.copy, {
            clip.setText(AnnotatedString(d.link))
            c.say("Copied. Anyone with it gets full access to ${s.name} once. Send it only to yourself.")
        }, Modifier.fillMaxWidth(), PillStyle.TONAL)
        PillButton("Share the link", LpIcons.external, {
            // share reports false when it couldn't open a share target; the hint points to copying
            // instead.
            if (!c.p.launcher.share("Your ${Brand.name} link", d.link))
                c.say("Copy the link and send it.")
        }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
}

@Composable
private fun SourceSheet(
    controller: Controller, server: Server,
    x: BsSource, now: Long, linked: Server?, close: () -> Unit,
) {
    val hub = controller.backupServers
    val scope = rememberCoroutineScope()
    val key = "${server.id}:${x.name}"
    val moving = hub.working[key]
    // Declared var so the subtitle can be swapped for the reason below.
    var (tag, light) = bsTag(x, now)
    // The sheet's subtitle says WHY when it isn't fine — the title it sits under
    // already names the source.
    if (light == Light.WARN || light == Light.DOWN)
        tag = bsWhy(x, now).replaceFirstChar { it.uppercase() }
    // Keyed on the source, so an error from one source doesn't carry into the next one opened.
    val error = remember(key) { mutableStateOf("") }

    LpSheet(
        title = x.name,
        subtitle = tag,
        onClose = close,
        lead = { IconBadge(LpIcons.server, lightColor(light), 36.dp) },
    ) {
        // ── The handful of numbers that answer "is it coming home?" ──────────
        val last = bsAge(x, now)
        val lastTone = when {
            x.lastBackupMs == null && x.ageHours == null -> TileMark.NONE
            // A DOWN light marks the age bad only when the state isn't OK; a stale source is only
            // marked for a look.
            light == Light.DOWN && x.state != "OK" -> TileMark.BAD
            x.state == "STALE" -> TileMark.LOOK
            else -> TileMark.OK
        }
        val drill = x.drill
        val drillAge = if (x.drillRunning) "Running now" else drill?.let {
            // A drill with no timestamp is treated as run now and reads "today".
            val days = Iso.daysBetween(it.atMs ?: now, now)
            val when_ = when { days <= 0 -> "today"; days == 1 -> "yesterday"; else -> "$days days ago" }
            // Any result other than "ok" or "partial" reads as failed, matching the tone below.
            val result = when (it.result) { "ok" -> "Passed"; "partial" -> "Partly passed"; else -> "Failed" }
            "$result $when_"
        } ?: "None yet"
        val drillTone = when (drill?.result) {
            null -> if (x.drillRunning) TileMark.INFO else TileMark.NONE
            "ok" -> TileMark.OK
            "partial" -> TileMark.LOOK
            else -> TileMark.BAD
        }
        val tiles = listOf(
            PulseTile("last", LpIcons.clock, "Last backup", last, lastTone),
            PulseTile("space", LpIcons.drive, "Space used", bsSpace(x),
                if (x.quota?.state == "full") TileMark.LOOK else TileMark.OK),
            PulseTile("schedule", LpIcons.calendar, "Schedule",
                BackupServerRead.schedule(x).replace("Nightly at ", "Nightly "),
                if (x.paused || !x.scheduleEnabled) TileMark.INFO else TileMark.OK),
            PulseTile("drill", LpIcons.shield, "Restore drill", drillAge, drillTone),
        )
        TileGrid(tiles.size) {
            val tile = tiles[it]
            HalfTile({ BsSummaryCardTileIcon(tile).Content() }, tile.label, tile.value, tile.mark)
        }

        // The source's own words — the alerts, else the note.
        x.alerts.forEach {
            NoteLine(it.text, if (light == Light.DOWN) Lp.red else Lp.amber, LpIcons.warn)
        }
        // The note is shown only when there are no alerts, the source isn't ok and it isn't
        // paused.
        if (x.alerts.isEmpty() && !x.ok && !x.paused)
            x.note?.let { NoteLine(it, Lp.amber, LpIcons.warn) }

        // A restore drill that didn't pass shows its error.
        drill?.error?.takeIf { drill.result != "ok" }?.let { NoteLine("Restore drill: " + it.take(160), Lp.amber, LpIcons.warn) }

        // When the next one is due, unless paused or unscheduled.
        x.nextMs?.takeIf { !x.paused && x.scheduleEnabled }?.let {
            // Whole hours, truncated: 59 minutes or an overdue time give 0 or less and read
            // "Within the hour"; 90 minutes gives 1 hour.
            val due = (it - now) / 3_600_000L
            SRow(LpIcons.clock, "Next backup", when {
                due < 1L -> "Within the hour"
                else -> "In ${Fmt.span(due * 3_600L)}"
            })
        }
        if (x.drillRequested && !x.drillRunning)
            SRow(LpIcons.shield, "Restore drill asked for", "It starts within a few minutes")

        // ── Small print — address, version, what just happened ───────────────
        if (x.address != null || x.lpVersion != null) {
            SRow(LpIcons.globe, "Where it is",
                listOfNotNull(x.address, x.lpVersion?.let { "ZalvoTix $it" }).joinToString(" · "))
        }
        hub.results[key]?.let { NoteLine(it, Lp.green, LpIcons.checkCircle) }
        if (error.value.isNotBlank()) NoteLine(error.value, Lp.amber, LpIcons.warn)

        // ── Actions ───────────────────────────────────────────────────────────
        linked?.let { s ->
            PillButton("Open ${s.name}", LpIcons.arrowRight, {
                // The sheet closes first so it isn't left open over the other server's section.
                close(); controller.openSection(s, ServerSection.BACKUPS)
            }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        // Reclaiming space, where tidy can open the linked server.
        if (linked != null && controller.tidy.canOpen(linked)) {
            PillButton("Tidy backups", LpIcons.sparkle, {
                close(); controller.tidy.open(linked)
            }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        // While a job runs for this source, its working line replaces every action, so no second
        // job can start from this sheet.
        if (moving != null) {
            LoadingLine(moving)
        } else {
            // A source waiting to be approved can't be backed up or drilled.
            PillButton(
                "Back up now", LpIcons.download,
                { scope.launch { BackupNowTask(hub, server, x, error).run() } },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE, enabled = !x.pendingApproval,
            )
            ButtonRow(listOf(
                Btn("Run a restore drill", LpIcons.refresh, PillStyle.PRIMARY,
                    enabled = !x.pendingApproval && !x.drillRunning,
                    onClick = { scope.launch { restoreDrillNow(hub, server, x, error) } }),
                Btn(
                    if (x.paused) "Resume" else "Pause", if (x.paused) LpIcons.arrowRight else LpIcons.pause,
                    PillStyle.PRIMARY,
                    onClick = { scope.launch { pauseOrResume(hub, server, x, error) } },
                ),
            ))
        }
    }
}

/** Off-site copies and the LibreBackup's own updates. */
@Composable
private fun BsSafetyCard(controller: Controller, server: Server, doc: BsDoc) {
    val hub = controller.backupServers
    // Read so the card recomposes when the secrets change.
    controller.secretsRev
    // Opens one of the section's sheets by its key.
    val open: (String) -> Unit = remember(hub, server) { { w: String -> hub.sheet[server.id] = w } }
    // Refresh the Hetzner copies when the card shows or the secrets change.
    LaunchedEffect(server.id, controller.secretsRev) {
        // Without secrets unlocked the Hetzner copies aren't read; the row still shows.
        if (controller.secretsAvailable) {
            controller.hzBackups.refresh(server)
        }
    }
    LpCard {
        CardTitle(
            icon = LpIcons.lock,
            title = "Keeping it safe",
            sub = "Copies and updates",
            headExtras = {
                InfoButton(
                    "Keeping it safe",
                    "Where the backups kept here are copied off-site, and whether LibreBackup is up to date.",
                )
            },
        )

        // One row per off-site place; the Storage Box row only once it is linked.
        NavRow(LpIcons.drive, "Hetzner Storage Box", hzLine(controller, server),
            onClick = { open("hz") },
            ok = if (controller.hzBackups.states[server.id]?.sources?.any { it.ticked } == true) true else null,
        )
        // The off-site row needs both a connected Storage Box account and a remote linked for this
        // server.
        if (controller.storageBoxes.connected) {
            controller.storageBoxes.links[server.id]?.remote?.let {
                NavRow(LpIcons.drive, "Off-site copy", storageBoxLine(controller, server),
                    onClick = { open("box") }, ok = true)
            }
        }

        // The LibreBackup's own version and whether an update is out.
        SRow(LpIcons.update, "LibreBackup${doc.version?.let { " $it" } ?: ""}",
            when {
                doc.updateAvailable ->
                    "${doc.latest ?: "A newer version"} is out · it updates itself"
                else -> "Up to date · updates itself"
            },
            tint = if (doc.updateAvailable) Lp.cyan else Lp.green,
        ) { BsSafetyCardUpdateMark(doc).Content() }
    }
}

/** A coloured status dot. */
@Composable internal fun Dot(light: Light) {
    Box(Modifier.size(10.dp).background(lightTint(light), CircleShape))
}

/** An icon and a line of text. */
@Composable internal fun FactLine(icon: ImageVector, text: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, tint = Lp.muted, modifier = Modifier.padding(top = 2.dp).size(15.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Where this server's own backups go: the LibreBackup that holds it as a source,
 *  as that LibreBackup last read it. Tapping opens that LibreBackup's backups. */
@Composable fun BackedUpToCard(c: Controller, s: Server) {
    val hub = c.backupServers
    // Not a source of any LibreBackup: the card is not drawn.
    val (bs, source) = hub.sourceFor(s) ?: return
    val now = c.p.now().toLong()
    LpCard {
        CardTitle(
            icon = LpIcons.cloud,
            title = "External backups · ${bs.name}",
            sub = "Last backup ${BackupServerRead.age(source, now)} · " +
                if (source.ok) "OK" else "failed${source.note?.let { " ($it)" } ?: ""}",
            headExtras = { BackedUpToCardDot(source) },
        )
        EntryBox(first = true) {
            BackedUpToCardFacts(source, now)
        }
        VSpace(10)
        PillButton("Open ${bs.name}", LpIcons.arrowRight,
            { c.openSection(bs, ServerSection.BACKUPS) },
            Modifier.fillMaxWidth(), PillStyle.TONAL)
    }
}

/** Back THIS server up to one of your LibreBackups. Hidden while the server is
 *  already a source, for basic servers, for paired members, and when there is
 *  no other LibreBackup to send it to. */
@Composable fun BackUpToCard(c: Controller, s: Server) {
    val hub = c.backupServers
    if (hub.sourceFor(s) != null) return // already a source — hidden, not grayed out
    val caps = c.caps.of(s)
    if (caps != null && caps.basic) return // basic servers don't offer it
    if (s.paired?.isMember == true) return
    // A LibreBackup is never offered as a target for itself.
    val targets = hub.backupServers().filter { it.id != s.id }
    if (targets.isEmpty()) return // nothing installed to receive it — hidden, not nagged
    val link = c.backupLink
    LpCard {
        CardTitle(LpIcons.drive, "Back up this server", "To one of your LibreBackups",
            headExtras = { BackUpToCardInfo(s) })
        targets.forEachIndexed { i, target ->
            EntryBox(first = i == 0) {
                BackUpToCardLink(link, s, target).Content(this)
            }
        }
    }
    // The sheet for a run that starts from this server.
    if (link.lp?.id == s.id) BackupLinkSheet(c)
}

/** The sheet for backing one server up to a LibreBackup, from the form through
 *  the step log. */
@Composable fun BackupLinkSheet(c: Controller) {
    val link = c.backupLink
    // The sheet needs both ends of the link; with either missing nothing is drawn.
    val lp = link.lp ?: return
    val bs = link.bs ?: return
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf("") }
    // Preview the plan again whenever either server or the name changes.
    LaunchedEffect(lp.id, bs.id, link.name) { link.preview() }
    val plan = link.plan
    // Closing is ignored while the run is going, so the step log can't be dismissed mid-run.
    LpSheet(
        title = "Back up ${lp.name}",
        subtitle = "To ${bs.name}",
        icon = LpIcons.drive,
        onClose = { if (!link.running) link.close() },
    ) {
        // The form shows until the first step is logged; from then on the sheet shows the log.
        if (link.steps.isEmpty()) {
            // Before anything has run: the name on the target and the plan.
            LpField("Its name on ${bs.name}", link.name, { link.name = it },
                keyboard = Typing.lowerNoSpaces())
            plan?.let { p ->
                p.problem?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                    ?: run {
                        NoteLine("${bs.name} will connect to ${lp.name} and add it as a source. ${lp.name} never reaches out.", Lp.cyan, LpIcons.infoCircle)
                        Fact("${lp.name} opens a one-time connection", LpIcons.link)
                        Fact("${bs.name} connects to it as ${p.sourceName}", LpIcons.key)
                        Fact("A first backup is asked for", LpIcons.download)
                    }
            }
            if (err.value.isNotBlank()) NoteLine(err.value, Lp.amber, LpIcons.warn)
            // Enabled only once a plan is back and it names no problem.
            PillButton("Back up to ${bs.name}", LpIcons.download,
                { scope.launch { backupLinkRun(link, err) } },
                Modifier.fillMaxWidth(),
                style = PillStyle.FILLED,
                enabled = plan != null && plan.problem == null,
                busy = link.running)
        } else {
            // During and after: the step log and the outcome.
            LpCard {
                BackupLinkSteps(link)
            }
            if (link.message.isNotBlank())
                // One failed step turns the whole message amber with a warning icon.
                NoteLine(link.message,
                    if (link.steps.any { it.state == LinkStep.State.FAILED }) Lp.amber else Lp.green,
                    if (link.steps.any { it.state == LinkStep.State.FAILED }) LpIcons.warn else LpIcons.checkCircle,
                )
            // Hidden while running, for the same reason the sheet can't be closed then.
            if (!link.running)
                PillButton("Done", LpIcons.check, { link.close() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
}

/** A small, low-emphasis action: dim at rest, red on press/hover. */
@Composable fun QuietAction(text: String, icon: ImageVector, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    // Hover and press both come from the one interaction source passed to hoverable and clickable;
    // with indication null the colour change is the only feedback.
    val lit = src.collectIsHoveredAsState().value || src.collectIsPressedAsState().value
    val color = if (lit) Lp.red else Lp.muted
    Row(
        Modifier.clip(RoundedCornerShape(8.dp))
            .hoverable(src)
            .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(13.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
