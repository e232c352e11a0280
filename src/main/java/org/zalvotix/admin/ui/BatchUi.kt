package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus

/**
 * These mode names must match the wording in who(), or the info text will name modes the chip
 * never shows.
 */
const val WHO_INFO =
    "The chip says who looks after this: Automatic keeps it right by itself, " +
        "Check only just tells you when something is off, and I'll do it myself " +
        "leaves it entirely to you."

/**
 * A status tile: an outlined ring mark (carrying the status [tone], its colour and its default icon,
 * or an explicit [badge] like "1" for a numbered step), a bold title, an optional detail line, the
 * trailing who-chip, action and info button, and an optional content area.
 */
@Composable
fun StatusCard(
    tone: Tone,
    title: String,
    line: String? = null,
    icon: ImageVector = tone.icon,
    infoTitle: String? = null,
    info: String? = null,
    guide: String? = null,
    action: (@Composable () -> Unit)? = null,
    who: WhoSpec? = null,
    /** A shorter detail line shown instead of [line] on a narrow card. */
    shortLine: String? = null,
    /** Text shown in the ring instead of an icon (e.g. the step number); its colour still
     *  follows the [tone]. */
    badge: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val paletteLook = Look.palette
    val shape = RoundedCornerShape(22.dp)
    val tint = toneColor(tone)
    Column(modifier = Modifier.fillMaxWidth().iconBoxFill(tint, shape).padding(16.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // On a narrow card the mark, the texts and the who-chip all get smaller.
            val narrow = maxWidth < 420.dp
            // Below this width the who-chip shows only its glyph.
            val tiny = maxWidth < 400.dp
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(if (narrow) 28.dp else 44.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, chipInk(tint, paletteLook).copy(alpha = 0.8f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A badge replaces the icon entirely; the tone still sets its colour.
                    if (badge != null) {
                        Text(badge, color = chipInk(tint, paletteLook),
                            fontSize = if (narrow) 11.sp else 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    } else {
                        Icon(
                            icon, contentDescription = null,
                            modifier = Modifier.size(if (narrow) 16.dp else 22.dp),
                            tint = chipInk(tint, paletteLook),
                        )
                    }
                }
                Spacer(Modifier.width(if (narrow) 6.dp else 12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        modifier = Modifier.semantics { heading() },
                        color = Lp.strong,
                        fontSize = if (narrow) 15.sp else 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (line != null) {
                        // On a narrow card the shorter line is used when there is one.
                        val shown = if (narrow && shortLine != null) shortLine else line
                        Text(shown, color = chipInk(tint, paletteLook).copy(alpha = 0.9f),
                            fontSize = 13.sp)
                    }
                }
                if (who != null) {
                    Spacer(Modifier.width(6.dp))
                    // The lead-in is always hidden here, since the title row has no room for it;
                    // the chip's spoken description still says it.
                    WhoChip(who.mode, who.onPick, who.autoAvailable,
                        hideLabel = true, shortWords = narrow, compact = tiny)
                }
                if (action != null) action()
                // The info dialog falls back to the card title when no infoTitle is given.
                if (info != null) InfoButton(infoTitle ?: title, info, guide = guide)
            }
        }

        if (content != null) {
            Spacer(Modifier.height(Spacing.cardGap))
            // Content sees LocalGapsOwned as true, because the column below already spaces its
            // children by Spacing.rowGap.
            CompositionLocalProvider(LocalGapsOwned provides true) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    content()
                }
            }
        }
    }
}

/** A refresh icon button with a spoken description. */
@Composable
fun RefreshButton(description: String, onClick: () -> Unit) {
    TouchIconButton(onClick) {
        Icon(LpIcons.refresh, contentDescription = description, modifier = Modifier.size(20.dp), tint = Lp.cyan)
    }
}

/**
 * Compact metadata chips in a chip row. Null entries are skipped so callers can list all facts
 * and let this render only the present ones.
 */
