/*
 * Compose building blocks for a step-by-step wizard: option rows to pick from, a link that folds a
 * section open and shut, rows for finished steps on a review screen, a step bar with names, and a
 * yes/no confirmation sheet. ChoiceRow and DoneRow share one layout of leading badge, weighted
 * text column and trailing mark, and both pass their tags to TagLine. Each function keeps no state
 * of its own. Selection, expansion and the current step come in as parameters, and user actions go
 * back out through callbacks, so the caller holds the state and recomposes with new values.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single option row for a picker: icon or custom leading content, title, one line, tags,
 * and a radio mark when [selected] is set (an arrow when it is not).
 *
 * With [onDetail] the row itself opens the details and only the radio mark picks.
 */
@Composable
@Suppress("LongParameterList")
fun ChoiceRow(
    vector: ImageVector?,
    title: String,
    subtitle: String?,
    selected: Boolean? = null,
    tags: List<Pair<String, Color>> = emptyList(),
    tint: Color = Lp.cyan,
    content: @Composable (() -> Unit)? = null,
    countryCode: String? = null,
    tone: TileTone? = null,
    onDetail: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The whole row is one click target. With onDetail set, a tap on the row goes to onDetail and
    // is labelled "Details"; otherwise it calls onClick. The role is RadioButton only when
    // selected is non-null and there is no onDetail. For example, selected=false with
    // onDetail=null gives RadioButton, and selected=null gives Button. darkBox gets selected ==
    // true, so null and false look the same. Because clickable comes before padding, the padded
    // area also takes taps.
    val area =
        Modifier
            .fillMaxWidth()
            .darkBox(selected == true)
            .clickable(
                onClickLabel = if (onDetail != null) "Details" else null,
                role = if (selected != null && onDetail == null) Role.RadioButton else Role.Button,
                onClick = onDetail ?: onClick,
            ).heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 11.dp)
    Row(modifier = area, verticalAlignment = Alignment.CenterVertically) {
        // Custom content wins over vector when both are given. A non-null tone replaces tint for
        // the badge colour.
        if (content != null) {
            content()
        } else if (vector != null) {
            IconBadge(vector, tone?.toneTint() ?: tint, size = 36.dp)
        }
        // The gap is added only after a leading element, so a row with neither starts its text
        // right at the padding.
        if (content != null || vector != null) Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width that is left, which keeps the trailing
        // mark against the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                // The flag appears only for codes that Flags knows. An unknown code shows nothing,
                // not a placeholder.
                if (countryCode != null && Flags.has(countryCode)) {
                    Spacer(Modifier.width(8.dp))
                    // Flag of the country the option is based in
                    CountryFlag(country = countryCode, height = 14.dp, contentDescription = "Based in $countryCode")
                }
            }
            // A null or blank subtitle is skipped, so it leaves no empty line and no spacing of
            // its own.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = Lp.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
            }
            if (tags.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                TagLine(tags)
            }
        }
        Spacer(Modifier.width(10.dp))
        // There are three trailing cases. selected == null shows an arrow for a row that
        // navigates. With onDetail, the radio gets its own tap target for picking. Otherwise a
        // plain radio is shown and the row's own click does the picking.
        if (selected == null) {
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.muted)
        } else if (onDetail != null) {
            // The 44dp round box gives the radio a touch target of usable size. Its own clickable
            // takes the tap, so picking here calls onClick and not the row's onDetail.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .clickable(
                            onClickLabel = "Pick $title",
                            role = Role.RadioButton,
                            onClick = onClick,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                RadioMark(selected)
            }
        } else {
            RadioMark(selected)
        }
    }
}

/** A row's tags side by side, each in its own colour, wrapping when they do not fit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagLine(tags: List<Pair<String, Color>>) {
    // FlowRow moves tags that do not fit onto a new line, with 6dp between tags and 4dp between
    // lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        tags.forEach { (text, tint) -> Tag(text, tint) }
    }
}

/**
 * A centred text link with a chevron that toggles a folded section open and shut.
 */
