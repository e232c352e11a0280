package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.Calm
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.Quiet
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/** The health card condensed into a tone band plus tiles — a glance for home. It reads the checked
 *  results ([HealthDoc] once checked, the saved [ServerStatus] before). Every row that is down or
 *  warns becomes a worry; with none the card reads "all fine". */
fun pulseOf(
    doc: HealthDoc?,
    st: ServerStatus?,
    reach: Reach?,
    now: Long,
    takenAt: Long,
    cpuHistory: List<CpuSample> = emptyList(),
): Pulse {
    val up = doc?.uptimeSec ?: st?.uptimeSec
    val sub = listOfNotNull(
        up?.let { "Up ${Fmt.uptime(it)}" },
        if (takenAt <= 0L) "not checked yet" else "checked " + Fmt.ago(takenAt, now),
    ).joinToString(" · ").replaceFirstChar { it.uppercase() }

    // The reach checks run before the null check, so an unreachable or locked server gets no tiles
    // and no worries even when saved results exist. The sub line built above is not used on these
    // early returns.
    if (reach == Reach.UNREACHABLE) {
        return Pulse(Tone.BAD, "Not answering", "Showing the last answer", emptyList(), emptyList())
    }
    if (reach == Reach.WAITING_UNLOCK) {
        return Pulse(Tone.WARN, "Waiting for its disk password", "Restarted · unlock it below", emptyList(), emptyList())
    }
    if (doc == null && st == null) {
        return Pulse(Tone.PLAIN, "Checking…", "Looking at the server", emptyList(), emptyList())
    }

    val tiles = mutableListOf<PulseTile>()
    val disk = doc?.worstDisk?.usedPct?.roundToInt() ?: st?.worstDisk?.pct
    disk?.let { tiles += PulseTile("disk", LpIcons.drive, "Disk", "$it% full", pctMark(it)) }
    val mem = doc?.memUsedPct?.roundToInt() ?: st?.memUsedPct
    mem?.let { tiles += PulseTile("memory", LpIcons.activity, "Memory", "$it% in use", pctMark(it)) }

    // CPU as a percentage: the status's sampled figure, else the doc's load1 per core, capped to 0–100.
    val cpu = st?.cpuPct ?: doc?.let { d ->
        val ld = d.load1
        // Load per core as a percentage. For example, load1 2.6 on 4 cores gives 65, and 6.0 on 4
        // cores gives 150, which is capped to 100. An unknown or zero core count gives no CPU
        // figure rather than a division by zero.
        val n = d.cpus ?: 0
        if (ld != null && n > 0) (ld / n * 100).roundToInt().coerceIn(0, 100) else null
    }
    val q = doc?.quiet ?: Quiet.NONE
    // The CPU mark comes from the alarm over the sample history, not from the percentage shown.
    // Quiet running or updating is passed in so the alarm can hold off during that work.
    val canCpu = Calm.cpuAlarm(cpuHistory, now, q.running || q.updating)
    cpu?.let { tiles += PulseTile("cpu", LpIcons.gear, "CPU", "$it% busy", if (canCpu) TileMark.BAD else TileMark.OK) }

    // Apps: the doc's counts unless it only does basic monitoring; without a doc, the status's docker
    // counts. A total of -1 means there is no apps tile.
    val (running, total, down) = when {
        // Apps listed as held are left out of the down count. They turn the mark to INFO instead
        // of BAD.
        doc != null && !doc.basic -> doc.apps.let { apps ->
            Triple(apps.count { it.state == "running" }, apps.size, apps.count { it.down && it.id !in q.held })
        }
        // Docker counts, for example 5 running, 1 exited and 1 unhealthy, give total 6 and down 2,
        // so the title reads "5 of 6 running". Unhealthy containers add to down but not to the
        // total.
        doc == null && st?.docker != null -> st.docker.let { d ->
            Triple(d.running, d.running + d.exited, d.exited + d.unhealthy)
        }
        else -> Triple(0, -1, 0)
    }
    if (total >= 0) {
        // When nothing is down, the title shows the total alone, for example "6 running".
        val runTxt = if (down == 0) "" else "$running of "
        val runTitle = when {
            total == 0 -> "None installed"
            else -> "${runTxt}$total running"
        }
        val mark = when { down > 0 -> TileMark.BAD; q.held.isNotEmpty() -> TileMark.INFO; else -> TileMark.OK }
        tiles += PulseTile("apps", LpIcons.grid, "Apps", runTitle, mark)
    }

    // Updates: a basic-monitoring doc only counts them once it has an OS update report.
    val updates = when {
        // A basic-monitoring doc without an OS update report shows no updates tile. It does not
        // show zero.
        doc != null -> if (!doc.basic || doc.osUpdates != null) doc.updatesWaiting else null
        else -> st?.updates
    }
    updates?.let {
        val updTitle = if (it == 0) "Up to date" else "$it waiting"
        val mark = if (it == 0) TileMark.OK else TileMark.INFO
        tiles += PulseTile("updates", LpIcons.update, "Updates", updTitle, mark)
    }

    up?.let { tiles += PulseTile("uptime", LpIcons.clock, "Up time", Fmt.uptime(it), TileMark.OK) }
    // The Clean up disk tile comes along whenever the disk use is known.
    disk?.let { tiles += PulseTile("cleardisk", LpIcons.broom, "Clean up disk", "", TileMark.NONE) }
    // A fixed tile order; unknown ids go last.
    val order = listOf("uptime", "updates", "apps", "cpu", "memory", "disk", "cleardisk")
    // The sort is stable, so tiles sharing an index keep the order they were added in.
    tiles.sortBy { order.indexOf(it.id).let { i -> if (i < 0) order.size else i } }

    // The checklist: every row that isn't good. With a doc, what its rows say; without one, the tiles.
    val worries = mutableMapOf<String, Boolean>() // title → down
    if (doc != null) {
        fun take(rows: List<HealthRow>) = rows.forEach { r ->
            if (r.light == Light.DOWN || r.light == Light.WARN) {
                worries[r.title] = r.light == Light.DOWN
            }
        }
        take(HealthView.services(doc)); take(HealthView.apps(doc)); take(HealthView.system(doc, now))
        // Processor is added after the rows, so it is never the first key when a row already
        // worries.
        if (canCpu) worries["Processor"] = true
    } else {
        // Without a doc, the worries come from tiles marked LOOK or BAD, keyed by tile label.
        // Tiles marked INFO or NONE never count.
        tiles.forEach { t -> if (t.mark == TileMark.LOOK || t.mark == TileMark.BAD) worries[t.label] = t.mark == TileMark.BAD }
    }

    val tone = when {
        // With no worries, a quiet line makes the card PLAIN and replaces "all fine" as the title.
        worries.isEmpty() -> if (q.line != null) Tone.PLAIN else Tone.GOOD
        // A single down worry makes the whole card BAD. Warnings alone make it WARN.
        worries.containsValue(true) -> Tone.BAD
        else -> Tone.WARN
    }
    val title = when {
        worries.isNotEmpty() -> if (worries.size == 1) "Online · ${worries.keys.first()} needs a look" else "Online · ${worries.size} things to look at"
        else -> q.line ?: "Online · all fine"
    }
    return Pulse(tone, title, sub, tiles, worries.keys.toList())
}