@Composable
fun FactChips(vararg facts: Triple<String, ImageVector, Color>?) {
    val shown = facts.filterNotNull()
    // With no facts present, nothing is drawn, not even an empty chip row.
    if (shown.isEmpty()) return
    ChipRow {
        shown.forEach { (label, icon, tint) -> MetaChip(label, icon, tint) }
    }
}

/** What picking [m] means, as the menu explains it under each mode. */
private fun whatItMeans(m: StepMode, current: StepMode): String = when (m) {
    StepMode.AUTO -> "Keeps it right by itself"
    StepMode.CHECK -> "Only tells you when something is off"
    StepMode.MANUAL -> "Leaves it entirely to you"
}

/** The three modes worded by who does it; the default [words] of [WhoChip]. */
fun who(m: StepMode) = when (m) {
    // These strings are quoted in WHO_INFO; change both together.
    StepMode.AUTO -> "Automatic"
    StepMode.CHECK -> "Check only"
    StepMode.MANUAL -> "I'll do it myself"
}

/** A chip that says who looks after a step and opens a menu to change it. */
@Composable
fun WhoChip(
    mode: StepMode,
    onPick: (StepMode) -> Unit,
    autoAvailable: Boolean = true,
    modifier: Modifier = Modifier,
    /** Draw the chip without the "Who looks after it:" lead-in. The spoken description keeps it. */
    hideLabel: Boolean = false,
    /** Use the short words "Auto", "Check" and "Manual". */
    shortWords: Boolean = false,
    /** Show only the mode glyph; the role stays in the spoken description. */
    compact: Boolean = false,
    /** How each mode is worded in the chip, its description and its menu. */
    words: (StepMode) -> String = ::who,
) {
    // The menu's open state lives in this chip, so each chip opens its own menu.
    var open by remember { mutableStateOf(false) }
    val chipInkColor = chipInk(Lp.cyan, Look.palette)
    val shape = RoundedCornerShape(50)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.heightIn(min = 34.dp).iconBoxFill(Lp.cyan, shape)
                .semantics {
                    // The description always uses the full words, even when the chip shows short
                    // words or only the glyph.
                    contentDescription = "Who looks after it: ${words(mode)}. Tap to change."
                }
                .clickable(role = Role.Button) { open = true }
                .padding(start = if (compact || shortWords) 9.dp else 12.dp,
                        end = if (shortWords || compact) 4.dp else 8.dp),
        ) {
            Icon(modeIcon(mode), contentDescription = null,
                modifier = Modifier.size(15.dp), tint = chipInkColor)
            if (!compact) Spacer(Modifier.width(6.dp))
            if (!hideLabel && !compact) Text("Who looks after it: ", modifier = chipLift(Modifier),
                color = Lp.muted, maxLines = 1, style = chipText(12.sp))
            if (!compact) {
                // Short words for narrow places.
                val label = if (shortWords) when (mode) {
                    StepMode.AUTO -> "Auto"
                    StepMode.CHECK -> "Check"
                    StepMode.MANUAL -> "Manual"
                } else words(mode)
                Text(label, modifier = chipLift(Modifier), color = Lp.strong, maxLines = 1,
                    style = chipText(12.sp, FontWeight.Bold))
            }
            Icon(LpIcons.chevronDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = chipInkColor)
        }
        // Dismissing the menu only closes it; the mode changes only through an item's onClick.
        LpDropdownMenu(open, { open = false }) {
            StepMode.values().forEach { m ->
                // AUTO is left out where the step cannot fix itself.
                if (m == StepMode.AUTO && !autoAvailable) return@forEach
                DropdownMenuItem(
                    text = {
                        Column(Modifier.semantics(mergeDescendants = true) {}) {
                            Text(words(m), color = Lp.strong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(whatItMeans(m, mode), color = chipInk(Lp.muted, Look.palette), fontSize = 12.sp)
                        }
                    },
                    onClick = { onPick(m); open = false },
                    leadingIcon = {
                        val positive = m == StepMode.AUTO && mode != StepMode.AUTO
                        val tint = if (positive) Lp.green else Lp.cyan
                        Icon(modeIcon(m), contentDescription = null, tint = chipInk(tint, Look.palette))
                    },
                    trailingIcon = {
                        val tint = when {
                            // The current mode is checked first, so its check mark and cyan win
                            // over the MANUAL and AUTO colours; reordering these branches changes
                            // the current item's tint.
                            m == mode -> Lp.cyan
                            m == StepMode.MANUAL -> Lp.amber
                            m == StepMode.AUTO -> Lp.green
                            else -> Lp.muted
                        }
                        Icon(
                            if (m == mode) LpIcons.check else modeIcon(m),
                            contentDescription = null, tint = chipInk(tint, Look.palette),
                            modifier = Modifier.size(14.dp),
                        )
                    },
                )
            }
        }
    }
}

