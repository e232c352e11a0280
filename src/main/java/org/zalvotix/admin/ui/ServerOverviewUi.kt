/*
 * Builds the status summary shown on one server's overview page, and lays out the page itself.
 * statusLines reads the controller's cached status, sign-in mode, security findings, backup
 * document and installed-product answers for a server. It turns them into at most four StatusLine
 * entries, each with a mark and a list of chips; statusNeedsYou reduces those lines to one yes/no,
 * and RowChip draws a single chip. OverviewSection first starts StatusEffects, which polls while
 * the server is online, then draws the banner with ServerMenu, the link banner, the dashboard and
 * the sheets. The sheets open from a ChipRoute state that chip taps replace and sheet closes
 * reset.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhState
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.ServerDetails
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.linkHosting
import org.zalvotix.admin.health.SecurityView
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.SshMode

/**
 * Picks a tint from a usage percentage: null gives faint, 95 and up red, 85 to 94 amber, and
 * anything lower green. For example, 90 gives amber and 84 gives green.
 */
fun pctTint(pct: Int?): Color = when {
    pct == null -> Lp.faint
    pct >= 95 -> Lp.red
    pct >= 85 -> Lp.amber
    else -> Lp.green
}

/**
 * Missing readings count as 0, so they never cross a threshold. For example, disk 96, mem 88, cpu
 * null and unhealthy 2 give BAD with "The disk is almost full · 2 apps are not healthy". Memory at
 * 88 is not mentioned, because the 85% list is only built when nothing is overloaded.
 */
fun resourceLook(disk: Int?, mem: Int?, cpu: Int?, unhealthy: Int): Pair<StatusLine.Mark, String?> {
    // One mark, one headline, worst first.
    val overloaded = listOfNotNull(
        "The disk is almost full".takeIf { (disk ?: 0) >= 95 },
        "Memory is almost used up".takeIf { (mem ?: 0) >= 95 },
        "The processor is flat out".takeIf { (cpu ?: 0) >= 95 },
        if (unhealthy > 0) (if (unhealthy == 1) "1 app is not healthy" else "$unhealthy apps are not healthy") else null,
    )
    // Any 95% reading or any unhealthy app returns BAD here at once, so the 85% warnings are
    // dropped whenever one of these holds.
    if (overloaded.isNotEmpty()) return StatusLine.Mark.BAD to overloaded.joinToString(" · ")
    val stretched = listOfNotNull(
        "The disk is getting full".takeIf { (disk ?: 0) >= 85 },
        "Memory is getting full".takeIf { (mem ?: 0) >= 85 },
    )
    // Only disk and memory have an 85% tier, so CPU at 90 with everything else low yields NONE and
    // a null headline.
    return if (stretched.isNotEmpty()) StatusLine.Mark.LOOK to stretched.joinToString(" · ")
    else StatusLine.Mark.NONE to null
}

/**
 * The status lines of a server's overview: resources, security, backups and
 * software. Nothing is shown without SSH.
 */