/** Whether a logo reads as dark, per "server|service" key, so each logo is measured once. */
private val darkLogos = HashMap<String, Boolean>()

/** Is this logo's artwork dark? Average luma of its mostly opaque pixels below 90 of 255. Empty
 *  bitmaps and failed reads count as not dark. */
fun logoIsDark(bmp: ImageBitmap): Boolean {
    val width = bmp.width
    val height = bmp.height
    if (width <= 0 || height <= 0) return false
    val px = IntArray(width * height)
    if (runCatching { bmp.readPixels(px, 0, 0, width, height) }.isFailure) return false
    var sum = 0.0; var n = 0
    for (p in px) {
        // Pixels under half opacity are skipped so transparent margins don't pull the average
        // down.
        if ((p ushr 24) and 0xFF < 0x80) continue
        val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
        // Rec. 601 luma weights. For example, a flat grey of 80 averages 80, which is below 90 and
        // so counts as dark.
        sum += 0.299 * r + 0.587 * g + 0.114 * b; n++
    }
    // An all-transparent bitmap has no counted pixels and counts as not dark.
    return n > 0 && sum / n < 90.0
}

/**
 * Nothing here removes entries, so a key keeps its first result even if its bitmap changes later.
 */
private fun darkOf(key: String, logo: ImageBitmap): Boolean =
    darkLogos.getOrPut(key) { logoIsDark(logo) }

