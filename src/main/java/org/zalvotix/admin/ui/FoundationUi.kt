/*
 * Compose screens and building blocks for server access: a snapping wheel picker, checkbox and
 * radio rows, pickers for who fixes an install step, a per-server checks card, the foundation
 * page, and the key-bank dialogs. Every view reads `Controller` state while composing (installer,
 * patrol, enroll, bank, settings, servers) and sends taps back to it through calls such as
 * `openStep`, `setMode`, `runNow`, `enrolOne`/`enrolAll` and `confirmCleanup`/`confirmRemoval`.
 * Long actions run in coroutines and write their outcome into remembered `MutableState` (an error
 * text and a busy flag), which the dialogs read to relabel and disable their buttons. The clean-up
 * and removal dialogs appear only while `bank.cleanup` or `bank.removal` is non-null, and
 * dismissing either sets that field back to null.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.model.Server
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.EnrollHub
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.brand.Brand
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.bank.KeyClass
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.BankHub

/** One-line option set for radio-card groups — keeps every caller tidy. */
fun <T> opts(list: List<Triple<T, String, String>>) =
    list.map { (v, title, hint) -> PickOption(v, title, LpIcons.list, line = hint) }

/**
 * Scrollable wheel picker, also the compact "combo box": large mono value, a wheel above and below,
 * a centre rail to snap to. The full list is always shown in its given order, so the selected
 * entry stays where it is. For days/hours/years —
 * not for every yes/no. Pass [placeholder] to make it optional (a `-` sentinel).
 */
@Composable
fun StepCtx.WheelPick(label: String, options: List<String>, value: String?, placeholder: String? = null, onChange: (String?) -> Unit) {
    // With a placeholder, it goes in front of the options, so options ["1","2"] with placeholder
    // "-" become ["-","1","2"]; without one, the list is used as given.
    val base = placeholder?.let { listOf(it) + options } ?: options
    Labeled(label) {
        // The starting row is `value`, else the placeholder, else the first option, else an empty
        // string when the list is empty. When the placeholder row lands on the rail, `takeIf`
        // turns it into null, so the caller sees "no value" and never the `-` text.
        Wheel(base, value ?: placeholder ?: base.firstOrNull().orEmpty()) { picked -> onChange(picked.takeIf { it != placeholder }) }
    }
}

/** A small faint [label] over its [content]. */
@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    // A 4dp gap between the label and the content.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = Lp.faint, style = MaterialTheme.typography.labelMedium)
        content()
    }
}

/**
 * The wheel itself: [options] in a column three rows high that snaps to a row, the centre row
 * on the rail in large mono. When a spin settles, the row on the rail is reported to [onPick].
 */
