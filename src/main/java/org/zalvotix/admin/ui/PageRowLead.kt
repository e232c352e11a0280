package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/*
 * Leading slot of a page row: the custom `lead` composable if given, else an icon badge tinted
 * by the tone, else an empty spacer.
 */
internal class PageRowLead(
    private val lead: @Composable (() -> Unit)?,
    private val icon: ImageVector?,
    private val tone: TileTone,
) {
    @Composable
    fun Content() {
        // Precedence is lead, then icon. A given lead hides the icon even when both are set.
        if (lead != null) {
            lead.invoke()
        } else if (icon != null) {
            IconBadge(icon, tone.toneTint(), 36.dp)
        } else {
            // The zero-size spacer keeps the slot filled without taking width.
            Spacer(Modifier.size(0.dp))
        }
    }
}