/**
 * For example, 84 is OK, 85 needs a look, and 95 or more is bad.
 */
private fun pctMark(pct: Int): TileMark =
    if (pct >= 95) TileMark.BAD else if (pct >= 85) TileMark.LOOK else TileMark.OK

/** The tile's trailing mark: a tick, a look mark, a red "!", an update glyph or an info glyph. */
@Composable
private fun TileMarkView(mark: TileMark) = when (mark) {
    TileMark.OK -> StateMark(true, 22)
    TileMark.LOOK -> StateMark(false, 22)
    TileMark.BAD -> Box(
        Modifier.size(22.dp).clip(CircleShape).background(Lp.red)
            .semantics { contentDescription = "Needs urgent attention" },
        contentAlignment = Alignment.Center,
    ) { Text("!", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    TileMark.INFO -> Icon(LpIcons.update, "Waiting", Modifier.size(22.dp), tint = Lp.cyan)
    TileMark.NONE -> Icon(LpIcons.infoCircle, "Not known", Modifier.size(22.dp), tint = Lp.faint)
}

/** One half of a full-width row tile: leading slot, two-line text, a trailing mark. */
@Composable
fun HalfTile(
    lead: @Composable () -> Unit, top: String, bottom: String, mark: TileMark,
    modifier: Modifier = Modifier,
    strong: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    val s = RoundedCornerShape(14.dp)
    Row(
        modifier.fillMaxWidth().clip(s).insetGlass(s)
            .then(if (onOpen != null) Modifier.clickable(onClickLabel = "Open $top", role = Role.Button, onClick = onOpen) else Modifier)
            .heightIn(min = 56.dp).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 30dp slot keeps the text aligned whether the lead is a 20dp icon, a 26dp logo
        // or a 30dp plate.
        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { lead() }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            if (strong) {
                // With [strong] the top line is the bold one, else the bottom line.
                Text(top, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(bottom, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            } else {
                Text(top, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                Text(bottom, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold), maxLines = 2)
            }
        }
        Spacer(Modifier.width(6.dp))
        TileMarkView(mark)
    }
}

/** Lays out [count] tiles two to a row; the tiles of a row share its height. */
@Composable
fun TileGrid(count: Int, tile: @Composable (index: Int) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // Rows round up: 5 tiles make 3 rows, and the last row has one empty cell.
        repeat((count + 1) / 2) { row ->
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap), verticalAlignment = Alignment.Top) {
                repeat(2) { col ->
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                        // The empty cell still takes its half, so a lone last tile keeps the same
                        // width as the others.
                        if (row * 2 + col < count) tile(row * 2 + col)
                    }
                }
            }
        }
    }
}

/** The pulse as a tone card: title and sub line, then its tiles two to a row. The Clean up disk tile
 *  only shows when [onDisk] is given. */