fun statusLines(c: Controller, s: Server): List<StatusLine> {
    val out = mutableListOf<StatusLine>()
    // Without SSH the list stays empty, so statusNeedsYou answers false and no status line is
    // drawn.
    if (!c.hasSsh(s)) return out
    // A null paired counts as not pinned. This flag only gates the Software line further down.
    val pinned = s.paired?.isMember == true
    // ss is null until status for this id arrives. The Resources line needs it, but the Security
    // line can still appear without it.
    val ss = c.status[s.id]

    // Resources: one line, opening HEALTH.
    if (c.settings.statusChecks && ss != null) {
        // The worst disk's percentage drives both the mark and the disk chip, so one nearly full
        // volume is enough to mark the line.
        val (mark, headline) = resourceLook(ss.worstDisk?.pct, ss.memUsedPct, ss.cpuPct, ss.unhealthy)
        val words = listOfNotNull(
            ss.worstDisk?.let { "Disk ${it.pct}%" },
            ss.memUsedPct?.let { "memory $it%" },
            ss.cpuPct?.let { "CPU $it%" },
            ss.uptimeSec?.let { "up ${Fmt.span(it)}" },
        )
        // When all four readings are null, no Resources line is added, even though ss exists.
        if (words.isNotEmpty()) {
            // Only the first character is uppercased, so with no disk reading "memory 30% · CPU
            // 5%" becomes "Memory 30% · CPU 5%".
            val soFar = words.joinToString(" · ").replaceFirstChar { it.uppercase() }
            // The mark and why come from resourceLook, but the chips use their own tints: CPU is
            // red at 95 and up and green otherwise, never amber. Memory and disk use pctTint, and
            // the uptime chip turns amber when a restart is needed.
            out += StatusLine(
                title = "Resources", icon = LpIcons.activity,
                summary = soFar, mark = mark, section = ServerSection.HEALTH, why = headline,
                chips = listOfNotNull(
                    ss.uptimeSec?.let { StatusChip("Up ${Fmt.span(it)}", LpIcons.clock,
                        if (ss.restartNeeded) Lp.amber else Lp.green, unfilled = true,
                        label = "Up", value = Fmt.span(it)) },
                    ss.cpuPct?.let { StatusChip("CPU $it%", LpIcons.gear,
                        if (it >= 95) Lp.red else Lp.green, opens = ServerSection.HEALTH,
                        label = "CPU", value = "$it%") },
                    ss.memUsedPct?.let { StatusChip("Memory $it%", LpIcons.activity, pctTint(it),
                        opens = ServerSection.HEALTH, label = "Memory", value = "$it%") },
                    // The disk chip opens the disk map.
                    ss.worstDisk?.let { StatusChip("Disk ${it.pct}%", LpIcons.drive, pctTint(it.pct),
                        target = ChipTarget.DISK, label = "Disk", value = "${it.pct}%") },
                ),
            )
        }
    }

    // Security: one line with every finding chipped.
    val trust = c.backIn.shownMode(s)
    // The Security line appears when status exists. Without status it appears only when the
    // sign-in mode shows something other than NOT_TRIED or OK.
    if (c.settings.statusChecks && (ss != null || (trust != SshMode.NOT_TRIED && trust != SshMode.OK))) {
        val lp = ss?.lp
        // While this is true, the SSH failure chip is suppressed and an SSH "checking" chip may
        // show instead.
        val verifyGate = Gate.checking(c, s)
        // While a check is running no SSH failure is reported.
        val sshChip = if (verifyGate) null else when (trust) {
            // A locked key is not reported while sign-in waits on the vault. That case then falls
            // to the read-failure chip branch further down.
            SshMode.KEY_LOCKED -> if (c.signInWaitsVault(s.id)) null else "SSH key locked"
            SshMode.AUTH_FAILED -> "Login refused"
            SshMode.HOSTKEY -> "Server identity not trusted"
            else -> null
        }
        // This count raises the mark to LOOK and adds both a summary phrase and a chip.
        val safety = NeedsCount.safety(c, s)
        // These reasons raise the mark to at least LOOK, even when they add no words to the
        // summary, as with glanceLook.
        val attention = sshChip != null
            || glanceLook(c, s)
            || (ss?.restartNeeded == true)
            || osUpdateFailing(lp?.osUpdateResult)
            || (lp?.crowdsecInstalled == true && lp.crowdsecRunning != true)
        // The summary is built in this order: sign-in problem, blocker state, restart, safety
        // needs, then key-check progress.
        val parts = listOfNotNull(
            sshChip,
            if (lp?.crowdsecInstalled == true) {
                // When the blocker is running, " · N blocked" is appended only if the decision
                // count is above zero. A null or zero count leaves just the "on" text.
                if (lp.crowdsecRunning == true)
                    "CrowdSec on" + (lp.crowdsecDecisions?.takeIf { it > 0 }?.let { " · $it blocked" } ?: "")
                else "CrowdSec stopped"
            } else null,
            if (ss?.restartNeeded == true) "Restart needed" else null,
            safety.takeIf { it > 0 }?.let(NeedsCount::needWords),
            if (c.bank.findings(s) == null && sshChip == null)
                // A failed look must not say "Checking" forever.
                (if (c.bank.lookFailed[s.id] == true && !verifyGate) "Couldn't check keys" else "Checking keys…")
            else null,
        )
        // With no parts at all, the summary falls back to the all-clear text.
        out += StatusLine(
            title = "Security", icon = LpIcons.shield,
            summary = parts.joinToString(" · ").ifBlank { "Nothing needs attention" },
            mark = when {
                // A sign-in failure outranks everything else. GOOD needs parts to be empty, which
                // also means findings are present. NONE remains when parts exist but nothing
                // raises attention, for example only the running blocker or the key-check text.
                sshChip != null -> StatusLine.Mark.BAD
                attention || safety > 0 -> StatusLine.Mark.LOOK
                parts.isEmpty() -> StatusLine.Mark.GOOD
                else -> StatusLine.Mark.NONE
            },
            section = ServerSection.SAFETY,
            chips = listOfNotNull(
                sshChip?.let { StatusChip(it, LpIcons.warn, Lp.red, opens = ServerSection.SAFETY) },
                if (sshChip == null && trust != SshMode.OK) {
                    // A trailing " over SSH" is cut from the readFailure text so it reads after
                    // the "SSH · " prefix: "X over SSH" becomes "SSH · X".
                    val readMode = readFailure(c, s)?.removeSuffix(" over SSH")
                    when {
                        // The vault-waiting text gets a clock icon and a faint tint, while any
                        // other read failure gets a warning icon and amber. Both open the KEYS
                        // section.
                        readMode != null -> StatusChip(
                            "SSH · $readMode",
                            if (readMode == "waiting for LibreVault") LpIcons.clock else LpIcons.warn,
                            if (readMode == "waiting for LibreVault") Lp.faint else Lp.amber,
                            opens = ServerSection.KEYS,
                            label = "SSH", value = readMode.replaceFirstChar { it.uppercase() },
                        )
                        // With no read failure to show, a running check gives a muted checking
                        // chip. It has no opens target.
                        verifyGate -> StatusChip("SSH · checking…", LpIcons.clock, Lp.muted)
                        else -> null
                    }
                } else null,
                if (lp?.crowdsecInstalled == true) {
                    if (lp.crowdsecRunning == true)
                        // Both the running and the stopped chip target BLOCKED, so a tap reaches
                        // the block list either way.
                        StatusChip("CrowdSec on", LpIcons.shield, Lp.green, target = ChipTarget.BLOCKED,
                            label = "CrowdSec", value = "On")
                    else
                        StatusChip("CrowdSec stopped", LpIcons.shield, Lp.amber, target = ChipTarget.BLOCKED,
                            label = "CrowdSec", value = "Stopped")
                } else null,
                // Without a running CrowdSec the count comes from our own blocks.
                if (lp?.crowdsecInstalled == true && lp.crowdsecRunning == true) {
                    // A null decision count shows here as "0 blocked", while the summary above
                    // omits a zero count.
                    val n = lp.crowdsecDecisions ?: 0
                    StatusChip("$n blocked", LpIcons.lock, Lp.green,
                        target = ChipTarget.BLOCKED, label = "Blocked", value = "$n")
                } else if (c.blocks.canBlock(s)) {
                    // When the blocker is not running and blocks can be made, the count is the
                    // number of this app's own blocks. When neither holds, no blocked chip is
                    // added.
                    val mine = c.blocks.mineFor(s).size
                    StatusChip("$mine blocked", LpIcons.lock, Lp.green,
                        target = ChipTarget.BLOCKED, label = "Blocked", value = "$mine")
                } else null,
                if (ss?.restartNeeded == true) StatusChip("Restart needed", LpIcons.refresh, Lp.amber, unfilled = true) else null,
                if (osUpdateFailing(lp?.osUpdateResult))
                    StatusChip("Automatic updates failing", LpIcons.warn, Lp.amber,
                        opens = ServerSection.SAFETY)
                else null,
                c.security.doc(s)?.takeIf { it.changes > 0 }
                    ?.let { StatusChip(SecurityView.changeWords(it), LpIcons.alert, Lp.amber, opens = ServerSection.HEALTH) },
                when {
                    // Outstanding safety items take the place of the pass chip. The pass chip
                    // needs findings and no sign-in failure.
                    safety > 0 -> StatusChip(NeedsCount.needWords(safety), LpIcons.alert, Lp.amber, opens = ServerSection.SAFETY)
                    sshChip == null && c.bank.findings(s) != null ->
                        StatusChip("Checks passed", LpIcons.checkCircle, Lp.green, opens = ServerSection.SAFETY)
                    else -> null
                },
                // Before the first look there is neither a finding nor a pass.
                if (c.bank.findings(s) == null && sshChip == null)
                    StatusChip(
                        if (c.bank.lookFailed[s.id] == true && !verifyGate) "Couldn't check keys"
                        else "Checking keys…", LpIcons.key, Lp.faint,
                        opens = ServerSection.KEYS)
                else null,
            ),
        )
    }

    // Backups: ours, and the off-site copy if it lands on another server. A
    // backup server is not shown to itself.
    val isSource = c.backupServers.isBackupServer(s)
    // A server that isBackupServer reports as a backup server gets no Backups line at all.
    if (!isSource) {
        // BackupLine.of works from the health document and the current time. A null result means
        // there is no backup state to show.
        val bu = BackupLine.of(c.health.doc(s), c.p.now())
        // source is a pair whose first element is another server. Its id goes into toServer, so
        // the off-site chip can jump there.
        val source = c.backupServers.sourceFor(s)
        val offsite = source?.let {
            StatusChip("Off-site · ${it.first.name}", LpIcons.cloud, Lp.green, label = "Off-site", value = it.first.name, toServer = it.first.id)
        }
        if (bu != null) {
            // FAILED maps to BAD and NONE_YET to LOOK; every other state counts as GOOD. The icon
            // and tint below follow the same three-way split.
            val mark = when (bu.state) {
                BackupLine.State.FAILED -> StatusLine.Mark.BAD
                BackupLine.State.NONE_YET -> StatusLine.Mark.LOOK
                else -> StatusLine.Mark.GOOD
            }
            out += StatusLine(
                title = "Backups", icon = LpIcons.drive,
                summary = bu.text + (source?.let { " · off-site on ${it.first.name}" } ?: ""),
                mark = mark, section = ServerSection.BACKUPS,
                chips = listOfNotNull(
                    StatusChip(
                        bu.text,
                        when (bu.state) {
                            // The icon follows the state: warning for FAILED, clock for NONE_YET,
                            // and a check for the rest.
                            BackupLine.State.FAILED -> LpIcons.warn
                            BackupLine.State.NONE_YET -> LpIcons.clock
                            else -> LpIcons.check
                        },
                        when (bu.state) {
                            BackupLine.State.FAILED -> Lp.red
                            BackupLine.State.NONE_YET -> Lp.amber
                            else -> Lp.green
                        }, opens = ServerSection.BACKUPS),
                    offsite,
                ),
            )
        } else if (source != null) {
            // With no backup state of its own but an off-site copy, the line is GOOD and carries
            // only the off-site chip.
            out += StatusLine(
                "Backups", LpIcons.drive, "Off-site on ${source.first.name}",
                StatusLine.Mark.GOOD, section = ServerSection.BACKUPS, chips = listOfNotNull(offsite),
            )
        }
    }

    // Software: what is installed and what more is available. Not shown for
    // a paired member server.
    if (!pinned && sectionShown(c, s, ServerSection.ADD)) {
        // Roles.has is compared against true, false and null: true means installed, false means
        // absent, and null means not yet known.
        val all = Product.values().map { it to Roles.has(s, it) }
        val onServer = all.filter { it.second == true }.map { it.first.title }
        // An unknown answer counts as not installed here. So while the base product is unknown,
        // only that product can count towards the "more available" total.
        val hasPortal = Roles.has(s, Product.ZALVOTIX)
        // ZalvoTix itself always counts; the others only once ZalvoTix is on.
        val left = all.count { (pr, has) -> has == false && (pr == Product.ZALVOTIX || hasPortal == true) }
        // Before the answer arrives this is unknown, not empty.
        val pending = all.any { it.second == null }
        // The text reads "unknown" only when some answer is missing and nothing is confirmed
        // installed. Once any product is confirmed, the partial answer is shown as it stands.
        val unknown = pending && onServer.isEmpty()
        // If appsGaveUp is set for this id, the failure text replaces the checking text, so the
        // line does not claim to be checking forever.
        val soFar = if (unknown) {
            if (c.appsGaveUp[s.id] == true) "Couldn't check what is installed" else "Checking what is installed…"
        } else listOfNotNull(
            if (onServer.isEmpty()) "Nothing installed yet" else "${onServer.joinToString(", ")} installed",
            left.takeIf { it > 0 }?.let { "$it more available" },
        ).joinToString(" · ")
        // The paired version is attached only to the chip of the base product's title. Every other
        // installed product shows "Installed" as its value.
        val version = s.paired?.version
        out += StatusLine(
            "Software", LpIcons.grid, soFar, StatusLine.Mark.NONE,
            section = ServerSection.ADD,
            chips = onServer.map { t ->
                val vTag = version?.takeIf { t == Product.ZALVOTIX.title }
                // For example, with a version "2.1" the base product's chip reads its title
                // followed by " 2.1".
                StatusChip("${if (vTag != null) "$t $vTag" else t}", null, Lp.green,
                    opens = ServerSection.ADD, label = t, value = vTag ?: "Installed")
            } + listOfNotNull(
                if (s.paired?.updateAvailable == true)
                    if (NeedsCount.automaticUpdates(c, s))
                        StatusChip("Updates automatic", LpIcons.update, Lp.green, label = "Updates", value = "Automatic")
                    else
                        StatusChip("Update available", LpIcons.update, Lp.amber, label = "Update", value = "Available")
                else null,
                left.takeIf { it > 0 }?.let {
                    // The label and value are split here so that a layout showing the pair reads
                    // "Add to server" and "N more available".
                    StatusChip("$it more available", LpIcons.plus, Lp.green, opens = ServerSection.ADD, label = "Add to server", value = "$it more available")
                },
                if (onServer.isEmpty() && pending) StatusChip(soFar, null, Lp.faint, opens = ServerSection.ADD) else null,
            ),
        )
    }
    // The lines always come in this order: Resources, Security, Backups, Software. Any of them may
    // be missing.
    return out
}

