/*
 * Draws a server's status as two cards, Resources and Security, plus the small rows, meters, chips
 * and marks they are built from. Both cards read per-server maps on Controller, keyed by the
 * server id: status, reach, cpuHistory, keyBusy and sshNote. Taps go back to Controller methods
 * such as toggleCard, openPanel, tryAgain and useReadOnlyKey. A shared EqualHeight lets the open
 * card's tiles grow to the tallest one's height. A five-second clock keeps the "ago" text moving,
 * and a one-minute loop keeps asking for key facts until they are known.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.composed
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode

/**
 * Thresholds are red from 90 and amber from 75. A reading of 72 is therefore green here but amber
 * under chipTint, which switches at 70.
 */
fun fillTint(pct: Int): Color =
    if (pct >= 90) Lp.red else if (pct >= 75) Lp.amber else Lp.green

/** A clock that ticks every five seconds, so the "checked ago" text stays current. */
@Composable
private fun rememberNow(controller: Controller): State<Long> {
    // The first value is read once, so the card shows a time straight away instead of waiting for
    // the first tick.
    val now = remember { mutableLongStateOf(controller.p.now()) }
    // Keyed on Unit, the loop starts once when this enters composition, and Compose cancels it
    // when it leaves; that cancellation is the only way the endless loop ends.
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000L)
            // Writing the state makes every reader of it recompose, which is how Fmt.ago in the
            // card subtitle gets run again.
            now.longValue = controller.p.now()
        }
    }
    return now
}

/** One meter: an icon and label, the value in large numerals over a thin fill
 *  bar, and the hint under it. A null [fraction] draws no fill. */
@Composable
internal fun Meter(
    icon: ImageVector,
    label: String,
    value: String,
    hint: String?,
    fraction: Float?,
    barColor: Color,
    modifier: Modifier,
) {
    // Padding comes after insetGlass in the chain, so it insets the content within whatever
    // insetGlass draws.
    Column(
        modifier = modifier.insetGlass().padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(16.dp), tint = barColor)
            Spacer(Modifier.width(8.dp))
            OneLine(label, MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        OneLine(
            value,
            MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 26.sp),
        )
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                .background(Look.palette.wash.copy(alpha = 0.12f)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (fraction != null) {
                // The fill is clamped so a nonzero width always shows. A fraction of 0 still draws
                // a 2% sliver, and 1.4 draws the full track.
                Box(
                    Modifier.fillMaxWidth(fraction.coerceIn(0.02f, 1f)).fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp)).background(barColor),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // Always one line reserved, so a meter with no hint keeps its height.
        OneLine(hint ?: " ", MaterialTheme.typography.bodySmall, Lp.faint)
    }
}

/** Tint for a usage chip: red from 90%, amber from 70%, green below. */
fun chipTint(pct: Int): Color =
    if (pct >= 90) Lp.red else if (pct >= 70) Lp.amber else Lp.green

/** How long the server has been up, kept to one short phrase. */
internal fun upShort(sec: Long): String = "Up ${Fmt.span(sec)}"

/** The little chevron that tells a card is expandable and which way it's
 *  currently facing. */
@Composable
internal fun Chevron(expanded: Boolean) {
    // Rotating the down chevron by 180 makes it point up while open, and the content description
    // switches with it for screen readers.
    Icon(
        LpIcons.chevronDown,
        if (expanded) "Hide details" else "Show details",
        Modifier.size(20.dp).graphicsLayer { rotationZ = if (expanded) 180f else 0f },
        tint = Lp.muted,
    )
}

/** Container counts as chips: unhealthy ones in red, running and stopped ones muted. */
@Composable
private fun AppsChips(st: ServerStatus) {
    // The docker value is copied into a local so the null check smart-casts it for the whole
    // block.
    val d = st.docker
    if (d != null) {
        ChipRow {
            if (d.unhealthy > 0) {
                // The wording follows the count: 1 gives "1 container unhealthy" and 3 gives "3
                // containers unhealthy".
                MetaChip(
                    if (d.unhealthy == 1) "1 container unhealthy" else "${d.unhealthy} containers unhealthy",
                    LpIcons.alert, Lp.red,
                )
            }
            // The running chip shows even at zero, while the stopped chip needs at least one
            // exited container.
            MetaChip("${d.running} running", LpIcons.grid, Lp.muted)
            if (d.exited > 0) {
                MetaChip("${d.exited} stopped", LpIcons.pause, Lp.muted)
            }
        }
    }
}

