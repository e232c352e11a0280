/*
 * Lays out a wrapping row of chips, one per listed person plus an optional "Someone new", for
 * choosing who an invite is for. Picks go straight into the flow, and every tap is ignored while
 * busy is true.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteFlow
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.InviteSomeonePeopleRows(
    people: List<People.Person>,
    flow: InviteFlow,
    busy: Boolean,
    controller: Controller,
    server: Server,
    close: () -> Unit,
    newPerson: () -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip shows as selected when its username equals flow.person, and tapping it hands that
        // username to flow.pick.
        people.forEach { p ->
            ChoiceChip(p.name, LpIcons.user, flow.person == p.username, { if (!busy) flow.pick(p.username) })
        }
        // "Someone new" is offered only when the controller reports SSH for this server.
        if (controller.hasSsh(server)) {
            ChoiceChip("Someone new", LpIcons.plus, false, {
                if (!busy) {
                    // The order matters: the flow is finished and this view closed before
                    // newPerson starts the separate new-person path.
                    flow.finish()
                    close()
                    newPerson()
                }
            })
        }
    }
}