/** Whether any status line is marked bad or look, or carries a chip ranked 1 or lower. */
fun statusNeedsYou(c: Controller, s: Server): Boolean =
    statusLines(c, s).any { l ->
        l.mark == StatusLine.Mark.BAD || l.mark == StatusLine.Mark.LOOK ||
            l.chips.any { chipRank(it.tint) <= 1 }
    }

/**
 * The effect is keyed on the server id and reach, so a change in reach cancels a running loop and
 * starts the check again.
 */
@Composable
fun StatusEffects(c: Controller, s: Server) {
    val reach = c.reach[s.id]
    // While the server is online, look every minute until its key facts are known.
    LaunchedEffect(s.id, reach) {
        // The effect does nothing unless the server is online, has SSH and status checks are on.
        // statusChecks is read only when the effect starts.
        if (reach != Reach.ONLINE || !c.hasSsh(s) || !c.settings.statusChecks) return@LaunchedEffect
        // keyFacts is read again before each pass, so the loop ends on the first minute after the
        // facts arrive. Each pass asks for a look, then waits 60 000 ms.
        while (c.settings.keyFacts[s.id] == null) { c.bank.ensureLook(s); delay(60_000) }
    }
}

/** Whether [sec] has a place on [s]'s page: software is only added over SSH, and the hosting
 *  page needs a hosting company on record. */
