package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** The title + faint sub-line + tag chips column. */
@Composable
internal fun PageRowBodyColumn(
    title: String,
    line: String?,
    tags: List<Pair<String, Color>>,
    beside: Boolean
) {
    // Long titles stop at two lines.
    Text(
        text = title,
        maxLines = 2,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = Lp.strong,
            fontWeight = FontWeight.SemiBold
        )
    )
    // isNullOrBlank skips null, empty and whitespace-only lines alike, so a blank line leaves no
    // empty gap under the title.
    if (!line.isNullOrBlank()) {
        Text(
            text = line,
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint
        )
    }
    // Chips shown beside the title are drawn elsewhere, not under it.
    if (tags.isNotEmpty() && !beside) ChipRow { PageRowBodyChips(tags) }
}
