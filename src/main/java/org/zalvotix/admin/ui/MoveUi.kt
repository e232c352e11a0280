/*
 * Compose screens and helpers for moving a server's apps and data to another server. MoveScreen
 * shows one of three pages based on ServerMoveHub state. If this server has a running, failed or
 * shown finished move, it shows the moving page. Otherwise it shows the ready page when hub.ready
 * is set, and the page for choosing a target if not. On the choosing page, picks write hub.target,
 * and Next sets hub.ready and refreshes the check. The ready page's buttons call hub.start, and
 * from then on the move in hub.moves drives the moving page. MoveRowOnServer adds the matching
 * entry or follow-up card to a server's own page.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.Screen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.MoveCompany
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Plan
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.ovh.Money
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.bytesWords
import androidx.compose.foundation.shape.CircleShape
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import org.zalvotix.admin.model.MovePick

/**
 * Short month names, indexed by month number minus one; moveDate only produces indexes 0 to 11.
 */
private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** Day and month of [ms] in UTC, e.g. "4 Mar". */
fun moveDate(ms: Long): String {
    // Days since the epoch to a civil date, counted in 400-year eras starting in March.
    val days = Math.floorDiv(ms, 86_400_000L) + 719468
    // Math.floorDiv is used instead of plain division so that instants before 1970 still land on
    // the right day. For example, ms = 0 gives days = 719468, doe = 135080, yoe = 369, doy = 306,
    // mp = 10, d = 1 and m = 1, so the result is "1 Jan".
    val doe = days - Math.floorDiv(days, 146097L) * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // mp counts months from March, so 0 to 9 are March to December and 10 and 11 are January and
    // February. The next lines turn it back into a calendar month from 1 to 12.
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    return "$d ${MONTHS[(m - 1).toInt()]}"
}

/**
 * Maps each move tone to its palette colour. StepMark uses it for the circle fill, and the ink
 * colour is derived from that fill.
 */
private fun toneColor(t: MoveTone): Color = when (t) {
    MoveTone.GREEN -> Lp.green
    MoveTone.AMBER -> Lp.amber
    MoveTone.RED   -> Lp.red
    MoveTone.GREY  -> Lp.muted
}