internal fun sectionShown(c: Controller, s: Server, sec: ServerSection): Boolean = when (sec) {
    // Software can only be added over SSH, so the ADD section follows hasSsh.
    ServerSection.ADD -> c.hasSsh(s)
    // The hosting page needs a company on record. Every other section is always shown.
    ServerSection.HOSTING -> c.hostingOf(s).company != null
    else -> true
}

/**
 * One chip of a status line: a dashed "+" chip when quiet, a label with a copy
 * button when it carries text to copy, and a plain meta chip otherwise.
 */
@Composable
fun RowChip(ch: StatusChip, click: (() -> Unit)?) {
    // Every chip reports its size, keyed on its text.
    val onPlaced = remember(ch) { { it: IntSize -> TileProbe.seen("chip:${ch.text}", it.width, it.height) } }
    // All three chip forms attach this modifier, so the size probe sees every chip under the key
    // "chip:" plus its text.
    val m = Modifier.onSizeChanged(onPlaced)
    // A quiet chip always uses cyan with a plus icon, and ignores the chip's own tint and icon. It
    // is only clickable when click is non-null.
    if (ch.quiet) {
        Row(
            modifier = m
                .height(chipHeight)
                .clip(RoundedCornerShape(50))
                .then(if (click != null) Modifier.clickable(onClickLabel = ch.text, role = Role.Button, onClick = click) else Modifier)
                // Dashed outline instead of a fill.
                .drawBehind {
                    // The dash is 8 px drawn and 6 px skipped. A corner radius equal to the chip
                    // height gives fully round ends.
                    drawRoundRect(
                        color = Lp.cyan.copy(alpha = .5f),
                        cornerRadius = CornerRadius(chipHeight.toPx()),
                        style = Stroke(width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
                    )
                }
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.plus, null, Modifier.size(13.dp), Lp.cyan)
            Spacer(Modifier.width(5.dp))
            OneLine(ch.text, LocalTextStyle.current.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold), Lp.cyan)
        }
        // Returning here keeps a quiet chip from also being drawn as a copy chip or a meta chip.
        return
    }
    // The clipboard receives the copy string, not the chip's label.
    ch.copy?.let {
        // Label and copy button side by side, each with its own tap.
        val clip = LocalClipboardManager.current
        // If no controller is provided, copying still works but shows no confirmation.
        val msg = LocalController.current
        Row(m.height(chipHeight).chipFill(ch.tint), verticalAlignment = Alignment.CenterVertically) {
            // The label half stays clickable even when click is null. A tap then does nothing.
            Row(Modifier.fillMaxHeight()
                    .clickable(onClickLabel = "Open ${ch.text}", role = Role.Button) { click?.invoke() }
                    .padding(start = 9.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                if (ch.icon != null) {
                    Icon(ch.icon, null, Modifier.size(13.dp), ch.tint)
                    Spacer(Modifier.width(5.dp))
                }
                OneLine(ch.text, chipText(12.sp, FontWeight.SemiBold), ch.tint, Modifier.chipLift())
            }
            Box(Modifier.fillMaxHeight()
                    .clickable(onClickLabel = "Copy", role = Role.Button) {
                        // The copy string is set as plain annotated text with no styling.
                        clip.setText(AnnotatedString(it))
                        msg?.say("Copied.")
                    }
                    .padding(start = 4.dp, end = 9.dp),
                contentAlignment = Alignment.Center) {
                Icon(LpIcons.copy, "Copy", Modifier.size(13.dp), ch.tint)
            }
        }
        return
    }
    // Chips that are neither quiet nor copyable become a MetaChip. It gets the size-probe modifier
    // through this Box.
    Box(m) {
        MetaChip(ch.text, ch.icon, ch.tint, onClick = click)
    }
}