@Composable
fun PulseCard(
    p: Pulse, busy: Boolean,
    onCheck: () -> Unit, onUptime: (() -> Unit)?, onUpdates: (() -> Unit)?,
    onDisk: (() -> Unit)? = null, onBackup: (() -> Unit)? = null,
    onWeb: (() -> Unit)? = null,
) {
    ToneCard(p.tone) {
        CardTitle(LpIcons.activity, p.title, p.sub) {
            CardTitleActions(onWeb, onCheck, busy)
        }
        // Clean up disk is dropped here when there is no handler, so the grid count matches the
        // tiles drawn.
        val tiles = p.tiles.filter { it.id != "cleardisk" || onDisk != null }
        if (tiles.isNotEmpty()) {
            Spacer(Modifier.height(Dim.headerGap))
            TileGrid(tiles.size) { i ->
                val t = tiles[i]
                if (t.id == "cleardisk" && onDisk != null) {
                    ClearDiskTile(onDisk)
                } else {
                    // A null handler, as onDisk can be, leaves that tile not clickable.
                    val onOpen = when (t.id) {
                        "uptime" -> onUptime
                        "updates" -> onUpdates
                        "disk" -> onDisk
                        "apps" -> onBackup
                        else -> null
                    }
                    HalfTile({ Icon(t.icon, null, Modifier.size(20.dp), tint = Lp.cyan) }, t.label,
                        t.value, t.mark, onOpen = onOpen)
                }
            }
        }
    }
}

/** A cyan-filled tile that opens Clean up disk, its icon and label centred. */
@Composable
internal fun ClearDiskTile(onClick: () -> Unit) {
    val s = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxSize().heightIn(min = 56.dp).iconBoxFill(Lp.cyan, s)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.broom, null, Modifier.size(20.dp), tint = Lp.cyan)
        Spacer(Modifier.width(8.dp))
        Text("Clean up disk", style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
            maxLines = 2)
    }
}

/** What happens after a restart, per unlock mode; [saved] tells whether the password is saved. */
fun afterRestartLine(m: StepMode, saved: Boolean) = when (m) {
    StepMode.AUTO -> if (saved) "Unlocks it by itself with your saved password" else "Needs the disk password kept in LibreVault"
    StepMode.CHECK -> "Tells you it needs unlocking"
    StepMode.MANUAL -> "Tells you and shows how to unlock it"
}

/** What happens when an app goes down, per mode. */
fun appDownLine(m: StepMode) = when (m) {
    StepMode.AUTO -> "Starts it again by itself"
    StepMode.CHECK -> "Tells you, with a Restart button"
    StepMode.MANUAL -> "Tells you and shows the command to run"
}

/** Green when the mode acts by itself, orange when it does but [warn] is set, faint otherwise. */
@Composable
fun modeTint(m: StepMode, warn: Boolean = false) = when {
    m == StepMode.AUTO && warn -> Lp.orange
    m == StepMode.AUTO -> Lp.green
    else -> Lp.faint
}

/** What the app does by itself after a restart (when the server has an unlock) and, with [showApp],
 *  when an app goes down. */
@Composable
fun GoWrongCard(c: Controller, s: Server, showApp: Boolean) {
    LpCard {
        CardTitle(LpIcons.shield, "When things go wrong", "What ${Brand.name} does for you") {
            Text("Every rung means \"I'll act only when YOU installed it to act.\" ${Brand.name} restarts nothing it didn't install — basic monitoring gives no signal for a dead service, so that promise has nothing to stand on.")
        }
        // Only the first row drawn is flagged as first. This is the unlock row when the server has
        // an unlock, else the app row.
        var first = true
        s.unlock?.let {
            val m = c.unlockMode(s); val saved = c.canOneTapUnlock(s)
            SRow(LpIcons.lock, "After a restart", afterRestartLine(m, saved), first) {
                // AUTO without a saved password shows orange, since it cannot unlock by itself.
                Text(m.name, color = modeTint(m, warn = !saved))
            }
            first = false
        }
        if (showApp) {
            val m = c.health.mode(s)
            SRow(LpIcons.shield, "If an app goes down", appDownLine(m), first) {
                Text(m.name, color = modeTint(m))
            }
        }
    }
}

