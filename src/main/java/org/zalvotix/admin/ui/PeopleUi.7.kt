package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

@Composable
private fun ServerLoginsCard(c: Controller, server: Server) {
    val users = c.users
    // Loads only when this server's list has not been fetched yet, and runs again when the server
    // changes, not on every recomposition.
    LaunchedEffect(server.id) { if (users.users(server) == null) users.load(server) }
    val list = users.users(server)
    // The app's own login, handed to each row's details.
    val applogin = users.appLogin(server)
    LpCard {
        CardTitle(
            LpIcons.key, "Server logins",
            list?.let { plural(it.size, "login") } ?: "Looking\u2026",
            action = {})
        users.errors[server.id]?.let { m ->
            VSpace(8)
            NoteLine(m, Lp.amber, LpIcons.warn)
        }
        if (list != null) list.forEachIndexed { i, u ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable(
                    onClick = remember(users, server, u) { { users.open = server.id; users.openUser = u.name } }
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            ListRowItem(
                if (u.uid == 0) LpIcons.shield else LpIcons.user,
                if (u.locked) Lp.muted else Lp.cyan,
                i == 0, {},
                details = serverUserDetails(u, applogin))
            }
        }
    }
    if (users.open == server.id) UsersSheet(c, server)
}

/**
 * Asks whose device is being added: each enabled person on the server gets an
 * invite row, and a last row adds a device without a person.
 */
@Composable
fun AddDeviceChooser(c: Controller, s: Server, close: () -> Unit) {
    val people = c.peopleHub
    // A missing list counts as empty, so until people load only the no-person row shows; disabled
    // people never get a row.
    val roster = (people.people[s.id].orEmpty()).filterNot { it.disabled }
    // Shows the loading note only while the people list is still on its way.
    val reading = c.hasSsh(s) && people.people[s.id] == null &&
        people.errors[s.id] == null && people.noSignIn[s.id] != true
    LaunchedEffect(s.id) {
        // Skips the load while one is busy, so reopening the chooser does not start a second
        // request.
        if (people.people[s.id] == null && people.busy[s.id] != true) people.load(s)
    }
    val entries = roster.map { p ->
        MenuItem(
            icon = if (p.owner) LpIcons.crown else LpIcons.user,
            title = if (p.owner) "${p.name} (Owner)" else p.name,
            subtitle = if (p.admin) "A one-time code: this device gets full access to ${s.name}, like this PC"
                       else "A one-time invite: it signs in as ${p.name} and joins ${s.name}'s private network",
            enabled = people.canInvite(s)
        ) {
            close(); c.openSection(s, ServerSection.PEOPLE)
            c.say("Making an invite for ${p.name}\u2026")
            // The invite runs on the controller's scope, not this sheet's, since the sheet is
            // closed just before.
            c.scope.launch { makeInvite(people, s, p, c) }
        }
    } + MenuItem(
        icon = LpIcons.monitor,
        title = "A device without a person",
        subtitle = "A TV or an old laptop without the app",
        enabled = c.hasSsh(s)
    ) { close(); people.addDeviceNext = true; c.openSection(s, ServerSection.PEOPLE) }
    OptionsSheet(
        title = "Add a device",
        prompt = "Whose device is it?",
        entries = entries,
        footnote = if (reading) "Loading people\u2026" else null,
        onClose = close)
}
