/*
 * Draws the People header actions: an optional web link, an info note that names the server, and a
 * refresh button. Refresh launches a fresh PeopleLoadAction in the given scope, which reloads
 * people, then devices, then invites. Nothing here waits for that load or reports on it.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

/** Header actions of the People section: web link (when there is one), info note and reload. */
internal class PeopleInfoContent(
    private val controller: Controller,
    private val server: Server,
    private val scope: CoroutineScope,
    private val hub: PeopleHub,
) {
    @Composable
    operator fun invoke() {
        // The arrow is drawn only when WebLinks.panel returns a non-null link for the
        // "/admin/users" path.
        WebLinks.panel(controller, server, "/admin/users")?.let {
            WebLinkArrow("Open people in ZalvoTix", it)
        }
        InfoButton(
            "People",
            "Tap a person to see their devices. Add device gives one more of their phones or computers a one-time invite: it signs in as them and joins " +
                "${server.name}'s private network. Invite a person makes a new sign-in for someone else.",
        )
        // Each tap starts its own coroutine in scope, so the suspend reloads run outside
        // composition.
        TouchIconButton({ scope.launch { PeopleLoadAction(hub, server)() } }) {
            Icon(LpIcons.refresh, contentDescription = "Refresh", tint = Lp.muted)
        }
    }
}