/** A service's logo: the app icons first, then the server's own icons, else [fallback]. Dark logos
 *  get a light round plate so they stay visible. */
@Composable
fun ServiceLogo(serverId: String, id: String, fallback: ImageVector) {
    // The app icons win over the server's own icons for the same id.
    val bmp = AppIcons.of(id) ?: ServerAppIcons.of(serverId, id)
    if (bmp == null) {
        Icon(fallback, null, Modifier.size(20.dp), tint = Lp.cyan)
        return
    }
    // The key includes the server id, so the same service id on different servers is measured
    // separately.
    if (darkOf("$serverId|$id", bmp)) Box(Modifier.size(30.dp).clip(CircleShape).background(Color(0xFFF1F5FB)), contentAlignment = Alignment.Center) {
        Image(bmp, null, Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Fit)
    } else Image(bmp, null, Modifier.size(26.dp).clip(RoundedCornerShape(5.dp)), contentScale = ContentScale.Fit)
}

/** A service light as a tile mark: OK and INFO are fine, WARN needs a look, DOWN is bad. */
fun serviceMark(l: Light): TileMark = when (l) {
    Light.OK, Light.INFO -> TileMark.OK
    Light.WARN -> TileMark.LOOK
    Light.DOWN -> TileMark.BAD
    // UNKNOWN maps to NONE, which draws the "Not known" info glyph.
    Light.UNKNOWN -> TileMark.NONE
}

/** The service's detail line: CrowdSec shows its ban count while running, else "Watching"; other rows
 *  show the check's own [HealthRow.detail]. */
fun serviceLine(doc: HealthDoc, r: HealthRow): String {
    // The ban count is only read while CrowdSec is OK. In any other state it shows the row's own
    // detail.
    if (r.id == "crowdsec" && r.light == Light.OK) {
        val bans = doc.service("crowdsec")?.bans
        return if (bans != null) "$bans blocked" else "Watching"
    }
    return r.detail
}

/** Section sub-title: running vs total [rows] (INFO counts as running). */
fun servicesSub(rows: List<HealthRow>): String {
    // An empty list reads "All 0 running".
    val ok = rows.count { it.light == Light.OK || it.light == Light.INFO }
    return if (ok == rows.size) "All ${rows.size} running" else "$ok of ${rows.size} running"
}

/** The key services card: one tile per service row with its logo, its line and its mark. */
@Composable
fun KeyServicesCard(c: Controller, s: Server, doc: HealthDoc, rows: List<HealthRow>) {
    // An empty list counts as all OK, because all() on no rows is true.
    val allOk = rows.all { it.light == Light.OK || it.light == Light.INFO }
    LpCard {
        CardTitle(LpIcons.shield, "Key services", servicesSub(rows)) {
            StateMark(allOk, 22)
        }
        Spacer(Modifier.height(Dim.headerGap))
        TileGrid(rows.size) { i ->
            val r = rows[i]
            HalfTile({ ServiceLogo(s.id, r.id, LpIcons.shield) }, r.title, serviceLine(doc, r),
                serviceMark(r.light), strong = true, onOpen = { c.apps.open(s, r.id) })
        }
    }
}

/** The pulse card's title actions: the server's own page when there is one, and check again. */
@Composable
private fun CardTitleActions(onWeb: (() -> Unit)?, onCheck: () -> Unit, busy: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onWeb != null) TouchIconButton(onWeb, 40.dp) {
            Icon(LpIcons.globe, "Open its page", Modifier.size(18.dp), tint = Lp.muted)
        }
        if (busy) LoadingDot(18.dp)
        else TouchIconButton(onCheck, 40.dp) {
            Icon(LpIcons.refresh, "Check again", Modifier.size(18.dp), tint = Lp.muted)
        }
    }
}