@Composable
fun HealthCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // Nothing is drawn when status checks are off or when no status has been stored for this
    // server yet.
    if (!c.settings.statusChecks) return
    val st = c.status[s.id] ?: return
    val now by rememberNow(c)
    // The open flag is looked up under the "health" key and this server id; toggleCard with the
    // same pair flips it on a tap.
    val open = c.cardOpen("health", s.id)
    val reach = c.reach[s.id]
    // A stale card stays visible, dimmed so it doesn't read as live while the
    // server is down.
    val stale = reach == Reach.WAITING_UNLOCK || reach == Reach.UNREACHABLE
    // Alpha on a graphics layer fades the whole card, children included, without changing its
    // layout.
    LpCard(if (stale) modifier.graphicsLayer { alpha = 0.5f } else modifier) {
        Column(
            Modifier.clickable { c.toggleCard("health", s.id) },
        ) {
            CardTitle(LpIcons.activity, "Resources",
                subtitle = if (st.takenAt <= 0) "Not checked yet"
                    else (if (stale) "Last seen before it went offline, " else "Checked ") + Fmt.ago(st.takenAt, now)) {
                Chevron(open)
            }
            VSpace(12)
            // The trailing () invokes what HealthCardChips(st) returns, inside ChipRow's content.
            ChipRow { HealthCardChips(st)() }
        }

        if (open) {
            VSpace(14)
            // The rail is remembered only while the card is open, so closing and reopening starts
            // a fresh tallest height.
            val rail = rememberEqualHeight()
            BoxWithConstraints(Modifier.fillMaxWidth()) { HealthCardHistory(st, rail) }
            // History is dropped only when it holds fewer than two samples and there is no current
            // reading. One sample with cpuPct 40 still shows the strip, with its label but no
            // line.
            val cpuHistory = c.cpuHistory[s.id]?.takeIf {
                !(it.size < 2 && st.cpuPct == null)
            }
            if (cpuHistory != null) {
                VSpace(12)
                CpuStrip(st, cpuHistory)
            }
            // A link to the panel's system page, for a ZalvoTix server that isn't
            // a paired member and can be reached.
            val panel = s.runsZalvoTix?.takeIf { it && !c.backupServers.isBackupServer(s) }
            // The button also needs the server not to be a paired member, plus at least one route
            // in: a pairing record, SSH, or a non-blank web URL.
            if (panel != null && s.paired?.isMember != true &&
                (s.paired != null || c.hasSsh(s) || !s.webUrl.isNullOrBlank())) {
                VSpace(12)
                PillButton(
                    "View resources in ZalvoTix", LpIcons.home,
                    { c.openPanel(s, "/admin/system") },
                    modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
                )
            }
            if (st.docker != null) {
                VSpace(12)
                AppsChips(st)
            }
        }
    }
}

