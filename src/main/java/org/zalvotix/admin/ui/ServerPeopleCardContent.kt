package org.zalvotix.admin.ui

import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** The People card's title action: Invite, while this device can make invites on [server]. */
@Composable
private fun ServerPeopleCardActions(server: Server, onInvite: () -> Unit, ssh: Boolean, hub: PeopleHub, signIn: Boolean) {
    PillButton(
        "Invite", LpIcons.userPlus, onInvite, Modifier, PillStyle.PRIMARY,
        compact = true, enabled = ssh && signIn && hub.busy[server.id] != true,
    )
}

/** The three dots at the end of an open invite's row; [modifier] opens its menu. */
@Composable
private fun InviteRowTrailing(invite: People.OpenInvite, modifier: Modifier) {
    Box(modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Icon(LpIcons.moreH, "Resend or cancel the invite for ${invite.person}", Modifier.size(20.dp), Lp.muted)
    }
}

/** Who an open invite is for: the person's name when they are listed, else the invite's name. */
private fun inviteWho(invite: People.OpenInvite, people: List<People.Person>): String =
    "Invite for " + (people.firstOrNull { it.username == invite.person }?.name ?: invite.person)

/** An open invite's device, if named, and how long it still works. */
private fun inviteDetail(invite: People.OpenInvite, now: Long): String = listOfNotNull(
    invite.deviceName.takeIf { it.isNotBlank() },
    People.windowText(invite, now)?.let { "Works once · lasts $it" } ?: "Works once",
).joinToString(" · ")

/** The People card's body: title, open invites, then the people already on the server. */
internal class ServerPeopleCardContent(
    private val ssh: Boolean,
    private val hub: PeopleHub,
    private val server: Server,
    private val people: List<People.Person>,
    private val open: List<People.OpenInvite>,
    private val onInvite: () -> Unit,
    private val signIn: Boolean,
    private val menu: MutableState<People.OpenInvite?>,
    private val now: Long,
    private val waiting: Set<String>,
    private val onOpen: ((String) -> Unit)?,
) {
    @Composable
    fun ColumnScope.Content() {
        // With no SSH login, or no hub entry for this server yet, the subtitle stays null instead
        // of showing a count.
        val subtitle = if (ssh && hub.people[server.id] != null)
            // Invites for a username already in people are not counted again: 3 people and 2
            // invites, one for a listed username, give "4 people".
            if (people.size <= 1 && open.isEmpty()) "Only you"
            else plural(people.size + open.count { i -> people.none { it.username == i.person } }, "person", "people")
        else null
        CardTitle(LpIcons.users, "People", subtitle) {
            ServerPeopleCardActions(server, onInvite = { onInvite() }, ssh = ssh, hub = hub, signIn = signIn)
        }
        if (!ssh) {
            VSpace(8)
            NoteLine(
                "This device can't make invites on ${server.name} yet: it needs an SSH " +
                    "login to the server, or ${server.name} on ZalvoTix 0.10.112 or newer.",
                Lp.muted, LpIcons.infoCircle,
            )
        }
        // This flag is shared by both loops, so only the very first row of the card, invite or
        // person, gets first = true.
        var first = true
        open.forEach { invite ->
            // Tapping the row opens the resend/cancel menu for this invite.
            val rowModifier = Modifier.clickable(
                onClickLabel = "Resend or cancel",
                role = Role.Button,
            ) { menu.value = invite }
            ListRowItem(
                LpIcons.clock, Lp.amber, first,
                { InviteRowTrailing(invite, rowModifier) },
                body = {
                    Column(horizontalAlignment = Alignment.Start) {
                        OneLine(inviteWho(invite, people), MaterialTheme.typography.bodyLarge)
                        OneLine(inviteDetail(invite, now), MaterialTheme.typography.bodySmall, color = Lp.faint)
                    }
                },
            )
            first = false
        }
        // People whose username is in waiting are left out of this list.
        people.filter { it.username !in waiting }.forEach { p ->
            ListRowItem(LpIcons.checkCircle, Lp.green, first, body = {
                // Tappable only when onOpen is set: hands this person's username to it.
                Column(
                    modifier = if (onOpen != null) Modifier.clickable { onOpen(p.username) } else Modifier,
                    horizontalAlignment = Alignment.Start,
                ) {
                    OneLine(p.name, MaterialTheme.typography.bodyLarge)
                    Text(
                        personLine(p),
                        color = Lp.faint, style = MaterialTheme.typography.bodySmall,
                    )
                }
            })
            first = false
        }
        // Footnote naming the first open invite's person, by display name when known.
        if (open.isNotEmpty()) {
            VSpace(10)
            val invitee = open.first().person
            // Falls back to the raw invite name when no listed person has that username.
            val who = people.firstOrNull { it.username == invitee }?.name ?: invitee
            Text(
                "You get a note when $who joins. Resend or cancel from the three dots.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
