/*
 * Renders the sheet for one app on one server, shown only while the controller's apps state has an
 * open entry. AppSheets resolves that entry to a server and passes it to AppSheet. AppSheet reads
 * health, vault and action state from the controller, keyed by "serverId:app", and lays out
 * status, action rows, logs and confirmation dialogs. Restart and update first set a pending value
 * and wait for a ConfirmDialog before calling the apps state, while backup, console, logs and
 * uninstall act as soon as they are tapped. ActionRow draws each row and colors its reply line by
 * the reply's prefix.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.Server

@Composable
fun AppSheets(c: Controller) {
    // With no open entry the composable returns early and draws nothing.
    val open = c.apps.open ?: return
    // If the open entry names a server no longer in the list, the sheet closes itself instead of
    // drawing with a stale id.
    val server = c.servers.find { it.id == open.serverId } ?: run {
        c.apps.close(); return
    }
    AppSheet(c, server, open.app)
}

@Composable
private fun AppSheet(c: Controller, server: Server, app: String) {
    val ui = c.apps
    val scope = rememberCoroutineScope()
    // This key format matches the one the health maps below are indexed by; for example, server
    // "s1" and app "mail" give "s1:mail".
    val key = "${server.id}:$app"
    val tile = c.pair.tiles[server.id]?.find { it.app == app }
    // Falls back to the prettified app id when there is no tile or its title is blank.
    val title = tile?.title?.takeIf { it.isNotBlank() } ?: HealthView.pretty(app)
    val doc = c.health.doc(server)
    val hApp =
        doc?.let { (HealthView.services(it) + HealthView.apps(it)).find { a -> a.id == app } }
    val working = c.health.working[key]
    val result = c.health.results[key]
    val lastAction = c.health.lastAction[key]
    val updateState = ui.updateOf(server, app)
    // Keying remember on app resets these values when the sheet switches to another app, so a
    // pending confirmation or a vault prompt does not carry over.
    var pending by remember(app) { mutableStateOf<String?>(null) }
    var showVault by remember(app) { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate so that LogsCard can read and flip the
    // raw toggle itself.
    val raw = remember(app) { mutableStateOf(false) }

    val logs = ui.logsOf(server, app)
    val busy = ui.busy(server, app)
    val hasIcon = hasAppIcon(server.id, app)
    LpSheet(
        title = title,
        subtitle = server.name,
        onClose = { ui.close() },
        lead = if (hasIcon) ({ ServerAppIcon(server.id, app, 36.dp, {}) }) else null,
    ) {
        // Once loading has finished and the app is still not listed, the else branch runs and the
        // card stays empty.
        when {
            // Spinner until the health document lists this app.
            hApp == null && c.health.loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                Alignment.Center
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 1.5.dp)
            }

            else -> {

                if (lastAction != null) SectionLabel(lastAction.uppercase())
                LpCard {
                    if (hApp != null) {
                        Row {
                            // A null uptime is passed on as -1, and HealthView.relativeUptime
                            // decides how that renders.
                            Text(
                                HealthView.relativeUptime(hApp.uptime ?: -1),
                                color = Lp.light, style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        val stats = HealthView.containerStats(hApp)
                        // The inner card appears only when containerStats returns a value; the two
                        // equal-weight spacers split the leftover width, which centers the memory
                        // text and pushes the network text to the right edge.
                        if (stats != null) LpCard {
                            Row {
                                Text(
                                    text = stats.cpu,
                                    color = Lp.muted,
                                    style = MaterialTheme.typography.labelMedium)
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = stats.memory,
                                    color = Lp.muted,
                                    style = MaterialTheme.typography.labelMedium)
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = stats.network,
                                    color = Lp.muted,
                                    style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }

                SectionLabel(null)
                // Restart and Update share one working slot and one result. Both are disabled
                // while any action runs for this key, and the same result text shows under both
                // rows.
                ActionRow(
                    Icons.Outlined.RestartAlt, "Restart", "Stop and start the service", false,
                    if (working == "restart") "working" else null,
                    result,
                    "Restart",
                    enabled = working == null,
                ) { pending = "restart" }
                ActionRow(
                    Icons.Outlined.CloudDownload,
                    "Update",
                    "Pull the new version, snapshot first",
                    false,
                    if (working == "update") "working" else null,
                    result,
                    "Update",
                    enabled = working == null,
                ) { pending = "update" }

                ActionRow(
                    Icons.Outlined.CloudUpload,
                    "Back up to vault",
                    "Push the newest snapshot off this disk",
                    false,
                    if (c.vault.working == "${server.id}:$app:push") "working" else null,
                    c.vault.results["${server.id}:$app:push"],
                    "Back up",
                    enabled = c.vault.working == null,
                ) {
                    // When no vault is bound to this server, the tap opens the setup prompt
                    // instead of pushing; the prompt clears showVault through its callback.
                    if (c.vault.bound(server)) c.vault.backupPush(server, app) else showVault = true
                }
                if (showVault) VaultSetupAsk(c) { showVault = false }
                VaultMoveRows(c, server, app) { ui.close() }

                if (ui.hasTerminal(server, app)) ActionRow(
                    Icons.Outlined.Terminal, "Console", "or run lpctl something here", false, null,
                    null, "Open"
                ) { ui.openConsole(server, app) }

                ActionRow(
                    Icons.Outlined.Notes, "Logs", "What it printed most recently", false,
                    busy.takeIf { it }?.let { "loading" }, null,
                    if (logs != null) "Hide" else "Show"
                ) { ui.toggleLogs(server, app) }
                ui.errorOf(server, app)?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                if (c.hostCheck.isMailApp(app)) MailAppChecks(c, server)
                // A non-null logs value means the logs are shown, so the same button toggles
                // between Show and Hide.
                logs?.let { LpCard { LogsCard(it, raw) } }

                // Uninstall is offered only for app ids starting with "lp-". It asks for no
                // confirmation here and is launched in the sheet's coroutine scope.
                if (app.startsWith("lp-")) ActionRow(
                    Icons.Outlined.Delete,
                    "Uninstall",
                    "Removes this service from the server",
                    false,
                    if (working == "uninstall") "working" else null,
                    null,
                    "Remove",
                    PillStyle.DANGER,
                    enabled = !busy
                ) {
                    scope.launch { c.requestUninstallApp(server, app) }
                }
            }
        }
    }
    // Drawn outside the sheet body, so it is present whichever branch of the when above runs.
    VaultMoveAsk(c)
    // Confirming clears pending before starting the action so the dialog closes at once;
    // dismissing only clears it.
    when (pending) {
        "restart" -> ConfirmDialog(
            "Restart $title?",
            "$title on ${server.name} stops and starts again. It is away for a moment.",
            "Restart",
            {
                pending = null; ui.restart(server, app)
            }) { pending = null }

        "update" -> ConfirmDialog(
            "Update $title?",
            "A snapshot is taken first and rolled back if the new version does not come up. $title is away while it updates.",
            "Update",
            {
                pending = null; ui.update(server, app)
            }) { pending = null }
    }
}

/** While `doing` is set it shows as a tag in place of the `button` pill. */
@Composable
private fun ActionRow(
    icon: ImageVector, title: String, sub: String, selected: Boolean,
    doing: String?, result: String?, button: String?, style: PillStyle = PillStyle.TONAL,
    enabled: Boolean = true, onClick: () -> Unit,
) = ListRowItem(
    icon,
    Lp.cyan,
    selected,
    {
        // A doing tag takes precedence over the button. When both are null, the trailing slot is
        // left empty.
        when {
            doing != null -> Tag(doing, Lp.cyan)
            button != null -> PillButton(
                button,
                null,
                onClick,
                Modifier,
                style,
                enabled,
            )
        }
    },
) {
    OneLine(title, MaterialTheme.typography.bodyLarge)
    Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    if (result != null) {
        // A reply with "Unknown" or "Usage" means the server's ZalvoTix is too old for this action.
        val text = when {
            // The match ignores case, and the raw reply is replaced by a version note.
            result.contains("Unknown", true) || result.contains("Usage", true) ->
                "Needs ZalvoTix 0.10.58"

            else -> result
        }
        // Success is judged on the raw reply using case-sensitive prefixes, so the version note is
        // always amber. For example, "Restarted mail" shows green and "Failed: timeout" shows
        // amber.
        val ok =
            result.startsWith("Restarted") || result.startsWith("Updated") || result.startsWith("Backed up")
        Text(
            text,
            color = if (ok) Lp.green else Lp.amber,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
