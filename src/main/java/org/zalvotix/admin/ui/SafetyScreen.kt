package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SafetyRow
import org.zalvotix.admin.safety.Finding
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeyRow
import org.zalvotix.admin.app.SafetyChecks
import org.zalvotix.admin.app.SafetyHub
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.safety.Level
import org.zalvotix.admin.safety.World

// ── Safety section of a server's page ───────────────────────────────
// The checks, key health, keys due for a refresh, and which companies
// the server depends on (server / domain / backups), with a "What if"
// picker that shows what one company stopping would mean.

@Composable
fun SafetySection(c: Controller, s: Server) {
    // Refresh the domains once when the section opens.
    androidx.compose.runtime.LaunchedEffect(Unit) { c.domains.refresh(force = false) }
    // Read so the section follows changes to secrets and settings.
    c.secretsRev
    c.settings
    // Re-run the pending checks when the server or the secrets change.
    androidx.compose.runtime.LaunchedEffect(s.id, c.secretsRev) {
        SafetyChecks.runPending(c, s)
    }
    val safety = c.safety
    val findings = safety.findings(s)
    val companies = safety.companies(s)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start) {
        SectionHeader(LpIcons.shield, "Safety check",
            "Access, backups and the companies ${s.name} relies on")
        ChecksCard(c, s)
        KeyHealthCard(c, s)
        // SSH keys come first, then VPN devices, e.g. "laptop (SSH key), phone (VPN key)".
        val due = c.settings.enrolled
            .filter { c.sshRefresh.due(it) }
            .map { "${it.name} (SSH key)" } +
            c.settings.vpnDevices
                .filter { c.keyRefresh.due(it) }
                .map { "${it.name} (VPN key)" }
        if (due.isNotEmpty()) NoteLine(
            "Due for a refresh: ${due.joinToString(", ")}. Refresh them on the SSH keys page and in People.",
            Lp.amber, LpIcons.key)
        val world = safety.world(s)
        // Every non-OK finding is listed and counted in the title, but only WARN findings
        // highlight the card. A finding at any other non-OK level shows without the highlight.
        val worst = findings.filter { it.level != Level.OK }
        // The card is highlighted when any finding is a warning.
        LpCard(highlight = findings.any { it.level == Level.WARN }) {
            CardTitle(LpIcons.compass, "Who holds what",
                if (worst.isEmpty()) null else NeedsCount.needWords(worst.size),
                trailing = { WhoHoldsSlot(companies) })
            // One row per business function, then every finding that
            // is not OK.
            domainsList(world).forEachIndexed { i, t ->
                EntryBox(first = i == 0) { TripleEntry(t) }
            }
            worst.forEach { f -> EntryBox { FindingEntry(f, c, s) } }
            WhatIfRows(safety, companies, s)
        }
    }
}

// ── The checks panel ─────────────────────────────────────────────────

/** The server's safety checks as a card of rows. Tapping a row that
 *  passed without being allowed opens its install step; any other row
 *  opens a view with what it checks, what is wrong and what the fix
 *  does. Hidden when the server has no checks. */
