package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A page-level action: label, icon and click handler, plus an optional
 * secondary link.
 */
class PageAction(
    val label: String,
    val icon: ImageVector?,
    val enabled: Boolean = true,
    /** An optional muted link printed under the label. */
    val second: Pair<String, () -> Unit>? = null,
    val onClick: () -> Unit,
) {
    /** True for the seconds that are drawn small. */
    val smallSecond get() = when (second?.first) {
        "Finish this later", "Not now", "Paste codes instead" -> true
        else -> false
    }
}

/** [a] at the foot of its page: the main button, and its second under it, small or as a button. */
@Composable
fun PageActionBar(a: PageAction) {
    PillButton(a.label, a.icon, a.onClick, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = a.enabled)
    a.second?.let { (label, go) ->
        if (a.smallSecond) QuietLink(label, LpIcons.arrowRight, go)
        else PillButton(label, null, go, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
}