@Composable
fun FoldLink(
    text: String,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // clip comes before clickable so the press ripple keeps the rounded shape, and heightIn keeps
    // the tap target at least 44dp tall.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    role = Role.Button,
                    onClick = onToggle,
                ).heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(text = text, color = Lp.cyan, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(4.dp))
        // The chevron points up while expanded, meaning the next tap folds the section. It has no
        // content description because the text already labels the control.
        Icon(
            imageVector = if (expanded) LpIcons.chevronUp else LpIcons.chevronDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Lp.cyan,
        )
    }
}

/**
 * A finished step on the review screen, the same shape as a [ChoiceRow] with a check
 * instead of a radio.
 */
@Composable
fun DoneRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    tags: List<Pair<String, Color>>? = emptyList(),
    done: Boolean = true,
) {
    // There is no clickable, so this row only shows state and never reacts to taps.
    val area =
        Modifier
            .fillMaxWidth()
            .darkBox()
            .heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 11.dp)
    Row(modifier = area, verticalAlignment = Alignment.CenterVertically) {
        // The badge is green for a done step and cyan otherwise. The trailing check with its
        // "Done" description is drawn only when done.
        IconBadge(icon, if (done) Lp.green else Lp.cyan, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(title, color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = Lp.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
            }
            // tags may be null here. Both null and an empty list skip the spacer and the tag line.
            if (!tags.isNullOrEmpty()) {
                Spacer(Modifier.height(3.dp))
                TagLine(tags)
            }
        }
        Spacer(Modifier.width(10.dp))
        if (done) Icon(LpIcons.check, "Done", Modifier.size(20.dp), Lp.green)
    }
}

/**
 * A labelled progress bar for the wizard: done steps are green, the current step is cyan,
 * with the step names beneath.
 *
 * @param current the current step, counted from 1
 */
@Composable
fun NamedStepBar(
    names: List<String>,
    current: Int,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // k counts from zero and current from one, so the step at k == current - 1 is the
            // active one. With four names and current=2, bar 0 is green, bar 1 is cyan, and bars 2
            // and 3 are faint. current=0 leaves every bar faint, and a current past the end turns
            // every bar green.
            names.forEachIndexed { k, _ ->
                val c =
                    when {
                        k < current - 1 -> Lp.green
                        k == current - 1 -> Lp.cyan
                        else -> Lp.faint.copy(alpha = 0.3f)
                    }
                // Every segment has weight 1f, so the bars split the row width equally whatever
                // the step count.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(4.dp)
                            .clip(RoundedCornerShape(50))
                            .background(c),
                )
            }
        }
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The labels use the same weights and 4dp spacing as the bars above, so each name
            // lines up under its bar. maxLines=1 stops a long name from making its column taller
            // than the others.
            names.forEachIndexed { k, name ->
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = if (k == current - 1) Lp.strong else Lp.faint,
                    fontSize = 10.5.sp,
                    fontWeight = if (k == current - 1) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A confirmation shown as a sheet with a yes and a no button.
 *
 * @param onNo also called when the sheet is closed
 */
@Composable
@Suppress("LongParameterList")
fun ConfirmSheet(
    title: String,
    line: String,
    yes: String,
    no: String,
    onYes: () -> Unit,
    onNo: () -> Unit,
    danger: Boolean = false,
    icon: ImageVector? = LpIcons.alert,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // onNo is passed to LpSheet as its third argument and also to the no button, so one handler
    // serves both ways of saying no.
    LpSheet(
        title,
        null,
        onNo,
        icon = icon,
        footer = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                // danger switches the yes button to a trash icon and the DANGER style; otherwise
                // it gets a check and the POSITIVE style.
                PillButton(
                    label = yes,
                    vector = if (danger) LpIcons.trash else LpIcons.check,
                    onClick = onYes,
                    modifier = Modifier.fillMaxWidth(),
                    style = if (danger) PillStyle.DANGER else PillStyle.POSITIVE,
                )
                PillButton(
                    label = no,
                    vector = LpIcons.arrowLeft,
                    onClick = onNo,
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.OUTLINED,
                )
            }
        },
    ) {
        // The line is red when danger is set. Otherwise it passes null and leaves the colour to
        // Facts. extra runs in the same ColumnScope after the line, so callers can add content
        // beneath it.
        Facts(line, null, color = if (danger) Lp.red else null)
        extra?.invoke(this)
    }
}