/** The ⋯ button of a server, opening a sheet of actions for it. */
@Composable
fun ServerMenu(c: Controller, s: Server, forceOpen: Boolean = false, askRemove: () -> Unit) {
    // forceOpen only sets the first value. A later change of the argument does not reopen the
    // sheet, because remember has no key.
    var openIt by remember { mutableStateOf(forceOpen) }
    Box(Modifier) {
        val shape = RoundedCornerShape(12.dp)
        // Never smaller than the minimum touch size.
        Box(Modifier.size(maxOf(40.dp, minTouch)).iconBoxFill(Lp.cyan, shape).focusRing(shape)
                .clickable(onClickLabel = "More for this server", role = Role.Button) { openIt = true },
            contentAlignment = Alignment.Center) { Icon(LpIcons.moreH, "More for ${s.name}", Modifier.size(22.dp), Lp.cyan) }
        // Items that fail their condition become null, through if/else or takeIf, and
        // listOfNotNull drops them.
        if (openIt) OptionsSheet(s.name, "More for this server", listOfNotNull(
            MenuItem(LpIcons.notes, "Rename", "Change its name everywhere") {
                // Any pending rename plan is cleared before the rename screen opens.
                c.sshNames.plan = null
                c.screen = Screen.Rename(s.id)
            },
            if (c.hasSsh(s) || s.paired != null) MenuItem(LpIcons.sliders, "Edit layout",
                "Move the blocks of this page and pick how each shows") {
                // Editing is marked for this server before the overview opens, which is where
                // DashEditBar appears.
                c.dashEditing = s.id; c.openSection(s, ServerSection.OVERVIEW)
            } else null,
            if (sectionShown(c, s, ServerSection.HOSTING))
                MenuItem(LpIcons.cloud, "Hosting company", "Who hosts it") { c.openSection(s, ServerSection.HOSTING) }
            else null,
            MenuItem(LpIcons.bothWays, "Move this server",
                "To a new server, or one you have") { c.serverMove.open(s) }
                .takeIf { c.serverMove.canMove(s) || c.serverMove.active()?.aId == s.id },
            MenuItem(LpIcons.update, "Update now", "Updates install by themselves; see what is waiting") {
                // This item is offered only when the server has SSH, is online and installs
                // updates automatically.
                c.updateAll.ask(s)
            }.takeIf { c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE && NeedsCount.automaticUpdates(c, s) },
            MenuItem(LpIcons.update, "Update ZalvoTix and all apps", "Runs the updates on this server") {
                // This item needs runsZalvoTix to be exactly true, plus SSH and an online server.
                c.updateZalvoTix(s)
            }.takeIf { s.runsZalvoTix == true && c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE },
            MenuItem(LpIcons.trash, "Remove from this app", "Asks first. The server itself is not touched",
                danger = true) { askRemove() },
        ), close = { openIt = false })
    }
}