@Composable
private fun ChecksCard(controller: Controller, server: Server) {
    val ctx = controller.installer.ctxFor(server)
    val summary = SafetyChecks.of(controller, server)
    if (summary.rows.isEmpty()) return
    var detail by remember { mutableStateOf<String?>(null) }
    LpCard(highlight = summary.toLookAt > 0) {
        BoxWithConstraints(Modifier.fillMaxWidth()) { SafetyScreenChecksContent(summary, ctx)(this) }
        summary.rows.forEachIndexed { i, r ->
            EntryBox(first = i == 0, modifier = Modifier.clickable {
            // A check that passed without being allowed goes straight to its install step. Allowed
            // checks and failing checks open the detail instead.
            if (r.passed && !r.allowed)
                controller.installer.openStep(server, r.step.id)
            else
                detail = r.step.id
        }) { RowEntry(r) }
        }
    }
    // The open dialog is tracked by step id, not by row, so the row is looked up again on every
    // recomposition. If re-running the checks drops that step, chosen becomes null and the dialog
    // or sheet closes by itself.
    val chosen = summary.rows.firstOrNull { it.step.id == detail }
    if (chosen != null) {
        // An allowed check shows a short status with an undo; any
        // other one opens a sheet with the fix.
        if (chosen.allowed) LpDialog(chosen.step.title, { detail = null },
            confirm = { LpTextButton({ SafetyChecks.undo(ctx, chosen.step) ; detail = null }) {
                Text("Undo") } }) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                Fact(chosen.finding ?: "Fine by you", LpIcons.check, Lp.green)
                Fact("It counts as passed", LpIcons.check)
                Fact("If something new goes wrong with it, it will ask again", LpIcons.refresh)
            }
        } else LpSheet(chosen.step.title, null, { detail = null },
                   icon = stepIconOf(chosen.step.id)) {
            Column(modifier = Modifier.padding(horizontal = 20.dp),
                   verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                PageRow(LpIcons.search, "What it checks",
                    SafetyChecks.whatItChecks(chosen.step.id), TileTone.BLUE)
                PageRow(LpIcons.alert, "What is wrong",
                    SafetyChecks.whatIsWrong(chosen), TileTone.AMBER)
                PageRow(LpIcons.wrench, "What Fix it does",
                    SafetyChecks.whatFixDoes(chosen.step.id), TileTone.GREEN)
                // "This is fine for me" is only offered where
                // SafetyChecks allows it for this step and status.
                val acts = buildList {
                    add(Btn("Fix it", LpIcons.wrench, style = PillStyle.PRIMARY) {
                        detail = null; controller.installer.openStep(server, chosen.step.id) })
                    // Fix it is always offered. The allow button depends on both the step and its
                    // current status.
                    if (SafetyChecks.canAllow(chosen.step, chosen.status))
                        add(Btn("This is fine for me", LpIcons.check, style = PillStyle.POSITIVE) {
                            SafetyChecks.allow(ctx, chosen.step, chosen.status)
                            detail = null })
                }
                ButtonRow(acts)
            }
        }
    }
}

/** A rounded company chip: logo (none for "Home") and name, tinted
 *  when selected. */