@Composable
fun CpuStrip(st: ServerStatus, history: List<CpuSample>) {
    // A sample with no reading becomes 0, so it draws as a dip to the bottom of the chart.
    val series = history.map { it.pct ?: 0 }
    val pct = st.cpuPct
    // With no current reading the tint is computed for 0, which is green.
    val tint = fillTint(pct ?: 0)
    Column(
        Modifier.fillMaxWidth().insetGlass().padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.bolt, null, Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
            // The label reads "CPU 42%" with a reading, or just "CPU" without one.
            OneLine("CPU${pct?.let { " $it%" } ?: ""}",
                MaterialTheme.typography.bodyMedium.copy(color = Lp.ink, fontWeight = FontWeight.SemiBold))
            // Disk wait and time taken by the host are only named from 5%.
            val extras = listOfNotNull(
                st.cpuIowaitPct?.takeIf { it >= 5 }?.let { "waiting for disk $it%" },
                st.cpuStealPct?.takeIf { it >= 5 }?.let { "taken by the host $it%" },
            )
            if (extras.isNotEmpty()) {
                Spacer(Modifier.width(10.dp))
                OneLine(extras.joinToString(" · "), MaterialTheme.typography.bodySmall, Lp.amber)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Fixed 0–100 scale: the line means what it says, and two readings that
        // were both 40% can never look different because of what came before. A
        // faint 85% reference line gives the eye something to read against.
        Canvas(Modifier.fillMaxWidth().height(48.dp)) {
            // The y axis runs downward, so a line at 15% of the height marks the 85% level (1 −
            // 0.85 = 0.15).
            drawLine(Look.palette.wash.copy(alpha = 0.13f), Offset(0f, size.height * 0.15f), Offset(size.width, size.height * 0.15f), strokeWidth = 1.dp.toPx())
            // At least two points are needed for a line; a single sample draws only the reference
            // line.
            if (series.size >= 2) {
                val path = Path()
                series.forEachIndexed { i, v ->
                    val x = size.width * i.toFloat() / (series.size - 1)
                    // A value of 100 maps to the top and 0 to the bottom. Out-of-range values are
                    // clamped first, so 130 draws at the top and −5 at the bottom.
                    val y = size.height * (1f - v.coerceIn(0, 100).toFloat() / 100f)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(
                    path, tint,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}

@Composable
internal fun rememberEqualHeight(): EqualHeight = remember { EqualHeight() }

/** Reports this tile's height to [eq] and takes at least the tallest height seen. */
internal fun Modifier.equalHeight(eq: EqualHeight): Modifier = composed {
    // composed gives each use its own composition, which is what lets it read the current density.
    val density = LocalDensity.current
    // The maximum only ever grows, so a tile that shrinks does not lower it. A tile measured at
    // 120px next to one at 160px gets a 160px minimum wherever eq.max is read after the taller one
    // reported.
    onSizeChanged { if (it.height > eq.max) eq.max = it.height }
        .heightIn(min = with(density) { eq.max.toDp() })
}

/** The open health card's tiles: each disk, memory, load and uptime, all as tall as the tallest. */
@Composable
private fun BoxWithConstraintsScope.HealthCardHistory(st: ServerStatus, rail: EqualHeight) {
    // Each tile is a lambda that takes its modifier, so the row can hand it a weight and the
    // shared height. The order is fixed: disks, then memory, load and uptime, and each appears
    // only when its value exists.
    val tiles = buildList<@Composable (Modifier) -> Unit> {
        st.disks.forEach { d -> add { m -> DiskTile(d)(m) } }
        st.memUsedPct?.let { p -> add { m -> MemoryTile(p, st)(m) } }
        // The per-CPU figure is passed only when the CPU count is known and positive; a missing or
        // zero count passes null instead of dividing.
        st.load1?.let { l -> add { m -> LoadTile(l, st, st.cpus?.takeIf { it > 0 }?.let { l / it })(m) } }
        st.uptimeSec?.let { u -> add { m -> UptimeTile(u)(m) } }
    }
    // Four across on a wide card, two on a narrow one.
    val perRow = if (maxWidth >= 640.dp) 4 else 2
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Tiles are split into rows of perRow. Five tiles on a narrow card give rows of 2, 2 and
        // 1, and the last row gets one spacer.
        for (row in tiles.chunked(perRow)) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (t in row) t(Modifier.weight(1f).equalHeight(rail))
            // A short last row keeps its tiles the same width as the rows above.
            repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** A strip row: an icon badge in its tint, the label over its value, and a trailing control or a tap. */
@Composable
internal fun StripRow(
    icon: ImageVector,
    tint: Color,
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Clipping comes before clickable, so the ripple follows the rounded corners. The padding
    // comes after it, so the touch area includes the padding, and a row with no onClick is not
    // clickable at all.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, tint, 32.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Lp.ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            Text(value, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** Beside the security card's title: Update now while updates are waiting. */
@Composable
private fun SecurityTitleAction(c: Controller, s: Server) {
    // A missing status or update count counts as zero, which hides the button.
    val waiting = c.status[s.id]?.updates ?: 0
    if (waiting > 0) PillButton("Update now", LpIcons.update, { c.updateAll.ask(s) }, Modifier, PillStyle.PRIMARY, compact = true)
}

@Composable
internal fun FactRow(icon: ImageVector, tint: Color, label: String, value: String, onClick: (() -> Unit)? = null) {
    // This is StripRow without a trailing control; any onClick makes the whole row the tap target.
    StripRow(icon, tint, label, value, onClick)
}

/** The problem line for an SSH state that needs a human, or null otherwise. */
private fun keyProblem(mode: SshMode): String? = when (mode) {
    SshMode.KEY_LOCKED -> "SSH key locked"
    SshMode.AUTH_FAILED -> "Login refused"
    SshMode.HOSTKEY -> "Server identity not trusted"
    else -> null
}

@Composable
fun SecurityCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    if (!c.settings.statusChecks) return
    val st = c.status[s.id]
    val mode = c.backIn.shownMode(s)
    // With no status, the card is hidden only when SSH is untried or fine. Any other mode keeps
    // it, so the problem and its button can still show.
    if (st == null && mode in listOf(SshMode.NOT_TRIED, SshMode.OK)) return
    // Keyed on the server id, the details sheet starts closed again when the card is reused for
    // another server.
    var morePage by remember(s.id) { mutableStateOf(false) }
    val busy = c.keyBusy[s.id] == true
    val reach = c.reach[s.id]
    // The card is dimmed only when there is a status to dim.
    val stale = st != null && (reach == Reach.WAITING_UNLOCK || reach == Reach.UNREACHABLE)
    val lp = st?.lp
    // While Gate.checking is true, no key problem is shown, even if the mode reports one.
    val problem = if (Gate.checking(c, s)) null else keyProblem(mode)
    // Only failing findings with these two ids are kept, and a null findings list becomes empty.
    val logins = (c.bank.findings(s) ?: emptyList()).filter {
        it.bad && (it.id == "password-auth" || it.id == "root-login")
    }

    // The state object is kept alongside the delegate so SecurityCardSheet can open the engine
    // dialog through it.
    val engineOpenState = remember { mutableStateOf(false) }
    var engineOpen by engineOpenState
    // While the server is online and the login works, keep looking every minute
    // until its key facts are known.
    LaunchedEffect(s.id, reach) {
        if (reach != Reach.ONLINE || problem != null) return@LaunchedEffect
        // The key facts are checked before each look, so no ensureLook call is made once they are
        // known. A change in reach cancels the loop.
        while (c.settings.keyFacts[s.id] == null) {
            c.bank.ensureLook(s)
            delay(60_000L)
        }
    }

    if (engineOpen) EngineUpdateDialog(c, s) { engineOpen = false }

    // Any one of these conditions switches the subtitle to the attention wording.
    val trouble = problem != null || logins.isNotEmpty() ||
        glanceLook(c, s) ||
        (st != null && st.restartNeeded) ||
        osUpdateFailing(lp?.osUpdateResult) ||
        (lp != null && lp.crowdsecInstalled == true && lp.crowdsecRunning != true)

    LpCard(if (stale) modifier.graphicsLayer { alpha = 0.5f } else modifier) {
        Column(Modifier) {
            CardTitle(LpIcons.shield, "Security",
                subtitle = if (st == null) "Can't look right now" else if (trouble) "Things that may need your attention" else "Nothing needs attention") {
                SecurityTitleAction(c, s)
            }

            VSpace(12)
            ChipRow {
                if (problem != null) {
                    MetaChip(problem, LpIcons.key, Lp.amber)
                }
                // Every finding left after the filter carries one of these two ids, so the when
                // needs no other branch.
                for (f in logins) when (f.id) {
                    "password-auth" -> MetaChip("Password login is on", LpIcons.key, Lp.amber)
                    "root-login" -> MetaChip("Root can log in", LpIcons.shield, Lp.amber)
                }
                if (st?.restartNeeded == true) {
                    MetaChip("Restart pending", LpIcons.refresh, Lp.amber)
                }
                if (lp != null && lp.crowdsecInstalled == true) {
                    // A running CrowdSec gives a green chip; installed but not running gives an
                    // amber warning.
                    val ok = lp.crowdsecRunning == true
                    MetaChip(if (ok) "Instant threat blocking on" else "CrowdSec installed but not running",
                        LpIcons.shield, if (ok) Lp.green else Lp.amber)
                }
            }
        }

        // For ERROR, the note appears only when there is a status. Without one, the subtitle
        // already reads "Can't look right now".
        when (mode) {
            SshMode.KEY_LOCKED -> Problem(
                "Unlock your SSH key. Add it to your agent (or unlock Bitwarden) and " + Brand.name + " will start checking.",
                "Check again", LpIcons.key, { c.tryAgain(s) })
            SshMode.AUTH_FAILED -> Problem(
                (c.sshNote[s.id] ?: "The login was refused") +
                    ". Checks are paused so your server can't lock you out.",
                "Try again", LpIcons.refresh, { c.tryAgain(s) })
            SshMode.HOSTKEY -> Problem(
                "The server's identity isn't known or has changed. Connect once with SSH to look at it, then try again.",
                "Try again", LpIcons.refresh, { c.tryAgain(s) })
            SshMode.ERROR -> if (st != null) {
                VSpace(10)
                Text("Couldn't reach it over SSH just now. Trying again soon.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }
            else -> {}
        }

        SecurityGlanceBody(c, s)

        VSpace(10)
        // More details opens its own sheet; this card is only the headline.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = "Show more details", role = Role.Button) { morePage = true }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("More details", color = Lp.muted,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f))
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }

        // The sheet stays composed while morePage is true; its close action sets the flag back to
        // false.
        if (morePage) LpSheet(
            "More details", "Security of ${s.name}", icon = LpIcons.shield,
            onClose = { morePage = false },
        ) {
            SecurityCardSheet(st, lp, s, mode, c, busy, engineOpenState)
        }
    }
}

/** Which key the checks sign in with, and a sheet that explains the status key
 *  and switches to or from it. */
@Composable
internal fun KeyStrip(controller: Controller, server: Server, busy: Boolean) {
    // The flag is remembered per composition of this strip, so the sheet starts closed each time
    // the strip appears.
    var keyExplain by remember { mutableStateOf(false) }
    StripRow(
        LpIcons.key,
        if (server.readOnlyKey) Lp.green else Lp.cyan,
        if (server.readOnlyKey) "Checks use the status key" else "Checks use your SSH login",
        if (server.readOnlyKey) "The server only lets it read status" else "Your own key signs in, as with SSH",
    ) {
        PillButton("View", LpIcons.infoCircle, { keyExplain = true }, Modifier, PillStyle.PRIMARY)
    }
    if (keyExplain) {
        // The sheet's wording and choices depend on whether the status key is in use now. Each
        // switching button is disabled while the key operation is busy.
        if (server.readOnlyKey) ExplainSheet(
            LpIcons.shield, "Status key", server.name,
            listOf("The app's background checks sign in with a status key, a second key that can only read ${server.name}'s health. It cannot change anything, even if this phone is lost."),
            listOf(LpIcons.x to "Stopping goes back to your own SSH login for checks."),
            listOf(
                Btn("Keep it", LpIcons.check, onClick = {}),
                Btn("Stop using it", LpIcons.x, PillStyle.OUTLINED, enabled = !busy,
                    onClick = { controller.stopReadOnlyKey(server) }),
            ),
            onClose = { keyExplain = false },
        ) else ExplainSheet(
            LpIcons.shield, "Use a status key", server.name,
            listOf(
                "Right now the app checks this server by signing in with your own SSH key, the same key that can change anything.",
                "A status key is a second key that can only read the server's health. Using it means the app's background checks can't change anything, even if this phone is lost.",
            ),
            listOf(
                LpIcons.key to "One extra line is added to the server's allowed keys, marked as read-only.",
                LpIcons.checkCircle to "Your own key and everything else stay as they are.",
            ),
            listOf(
                Btn("Keep as it is", LpIcons.x, PillStyle.OUTLINED, onClick = {}),
                Btn("Use a status key", LpIcons.shield, PillStyle.POSITIVE, enabled = !busy,
                    onClick = { controller.useReadOnlyKey(server) }),
            ),
            onClose = { keyExplain = false },
        )
    }
}

@Composable
private fun Problem(text: String, buttonText: String, icon: ImageVector, onClick: () -> Unit) {
    VSpace(12)
    NoteLine(text)
    VSpace(8)
    PillButton(buttonText, icon, onClick, Modifier, style = PillStyle.FILLED)
}

/** A small warning mark whose description lists the reasons; draws nothing
 *  when there are none. */
@Composable
fun AttentionMark(reasons: List<String>) {
    // The reasons are joined with commas into the icon's content description, so ["Disk full",
    // "Restart pending"] is read out as "Disk full, Restart pending".
    if (reasons.isEmpty()) return
    Icon(
        LpIcons.warn,
        reasons.joinToString(", "),
        Modifier.size(15.dp),
        tint = Lp.amber,
    )
}