/** The chip for a setup step: AUTO is offered only where the step can fix itself. */
@Composable
fun StepWhoChip(step: InstallStep, x: StepCtx, modifier: Modifier = Modifier) {
    // AUTO is offered if the step returns a fix for either a to-do or a wrong status. Both calls
    // only test the result against null; neither fix is run here.
    val autoAvailable = step.autoFix(x, StepStatus.ToDo) != null ||
        step.autoFix(x, StepStatus.Wrong("")) != null
    WhoChip(x.mode(step.id), { x.setMode(step.id, it) }, autoAvailable, modifier)
}

/**
 * A group within the setup flow: a tinted icon header with a count chip above its content,
 * optionally collapsible.
 */
@Composable
fun SetupGroup(
    tone: Tone, icon: ImageVector, title: String, number: Int,
    collapsible: Boolean = false, startOpen: Boolean = true,
    /** Whether a non-PLAIN tone also tints the group's background; otherwise it stays cyan. */
    tinted: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // startOpen is read only on the first composition; later changes to it do not reopen or close
    // the group.
    var expanded by remember { mutableStateOf(startOpen) }
    val shape = RoundedCornerShape(22.dp)
    val neutral = tone == Tone.PLAIN
    val paletteLook = Look.palette
    val tint = if (neutral) Lp.cyan else toneColor(tone)
    // The background is cyan unless the tone is non-PLAIN and tinted; the header icon box and
    // count chip use the tone colour either way.
    Column(modifier = Modifier.fillMaxWidth().iconBoxFill(if (neutral || !tinted) Lp.cyan else tint, shape).padding(14.dp)) {
        val headerClick = if (collapsible) {
            // The clip comes before clickable so the press ripple follows the rounded corners.
            Modifier.clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { expanded = !expanded }
        } else Modifier
        Row(
            modifier = Modifier.fillMaxWidth().then(headerClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(34.dp).iconBoxFill(tint, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = chipInk(tint, paletteLook))
            }
            Spacer(Modifier.width(12.dp))
            Text(title, modifier = Modifier.weight(1f).semantics { heading() },
                color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The minimum width keeps a one-digit count from shrinking below its 24dp height.
            Box(
                modifier = Modifier.height(24.dp).widthIn(min = 28.dp).chipFill(tint)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(number.toString(), color = chipInk(tint, paletteLook), style = chipText(12.sp, FontWeight.Bold)) }
            if (collapsible) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    if (expanded) LpIcons.chevronUp else LpIcons.chevronDown,
                    contentDescription = if (expanded) "Hide" else "Show",
                    modifier = Modifier.size(18.dp), tint = Lp.muted,
                )
            }
        }
        // A collapsed group leaves its content out of composition entirely instead of just hiding
        // it.
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Content sees LocalGapsOwned as true here as well, as this column spaces it by
                // 8dp.
                CompositionLocalProvider(LocalGapsOwned provides true) { content() }
            }
        }
    }
}

/** A small accent-on-tint icon button (edit, delete, …) with a spoken label.
 *  `danger = true` tints it red (for destructive actions like delete). */
@Composable
fun SmallIconButton(icon: ImageVector, description: String, danger: Boolean = false, onClick: () -> Unit) {
    val paletteLook = Look.palette
    val tint = if (danger) Lp.red else Lp.cyan
    Box(
        modifier = Modifier.size(40.dp).iconBoxFill(tint, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp), tint = chipInk(tint, paletteLook))
    }
}