/** Move a server: pick where to, confirm, then follow the running move. */
@Composable
fun MoveScreen(c: Controller, serverId: String) {
    // Reads the hub once so that every branch below works against the same move state.
    val hub = c.serverMove
    val server = c.servers.firstOrNull { it.id == serverId }
    // If the server is no longer listed, the screen switches to Home and draws nothing. This also
    // covers a server removed while its page is open.
    if (server == null) { c.screen = Screen.Home; return }

    // lastOrNull picks the newest matching entry in hub.moves for this server. Running and failed
    // moves always match. A done move matches only while the celebration is on, or while it is the
    // move recorded in shownDone, so a finished move drops out once the user leaves it.
    val move = hub.moves.lastOrNull {
        it.aId == serverId && (
            it.state == "running" || it.state == "failed" ||
            (it.state == "done" && (hub.celebrate || hub.shownDone == it.id))
        )
    }
    // The effect is keyed on the shown move's id, so it reruns only when a different move comes
    // into view. Only a running move is resumed; failed and done moves are left as they are.
    LaunchedEffect(move?.id) { if (move?.state == "running") hub.resume(move.id) }

    Column(Modifier.fillMaxSize()) {
        Page {
            val name = move?.name ?: server.name
            // The order of checks matters: a move on record wins over hub.ready, and hub.ready
            // wins over the target picker.
            when {
                move != null -> {
                    // Going back from a move clears shownDone first. A finished move that matched
                    // only through shownDone then stops matching, and the page does not reopen on
                    // it.
                    Header(
                        if (move.state == "done") "Moved $name" else "Moving $name",
                        if (move.state == "done") "Old server kept until ${moveDate(move.keptUntil)}"
                        else "You can close the app · it carries on",
                        onBack = { hub.shownDone = null; c.goBack() },
                        use = LpIcons.bothWays,
                    )
                    MovingPage(this, c, server, move)
                }
                hub.ready -> {
                    // Back here only clears hub.ready. hub.target is kept, so the picker comes
                    // back with the same choice selected.
                    Header("Ready to move", hub.targetLine(), onBack = { hub.ready = false }, use = LpIcons.bothWays)
                    ReadyPage(c, server)
                }
                else -> {
                    // The host is appended only when it is not blank. For example, name "web1"
                    // with host "h1" gives "web1 · h1", while a blank host gives just "web1".
                    val sub = "${server.name}" + (server.host.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
                    Header("Move this server", sub, onBack = { c.goBack() }, use = LpIcons.bothWays)
                    WherePage(this, c, server)
                }
            }
        }
    }

    // The finished-move sheet is drawn over the page, not inside it. Its close action turns
    // celebrate off and records the move in shownDone, so the page still shows the finished move
    // after the sheet closes.
    if (hub.celebrate && move?.state == "done") {
        MovedSheet(c, move)
    }
}

/** Let a long name wrap after `_ - . /` by putting a zero-width space after each of them. */
fun breakable(name: String): String {
    val sb = StringBuilder()
    for (ch in name) {
        sb.append(ch)
        if (ch == '_' || ch == '-' || ch == '.' || ch == '/') sb.append('\u200B')
    }
    return sb.toString()
}

// The WherePage screen, which lets the user choose where a server moves to.
@Composable
private fun WherePage(scope: ColumnScope, controller: Controller, server: Server) {
    // The hub holds the state for this page: the companies, the current target, messages and the
    // checks behind hub.problem.
    val hub = controller.serverMove
    // Keyed on the server id, so the hosting choices are loaded once each time a different server
    // is opened here, not on every recomposition.
    LaunchedEffect(server.id) { hub.loadChoices() }
    Column(
        modifier = with(scope) { Modifier.weight(1f) }
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        // The promise: everything moves by itself, with the detail in the title's extra slot.
        LpCard(highlight = true) {
            CardTitle(
                icon = LpIcons.bothWays,
                title = "Everything moves, by itself",
                subtitle = "Apps, people, VPN, web addresses · a few minutes offline",
                LearnMore = { everythingMovesDetail(hub) },
            )
        }
        // A blank message is mapped to null so that no empty note is drawn.
        hub.message.ifBlank { null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }

        val target = hub.target
        // Rented servers and wider rights, shown only when there are any.
        val rent = hub.rentOptions(server)
        // The card below is drawn only when there are rented options or wider rights to show.
        val extra = hub.widerRights()
        if (rent.isNotEmpty() || extra.isNotEmpty()) {
            LpCard {
                RentedServersSection(server, rent, target, hub, extra)
            }
        }
        LpCard {
            CardTitle(
                icon = LpIcons.plus,
                title = "A new server",
                subtitle = "Made, encrypted and set up for you",
            )
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                // Show ONE recommended size per company; the rest fold away.
                val list = hub.companies
                // Each company contributes at most one entry to recommended, namely
                // hub.recommended's pick when there is one. All its other fitting plans go to
                // rest. For example, with fitting plans A and B and pick B, B is recommended and A
                // goes to rest. With no pick, both go to rest.
                val recommended = mutableListOf<Pair<MoveCompany, Plan>>()
                val rest = mutableListOf<Pair<MoveCompany, Plan>>()
                list.forEach { co ->
                    val plans = co.plans.filter { it.fits }
                    val pick = hub.recommended(co)
                    pick?.let { recommended.add(co to it) }
                    // Only plans whose fits flag is set land in rest. The recommended plan is
                    // matched by code so that it is not listed twice.
                    plans.filter { it.code != pick?.code }.forEach { rest.add(co to it) }
                }
                // These two checks never show together: the loading line needs a busy load with no
                // companies yet, and the note needs a finished load with none at all.
                if (hub.choicesBusy && list.isEmpty()) {
                    LoadingLine("Asking your hosting companies…")
                }
                if (!hub.choicesBusy && list.isEmpty()) {
                    NoteLine(
                        "No hosting company is linked yet.",
                        Lp.cyan,
                        LpIcons.cloud,
                    )
                }
                // Recommended plans keep the company order of hub.companies. They come before the
                // error notes and the folded list.
                recommended.forEach { (co, plan) ->
                    PlanChoice(hub, co, plan, target)
                }
                // Flag each company that reported an error.
                list.forEach { co ->
                    co.error?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                }
                // The other sizes and companies, folded away.
                var showMore by remember { mutableStateOf(false) }
                if (rest.isNotEmpty()) {
                    FoldLink("More sizes and companies", showMore) { showMore = !showMore }
                    if (showMore) {
                        // The folded list is sorted by monthly price alone, across all companies
                        // together, so plans from different companies are interleaved.
                        rest.sortedBy { it.second.monthly }.forEach { (co, plan) ->
                            PlanChoice(hub, co, plan, target)
                        }
                    }
                }
                // The link button is hidden while choices load. Its style is primary only when no
                // company is linked yet, since linking is then the only way on.
                if (!hub.choicesBusy) {
                    PillButton(
                        text = if (hub.companies.isEmpty()) "Link a hosting company" else "Link another company",
                        icon = LpIcons.cloud,
                        onClick = remember(controller) { { controller.go(Screen.Providers) } },
                        modifier = Modifier.fillMaxWidth(),
                        style = if (hub.companies.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL,
                    )
                }
            }
        }
        // A server you already have.
        val owned = hub.candidates(server)
        LpCard {
            CardTitle(
                icon = LpIcons.server,
                title = "One of your servers",
                subtitle = if (owned.isEmpty()) "None to pick yet" else null,
                LearnMore = { serverPickHint(server) },
            )
            if (owned.isNotEmpty()) {
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    // Each owned server is drawn as an entry. It is selected when the current
                    // target is an Existing target with its id.
                    owned.forEach { candidate ->
                        val selected = (target as? MoveTarget.Existing)?.serverId == candidate.id
                        val ok = hub.serverFits(candidate)
                        // A server counts as busy when hub.occupied holds a count above zero for
                        // it. A missing entry counts as zero.
                        val busy = (hub.occupied[candidate.id] ?: 0) > 0
                        EntryBox(
                            modifier = Modifier.clickable(
                                role = Role.Button,
                                onClick = remember(hub, candidate, busy) {
                                    {
                                        if (!busy) {
                                            hub.target = MoveTarget.Existing(candidate.id)
                                        }
                                    }
                                },
                            ),
                        ) {
                            entryDetail(
                                server = candidate,
                                selected = selected,
                                hub = hub,
                                busy = busy,
                                ok = ok,
                            )
                        }
                    }
                }
            }
            // A "+" pill, always last — adds another rented server.
            if (addRentShown(rentedListed = rent.size)) {
                // The pill appears only when addRentShown allows it, which is when no rented
                // option is listed above.
                Box(modifier = Modifier.padding(top = Dim.headerGap), contentAlignment = Alignment.TopStart) {
                    PillButton(
                        text = "Add a server you rent",
                        icon = LpIcons.plus,
                        onClick = remember(controller, server) { { controller.installer.openRentForMove(server.id) } },
                        modifier = Modifier.fillMaxWidth(),
                        style = if (owned.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL,
                    )
                }
            }
        }
        // A problem is shown only once a target is picked.
        hub.problem()?.takeIf { hub.target != null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        // The button is enabled only when a target is set and hub.problem returns null. The click
        // handler checks hub.problem again, since the state may have changed since the last
        // recomposition.
        PillButton(
            text = "Next",
            icon = LpIcons.arrowRight,
            onClick = remember(hub) {
                {
                    // The old message is cleared first, so a stale note from an earlier attempt
                    // does not stay up on either branch.
                    hub.message = ""
                    if (hub.problem() == null) {
                        // Setting ready makes MoveScreen show ReadyPage. The check is refreshed at
                        // the same moment so that the ready page starts looking at once.
                        hub.ready = true
                        hub.refreshCheck()
                    } else {
                        // If a problem appeared since the last recomposition, it is copied into
                        // hub.message, which the page shows as a note.
                        hub.message = hub.problem() ?: ""
                    }
                }
            },
            enabled = hub.target != null && hub.problem() == null,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }
}

/**
 * One selectable plan row. A sold-out plan ignores clicks and shows "Not now" in place of its
 * price. A plan whose disk is known to be too small still shows its price but gets an amber
 * warning line.
 */
@Composable
private fun PlanChoice(hub: ServerMoveHub, co: MoveCompany, plan: Plan, target: MoveTarget?) {
    val soldOut = hub.soldOut(plan)
    // fits is nullable, and only an explicit false shows the disk warning below; null shows
    // nothing.
    val fits = hub.planFits(plan)   // does the disk still hold this server?
    val pick = (target as? MoveTarget.New)?.pick
    // A plan counts as picked only when both the provider id and the plan code match the New
    // target's pick. Two companies may use the same plan code.
    val picked = pick != null && pick.provider == co.id && pick.planCode == plan.code
    // Companies with list prices show the plan's monthly price, the rest the price with VAT.
    val price = Money.format(if (co.listPrice) plan.monthly else plan.monthlyWithVat, co.currency)
    Row(
        modifier = Modifier.fillMaxWidth().darkBox(picked)
            .clickable(role = Role.RadioButton) { if (!soldOut) hub.pick(co, plan) }
            .heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderLogo(co.id, 36.dp, co.name)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Both names go through breakable so that long names can wrap within the two-line
            // limit instead of being cut off at a separator-free point.
            Text(
                "${breakable(co.name)} · ${breakable(plan.name)}",
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
            )
            Text("${plan.cpu} cores · ${plan.ramGb} GB · ${plan.diskGb} GB",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // A sold-out plan shows only the stock warning, even when its disk is also too small.
            if (soldOut) Text("Out of stock here",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold), color = Lp.amber)
            else if (fits == false) Text("Disk too small for this server",
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold), color = Lp.amber)
        }
        Spacer(Modifier.width(8.dp))
        if (soldOut) Text("Not now", color = Lp.muted, fontSize = 12.sp)
        else Column(horizontalAlignment = Alignment.End) {
            Text(price, color = Lp.strong, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text("a month", color = Lp.muted, fontSize = 11.sp)
        }
    }
}

/**
 * One selectable data-centre row. It counts as picked when the New target's pick has this place
 * code, and a click hands the code to hub.pickDc.
 */
@Composable
private fun DcChoice(hub: ServerMoveHub, dc: String, target: MoveTarget?) {
    val picked = (target as? MoveTarget.New)?.pick?.dc == dc
    Row(
        modifier = Modifier.fillMaxWidth().darkBox(picked)
            .clickable(role = Role.RadioButton) { hub.pickDc(dc) }
            .heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is the upper-cased code. The region is blank when no listed plan names this
        // place.
        Text(Dcs.label(dc), style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            color = Lp.strong, modifier = Modifier.weight(1f))
        Text(Dcs.region(hub, dc), style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
}

/**
 * A small muted label above a monospace value, for showing exact strings that should be read
 * character by character.
 */
@Composable
private fun ConfirmField(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp),
            color = Lp.muted, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(3.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            color = Lp.value)
    }
}

/**
 * A back row labelled "Servers" that calls toAccounts when tapped. It keeps a minimum height of 48
 * dp so it stays easy to tap.
 */
@Composable
private fun SubView(toAccounts: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
            .clickable(role = Role.Button) { toAccounts() }.padding(horizontal = 8.dp)) {
        Icon(painterResource(Res.drawable.chevleft), null, Modifier.size(18.dp), tint = Lp.value)
        Spacer(Modifier.width(4.dp))
        Text("Servers", style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp), color = Lp.value)
    }
}

