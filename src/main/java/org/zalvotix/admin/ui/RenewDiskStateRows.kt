package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.DiskInspection
import org.zalvotix.admin.model.plural

/** What renewing actually changes, disk by disk: the disks that get renewed, and the ones
 *  left alone. */
internal fun RenewDiskStateRows(inspection: DiskInspection): @Composable ColumnScope.() -> Unit = {
        // The subtitle counts every disk in the inspection, renewed or not.
        CardTitle(
            icon = LpIcons.drive,
            title = "Disks",
            subtitle = inspection.disks.size.plural("encrypted disk"),
        )
        Spacer(Modifier.height(Dim.headerGap))
        // Only the row at index 0 gets isFirst; the icon tint uses the same renew test as the
        // row's tag.
        inspection.disks.forEachIndexed { index, state ->
            SRow(
                icon = LpIcons.drive,
                title = state.disk.title,
                line = diskLine(state),
                highlighted = index == 0,
                tint = if (state.renew) Lp.cyan else Lp.muted,
            ) { RenewDiskStateContent(state)() }
        }
}