/**
 * Whether the OVH link is still needed for this server. Without a usable key,
 * or while it is being checked, nothing is offered.
 */
fun ovhLinkNeeded(c: Controller, s: Server, serverLinked: Boolean): Boolean =
    if (c.ovh.isOvh(s)) c.ovh.linkNeeded
    else when (c.ovh.state) {
        // While no usable key is known, the key is being checked or the service is unreachable,
        // nothing is offered. In any other state the link is needed until the server is linked.
        OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED,
        OvhState.KEY_ELSEWHERE, OvhState.CHECKING,
        OvhState.UNREACHABLE -> false
        else -> !serverLinked
    }

/** Does this server's host offer a link that is not saved yet. */
fun linkNeeded(c: Controller, s: Server): Boolean {
    // With no company, or a company without an id, no link is needed.
    val h = c.hostingOf(s)
    val id = h.company?.id ?: return false
    // The "ovh" id goes through its own check. Any other id needs CompanyLinks.canLink and a link
    // that is not yet saved.
    return if (id == "ovh") ovhLinkNeeded(c, s, h.linked)
        else CompanyLinks.canLink(id) && !h.linked
}

/**
 * Asks to link the hosting company's account. Dismissing it hides it for
 * this server.
 */
@Composable
fun LinkCompanyBanner(c: Controller, s: Server) {
    // Once a banner is dismissed, it stays hidden for that server id, even if a link is still
    // needed.
    if (s.id in c.settings.linkBannerOff) return
    if (!linkNeeded(c, s)) return
    val h = c.hostingOf(s)
    val company = h.company ?: return
    val id = company.id ?: return
    c.ovh.isOvh(s)
    val link: () -> Unit = { linkHosting(c, s) }
    Row(Modifier.fillMaxWidth().iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        ProviderLogo(id, 30.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Link your ${company.name} account", color = Lp.ink, maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Text("Restart, power and prices from here", color = Lp.muted, maxLines = 2,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // The Link button and a tap on the row below both run the same linkHosting call.
        PillButton("Link", null, link, Modifier, PillStyle.POSITIVE, compact = true)
        // Dismissing adds the id to linkBannerOff through a settings copy. The next composition
        // then returns at the first check.
        TouchIconButton({
            c.updateSettings(c.settings.copy(linkBannerOff = c.settings.linkBannerOff + s.id))
        }) { Icon(LpIcons.x, null, Modifier.size(16.dp), Lp.faint) }
    }
}

/**
 * The same offer as [LinkCompanyBanner] as a quiet card row, which cannot be
 * dismissed.
 */
@Composable
fun LinkCompanyRow(c: Controller, s: Server) {
    val h = c.hostingOf(s)
    val company = h.company ?: return
    val id = company.id ?: return
    c.ovh.isOvh(s)
    // This is the same test as linkNeeded, but without the dismissal check, so the row still shows
    // after the banner has been dismissed.
    if (if (id == "ovh") !ovhLinkNeeded(c, s, h.linked) else !CompanyLinks.canLink(id) || h.linked) return
    val link: () -> Unit = { linkHosting(c, s) }
    // The whole card is the tap target, with the company name in its click label.
    LpCard(Modifier.clip(RoundedCornerShape(16.dp))
        .clickable(onClickLabel = "Link ${company.name}", role = Role.Button, onClick = link)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(id, 30.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Link ${company.name}", color = Lp.ink, maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Text("Restart, power and prices from here · optional", color = Lp.faint, maxLines = 2,
                    style = MaterialTheme.typography.bodySmall)
            }
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }
    }
}

