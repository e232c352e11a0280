/*
 * Maps one self-setup row to a single status tag.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.SelfRow
import org.zalvotix.admin.domains.CheckState

/** The Done / Wrong / To do tag for one self-setup row. */
@Composable
fun SelfChecklistStatus(row: SelfRow, tint: Color) {
    // An ok row always reads Done; otherwise only CheckState.DIFFERENT reads Wrong, and every
    // other state reads To do.
    Tag(if (row.ok) "Done" else if (row.state == CheckState.DIFFERENT) "Wrong" else "To do", tint)
}
