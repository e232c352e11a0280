package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.DiskUse
import org.zalvotix.admin.status.Fmt

/** Disk usage of one mount, with the mount point and its size. */
internal class DiskTile(private val d: DiskUse) {
    @Composable
    operator fun invoke(m: Modifier) = Meter(
        LpIcons.drive, "Disk", "${d.pct}%", "${d.mount} · ${Fmt.size(d.sizeKb)}",
        d.pct / 100f, fillTint(d.pct), m,
    )
}