/**
 * A full-width rule 1 dp high, in the palette's second line colour.
 */
@Composable
private fun Rule() = androidx.compose.foundation.layout.Box(
    Modifier.fillMaxWidth().height(1.dp).background(Lp.line2)
)

/* One migration's live state. */
data class MigStatus(
    val phase: String = "",
    val feed: List<String> = emptyList(),
    val state: String = "",
    val newServerId: String = "", val newSsh: String = "", val newIp: String = "",
    val rootPass: String = "",
    val sshOk: Boolean = false, val requestId: String = "", val err: String = "",
)
/**
 * One timed log line; err marks it to be drawn in red by logLine.
 */
data class MigLog(val at: String, val text: String, val err: Boolean = false)

/* Centre-aligned summary line, with an optional progress block below it. */
@Composable
private fun step(msg: String, err: Boolean, progress: String = "") {
    // A centred message, red when err is set. The progress block is added only when progress is
    // not empty and shows at most six monospace lines before an ellipsis.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            msg, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = if (err) Lp.red else Lp.body,
        )
        if (progress.isNotEmpty()) Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp))
                .background(well()).padding(horizontal = 9.dp, vertical = 6.dp),
        ) {
            Text(
                progress,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                ),
                color = Lp.faint, maxLines = 6, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The statuses that conflict with a rebuild. */
private val REBUILD_BLOCKING = listOf("in_progress", "move", "migration_pending", "rebuild")

/* Centred, full-width hint line. */
@Composable
private fun probeLine(text: String) = Box(
    Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center,
) {
    // Faint, centred small text in a full-width box with 12 dp of vertical padding.
    Text(text, style = MaterialTheme.typography.bodySmall, color = Lp.faint, textAlign = TextAlign.Center)
}

/* One log line: time, then text; red when it is an error. */
@Composable
private fun logLine(line: MigLog) = Text(
    "${line.at}  ${breakable(line.text)}",
    style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
    color = if (line.err) Lp.red else Lp.body,
    maxLines = 16, overflow = TextOverflow.Ellipsis,
)

/**
 * The last page before a move: what moves, where it goes, how long it
 * takes, and the button that starts it.
 */
@Composable
private fun ColumnScope.ReadyPage(controller: Controller, server: Server) {
    // Both target and check are read once per composition, so every card below describes the same
    // target and the same check result.
    val hub = controller.serverMove
    val target = hub.target
    val check = hub.check
    // These three flags live only in composition. Leaving the ready page clears the agreement tick
    // and any open confirm sheet, so a later visit asks again.
    var agreed by remember { mutableStateOf(false) }
    var buyConfirmOpen by remember { mutableStateOf(false) }
    var eraseConfirmOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.weight(1f)
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
// What moves, as read from the server being moved.
        LpCard {
            // The trailing label reads "Checked just now" only when a result is present and no new
            // check is running. While a refresh runs, it falls back to "Checking…" even though the
            // old result is still listed.
            CardTitle(
                LpIcons.Check, "What moves",
                trailing = {
                    Text(if (check != null && !hub.checkBusy) "Checked just now" else "Checking…",
                        color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                },
            )
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                // A check result wins over a failure, and a failure wins over the loading line, so
                // a retry that is still running keeps the failure note with its busy button.
                when {
                    check != null -> {
                        // At most three app names are shown, and a blank joined string becomes
                        // null so the names part is dropped. For example, names a, b, c, d with
                        // zero bytes give the line "a, b, c…" under "4 apps and their data".
                        val appNames = check.appNames.take(3).joinToString(", ")
                            .ifBlank { null }
                        // The size is added only when bytes is above zero. The two parts are
                        // joined with " · ", so an empty part never leaves a stray separator.
                        MoveFact(
                            tone = MoveTone.GREEN,
                            title = "${check.apps} " +
                                "${if (check.apps == 1) "app" else "apps"} and their data",
                            line = listOfNotNull(
                                check.bytes.takeIf { it > 0 }?.let { bytesWords(it) },
                                appNames?.let { names ->
                                    names + if (check.appNames.size > 3) "…" else ""
                                },
                            ).joinToString(" · "),
                        )
                        MoveFact(
                            tone = MoveTone.GREEN,
                            title = "People, sign-ins, keys",
                            line = "Your devices keep working",
                        )
                        // The VPN row turns grey rather than amber when the VPN is off, since
                        // there is then nothing to move.
                        MoveFact(
                            tone = if (check.vpnOn) MoveTone.GREEN else MoveTone.GREY,
                            title = "Private network (VPN)",
                            line = if (check.vpnOn)
                                "Your phone and PC follow by themselves"
                            else "Not used on this server",
                        )
                        // With no domains, a single grey row says so. Otherwise each (service,
                        // host) pair gets its own row: green when a host was found and amber when
                        // the user must change it by hand.
                        if (check.domains.isEmpty()) {
                            MoveFact(
                                tone = MoveTone.GREY,
                                title = "Web addresses",
                                line = "None on this server",
                            )
                        } else check.domains.forEach { (service, host) ->
// A domain the app could move says so. One it
// could not points at what to change instead.
                            if (host != null) {
                                MoveFact(
                                    tone = MoveTone.GREEN,
                                    title = "Web address · $service",
                                    line = "Switched at $host",
                                )
                            } else {
                                MoveFact(
                                    tone = MoveTone.AMBER,
                                    title = "Web address · $service",
                                    line = "The app shows you what to change by hand",
                                )
                            }
                        }
                    }
                    hub.checkFailed -> {
// The check failed: say nothing was changed and offer to look again.
                        NoteLine(
                            "${server.name} did not answer the look in a way the app " +
                                "can read. Nothing was changed.",
                            tone = Lp.amber, icon = LpIcons.Warn,
                        )
                        // Try again reruns the same check that Next started. The button shows its
                        // busy label while hub.checkBusy is set.
                        PillButton(
                            "Try again", LpIcons.Refresh, { hub.refreshCheck() },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
                            working = hub.checkBusy, workingLabel = "Looking…",
                        )
                    }
                    else -> LoadingLine("Looking at ${server.name}…")
                }
            }
        }

        // An Existing target is looked up among the controller's servers. If the server is no
        // longer listed, existing is null and none of the branches below draws a card.
        val existing = (target as? MoveTarget.Existing)
            ?.let { mover -> controller.servers.find { it.id == mover.serverId } }
        when {
// An existing server: show how it checked out as a target.
            existing != null -> MoveTargetCheck(
                c = controller,
                target = existing,
                chk = hub.targetCheck,
                busy = hub.checkBusy,
            )
            // The New and Rented cards only explain when the move starts. They have no check of
            // their own to show.
            target is MoveTarget.New -> LpCard {
                NoteLine(
                    "This one starts empty. The app installs its own software on it. " +
                        "The move begins once it is ready.",
                    tone = Lp.faint, icon = LpIcons.Clock,
                )
            }
// A rented machine is checked while it is set up.
            target is MoveTarget.Rented -> LpCard {
                NoteLine(
                    "The machine is checked as it is set up. " +
                        "${server.name} is not touched until it is ready.",
                    tone = Lp.faint, icon = LpIcons.Clock,
                )
            }
            else -> {}
        }

// How long the move takes and how long things are offline.
        LpCard {
            // estimate returns the total minutes and the offline part as a pair, taken apart by
            // position.
            val (minutes, offline) = hub.estimate()
            CardTitle(
                LpIcons.Clock, "How it goes",
                "About $minutes minutes · $offline offline",
            ) {
                Text("Estimate", color = Lp.faint)
            }
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                // The cost row appears only for a New target. When the company is no longer in the
                // list, it falls back to the raw provider id.
                val pick = (target as? MoveTarget.New)?.pick
                if (pick != null) {
                    val company = hub.companies.find { it.id == pick.provider }
                    EntryBox(padded = false) {
                        ListRow(
                            icon = LpIcons.Cloud,
                            title = "The new server is paid for: ${company?.name ?: pick.provider}",
                            sub = "${Money.format(pick.monthly, pick.currency)} a month runs until you " +
                                "cancel it, starting this month",
                        )
                    }
                }
                EntryBox(padded = false) {
                    // estimate is read again here for the two rows. Singular and plural are chosen
                    // from the numbers: 1 gives "minute", and an offline time of 0 gives "a
                    // moment".
                    val (stepMinutes, offlineMinutes) = hub.estimate()
                    ListRow(
                        icon = LpIcons.Clock,
                        title = "It takes about $stepMinutes " +
                            "${if (stepMinutes == 1) "minute" else "minutes"}",
                        sub = "You do nothing in between",
                    )
                    ListRow(
                        icon = LpIcons.Clock,
                        title = "Some things are not answering for " +
                            "${if (offlineMinutes == 0) "a moment" else "$offlineMinutes minutes"}",
                        sub = "Then everything comes back on its own",
                    )
                }
            }
        }

// The last error, if any, shows above the button.
        hub.message.takeIf { it.isNotBlank() }?.let {
            // The last hub message sits just above the start buttons, so an error from a failed
            // start shows next to the button that caused it.
            NoteLine(it, tone = Lp.amber, icon = LpIcons.Warn)
        }

// Buying needs the terms ticked and a second yes.
        val pick = (target as? MoveTarget.New)?.pick
        // Three start paths follow. A New pick needs the terms ticked, then Buy, then a yes in the
        // sheet, before hub.start(true). A Rented target needs Erase and a yes in the sheet. Any
        // other target starts at once with hub.start(false).
        if (pick != null) {
            val name = hub.companies.find { it.id == pick.provider }?.name ?: "the company"
            val price = Money.format(pick.monthly, pick.currency)
            AgreeBox(
                checked = agreed,
                text = AnnotatedString(
                    "I agree to $name's terms and to pay $price a month for the new " +
                        "server until I cancel it."
                ),
                onToggle = { agreed = it },
            )
            // Buy is enabled only when the terms are ticked, a check result is present and no move
            // is running. It only opens the sheet; it does not start anything by itself.
            PillButton(
                "Buy and move", LpIcons.BothWays, { buyConfirmOpen = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = agreed && check != null && !hub.running,
            )
            // onYes closes the sheet before calling hub.start(true), so the sheet does not stay
            // open while the start is under way.
            if (buyConfirmOpen) ConfirmSheet(
                title = "Buy this server?",
                line = "$name will charge $price now and every month until you cancel. " +
                    "The move starts when you say yes.",
                yes = "Yes, buy it", no = "Not yet",
                icon = LpIcons.Cloud,
                onYes = {
                    buyConfirmOpen = false
                    hub.start(true)
                },
                onNo = { buyConfirmOpen = false },
            )
        } else if (target is MoveTarget.Rented) {
// A rented server is wiped first, so say so before the button.
            val name = hub.rentedName(target) ?: "The server"
            NoteLine(
                "$name is erased and encrypted. Everything on it is lost.",
                tone = Lp.amber, icon = LpIcons.Alert,
            )
            // The erase button uses the danger style and needs a check result with no move
            // running. Like Buy, it only opens a confirm sheet.
            PillButton(
                "Erase it and move", LpIcons.BothWays, { eraseConfirmOpen = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER,
                enabled = check != null && !hub.running,
            )
            // The sheet repeats the erase warning and is marked as dangerous. Only its yes button
            // calls hub.start(true).
            if (eraseConfirmOpen) ConfirmSheet(
                title = "Erase $name?",
                line = "$name is erased and encrypted. Everything on it is lost. " +
                    "The move starts when you say yes.",
                yes = "Yes, erase it", no = "Not yet", danger = true,
                icon = LpIcons.Alert,
                onYes = {
                    eraseConfirmOpen = false
                    hub.start(true)
                },
                onNo = { eraseConfirmOpen = false },
            )
        } else {
// Moving to a server already owned takes one tap.
            PillButton(
                "Move", LpIcons.BothWays, { hub.start(false) },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = check != null, working = hub.running,
            )
        }
    }
}

/**
 * One fact row of the ready page: a step mark beside a semi-bold title, with the
 * detail line below it when that line is not blank.
 */
@Composable
private fun MoveFact(tone: MoveTone, title: String, line: String) {
    // Used both for the check facts and for the per-app rows after a move. The hand-change DNS
    // rows pass an empty line, which the blank test below hides.
    EntryBox(highlighted = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StepMark(tone)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong, fontWeight = FontWeight.SemiBold,
                    ),
                )
                if (line.isNotBlank()) {
                    Text(
                        line, color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A round step mark filled with the tone's color. Red, amber and green show an icon;
 * otherwise the step number is shown, or a muted check when there is no number.
 * `busy` draws a LoadingDot instead.
 */
@Composable
fun StepMark(tone: MoveTone, number: Int? = null, busy: Boolean = false) {
    // The fill comes from the tone, and the icon ink is worked out from that fill and the current
    // palette so that it stays readable on it.
    val toneC = toneColor(tone)
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .iconBoxFill(toneC, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The order of checks decides what shows. busy wins over everything, then red, amber and
        // green always show their icon. A number is therefore drawn only for the grey tone:
        // StepMark(GREY, 2) shows "2", while StepMark(GREEN, 2) shows the check icon.
        when {
            busy -> LoadingDot(size = 18.dp)
            tone == MoveTone.RED -> Icon(LpIcons.warn, "Stopped", tint = chipInk(toneC, Look.palette),
                modifier = Modifier.size(16.dp))
            tone == MoveTone.AMBER -> Icon(LpIcons.alert, "Look at", tint = chipInk(toneC, Look.palette),
                modifier = Modifier.size(16.dp))
            tone == MoveTone.GREEN -> Icon(LpIcons.check, "Done", tint = chipInk(toneC, Look.palette),
                modifier = Modifier.size(16.dp))
            number != null -> Text(
                "$number", color = Lp.muted, style = chipText(13.sp, FontWeight.Bold),
            )
            else -> Icon(
                LpIcons.check, null, tint = Lp.muted, modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * The page for a move on record. It shows the process cards, a stop card with retry and retreat
 * when the move failed, and results and follow-up actions when it is done. Any hub message goes at
 * the end.
 */
@Composable
private fun MovingPage(scope: ColumnScope, controller: Controller, server: Server, move: ServerMove) {
    val hub = controller.serverMove
    val running = hub.running && move.state == "running"
    // Holds whether the remove-old dialog is open. It is shared with MoveDoneActions, which sets
    // it, and with the dialog below, which clears it.
    val confirmRemoveOld = remember { mutableStateOf(false) }

    Column(
        with(scope) { Modifier.weight(1f) }
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        ProcessCards(c = controller, m = move)

        if (move.state == "failed") {
            // A failStep of zero or below is shown as step 1, so the title never reads "step 0".
            StatusCard(
                tone = Tone.BAD,
                title = "Stopped at step ${move.failStep.coerceAtLeast(1)}",
                icon = LpIcons.warn,
                line = "Nothing is lost. Try again carries on from this step. " +
                    "Move back starts ${move.oldName.ifBlank { move.name }}'s apps again and " +
                    "puts everything where it was.",
            ) {
                // What went wrong, above the way on.
                NoteLine(move.failText.ifBlank { "Something went wrong." }, Lp.red, LpIcons.warn)
                // Try again shows busy while the hub is running. The second button's label and its
                // action both come from oldMayBeStopped, so the button always does what it says.
                // It is disabled while the hub is running.
                ButtonRow(buttons = listOf(
                    Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) {
                        hub.tryAgain(move.id)
                    }.busy(hub.running),
                    Btn(
                        if (hub.oldMayBeStopped(move)) "Move back" else "Cancel the move",
                        LpIcons.arrowLeft, PillStyle.OUTLINED, !hub.running,
                    ) {
                        if (hub.oldMayBeStopped(move)) hub.moveBack(move.id) else hub.cancel(move.id)
                    },
                ))
            }
        }

        if (move.state == "done") {
            // The per-app results card appears only when the hub has rows. Its subtitle uses the
            // hub's count of unfinished items, for example "2 things to finish".
            if (hub.rows.isNotEmpty()) {
                LpCard {
                    CardTitle(
                        icon = LpIcons.checkCircle,
                        title = "Every app checked",
                        subtitle = if (hub.toFinish == 0) "All fine"
                            else plural(hub.toFinish, "thing") + " to finish",
                    )
                    Column(
                        Modifier.padding(top = Dim.headerGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    ) {
                        for (row in hub.rows) {
                            MoveFact(tone = row.tone, title = row.title, line = row.detail)
                        }
                    }
                }
            }
            // Each DNS name that needs a hand change gets its own amber row with no detail line.
            if (move.dnsManual.isNotEmpty()) {
                LpCard {
                    CardTitle(
                        icon = LpIcons.globe,
                        title = "Change these by hand",
                        subtitle = "Their company is not linked",
                    )
                    Column(
                        Modifier.padding(top = Dim.headerGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    ) {
                        for (name in move.dnsManual) {
                            MoveFact(tone = MoveTone.AMBER, title = name, line = "")
                        }
                    }
                }
            }

            // The finishing actions are offered only for a done move, after the result cards.
            PageBlock(topPad = true) {
                MoveDoneActions(hub, move, confirmRemoveOld)
            }
        }

        // Errors on this page are drawn in red, below everything else on it.
        hub.message.takeIf { it.isNotBlank() }?.let { message ->
            NoteLine(message, Lp.red, LpIcons.warn)
        }
    }

    // The dialog falls back to the move's name when the old server can no longer be found. On
    // confirm, it removes the old server if its id is known, drops the move record and closes
    // itself.
    if (confirmRemoveOld.value) {
        val old = controller.servers.firstOrNull { it.id == hub.oldIdOf(move) }
        ConfirmDialog(
            title = "Remove ${old?.name ?: move.name}?",
            message = "Remove ${old?.name ?: move.name} from ${Brand.name}? The server itself is not touched. You can add it again later.",
            confirmLabel = "Remove",
            onConfirm = {
                hub.oldIdOf(move)?.let { controller.removeServer(it) }
                hub.discard(move.id)
                confirmRemoveOld.value = false
            },
            onDismiss = { confirmRemoveOld.value = false },
        )
    }
}

// Shown once a move has finished; closing it marks the move as seen.
@Composable
private fun MovedSheet(controller: Controller, move: ServerMove) {
    // The same close action is used for dismissing the sheet and for the Carry on button. It turns
    // celebrate off and records this move in shownDone, so MoveScreen keeps showing the finished
    // move.
    val hub = controller.serverMove
    // Remembered per hub and move, so the lambda is not rebuilt on every recomposition.
    val close = remember(hub, move) {
        {
            hub.celebrate = false
            hub.shownDone = move.id
        }
    }
    LpSheet(
        "${move.name} is moved",
        "Nice one!",
        close,
        icon = LpIcons.CheckCircle,
    ) {
        // The summary line comes from the hub. The keep date under it is formatted by moveDate,
        // for example "1 Jan".
        Fact(hub.movedWords(), LpIcons.CheckCircle, Lp.green)
        Fact(
            "The old server is kept until ${moveDate(move.keptUntil)}, in case you want to move back",
            LpIcons.Clock,
        )
        PillButton("Carry on", LpIcons.Check, close, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/**
 * Move card on a server's page: the old server kept after a move, a server
 * no longer needed after moving back, or an entry to start a move.
 */
@Composable
internal fun MoveRowOnServer(c: Controller, s: Server) {
    // Three cases are checked in order, and the first that applies draws its card and returns.
    // First, this server is an old server kept after a move. Second, a move back left it as the
    // unneeded target. Otherwise, an entry card to start a move is shown.
    val hub = c.serverMove
    val kept = hub.keptOld(s.id)
    // A single confirm flag is shared by the two delete dialogs. Only one of them can be drawn in
    // any call, because each case returns.
    val confirmDelete = remember { mutableStateOf(false) }
    if (kept != null) {
        LpCard {
            CardTitle(LpIcons.bothWays, "Kept after a move", "Until ${moveDate(kept.keptUntil)}")
            Column(Modifier.padding(top = Dim.headerGap)) {
                ButtonRow(listOf(
                    Btn("Move back", LpIcons.arrowLeft, PillStyle.PRIMARY) {
                        // Move back starts the return and marks the move as shown, so that
                        // MoveScreen still matches it. It then opens the move screen for the
                        // move's aId, the server the move came from.
                        hub.moveBack(kept.id)
                        hub.setShownDone(kept.id)
                        c.screen = Screen.MoveServer(kept.aId)
                    },
                    Btn("Delete now", LpIcons.trash, PillStyle.DANGER) {
                        confirmDelete.value = true
                    },
                ))
            }
        }
        if (confirmDelete.value) {
            ConfirmDialog(
                title = "Remove ${s.name}?",
                body = "Remove ${s.name} from ${Brand.name}? The server itself is not touched. " +
                    "You can add it again later.",
                confirmLabel = "Remove",
                onConfirm = { removeKept(hub, kept, c, confirmDelete) },
                onDismiss = { confirmDelete.value = false },
            )
        }
        // Errors from the kept-server actions show right under its card.
        hub.message.ifBlank { null }?.let { NoteLine(it, color = Lp.red, icon = LpIcons.warn) }
        return
    }
    // The newest move that was moved back and whose bId is this server. Deleting here removes that
    // target through deleteNew.
    val moved = hub.moves.lastOrNull { it.state == "back" && it.bId == s.id }
    if (moved != null) {
        LpCard {
            CardTitle(LpIcons.bothWays, "Moved back", "This server is not needed any more")
            Column(Modifier.padding(top = Dim.headerGap)) {
                PillButton("Delete this server", LpIcons.trash, onClick = { confirmDelete.value = true },
                    style = PillStyle.DANGER, modifier = Modifier.fillMaxWidth())
            }
        }
        if (confirmDelete.value) {
            ConfirmDialog(
                title = "Remove ${s.name}?",
                body = "Remove ${s.name} from ${Brand.name}? The server itself is not touched. " +
                    "You can add it again later.",
                confirmLabel = "Remove",
                onConfirm = { removeMoved(hub, moved, confirmDelete) },
                onDismiss = { confirmDelete.value = false },
            )
        }
        return
    }
    // The entry card is skipped when this server already has the active move, or when the hub says
    // it cannot be moved.
    val running = hub.active()?.takeIf { it.aId == s.id }
    if (running != null || !hub.canMove(s)) return
    LpCard {
        EntryBox(
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
                if (running != null) {
                    c.screen = Screen.MoveServer(s.id)
                } else {
                    // A tap hands the server to hub.open, which sets up the move flow for it.
                    hub.open(s)
                }
            },
            highlight = false,
        ) {
            // While running is null, the text falls back to the start prompt. When a running move
            // is given, the step is capped at 3, so a stage of 5 still reads "step 3 of 3".
            Text(
                text = running?.let { "Move in progress, step ${minOf(it.stage + 1, 3)} of 3" }
                    ?: "Move this service to another server",
                color = Lp.fgSec, fontSize = FontSize.caption,
            )
            Icon(LpIcons.arrowRight, null, tint = Lp.fgTertiary, modifier = Modifier.size(Dim.chevSize))
        }
    }
}

private fun rowFlagOf(state: MutableState<Boolean>): Boolean = state.value
private fun setRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Closes the confirm flag first, then asks the hub to delete the old server without removing it at
 * once, and returns to the previous screen.
 */
private fun onDeleteOldClicked(
    hub: ServerMoveHub,
    move: ServerMove,
    controller: Controller,
    deletingOld: MutableState<Boolean>,
) {
    setRowFlag(deletingOld, false)
    hub.deleteOld(move.id, removeNow = false)
    controller.goBack()
}

/**
 * Closes the confirm flag, then asks the hub to delete the new server of this move.
 */
private fun onDeleteNewClicked(
    hub: ServerMoveHub,
    move: ServerMove,
    deletingNew: MutableState<Boolean>,
) {
    setRowFlag(deletingNew, false)
    hub.deleteNew(move.id)
}

/**
 * True only when no rented option is listed, so the "+" pill and the rented list never show
 * together.
 */
fun addRentShown(rentedListed: Int): Boolean = rentedListed == 0

/** The detail under "Everything moves, by itself": what moves and what the wait is. */
@Composable
private fun everythingMovesDetail(hub: ServerMoveHub) {
    // The minutes and the offline part come from the same estimate as the ready page. The number
    // of days kept comes from hub.keepDays.
    val (minutes, offline) = hub.estimate()
    Text("The apps and their files, the people and their devices, the VPN and the web addresses all " +
        "move to the new server. It takes about $minutes minutes; for about $offline of them the apps " +
        "don't answer. The old server is kept for ${hub.keepDays} days, so you can move back.",
        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
}

/** The detail under "One of your servers": which of them can take the move. */
@Composable
private fun serverPickHint(server: Server) {
    // Plain hint text with no state; only the server's name is filled in.
    Text("Servers that run ZalvoTix, answer now and aren't shared with you can take ${server.name}'s apps. " +
        "One that already runs apps keeps them, so it is shown but can't be picked.",
        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
}

/** The way on from a finished move: back to the old server, or the old server removed. */
@Composable
private fun MoveDoneActions(hub: ServerMoveHub, move: ServerMove, confirmRemoveOld: MutableState<Boolean>) {
    // Both buttons are disabled while the hub is running. Remove only opens the confirm dialog
    // that MovingPage draws, while Move back acts at once.
    ButtonRow(listOf(
        Btn("Move back", LpIcons.arrowLeft, PillStyle.OUTLINED, !hub.running) { hub.moveBack(move.id) },
        Btn("Remove the old server", LpIcons.trash, PillStyle.DANGER, !hub.running) { confirmRemoveOld.value = true },
    ))
}

/** The old server kept after a move leaves the app, and the move's record goes with it. */
private fun removeKept(hub: ServerMoveHub, kept: ServerMove, c: Controller, confirmDelete: MutableState<Boolean>) {
    // The dialog flag is cleared before the hub calls, so it closes even if a call below fails.
    confirmDelete.value = false
    hub.oldIdOf(kept)?.let { c.removeServer(it) }
    // The record is discarded after the server is removed, because oldIdOf reads the server id
    // from the record.
    hub.discard(kept.id)
}

/** The server moved back from leaves the app, and the move's record goes with it. */
private fun removeMoved(hub: ServerMoveHub, moved: ServerMove, confirmDelete: MutableState<Boolean>) {
    // Closes the dialog first, then hands the move's id to deleteNew, which acts on the server
    // moved back from.
    confirmDelete.value = false
    hub.deleteNew(moved.id)
}

/** The data centre of a new server's pick. */
private val MovePick.dc: String get() = placeCode

/** Data centres by their code. */
private object Dcs {
    /**
     * The label is the code upper-cased, for example "abc1" gives "ABC1". region searches every
     * company's plans lazily and stops at the first place whose code matches, giving "City,
     * Country".
     */
    fun label(dc: String): String = dc.uppercase()
    /** Where [dc] is, as its plans' places name it; blank when no plan lists it. */
    fun region(hub: ServerMoveHub, dc: String): String = hub.companies.asSequence()
        .flatMap { it.plans }.flatMap { it.places }.firstOrNull { it.code == dc }
        ?.let { "${it.city}, ${it.country}" }.orEmpty()
}

/**
 * Size of the trailing arrow on the move entry card.
 */
private val Dim.chevSize: Dp get() = 18.dp

/** The sunken fill behind a log. */
private fun well(): Color = Skin.inset