@Composable
private fun CompanyChip(name: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Lp.cyanSoft else Skin.field)
            .border(1.dp, if (selected) Lp.cyan else Skin.fieldEdge, shape)
            .clickable(onClick = onClick)
            .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (name != "Home") {
            ProviderLogo(name, 22.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(name,
            color = if (selected) Lp.ink else Lp.ink.copy(alpha = 0.85f),
            fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

// ── Key health ───────────────────────────────────────────────────────

/** The keys this server can reach, each with a renew or check action,
 *  plus a warning for extra disk passwords nobody holds. Hidden when
 *  there are no keys. */
@Composable
private fun KeyHealthCard(c: Controller, s: Server) {
    val rows = c.keyHealth.rows(s)
    if (rows.isEmpty()) return
    val n = rows.count { it.renewWanted }
    LpCard(highlight = n > 0) {
        CardTitle(LpIcons.key, "Key health",
            when (n) {
                0 -> "All in good shape"
                1 -> "${s.name} · 1 to renew"
                else -> "${s.name} · $n to renew"
            },
            trailing = { Icon(LpIcons.shield, null, Modifier.size(20.dp), Lp.green) })
        rows.forEachIndexed { i, row ->
            // A disk key shows as busy while its renew run is going.
            val busy = row.kind == KeyRow.Kind.DISK && c.keyHealth.runs[s.id]?.running == true
            // onRenew is wired to both the Renew and the Check button. So a disk row opens its key
            // page whichever of the two is shown.
            ActionRowLike(
                first = i == 0,
                icon = when (row.kind) {
                    KeyRow.Kind.DISK -> LpIcons.key
                    KeyRow.Kind.MISSING -> LpIcons.warn
                    else -> LpIcons.shield
                },
                title = row.title,
                line = row.line,
                renew = row.renewWanted,
                busy = busy,
                canOpen = row.kind == KeyRow.Kind.DISK,
                onRenew = {
                    if (row.kind == KeyRow.Kind.MISSING) {
                        c.openSection(s, ServerSection.KEYS)
                    } else if (row.kind == KeyRow.Kind.DISK) {
                        c.keyHealth.open(s)
                    } else {
                        // The refresh runs in the controller's scope, so it is not cancelled when
                        // this card leaves the composition.
                        c.scope.launch { c.sshRefresh.refresh() }
                    }
                })
        }
        // A missing count and a count of zero both hide the warning.
        val extras = c.keyHealth.extrasFound[s.id]?.takeIf { it > 0 }
        if (extras != null) {
            ActionRow(LpIcons.warn,
                "${plural(extras, "extra password", "extra passwords")} on ${s.name}'s disks that nobody has",
                "Review and remove it on its own page", "Review", LpIcons.arrowRight,
                { c.keyHealth.open(s) }, tint = Lp.amber)
        }
    }
}

/** A key row: renew button when a renew is wanted, a check button when
 *  the key can be opened, else a green tick. */
@Composable
private fun ActionRowLike(
    first: Boolean,
    icon: ImageVector,
    title: String,
    line: String,
    renew: Boolean,
    busy: Boolean,
    canOpen: Boolean = false,
    onRenew: () -> Unit,
) {
    // The row tint turns orange only when a renew is wanted.
    SRow(icon, title, line, first, if (renew) Lp.orange else Lp.green) {
        if (renew) {
            PillButton("Renew", LpIcons.refresh, onRenew, Modifier, PillStyle.PRIMARY,
                compact = true, busy = busy, busyLabel = "Renewing…")
        } else if (canOpen) {
            PillButton("Check", LpIcons.search, onRenew, Modifier, PillStyle.OUTLINED,
                compact = true)
        } else {
            Icon(LpIcons.check, "Fine", Modifier.size(20.dp), Lp.green)
        }
    }
}

// ── Who holds what: the companies this server and its domain run on ──

/** The server, domain and backup functions with the companies behind
 *  them. A function with no known company is left out. */
private fun domainsList(world: World): List<Triple<String, ImageVector, List<String>>> {
    // Only the first server in the world fills the Server row. Later servers, backup ones
    // included, never appear there.
    val host = world.servers.firstOrNull()
    // Each domain is shown by its DNS company, falling back to its registrar. Domains with neither
    // are dropped, and repeats are merged, so two domains on the same DNS company give one name.
    val domains = world.domains.mapNotNull { it.dns ?: it.registrar }.distinct()
        .takeIf { it.isNotEmpty() }
    // Backups merge the storage companies with the companies of backup servers. Blank names are
    // dropped and repeats merged. An empty result becomes null, so listOfNotNull leaves the row
    // out.
    val storage = (world.storage + world.servers.filter { it.isBackup }.map { it.company })
        .filter { it.isNotBlank() }.distinct().takeIf { it.isNotEmpty() }
    // Rows always come in the order Server, Domain, Backups, skipping any that are null.
    return listOfNotNull(
        host?.let { Triple("Server", LpIcons.server, listOf(it.company)) },
        domains?.let { Triple("Domain", LpIcons.globe, it) },
        storage?.let { Triple("Backups", LpIcons.drive, it) })
}

/** How many companies the server relies on, beside the card's title. */
@Composable
private fun WhoHoldsSlot(companies: List<String>) {
    Text(plural(companies.size, "company", "companies"), color = Lp.muted, fontSize = 13.sp)
}

/** One finding: its level mark, title, text and fix, with a way to its settings page when it has one. */
@Composable
private fun FindingEntry(f: Finding, c: Controller, s: Server) = Row(verticalAlignment = Alignment.Top) {
    val tint = when (f.level) {
        Level.WARN -> Lp.amber
        Level.INFO -> Lp.cyan
        Level.OK -> Lp.green
    }
    Icon(if (f.level == Level.OK) LpIcons.check else LpIcons.warn, null, Modifier.size(20.dp), tint)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(f.title, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(f.text, color = Lp.ink, fontSize = 13.sp)
        f.fix?.let { Text(it, color = Lp.muted, fontSize = 13.sp) }
    }
    f.page?.let { page ->
        PillButton("Open", LpIcons.arrowRight, { c.go(Screen.SettingsPage(page)) }, Modifier, PillStyle.OUTLINED, compact = true)
    }
}

/** One check: its step's title and what it found, with a mark for passed, allowed or to look at. */
@Composable
private fun RowEntry(r: SafetyRow) = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(stepIconOf(r.step.id), null, Modifier.size(20.dp), Lp.ink)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(r.step.title, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            when {
                r.allowed -> "Fine by you"
                r.passed -> "In order"
                !r.checked -> "Not checked yet"
                else -> r.finding ?: "To look at"
            },
            color = if (r.toLookAt) Lp.amber else Lp.muted, fontSize = 13.sp,
        )
    }
    when {
        r.passed -> Icon(LpIcons.check, "Passed", Modifier.size(20.dp), Lp.green)
        r.toLookAt -> Icon(LpIcons.warn, "To look at", Modifier.size(20.dp), Lp.amber)
        else -> Icon(LpIcons.chevronRight, null, Modifier.size(20.dp), Lp.faint)
    }
}

/** The What-if picker's face: the company chosen, or an invitation to pick one. */
@Composable
private fun WhatIfLabel(given: String?) = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(LpIcons.help, null, Modifier.size(20.dp), Lp.cyan)
    Spacer(Modifier.width(12.dp))
    Text(given?.let { "What if $it stopped?" } ?: "What if a company stopped?",
        Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Icon(LpIcons.chevronDown, null, Modifier.size(20.dp), Lp.faint)
}

/** One outcome line: an icon in its tint, then the text. */
@Composable
private fun OutcomeLine(icon: ImageVector, tint: androidx.compose.ui.graphics.Color, text: String) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint)
        Spacer(Modifier.width(12.dp))
        Text(text, color = Lp.ink, fontSize = 13.sp)
    }