@Composable
private fun Wheel(options: List<String>, selected: String, onPick: (String) -> Unit) {
    // The rail band, every option row and both padding spacers use this one height, so a whole row
    // always fits the rail.
    val rowH = 36.dp
    // The lazy list has a spacer at index 0, so option k is item k+1. With k as the first visible
    // item in a three-row view, option k sits in the middle row. A value missing from the list
    // gives -1, and the coercion turns that into 0.
    val state = rememberLazyListState(options.indexOf(selected).coerceAtLeast(0))
    // The effect below lives as long as `state` and `options` stay the same, so it reads the
    // newest `selected` through this holder and does not restart on each pick.
    val current = rememberUpdatedState(selected)
    // Reported once the wheel stops; the first visible row is the one on the rail, since one
    // blank row pads each end.
    LaunchedEffect(state, options) {
        // `snapshotFlow` emits each change of the scrolling flag, and a pick is handled only on a
        // change to false. For example, with options ["a","b","c"], stopping at first visible
        // index 2 centres "c". That value goes to `onPick` only if it differs from the current
        // selection, so setting the value from outside does not echo back.
        snapshotFlow { state.isScrollInProgress }.collect { moving ->
            if (!moving) options.getOrNull(state.firstVisibleItemIndex)?.let { if (it != current.value) onPick(it) }
        }
    }
    // The viewport is exactly three rows, which the first-visible-to-centre mapping relies on.
    Box(Modifier.fillMaxWidth().height(rowH * 3).insetGlass(), contentAlignment = Alignment.Center) {
        // Drawn first, so it sits under the list; the centred alignment of the Box puts this
        // one-row band at the middle, where it serves as the rail.
        Box(Modifier.fillMaxWidth().height(rowH).background(Lp.cyanSoft))
        // Snap fling stops on item edges, so a settled wheel always has a whole row on the rail
        // and `firstVisibleItemIndex` is exact.
        LazyColumn(Modifier.fillMaxSize(), state, flingBehavior = rememberSnapFlingBehavior(state)) {
            // The leading blank row lets the first option scroll into the middle.
            item { Spacer(Modifier.height(rowH)) }
            // A row is highlighted when its option index equals the first visible item, which by
            // the spacer offset is the row in the middle.
            items(options.size) { i ->
                val on = i == state.firstVisibleItemIndex
                Box(Modifier.fillMaxWidth().height(rowH), contentAlignment = Alignment.Center) {
                    Text(options[i], color = if (on) Lp.strong else Lp.faint, fontFamily = FontFamily.Monospace,
                        style = if (on) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
                }
            }
            // The trailing blank row lets the last option reach the middle too.
            item { Spacer(Modifier.height(rowH)) }
        }
    }
}

/**
 * A whole-row checkbox. If it is not already inside an entry box, it wraps itself in `EntryBox`
 * and calls itself again. That call relies on `EntryBox` making `LocalInEntry` true for its
 * content; otherwise it would wrap once more.
 */
@Composable
fun CheckRow(checked: Boolean, label: String, hint: String = "", onChange: (Boolean) -> Unit) {
    // Outside an entry box, wrap the row in one first.
    if (!LocalInEntry.current) { EntryBox { CheckRow(checked, label, hint, onChange) }; return }
    // Clipping comes before `clickable` so the ripple follows the rounded corners. The 44dp
    // minimum keeps the tap target usable when there is no hint.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onChange(!checked) }.heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both the box and the row report the new value: the box passes its own new state, and the
        // row passes `!checked`.
        Checkbox(checked, { onChange(it) }, colors = CheckboxDefaults.colors(checkedColor = Lp.cyan, uncheckedColor = Lp.muted, checkmarkColor = Color.White))
        Spacer(Modifier.width(6.dp))
        // The weight lets the text take the rest of the width and wrap rather than push the
        // checkbox aside.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // A blank hint adds no second line, so the row stays one line tall.
            if (hint.isNotBlank()) Text(hint, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/* One radio bullet — pass Icons.Outlined.RadioButtonChecked/Unchecked. */
@Composable
fun FilterChoice(l: String, sel: Boolean, icon: ImageVector, onClick: () -> Unit) {
    // `sel` only changes colours; the caller passes the matching checked or unchecked icon.
    Row(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).heightIn(min = 44.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The content description is null because the text beside it names the choice.
        Icon(icon, null, tint = if (sel) Lp.cyan else Lp.faint, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp)); Text(l, color = if (sel) Lp.fg else Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The who-fixes-it modes as radio cards, each with its hint. */
@Composable
fun ModePicker(x: StepCtx, stepId: String) {
    // `modeOptions` is a getter, so this builds a fresh list on each composition.
    val opts = modeOptions
    // Shows the mode stored for this step id and writes a pick back under the same id.
    OptionPicker("Who fixes this", opts, x.mode(stepId), onPick = { x.setMode(stepId, it) })
}

/**
 * One option per `StepMode`, in enum declaration order, with title and hint taken from the enum
 * and the icon from `modeIcon`.
 */
val modeOptions: List<PickOption<StepMode>>
    get() = StepMode.values().map { mode -> PickOption(mode, mode.title, modeIcon(mode), mode.hint) }

/** Card that lets the user pick who fixes a step, with the manual checklist or the no-auto-fix note. */
@Composable
fun ModeCard(step: InstallStep, x: StepCtx) {
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.sliders, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Who fixes it", style = MaterialTheme.typography.titleMedium)
                // The hint of the step's current mode, so it changes as soon as a new mode is
                // picked.
                Text(x.mode(step.id).hint, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            ModePicker(x, step.id)
        }
        // The checklist is built on every composition, whatever the mode; it is only shown in the
        // branch below.
        val manual = step.manual(x)
        // The numbered list appears only in MANUAL mode with at least one line. Each line is
        // numbered from its index plus one, so three lines read 1., 2., 3.
        if (x.mode(step.id) == StepMode.MANUAL && manual.isNotEmpty()) {
            VSpace(12)
            manual.forEachIndexed { i, line ->
                Row(Modifier.padding(vertical = 3.dp)) {
                    // A fixed 22dp column for the number keeps the text of every line aligned, up
                    // to two-digit numbers.
                    Text(
                        "${i + 1}.",
                        Modifier.width(22.dp),
                        color = Lp.cyan,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(line, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else if (x.mode(step.id) == StepMode.AUTO
            && step.autoFix(x, StepStatus.ToDo) == null
            && step.autoFix(x, StepStatus.Wrong("")) == null
        ) {
            VSpace(8)
            Text(
                "This one has no safe automatic fix: it is checked and reported.",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Asks whether the machine may run a step. Tapping outside the dialog counts as `onNo`. The three
 * buttons map to `onYes`, `onManual` and `onNo`. The dialog stores nothing itself, so keeping the
 * choice is up to the callbacks.
 */
@Composable
fun AutoConsentDialog(
    x: StepCtx, onYes: () -> Unit, onNo: () -> Unit, onManual: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onNo,
        icon = { Icon(LpIcons.autoFix, null, tint = StepPalette.cyan) },
        title = { Text("Let ZalvoTix do this step?") },
        text = {
            Column {
                Spacer(Modifier.height(8.dp))
                // The text is one string joined with blank lines, so the bullets appear as
                // paragraphs.
                Text(
                    "This step can be done two ways. Pick one:\n\n"
                        + "• I'll do it myself. You get a numbered Linux checklist and a Re-check button, " +
                        "the same honest mode as the lab's ChatOps.\n\n"
                        + "• ZalvoTix runs it. I (the machine) do the whole step when its checks pass.\n\n"
                        + "Your choice sticks. You can switch it anytime on this screen.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            PillButton("Yes, let ZalvoTix do it", Icons.Default.FlashOn, onYes)
        },
        dismissButton = {
            Row { TextButton(onManual) { Text("I'll do it myself") }; TextButton(onNo) { Text("Cancel") } }
        }
    )
}

@Composable
fun ServerChecksCard(c: Controller, s: Server) {
    // The step context is per server, and both the checks list and the shared mode are read from
    // it.
    val ctx = c.installer.ctxFor(s)
    // Re-read when something changes.
    val revisions = c.secretsRev
    val settings = c.settings
    // Each entry is a step paired with its status (`first`/`second`), as the code below reads
    // them.
    val steps = ServerChecks.listFor(ctx)
    // A server with no checks shows no card at all.
    if (steps.isEmpty()) return

    // How many checks still need attention.
    val open = steps.count {
        it.second is StepStatus.Wrong ||
            (it.second is StepStatus.ToDo && it.first.counts(ctx))
    }
    // The card is highlighted while anything is open.
    LpCard(highlight = open > 0) {
        CardTitle(
            icon = if (open > 0) LpIcons.alert else LpIcons.shield,
            title = "Access",
            subtitle = when {
                // Singular and plural wording; zero falls through to the all-pass line.
                open == 1 -> "1 check needs attention"
                open > 1 -> "$open checks need attention"
                else -> "Every check passes"
            }
        ) {
        }
        VSpace(6)
        // Tapping a row opens that step for this server through the installer.
        steps.forEach { (step, status) ->
            StepRow(step, status, ctx) { c.installer.openStep(s, step.id) }
        }

        VSpace(10)
        // Picks the shared "*" mode.
        PickerRow(
            label = "Who fixes these",
            title = "Who fixes this",
            options = modeOptions,
            current = ctx.mode("*"),
            onPick = { ctx.setMode("*", it) }
        )
    }
}

@Composable
private fun StepRow(step: InstallStep, status: StepStatus, ctx: StepCtx, onOpen: () -> Unit) {
    // The whole row opens the step; 56dp is its minimum height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onOpen)
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon picks its image by step id and its tint by status.
        IconBadge(stepIconOf(step.id), stateTint(status), size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(step.title, style = MaterialTheme.typography.bodyLarge)
            val line = when (status) {
                is StepStatus.Done -> status.note
                is StepStatus.Found -> status.what
                is StepStatus.Wrong -> status.what
                StepStatus.Skipped -> "Skipped"
                StepStatus.ToDo -> if (step.optional(ctx)) "Not checked yet" else "To do"
            }
            // An empty note or `what` leaves the row with its title only.
            if (line.isNotBlank()) {
                Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A tag appears only when the step is not left to AUTO, naming the mode in use.
        if (ctx.mode(step.id) != StepMode.AUTO) {
            Tag(ctx.mode(step.id).title, Lp.faint)
            Spacer(Modifier.width(6.dp))
        }
        // `status.label` serves as the icon's content description.
        Icon(stateIcon(status), status.label, Modifier.size(20.dp), stateTint(status))
    }
}

/**
 * The access page: a card of servers with the patrol controls, a card for this device's enrolment,
 * a PC key card where supported, the key register, the VPN log, and a message line.
 */
@Composable
fun FoundationPage(c: Controller) {
    // Both are read first so the whole page depends on them, even though the values are not kept.
    c.secretsRev; c.settings                // re-read on change
    val scope = rememberCoroutineScope()
    // Filled by `PcCard` through `say`, and shown at the bottom of the page.
    var msg = remember { mutableStateOf("") }

    LibreVaultLine(c, "passwords and keys")

    // One row per server, opening that server's keys section.
    // Servers joined only as a member are left out.
    val mine = c.servers.filter { it.paired?.isMember != true }
    LpCard {
        // While the patrol runs, the subtitle and the trailing spinner both show it.
        CardTitle(LpIcons.server, "Every server", if (c.patrol.running) "Checking\u2026" else "Your way in to each one", trailing = { cardTitleExtra(c) })
        VSpace(6)
        mine.forEachIndexed { i, s ->
            val (line, ok) = serverKeysLine(c, s); val last = i == 0
            // Tapping sets the Home screen first, then opens that server's KEYS section.
            EntryBox(emphasis = last, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { c.setScreen(Screen.Home); c.openSection(s, ServerSection.KEYS) }) {
                ServerEntryContent(s, ok, line)
            }
        }
        VSpace(10)
        // Any count above zero turns the key-health line orange with a key icon; zero shows it
        // green with a check.
        val toAdd = c.keyHealth.toRenewAll()
        // The note text itself comes from `keyHealth.line()`.
        NoteLine(c.keyHealth.line(), if (toAdd > 0) Lp.orange else Lp.green, if (toAdd > 0) LpIcons.key else LpIcons.checkCircle)

        // The button shows busy text while `patrol.running` is true.
        VSpace(10)
        // One button starts the patrol that checks every server and fixes
        // what it can.
        PillButton("Check and fix now", LpIcons.refresh,
            { c.patrol.runNow() },
            Modifier.fillMaxWidth(),
            style = PillStyle.FILLED, busy = c.patrol.running, busyText = "Checking\u2026")

        // Failures the patrol chooses to show, one amber warning row each.
        val bad = c.patrol.shownFailures()
        if (bad.isNotEmpty()) {
            VSpace(8)
            bad.forEach { IconRow(LpIcons.warn, Lp.amber, it) }
        }
        // The fixed list wins. With nothing fixed, a "Last check" time appears only after at least
        // one run (`lastRun > 0`) and never during one.
        if (c.patrol.fixed.isNotEmpty()) {
            VSpace(8)
            c.patrol.fixed.forEach { IconRow(LpIcons.checkCircle, Lp.green, it) }
        } else if (c.patrol.lastRun > 0 && !c.patrol.running) {
            VSpace(8)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.checkCircle, null, Modifier.size(16.dp), Lp.green); Spacer(Modifier.width(8.dp))
                Text("Last check ${Fmt.ago(c.patrol.lastRun, c.p.now())}", style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
        }
    }

    // This device: is it on the servers, can it be added to more,
    // and the button that adds it.
    LpCard {
        // A null `me` gives the "Not on any server yet" subtitle, whatever the counts.
        val me = c.enroll.me()
        // `onNow` and `notYet.size` split `mine` between them, so they add up to `mine.size`.
        val onNow = mine.count { c.enroll.enrolledOn(it) }
        val notYet = mine.filter { !c.enroll.enrolledOn(it) }
        // Whether the full public key line is unfolded; it resets when this card leaves
        // composition.
        val showKey = remember { mutableStateOf(false) }
        // The icon follows the device kind: the literal "android" gets the phone icon, any other
        // kind the monitor.
        CardTitle(if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor, "This ${here(c)}",
            if (me != null) "On $onNow of ${mine.size} servers" else "Not on any server yet")

        // The key box appears only when a public key line comes back non-null.
        c.enroll.devicePublic(create = false)?.let { pub ->
            val fp = KeyFacts.parsePub(pub, c.p.crypto)?.fp ?: ""
            // Takes the third space-separated field, the comment in a "<type> <key> <comment>"
            // OpenSSH line. With only two fields it is null, and the title falls back to the
            // device wording.
            val host = pub.trim().split(' ').getOrNull(2)
            val clip = LocalClipboardManager.current
            // Tapping the box toggles the unfolded key.
            EntryBox(emphasis = false, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { showKey.value = !showKey.value }) {
                KeyLineContent(c, pub, fp, host, showKey, clip)
            }
        }

        // This device's enrolment state on each server, with its message if any.
        if (c.enroll.rows.isNotEmpty()) {
            VSpace(6)
            // Per-server enrolment rows: DONE shows a green check, FAILED a red warning, and any
            // other state a faint clock.
            c.enroll.rows.forEach { r ->
                val (icon, tint) = when (r.state) {
                    RowState.DONE   -> LpIcons.checkCircle to Lp.green
                    RowState.FAILED -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.faint
                }
                // A blank message becomes null, so the row has no second line.
                IconRow(icon, tint, r.name, r.message.takeIf { it.isNotBlank() })
            }
        }

        // The button shows "Adding…" and its busy state only while the enrol phase is RUNNING.
        val working = c.enroll.phase == EnrollHub.Phase.RUNNING
        // With one server left, the label names it and the tap runs `addSingle` on the
        // controller's scope. With more, the label gives the count and the tap starts `enrolAll`.
        if (notYet.isNotEmpty()) {
            VSpace(10)
            PillButton(
                label = when {
                    working -> "Adding\u2026"
                    // One server: name it.
                    notYet.size == 1 -> "Add this ${here(c)} to ${notYet.first().name}"
                    else -> "Add this ${here(c)} to ${notYet.size} servers"
                },
                icon = LpIcons.plus,
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
                busy = working,
                onClick = {
                    if (notYet.size == 1) c.scope.launch { addSingle(c, notYet) } else c.enroll.enrolAll()
                },
            )
        }

        // Shown only when more than one device is enrolled.
        if (c.settings.enrolled.size > 1) {
            // The devices list needs at least two enrolled entries.
            VSpace(14)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Your devices", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                InfoButton("Your devices", "Every device you enrolled. If one is lost or stolen, Revoke takes its SSH key and its VPN device off all your servers, after showing you what changes on each.")
            }
            // Lists each enrolled device from settings.
            DeviceRegisterRows(c, c.settings.enrolled)
        }
    }

    // Only on a device that has an SSH config of its own.
    if (c.p.device.hasSshConfig) {
        // `remember` keeps one lambda instance across recompositions; each call replaces the page
        // message.
        val say: (String) -> Unit = remember { { s -> msg.value = s } }
        PcCard(c, say)
    }

    KeyRegisterCard(c)

    // The VPN log card is shown only when the log has entries; the subtitle counts all of them.
    if (c.settings.vpnLog.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.list, "VPN log", plural(c.settings.vpnLog.size, "entry", "entries"))
            VSpace(8)
            // The newest eight, newest first: with ten entries this shows entries 10 down to 3.
            c.settings.vpnLog.takeLast(8).reversed().forEach { line ->
                val ts = line.substringBefore(' ').toLongOrNull() ?: 0L
                IconRow(LpIcons.clock, Lp.faint, line.substringAfter(' '), if (ts > 0) Fmt.ago(ts, c.p.now()) else null)
            }
        }
    }
    // The message from `PcCard` appears last, and only when it is not blank.
    if (msg.value.isNotBlank()) NoteLine(msg.value, Lp.amber, LpIcons.infoCircle)
}

/**
 * Lists the SSH keys found on this computer, with their type and passphrase state, and a button to
 * scan again.
 */
@Composable
private fun PcCard(c: Controller, say: (String) -> Unit) {
    val bank = c.bank
    // Keyed on Unit, so this runs once when the card enters composition, and it scans only if no
    // scan has been done yet.
    LaunchedEffect(Unit) {
        if (!bank.pcScanned) bank.scanPc()
    }
    LpCard {
        CardTitle(
            LpIcons.drive, "This computer",
            if (bank.pcKeys.isEmpty()) "No keys in ~/.ssh" else "${plural(bank.pcKeys.size, "key")} in ~/.ssh",
        ) {}
        for (k in bank.pcKeys) {
            VSpace(10)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.key, Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Only the file name is shown: the text after the last '/'.
                    Text(k.path.substringAfterLast('/'), style = MaterialTheme.typography.bodyLarge)
                    val type = KeyFacts.typeName(k.pub.type, k.pub.bits)
                    // The passphrase flag has three states; null means it could not be told.
                    val protect = when (k.passphrase) {
                        true -> "passphrase"
                        false -> "no passphrase"
                        null -> "passphrase unknown"
                    }
                    // Only a key known to have no passphrase is tinted amber.
                    Text(
                        "$type · $protect",
                        color = if (k.passphrase == false) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        VSpace(12)
        // Scans again each time it is tapped, and clears the page message.
        PillButton("Look again", LpIcons.refresh, {
            bank.scanPc()
            say("")
        }, Modifier.fillMaxWidth(), PillStyle.TONAL)
    }
}

/** One-line summary of a server's keys, and whether they're all ready (null while some are still being checked). */
fun serverKeysLine(
        c: Controller,
        s: Server,
    ): Pair<String, Boolean?> {
    // Access parts are looked up only when `keysLine` gives a non-null value; otherwise the list
    // stays empty.
    val parts = if (keysLine(c, s) != null) NeedsYou.access(c, s) else emptyList()
    // Missing means known and not ok; parts still unknown are neither missing nor ready.
    val missing = parts.filter { it.known && !it.ok }
    val unknown = NeedsCount.keysUnknown(c, s)
    val canRunSsh = c.p.device.canRunSsh
    // The device counts as not on the server yet only if it can run SSH, the server was not joined
    // as a member, it is not enrolled there, and there are no access parts at all.
    val onNow = canRunSsh && s.paired?.isMember != true && !c.enroll.enrolledOn(s) && parts.isEmpty()

    val notes = buildList {
        if (onNow) add("This ${here(c)} isn't on it yet")

        if (parts.isNotEmpty()) {
            // This is "checking" when nothing is known to be missing but some part is still
            // unknown.
            val checking = missing.isEmpty() && parts.any { !it.known }
            add(when {
                missing.isEmpty() && checking -> "Checking…"
                // For example, 3 parts with one missing part titled "Admin key" give "2 of 3 ready
                // · admin key missing", since each title's first letter is lowercased.
                missing.isEmpty() -> "All ${parts.size} ready"
                else -> "${parts.size - missing.size} of ${parts.size} ready · ${
                    missing.joinToString(", ") { accessLook(c, it.key).title.replaceFirstChar { c0 -> c0.lowercase() } }
                } missing"
            })
        }
        // Singular for exactly one unknown key, a count otherwise.
        if (unknown > 0) add(if (unknown == 1) "1 unknown key" else "$unknown unknown keys")
    }
    // With no notes, there is no verdict, so the mark becomes a spinner.
    if (notes.isEmpty()) return "Nothing to check yet" to null
    // The notes are joined with " · " and only the very first character is capitalised.
    val caps = notes.joinToString(" · ").replaceFirstChar { c0 -> c0.uppercase() }

    val stillChecking = parts.any { !it.known }
    // No verdict while some parts are still unknown and none is known to be missing.
    val hasCannotSign = stillChecking && missing.isEmpty()
    // For example, all parts known and ok but one unknown key gives false, while one part still
    // unknown and none missing gives null.
    val ready = when {
        !hasCannotSign -> missing.isEmpty() && unknown == 0 && !onNow
        else -> null
    }
    return caps to ready
}

/**
 * Shows whichever bank dialog is pending. Both dialogs share one busy flag and one error text,
 * remembered across recompositions.
 */
@Composable
fun BankDialogs(c: Controller) {
    val bank = c.bank
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Clean-up dialog: the user ticks which keys to remove from the server.
    bank.cleanup?.let { cleanup ->
        val server = c.servers.firstOrNull { it.id == cleanup.serverId } ?: return@let
        // Counts only ticked entries; keys without an entry in the map count as unticked.
        val chosen = cleanup.chosen.count { it.value }
        // Closing clears the pending clean-up and any old error. If the server id matches no
        // server, no dialog is drawn, but `bank.cleanup` stays set.
        LpDialog(
            title = "Clean up ${server.name}",
            onDismiss = { bank.cleanup = null; error.value = "" },
            actions = {
                LpTextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { cleanupJob(bank, error, busy) }
                    },
                    icon = LpIcons.trash,
                    tint = Lp.red,
                    enabled = chosen > 0 && !busy.value,
                ) { Text(cleanupButtonLabel(chosen, busy.value)) }
            },
            content = {
                Column {
                    // `Brief` gives the fixed explanation, naming the app through `Brand.name`.
                    Brief(
                        "Tick the keys to remove. The key ${Brand.name} logs in with is not listed and " +
                            "is proved before and after.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // An empty key list shows a note, and with nothing ticked the button stays
                    // disabled.
                    if (cleanup.keys.isEmpty()) {
                        VSpace(8)
                        Text("Nothing to clean up.", style = MaterialTheme.typography.bodyMedium)
                    }
                    // Ticks are kept in `cleanup.chosen`, keyed by fingerprint. A key with no
                    // entry shows unticked until it is toggled.
                    cleanup.keys.forEach { key ->
                        CheckRow(
                            checked = cleanup.chosen[key.fp] == true,
                            label = KeyBank.label(key),
                            hint = key.fp,
                            onChange = { on -> cleanup.chosen[key.fp] = on },
                        )
                    }
                    // The error from the last run is shown in red under the list.
                    if (error.value.isNotBlank()) {
                        VSpace(8)
                        NoteLine(error.value, Lp.red, LpIcons.warn)
                    }
                }
            },
        )
    }

    // Confirmation dialog for removing the old key from the server.
    bank.removal?.let { removal ->
        val server = c.servers.firstOrNull { it.id == removal.serverId } ?: return@let
        // The busy flag is set before the job starts, so a second tap cannot start another run;
        // `removalJob` clears it when it ends.
        LpDialog(
            title = "Remove the old key?",
            onDismiss = { bank.removal = null; error.value = "" },
            actions = {
                LpTextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { removalJob(bank, error, busy) }
                    },
                    icon = LpIcons.trash,
                    tint = Lp.red,
                    enabled = !busy.value,
                ) { Text(removeButtonLabel(busy.value)) }
            },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    // Fixed facts that frame the removal; only the server name and key label
                    // change.
                    Fact("The new key works on ${server.name}", LpIcons.check, Lp.green)
                    Fact("It is handed to LibreVault", LpIcons.shield)
                    Fact("Remove ${removal.label} from the server?", LpIcons.trash)
                    if (error.value.isNotBlank()) NoteLine(error.value, Lp.red, LpIcons.warn)
                }
            },
        )
    }
}

/**
 * Thin wrappers around `MutableState`; the clean-up and removal jobs write their results through
 * `setBankText` and `setBankFlag`.
 */
private fun readBankFlag(state: MutableState<Boolean>) = state.value
private fun setBankFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readBankText(state: MutableState<String>) = state.value
private fun setBankText(state: MutableState<String>, v: String) { state.value = v }

/**
 * Navigation card to the server's keys section. Its summary depends on [what]:
 * "keys" reports whether a server key is kept and whether this device is
 * enrolled; anything else counts the VPN configs made here and kept on this device.
 */
@Composable
fun KeptKeysCard(c: Controller, s: Server, what: String) {
    // Read so the card recomposes when the stored secrets change.
    c.secretsRev
    // Without available secrets, the summary is always the `LibreVaultNeeded` line.
    val summary = when {
        !c.secretsAvailable -> LibreVaultNeeded.line(c.secrets.status)
        // For example, a kept server key plus an enrolled device gives "Server key kept · this
        // device enrolled"; when not enrolled, only the first part shows.
        what == "keys" -> listOfNotNull(
            if (c.enroll.serverKey(s) != null) "Server key kept" else "No server key kept",
            if (c.enroll.enrolledOn(s)) "this device enrolled" else null
        ).joinToString(" · ")
        else -> {
            val mine = c.devices.devicesOf(s)
            if (mine.isEmpty()) "No VPN configs of yours" else {
                // For example, 3 configs, all with a private key here, give "3 made here · kept on
                // this device"; with one key here, it reads "1 of 3 made here".
                val here = mine.count { c.devices.privateKey(it) != null }
                "${ if (here == mine.size) "${mine.size} made here · kept on this device"
                else "$here of ${mine.size} made here" }"
            }
        }
    }
    // Tapping opens the server's KEYS section.
    NavCard(LpIcons.lock, "Keys and configs", summary,
        { c.openSection(s, ServerSection.KEYS) })
}

private fun setPageText(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterText1(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterText2(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterText3(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterClass(state: MutableState<KeyClass>, v: KeyClass) { state.value = v }
private fun setKeyRegisterText4(state: MutableState<String>, v: String) { state.value = v }

/** The "Every server" title's end: a spinner while the patrol runs. */
@Composable
private fun cardTitleExtra(c: Controller) {
    // Nothing is drawn when the patrol is idle.
    if (c.patrol.running) LoadingDot()
}

/** One server in the "Every server" list: its mark, name and keys [line], and a mark for [ok]
 *  (a spinner while it is still being checked). */
@Composable
private fun ServerEntryContent(s: Server, ok: Boolean?, line: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerIcon(s, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(s.name, style = MaterialTheme.typography.bodyLarge)
            Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // Three states: a green check, an amber warning, or a spinner for null.
        when (ok) {
            true -> Icon(LpIcons.checkCircle, "Ready", Modifier.size(20.dp), Lp.green)
            false -> Icon(LpIcons.warn, "Needs work", Modifier.size(20.dp), Lp.amber)
            null -> LoadingDot()
        }
    }
}

/** This device's key: its name and fingerprint; opened ([showKey]) it shows the whole public
 *  line with a button that copies it through [clip]. */
@Composable
private fun KeyLineContent(
    c: Controller,
    pub: String,
    fp: String,
    host: String?,
    showKey: MutableState<Boolean>,
    clip: ClipboardManager,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.key, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Without a comment field in the key line, it is titled by the device wording.
            Text(host ?: "This ${here(c)}'s key", style = MaterialTheme.typography.bodyLarge)
            Text(fp, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // The chevron points up while the key is unfolded.
        Icon(if (showKey.value) LpIcons.chevronUp else LpIcons.chevronDown, null, Modifier.size(20.dp), Lp.faint)
    }
    if (showKey.value) {
        VSpace(8)
        // The key is shown trimmed, the same text that Copy puts on the clipboard.
        Text(pub.trim(), color = Lp.muted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        VSpace(8)
        // Copies the trimmed line as plain `AnnotatedString` text.
        PillButton("Copy", LpIcons.copy, { clip.setText(AnnotatedString(pub.trim())) }, Modifier, PillStyle.TONAL, compact = true)
    }
}

/** Adds this device to the one server it is not on yet, and says how that went. */
private suspend fun addSingle(c: Controller, notYet: List<Server>) {
    // Callers pass a non-empty list; only its first server is used.
    val s = notYet.first()
    // `enrolOne` gives an error text, or null when it worked.
    val err = c.enroll.enrolOne(s)
    // On failure, the error itself is the message and the second argument is true; on success, it
    // names the server.
    c.say(err ?: "Added this ${here(c)} to ${s.name}.", err != null)
}

/** Runs the ticked clean-up; its error, if any, is left in [error]. */
private suspend fun cleanupJob(bank: BankHub, error: MutableState<String>, busy: MutableState<Boolean>) {
    // `confirmCleanup` gives an error text or null.
    val err = bank.confirmCleanup()
    // Success writes an empty string, which clears any earlier error from the dialog.
    setBankText(error, err.orEmpty())
    // Clearing busy last turns the button back on once the error is in place.
    setBankFlag(busy, false)
}

/** "Remove 2 keys", or "Removing…" while it runs. */
private fun cleanupButtonLabel(chosen: Int, busy: Boolean): String = when {
    // Busy takes precedence over the count.
    busy -> "Removing\u2026"
    // With nothing ticked, the label stays a plain "Remove".
    chosen == 0 -> "Remove"
    else -> "Remove ${plural(chosen, "key")}"
}

/** Removes the old key after a replace; its error, if any, is left in [error]. */
private suspend fun removalJob(bank: BankHub, error: MutableState<String>, busy: MutableState<Boolean>) {
    // Same flow as the clean-up: the error or an empty string, then busy off.
    val err = bank.confirmRemoval()
    setBankText(error, err.orEmpty())
    setBankFlag(busy, false)
}

/** "Remove it", or "Removing…" while it runs. */
private fun removeButtonLabel(busy: Boolean): String = if (busy) "Removing\u2026" else "Remove it"
