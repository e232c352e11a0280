/*
 * Draws one settings row for a person on a server: an icon, a label with a status line, an info
 * button and a root login switch. Both the status line and the switch read only appPerson, where
 * primary outranks rootLogin. Flipping the switch launches a coroutine in the given scope that
 * asks controller.pair to change the setting, and the shared error state then holds whatever
 * message comes back.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson

// Row that shows and toggles whether a person's devices may log in as root on the server.
class RootLoginContent(
    private val server: Server,
    private val appPerson: AppPerson,
    private val scope: CoroutineScope,
    private val controller: Controller,
    private val person: People.Person,
    private val error: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.terminal, Lp.cyan, 36.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which pushes the info
            // button and the switch to the row's end.
            Column(Modifier.weight(1f)) {
                Text("Root login", style = MaterialTheme.typography.bodyLarge)
                // primary is checked first, so a primary person reads as always on whatever
                // rootLogin holds.
                Text(
                    if (appPerson.primary) "Always on for the first Owner"
                    else if (appPerson.rootLogin) "Their devices can log in as root" else "Off",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                )
            }
            InfoButton(
                "Root login",
                "With this on, the SSH keys of this person's devices can also log in as " +
                    "root on ${server.name}, by key only; nothing else about SSH is loosened. " +
                    "Only an Owner can change it. The first Owner always has it and it cannot " +
                    "be turned off.",
            )
            // The switch is disabled for a primary person, so their on state cannot be changed
            // here. The callback is remembered with scope, controller, server and appPerson as
            // keys, so a new lambda is built only when one of them changes.
            LpSwitch(
                appPerson.primary || appPerson.rootLogin,
                remember(scope, controller, server, appPerson) {
                    { on: Boolean ->
                        scope.launch {
                            // setRootLogin returns a nullable message for the requested on or off
                            // value.
                            val e = controller.pair.setRootLogin(server, appPerson.id, on)
                            // orEmpty turns a null result into an empty string, so a call with no
                            // message clears any earlier error.
                            error.value = e.orEmpty()
                        }
                    }
                },
                enabled = !appPerson.primary,
                contentDescription = "Root login for ${person.name}",
            )
        }
    }
}
