/*
 * Builds the Compose body of a bottom sheet for one person on one server. It reads the person's
 * flags, the device rows passed in, and the app people the controller holds for that server. It
 * then shows a role and device-count row, an optional root login box, an optional vault box with a
 * reset button, and invite/remove buttons. All outcomes go through MutableState values the caller
 * owns. Each button first nulls openPerson to close the sheet, then either hands the person over
 * through resettingVault or removing, or launches the invite in the given scope.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppPerson

// Sheet content for one person: role and device count, their app login, a vault reset, and invite/remove buttons.
internal fun personSheetContent(controller: Controller, server: Server, person: People.Person, scope: CoroutineScope, hub: PeopleHub, devs: List<DevRow>, error: MutableState<String>, openPerson: MutableState<String?>, resettingVault: MutableState<AppPerson?>, removing: MutableState<People.Person?>): @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Disabled takes precedence over any role. The owner flag wins over roleOf, which
                // receives "admin" or "user" from the admin flag as its fallback.
                if (person.disabled) Tag("Disabled", Lp.amber)
                else RoleBadge(if (person.owner) "owner" else controller.pair.roleOf(server, person.username, if (person.admin) "admin" else "user"))
                Spacer(Modifier.width(8.dp))
                // The count comes from the devs list passed in, not from anything on the person.
                val s = plural(devs.size, "device")
                Text(text = s, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }

            val appPeople = controller.pair.appPeople[server.id]
            // Matching is by username only, and the first hit wins. A missing map entry or no
            // match means no login box.
            val appPerson = appPeople?.firstOrNull { it.username == person.username }
            if (appPerson != null) {
                EntryBox(highlighted = false, lambda = rootLoginBox(server, appPerson, scope, controller, person, error))
            }

            val appPeopleForVault = controller.pair.appPeople[server.id]
            // Primary accounts, owners and a vault of "none" get no vault box. Any other vault
            // state shows the box, but only ready or failed adds the reset button below.
            val vaultPerson = appPeopleForVault?.firstOrNull { it.username == person.username && !it.primary && it.role != "owner" && it.vault != "none" }
            if (vaultPerson != null) {
                EntryBox(highlighted = false, lambda = personVaultBox(person, vaultPerson))
                // Only a vault that is ready or failed can be reset.
                if (vaultPerson.vault == "ready" || vaultPerson.vault == "failed") {
                    val refresh = LpIcons.refresh
                    PillButton("Reset their vault", refresh, {
                        // Nothing is reset here. The sheet closes and the chosen app person is
                        // stored in resettingVault for whoever observes it.
                        openPerson.value = null
                        resettingVault.value = vaultPerson }, Modifier.fillMaxWidth(), PillStyle.DANGER)
                }
            }

            // Invite a device for this person (disabled while the person is disabled).
            val plus = LpIcons.plus
            val style = PillStyle.PRIMARY
            val enabled = !person.disabled
            // The button is built with enabled false for a disabled person, so a disabled person
            // cannot start an invite.
            val invite = Btn("Invite a device", plus, style, enabled) {
                openPerson.value = null
                // The invite runs in the given scope after the sheet closes, and its failures
                // surface only through error.
                scope.launch { inviteDevice(hub, server, person, error) }
            }

            // Remove is not offered for an admin.
            var remove: Btn? = null
            if (!person.admin) {
                val trash = LpIcons.trash
                val style1 = PillStyle.DANGER
                remove = Btn("Remove", trash, style1) {
                    openPerson.value = null
                    // As with reset, removal itself does not happen here. The person is only
                    // placed in removing after the sheet is closed.
                    removing.value = person
                }
            }
            // listOfNotNull drops the null remove button, so an admin's row holds only the invite
            // button.
            ButtonRow(listOfNotNull(invite, remove))
        }
}

/** A person's role as a chip: owner, admin or person. */
@Composable
private fun RoleBadge(role: String) {
    // Any string other than "owner" or "admin", including unknown roles, falls through to the
    // Person chip.
    when (role) {
        "owner" -> Tag("Owner", Lp.amber)
        "admin" -> Tag("Admin", Lp.violet)
        else -> Tag("Person", Lp.cyan)
    }
}

/** The person's root login row; see [RootLoginContent]. */
private fun rootLoginBox(
    server: Server, appPerson: AppPerson, scope: CoroutineScope, controller: Controller,
    person: People.Person, error: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    with(RootLoginContent(server, appPerson, scope, controller, person, error)) { Content() }
}

/** Where the person's own vault stands. */
private fun personVaultBox(person: People.Person, appPerson: AppPerson): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A failed vault is tinted amber, and every other state is tinted violet.
        IconBadge(LpIcons.lock, if (appPerson.vault == "failed") Lp.amber else Lp.violet, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank name, including one of only spaces, falls back to the username in the title.
            Text("${person.name.ifBlank { person.username }}'s vault", style = MaterialTheme.typography.bodyLarge)
            Text(MemberVaultWords.title(appPerson.vault), style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
}

/** Makes a device invite for [person]; a problem goes to [error]. */
private suspend fun inviteDevice(hub: PeopleHub, server: Server, person: People.Person, error: MutableState<String>) {
    // A null result from invite becomes an empty string, so a successful invite also clears any
    // earlier error. The person's admin flag is passed through to the invite.
    error.value = hub.invite(server, person.username, admin = person.admin).orEmpty()
}
