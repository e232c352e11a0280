/*
 * Renders one FoldDevice row for each device in the others list. It passes null where
 * PersonFoldContent passes the owner's name. A row counts as busy when the shared busy state holds
 * that device's name, and tapping a row writes its name into the open-device state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Body of the fold for devices that belong to no listed person. */
internal class OthersDevicesContent(
    private val others: ArrayList<DevRow>,
    private val controller: Controller,
    private val server: Server,
    private val now: Long,
    private val busyDeviceState: MutableState<String?>,
    private val openDeviceState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        for (d in others) {
            // Null goes in the owner slot because these devices belong to no listed person.
            FoldDevice(
                controller,
                server,
                d,
                null,
                busyDeviceState.value == d.name,
                now,
                { openDeviceState.value = d.name },
            )
        }
    }
}
