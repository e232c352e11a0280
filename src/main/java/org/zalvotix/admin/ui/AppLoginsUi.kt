package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.platform.AppGrant

/**
 * Explains signed-in apps; shown as the info text for "Signed-in apps".
 */
private const val APPS_INFO =
    "LibreSync, LibreMoney and other ZalvoTix apps can use this app's " +
        "sign-in (Continue as). Each gets its own key for one server. Signing " +
        "an app out here takes its key away on that server."

/**
 * Lists the apps that use this app's sign-in ("Continue as"), one key per
 * server, as read from the servers, and lets the user sign one out.
 */
@Composable
fun AppLoginsPage(c: Controller) {
    val scope = rememberCoroutineScope()
    // null = asking the servers
    var apps by remember { mutableStateOf<List<AppGrant>?>(null) }
    // server id + app id of the row being signed out
    var busy by remember { mutableStateOf<String?>(null) }
    val ask = c.appLoginDoor.pending

    // Keyed on the pending request, so the list reloads each time a request is settled and the key
    // becomes null. While one is pending, the last list (or "Looking…") stays.
    LaunchedEffect(ask) {
        // Reload only while no sign-in request is pending.
        if (ask == null) apps = withContext(c.p.io) { c.p.appLogins.grants() }
    }

    // A local copy, because a delegated var can't be smart-cast after the null check.
    val list = apps
    if (list == null) {
        StatusCard(Tone.PLAIN, "Looking…", "Asking your servers who is signed in", LpIcons.signIn)
        return
    }
    if (list.isEmpty()) {
        StatusCard(
            Tone.PLAIN, "No apps signed in",
            "LibreSync, LibreMoney and others can ask to use this app’s sign-in",
            LpIcons.signIn, "Signed-in apps", APPS_INFO,
        )
        return
    }

    LpCard {
        CardTitle(
            LpIcons.signIn,
            if (list.size == 1) "1 app signed in" else "${list.size} apps signed in",
            "They use this app’s sign-in, one key per server",
        ) {
            InfoButton("Signed-in apps", APPS_INFO)
        }
        list.forEachIndexed { i, g ->
            ActionRow(
                icon = LpIcons.phone,
                title = g.appTitle,
                summary = "On ${g.serverName}",
                button = if (busy == "${g.serverId}${g.appId}") "Signing out…" else "Sign out",
                buttonIcon = LpIcons.signOut,
                onClick = {
                    busy = "${g.serverId}${g.appId}"
                    scope.launch {
                        // The list is read again from the servers whether or not the revoke
                        // worked, so a row that failed stays listed.
                        val gone = withContext(c.p.io) { c.p.appLogins.revoke(g.serverId, g.appId) }
                        if (!gone) c.say("Couldn't reach ${g.serverName}.", true)
                        apps = withContext(c.p.io) { c.p.appLogins.grants() }
                        // Cleared only after the reload, so every row's button (enabled only while
                        // busy is null) stays off until the new list is shown.
                        busy = null
                    }
                },
                style = PillStyle.DANGER,
                enabled = busy == null,
                highlighted = i == 0,
            )
        }
    }
}
