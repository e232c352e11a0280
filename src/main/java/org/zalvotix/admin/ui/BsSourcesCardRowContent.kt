package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.health.Light

/**
 * The Sources list entry's content: the source name (bodyLarge, strong,
 * semi-bold, one ellipsized line), the "<age> · <space>" caption, and a Tag
 * showing the running job or the source's state.
 */
internal class BsSourcesCardRowContent(
    private val x: BsSource,
    private val now: Long,
    private val doing: String?,
    private val tag: String,
    private val light: Light,
    private val tint: Color,
) {
    @Composable
    fun ColumnScope.Content() {
            Text(
                text = x.name,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong,
                    fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // There is no ellipsis here, so a caption too long for one line is clipped at the
            // edge.
            Text(
                text = bsAge(x, now) + " · " + bsSpace(x),
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
                maxLines = 1,
            )
            // A running job's text replaces the state label, so the state is hidden while doing is
            // set.
            Tag(
                doing ?: tag,
                when {
                    // A running job is cyan; an informational source that is
                    // paused or moving is muted; otherwise the state tint.
                    doing != null -> Lp.cyan
                    // Only INFO sources are muted when paused or moving. A paused source at any
                    // other light keeps its state tint.
                    light == Light.INFO && (x.paused || x.movedTo != null) -> Lp.faint
                    else -> tint
                },
            )
    }
}
