/*
 * Draws memory use as a meter, with the total as a subtitle when the status has one.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/** Memory use, with the total when the server reports it. */
internal class MemoryTile(private val p: Int, private val st: ServerStatus) {
    @Composable
    operator fun invoke(m: Modifier) {
        // Fill is p / 100, so 64 gives 0.64. With no reported total the subtitle is null.
        Meter(
            LpIcons.activity, "Memory", "$p%",
            st.memTotalKb?.let { "of ${Fmt.size(it)}" },
            p / 100f, fillTint(p), m,
        )
    }
}
