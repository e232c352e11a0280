package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.Fmt

/** Uptime since the last restart, without a fill bar. */
internal class UptimeTile(private val u: Long) {
    @Composable
    operator fun invoke(m: Modifier) = Meter(
        LpIcons.clock, "Up for", Fmt.uptime(u), "since the last restart",
        null, Lp.cyan, m,
    )
}