/**
 * A server's overview: its banner with the reach and the ⋯ menu, the hosting-link banner, and the
 * dashboard of its blocks. Chips route through [routeChip]; the add-device chooser and the blocks
 * sheets open here.
 */
@Composable
fun OverviewSection(
    c: Controller,
    s: Server,
    reach: Reach,
    target: Pair<String, Int>,
    reveal: BringIntoViewRequester,
    askRemove: () -> Unit,
) {
    // StatusEffects runs first, so polling starts as soon as the overview is shown.
    StatusEffects(c, s)
    ServerBanner(c, s, subtitle = target.first, onSubClick = { c.ssh(s) }) {
        // reachLook returns three values; only the text and the colour are used here.
        val (_, reachText, reachColor) = reachLook(reach)
        MetaChip(reachText, null, reachColor)
        ServerMenu(c, s, askRemove = askRemove)
    }
    LinkCompanyBanner(c, s)
    // The restart and unlock panels show only when they belong to this server.
    c.restartPanel?.takeIf { it.serverId == s.id }?.let { RestartCard(c, s, it) }
    c.unlockPanel?.takeIf { it.serverId == s.id }?.let { UnlockCard(c, s, it) }
    VaultJoinCard(c, s)
    BackInCard(c, s, askRemove)
    val facts = ThisServerFacts.of(c, s)
    // The route resets when the server id changes, so a sheet left open on one server does not
    // open on the next.
    var route by remember(s.id) { mutableStateOf(ChipRoute()) }
    // Each chip tap replaces the whole route with the result of routeChip, which gets this
    // server's address from facts.
    val blocks = dashBlocks(c, s, thisServerRows(facts)) { t -> route = routeChip(c, s, t, facts.address) }
    Dashboard(c, s, blocks, reveal, dashDragging = false)
    if (c.dashEditing == s.id) DashEditBar(c)
    ExtOverviewCards(c, s)
    QuickActionsCard(c, s)
    QuickDialogs(c, s)
    ServerUpdateSheet(c)
    VaultJoinAsk(c)
    // Each sheet closes by resetting the route to its default, which also closes any other
    // route-driven sheet.
    if (route.openInvite) AddDeviceChooser(c, s) { route = ChipRoute() }
    if (route.openApps) ServerAppsSheet(c, s, loginAppsFor(c, s).orEmpty(), usedAppsOf(c, s).orEmpty()) { route = ChipRoute() }
    if (route.openSystem) MoreDetailsSheet(c, s, ServerDetails.of(c, s)) { route = ChipRoute() }
    if (route.openLinks) ServerLinksSheet(c, s) { route = ChipRoute() }
    if (route.openNotes) ServerNoteSheet(c, s) { route = ChipRoute() }
    // The blocks sheets follow the controller's own fields rather than the route, so they can be
    // opened from outside this page.
    if (c.blocks.open == s.id) BlocksSheet(c, s)
    if (c.blocks.failedFor == s.id) FailedLoginsSheet(c, s)
    if (c.blocks.formFor == s.id) BlockFormSheet(c, s)
}
