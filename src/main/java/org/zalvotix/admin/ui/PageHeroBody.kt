/*
 * Lays out a page hero's icon, title and optional subtitle line, choosing the layout from the
 * width its BoxWithConstraints measures. PageHeroBody holds the inputs, and its Content extension
 * must be called inside a BoxWithConstraintsScope so that maxWidth is available. Both layouts mark
 * the title as a heading for accessibility and draw HeaderArt's sparkle badge in the accent
 * colour.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/*
 * Content of the page hero's BoxWithConstraints: narrow welcome heroes stack art, title and line
 * centered in a column; otherwise a row shows the art (or an icon tile), the texts and, when wide
 * enough, the header art.
 */
internal class PageHeroBody(
    private val welcome: Boolean,
    private val accent: Color,
    private val title: String,
    private val line: String?,
    private val art: @Composable (() -> Unit)?,
    private val icon: ImageVector?,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Used only by the row branch. At 320dp a non-welcome hero gets trailing art; at 280dp it
        // does not.
        val wide = maxWidth >= 300.dp
        // A welcome hero at 400dp stacks in a column. At 500dp it falls through to the row.
        if (welcome && maxWidth < 460.dp) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HeaderArt(accent, stacked = true)
                Text(title, modifier = Modifier.semantics { heading() },
                    color = Lp.strong, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium)
                // A null, empty or whitespace-only line is skipped. The contract on isNullOrBlank
                // lets line pass below as a non-null String.
                if (!line.isNullOrBlank()) {
                    Text(line, color = Lp.muted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // A custom art slot replaces the icon tile completely, so icon is ignored when art
                // is given.
                if (art != null) {
                    art.invoke()
                } else {
                    Box(
                        Modifier.size(52.dp).iconBoxFill(accent, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Falls back to the list icon when no icon is supplied. A null description
                        // marks the icon as decorative.
                        Icon(icon ?: LpIcons.List, contentDescription = null,
                            modifier = Modifier.size(26.dp), tint = chipInk(accent, Look.palette))
                    }
                }
                // Weight 1 gives the texts the width left over, which pushes any trailing art to
                // the row's end.
                Column(Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start) {
                    val titleStyle = if (welcome) {
                        MaterialTheme.typography.headlineMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    }
                    Text(title, modifier = Modifier.semantics { heading() },
                        color = Lp.strong, style = titleStyle)
                    if (!line.isNullOrBlank()) {
                        Text(line, color = Lp.muted,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Passing welcome as stacked makes a wide welcome hero's trailing badge 72dp
                // rather than 56dp.
                if (wide) HeaderArt(accent, stacked = welcome)
            }
        }
    }
}

/** The art beside a page's title: the accent's own tile, larger when [stacked] above the title. */
@Composable
private fun HeaderArt(accent: Color, stacked: Boolean) {
    IconBadge(LpIcons.sparkle, accent, if (stacked) 72.dp else 56.dp)
}
