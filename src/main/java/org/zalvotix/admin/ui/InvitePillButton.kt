/*
 * Draws the People help button, whose text names the current server and the brand, followed by a
 * positive Invite pill that runs the given invite action.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

@Composable
private fun InvitePillButton(
    server: Server,
    invite: () -> Unit,
    ssh: Boolean,
    hub: PeopleHub,
    signIn: Boolean,
) {
    InfoButton(
        "People",
        "Invite someone makes a one-time invite on ${server.name}. They scan the code or open the link in the ${Brand.name} app, pick a password, and their device joins with exactly what they were given. Open invites can be resent or cancelled until they are used.",
    )
    // For example, with ssh true, no people entry for server.id and signIn false, the pill still
    // shows but is disabled, and ssh false disables it whatever the rest.
    PillButton(
        "Invite",
        LpIcons.mail,
        { invite() },
        Modifier,
        style = PillStyle.POSITIVE,
        // Enabled with SSH once the people list is loaded or a sign-in is available.
        enabled = ssh && (hub.people[server.id] != null || signIn),
    )
}