/** Something the server would lose. */
@Composable
private fun LoseEntry(text: String) = OutcomeLine(LpIcons.x, Lp.red, text)

/** Something the server would keep. */
@Composable
private fun KeepEntry(text: String) = OutcomeLine(LpIcons.check, Lp.green, text)

/** A plain sentence about the outcome. */
@Composable
private fun SentenceEntry(text: String) = OutcomeLine(LpIcons.info, Lp.muted, text)

/** One function row: its icon, its name and the companies behind it. */
@Composable
private fun TripleEntry(t: Triple<String, ImageVector, List<String>>) = Row(
    verticalAlignment = Alignment.CenterVertically) {
    Icon(t.second, null, Modifier.size(20.dp), Lp.ink)
    Spacer(Modifier.width(12.dp))
    Column {
        Text(t.first, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(t.third.joinToString(", "), color = Lp.ink, fontSize = 13.sp)
    }
}

// ── What happens if…: one company stopping ──────────────────────────

/** Owner picks one of the companies and the rows list what would be
 *  lost, what is kept, and plain sentences about it. Only the picker
 *  shows until a company is chosen. */
@Composable
private fun WhatIfRows(safety: SafetyHub, companies: List<String>, server: Server) {
    if (companies.isEmpty()) return
    // Keyed on the server id, so the picker starts closed again when another server is shown.
    var showPick by remember(server.id) { mutableStateOf(false) }
    // The chosen company is kept in the hub, not here, so it can outlive this server's page. It
    // counts only while it is among this server's companies; otherwise the section behaves as if
    // nothing was picked.
    val given = safety.whatIfCompany?.takeIf { it in companies }
    // Marked first so the What-if block begins its own group after the findings.
    EntryBox(first = true, modifier = Modifier.clickable(role = Role.DropdownList) { showPick = true }) {
        WhatIfLabel(given)
    }
    if (showPick) OptionSheet("If this company stopped", companies.map { c ->
        PickOption(c, c, LpIcons.server, lead = {
            ProviderLogo(c, 26.dp) })
    }, given ?: "", { showPick = false }) { c ->
        safety.whatIfCompany = c; showPick = false }
    given?.let { who -> safety.outcome(who, server).let { out ->
        out.lose.forEach { EntryBox { LoseEntry(it) } }
        out.keep.forEach { EntryBox { KeepEntry(it) } }
        out.sentences.forEach { EntryBox { SentenceEntry(it) } }
    } }
}
