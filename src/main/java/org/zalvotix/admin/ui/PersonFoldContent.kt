/*
 * Lays out one person's fold body. It shows a hint when the person has neither devices nor open
 * invites, then a FoldDevice row per device tagged with the person's name, then a FoldInvite row
 * per open invite. Rows share state with the rest of the screen: busyDeviceState marks the device
 * being worked on, and taps write the device name into openDeviceState or the invite into
 * inviteMenuState.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** Body of one person's fold: their devices, then their open invites. */
internal class PersonFoldContent(
    private val devs: List<DevRow>,
    private val mine: List<People.OpenInvite>,
    private val controller: Controller,
    private val server: Server,
    private val person: People.Person,
    private val now: Long,
    private val busyDeviceState: MutableState<String?>,
    private val openDeviceState: MutableState<String?>,
    private val inviteMenuState: MutableState<People.OpenInvite?>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // The hint needs both lists empty, so a person with invites but no devices sees only
        // invite rows.
        if (devs.isEmpty() && mine.isEmpty()) {
            Text(
                "No devices yet. Add device makes a one-time invite for one.",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A row is busy when its name equals the single name held in busyDeviceState, e.g.
        // "laptop" there marks the row named "laptop".
        for (d in devs) {
            FoldDevice(
                controller,
                server,
                d,
                person.name,
                busyDeviceState.value == d.name,
                now,
                { openDeviceState.value = d.name },
            )
        }
        // Invite rows come after device rows, and a tap stores the whole invite, not a name, for
        // the invite menu.
        for (oi in mine) {
            FoldInvite(oi, now, { inviteMenuState.value = oi })
        }
    }
}
