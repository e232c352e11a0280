/*
 * Builds the servers card: a title with the count of OVH servers loaded so far, and a grid holding
 * the import and setup actions.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.app.Screen

/** The servers card: how many were found, and the import and setup actions. */
@Composable
internal fun ColumnScope.ServersCardContent(hub: OvhHub, controller: Controller) {
    // An empty remote list reads as not loaded yet, even when a load returned none.
    CardTitle(
        LpIcons.server,
        "Your OVH servers",
        if (hub.remoteList.isEmpty()) "Not loaded yet" else "${hub.remoteList.size} found",
    )
    VSpace(12)
    // Starts loading the remote list before switching to the import screen.
    val importPill = Pill(
        "Import from OVH", LpIcons.download,
        { hub.loadRemote(); controller.screen = Screen.ImportOvh },
        PillStyle.FILLED,
    )
    val setupPill = Pill(
        "Set up a new server", LpIcons.plus,
        { controller.installer.open() },
        PillStyle.TONAL,
    )
    PillGrid(listOf(importPill, setupPill))
}
