/*
 * Draws the status circles, the summary row and the "needs you" screen from the rows and circle
 * states that NeedsYou derives from the Controller. StatusCircle turns one server's circle state,
 * or the controller's busy verb for that server, into a gradient colour, a spoken description and
 * a glyph, and hands taps to NeedsYou.openCircle. NeedsSummaryRow shows the headline, the worst
 * tint and a count given by the caller, and opens the screen through c.openNeeds. NeedsYouScreen
 * recomputes the rows on every composition, can narrow them to one server, and groups them into
 * one card per server.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// -----------------------------------------------------------------------------
//  The "needs you" screen and the status circles
// -----------------------------------------------------------------------------

// Tabular figures, line height trimmed so the text sits centred in a circle.
fun centred(size: TextUnit): TextStyle = TextStyle(
    fontFeatureSettings = "tnum",
    fontSize = size,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)

// Small status circle: a count, an icon or a loading dot on a coloured gradient.
@Composable
fun StatusCircle(c: Controller, s: Server, size: Dp = 24.dp) {
    // The circle supplies both the state and the count. A busy verb, when present, overrides the
    // state for the colour, the description and the glyph.
    val circle = NeedsYou.circle(c, s)
    val busy = c.busyVerb(s)
    val color = when {
        busy != null -> Lp.cyan
        else -> when (circle.state) {
            CircleState.GREEN -> Lp.green
            CircleState.AMBER -> Lp.amber
            CircleState.ORANGE -> Lp.orange
            CircleState.RED -> Lp.red
            CircleState.NONE -> Lp.faint
        }
    }
    // Screen readers hear the busy verb itself while work runs. Amber and orange share the count
    // summary, so only the colour tells them apart.
    val description = busy ?: when (circle.state) {
        CircleState.GREEN -> "All set up, nothing to do"
        CircleState.AMBER, CircleState.ORANGE -> NeedsYou.summary(circle.count)
        CircleState.RED -> "A problem needs you"
        CircleState.NONE -> "Not checked yet"
    }
    // Every state except GREEN gets the "Show what needs you" label, including NONE.
    val clickLabel = if (circle.state == CircleState.GREEN) "Open the server" else "Show what needs you"
    // The gradient ends in the same colour with each channel scaled by 0.68 and alpha forced to 1.
    // For example, a red channel of 1.0 becomes 0.68, so the circle darkens towards the bottom.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(color, Color(color.red * 0.68f, color.green * 0.68f, color.blue * 0.68f, 1f))))
            .clickable(onClickLabel = clickLabel, role = Role.Button) { NeedsYou.openCircle(c, s) }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The busy case is checked first, so it wins over any state. NONE without a busy verb
        // matches no branch and leaves a plain faint circle.
        when {
            busy != null -> LoadingDot(size = size * 0.60f)
            circle.state == CircleState.GREEN -> Icon(
                LpIcons.check, null, Modifier.size(size * 0.62f), Color.White,
            )
            // Counts above 9 show as "9+" so the text fits. The font is 0.52 of the diameter, so
            // the default 24.dp gives 12.48sp.
            circle.state == CircleState.AMBER || circle.state == CircleState.ORANGE -> Text(
                if (circle.count > 9) "9+" else circle.count.toString(),
                color = Color.White,
                fontSize = (size.value * 0.52f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = centred((size.value * 0.52f).sp),
            )
            // The "!" is drawn a little larger, at 0.58 of the diameter: 13.92sp at 24.dp.
            circle.state == CircleState.RED -> Text(
                "!", color = Color.White, fontSize = (size.value * 0.58f).sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                style = centred((size.value * 0.58f).sp),
            )
        }
    }
}

// --- the "N things" summary row --------------------------------------------------

@Composable
fun NeedsSummaryRow(c: Controller, n: Int) {
    // Rows are rebuilt on each recomposition, and the card's tint is whatever NeedsYou.worst picks
    // from them.
    val rows = NeedsYou.rows(c)
    val tint = NeedsYou.worst(rows)
    LpCard(
        Modifier.clip(Skin.card).clickable(onClickLabel = "Show what needs you", role = Role.Button) { c.openNeeds() },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The wrench is used only when the worst tint is orange; any other tint shows the
            // alert icon.
            IconBadge(if (tint == Lp.orange) LpIcons.wrench else LpIcons.alert, tint, 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the headline the leftover width, so the count pill and arrow stay
            // pinned to the right.
            Text(
                NeedsYou.headline(rows),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // The 26.dp minimum keeps a short number inside a circle. Longer numbers widen it into
            // a pill through the 6.dp side padding. n is shown as passed, with no "9+" cap.
            Box(
                Modifier
                    .defaultMinSize(minWidth = 26.dp, minHeight = 26.dp)
                    .clip(CircleShape)
                    .background(tint),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    n.toString(), color = Color.White, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp),
                    style = centred(13.sp),
                )
            }
            Spacer(Modifier.width(8.dp))
            // While c.refreshing is true, the arrow is replaced by a loading dot.
            if (c.refreshing) LoadingDot(size = 18.dp)
            else Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }
    }
}

// --- the "needs you" screen --------------------------------------------------------

@Composable
fun NeedsYouScreen(c: Controller, serverId: String?) {
    // Read these state values so the screen recomposes when they change.
    @Suppress("UNUSED_EXPRESSION") c.secretsRev
    @Suppress("UNUSED_EXPRESSION") c.settings
    val all = NeedsYou.rows(c)
    // A null serverId lists every server; otherwise only rows whose server id matches are kept.
    val rows = if (serverId != null) all.filter { it.server.id == serverId } else all
    // groupBy keeps server ids in first-seen order, so the cards follow the order of
    // NeedsYou.rows.
    val grouped = rows.groupBy { it.server.id }
    // only is null when no id was given or no server in c.servers has that id.
    val only = serverId?.let { id -> c.servers.firstOrNull { it.id == id } }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Page {
            // The chosen server's name wins even when it has no rows. Otherwise the subtitle is
            // "Nothing right now" for an empty list, or the summary of all counts summed.
            val subtitle = when {
                only != null -> only.name
                rows.isEmpty() -> "Nothing right now"
                else -> NeedsYou.summary(rows.sumOf { it.count })
            }
            Header("Needs you", subtitle, onBack = { c.goBack() }, icon = LpIcons.alert)

            // weight(1f) lets this column fill the space under the header and scroll inside it
            // rather than pushing the page taller.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // This card also appears when a single server was chosen and none of its rows
                // remain after filtering.
                if (rows.isEmpty()) {
                    LpCard {
                        Text(
                            "Everything is set up and nothing needs you. We'll let you know your servers are okay. "
                                + "Nothing to do, nothing to check.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // With no rows the grouping is empty, so this loop adds nothing beside the
                // empty-state card.
                for (rs in grouped.values) {
                    LpCard {
                        // groupBy only creates groups holding at least one row, so first() cannot
                        // throw here.
                        val server = rs.first().server
                        CardTitle(
                            LpIcons.server, server.name,
                            subtitle = NeedsYou.summary(rs.sumOf { it.count }),
                            server = server,
                        )
                        // The flag is true only for the first row of each server's card.
                        rs.forEachIndexed { i, r -> NeedRowView(i == 0, r) }
                    }
                }
            }
        }
    }
}
