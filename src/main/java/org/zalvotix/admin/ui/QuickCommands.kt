/*
 * Shows a sheet of one-tap shell commands for a server: a fixed built-in list picked by the login,
 * then the commands saved on the server for that same login. Tapping a built-in command opens a
 * confirmation dialog, while tapping a saved one closes the sheet and hands its command straight
 * to run. A separate dialog takes a name and a command and appends them as a new saved command,
 * which save writes into the controller's server list before persisting. The sheet and both
 * dialogs are drawn in one composition and switch on the confirm and adding state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.QuickCommand
import org.zalvotix.admin.model.Server

/**
 * Holds the two fixed command lists. In the shown lists, only "Restart server" is DANGER, and only
 * entries given a warn text show that text in place of about when asked to confirm.
 */
object QuickCommands {
    // Commands for a ZalvoTix login.
    private val lp = listOf(
        QuickCmd(LpIcons.activity, "Server status", "Overall system status",
            "zalvotix system status", group = "Server"),
        QuickCmd(LpIcons.drive, "Disk space", "How full the main disk is",
            "df -h /", group = "Server"),

        QuickCmd(LpIcons.grid, "Installed apps", "Every app installed on this server",
            "zalvotix app list installed", group = "Apps"),

        QuickCmd(LpIcons.update, "Check for updates",
            "Looks for a newer ZalvoTix; installs nothing",
            "zalvotix update check", group = "Updates and backups"),
        QuickCmd(LpIcons.download, "Back up now", "Backs up all the apps and the system",
            "zalvotix backup all", QcKind.CHANGE, group = "Updates and backups",
            warn = "This backs up every app now and can take a while."),
        QuickCmd(LpIcons.refresh, "Clean-up status", "What the daily clean-up did and will do",
            "zalvotix cleanup status", group = "Updates and backups"),
        QuickCmd(LpIcons.update, "Docker update check",
            "Is a Docker update waiting? Changes nothing",
            "zalvotix system maintenance engine-update --check",
            group = "Updates and backups"),

        QuickCmd(LpIcons.key, "WebUI login", "Shows the WebUI's sign-in details on screen",
            "zalvotix webui login show", QcKind.SECRET, group = "Access",
            warn = "This prints the WebUI's sign-in details, a secret, on screen. Make sure nobody is looking."),
    )

    // Plain system commands for a root login.
    private val root = listOf(
        QuickCmd(LpIcons.update, "System updates waiting", "Operating system packages that can be updated",
            "apt list --upgradable", group = "Updates"),
        QuickCmd(LpIcons.power, "Restart needed?", "Does an update need a restart?",
            "[ -f /var/run/reboot-required ] && cat /var/run/reboot-required* || echo \"No restart needed\"",
            group = "Updates"),

        QuickCmd(LpIcons.warn, "Errors since boot", "The last 50 errors in the system log",
            "journalctl -p err -b --no-pager | tail -50", group = "Problems"),
        QuickCmd(LpIcons.alert, "Failed services", "Services that stopped with an error",
            "systemctl --failed", group = "Problems"),

        QuickCmd(LpIcons.activity, "Busiest processes", "What is using the most CPU right now",
            "top -b -n1 | head -20", group = "Server"),
        QuickCmd(LpIcons.folder, "Biggest folders", "Where the disk space went",
            "du -xh --max-depth=1 / 2>/dev/null | sort -h | tail -15", group = "Server"),

        QuickCmd(LpIcons.shield, "Firewall rules", "What the firewall allows",
            "ufw status verbose", group = "Access"),
        QuickCmd(LpIcons.terminal, "Check SSH settings", "Tests the SSH server's settings",
            "sshd -t && echo OK", group = "Access"),

        QuickCmd(LpIcons.power, "Restart server", "Restarts the whole server",
            "systemctl reboot", QcKind.DANGER, group = "Power",
            warn = "The server goes offline and restarts. If its disk is encrypted it will wait for its disk password and you must unlock it."),
    )

    /**
     * Only the exact, case-sensitive login "root" gets the system list. Every other login,
     * including "Root" or an empty string, gets the ZalvoTix list. Both lists are built once
     * and the same list is returned on every call.
     */
    fun forLogin(login: String): List<QuickCmd> =
        if (login == "root") root else lp
}

// ===== QuickCommands: the saved one-tap operations, per server and per login =====
//
// The built-in commands for the login always show; commands saved with the
// server are listed after them, scoped to the login they run as.
@Composable
fun QuickCommandsSheet(c: Controller, s: Server, login: String, run: (String) -> Unit, close: () -> Unit) {
    // The built-in command waiting for confirmation. Null means no confirm dialog is drawn, and
    // remember keeps the choice across recompositions.
    var confirm by remember { mutableStateOf<QuickCmd?>(null) }
    // True while the add dialog is open.
    var adding by remember { mutableStateOf(false) }
    val builtIn = QuickCommands.forLogin(login)
    // Keeps only saved commands whose login matches exactly, in stored order. Since save appends,
    // the newest saved command comes last.
    val custom = s.quickCommands.filter { it.login == login }

    LpSheet(
        title = "Quick commands",
        subtitle = "Logged in as $login",
        onClose = close,
        icon = LpIcons.terminal,
    ) {
        // A tap only selects the command for the confirm dialog below. Built-in commands never run
        // from this row directly.
        builtIn.forEach { q ->
            Row(Modifier.fillMaxWidth().clickable { confirm = q }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(q.label, fontWeight = FontWeight.SemiBold, color = LpInk)
                    Text(q.about, color = LpMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                LpIcon(LpIcons.chevron, "", Modifier.size(14.dp), LpMuted)
            }
            HorizontalDivider(color = LpLine)
        }
        // The heading appears only when at least one saved command matches this login.
        if (custom.isNotEmpty()) {
            Text("Saved for this login", color = LpMuted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        }
        custom.forEach { qc ->
            Row(Modifier.fillMaxWidth().clickable {
                // Saved commands skip confirmation: the sheet is closed first, then the stored
                // command text is passed to run unchanged.
                close()
                run(qc.command)
            }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(qc.label, fontWeight = FontWeight.SemiBold, color = LpInk)
                    Text(qc.command, color = LpMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                LpIcon(LpIcons.chevron, "", Modifier.size(14.dp), LpMuted)
            }
            HorizontalDivider(color = LpLine)
        }
        // Opens the add dialog drawn further down.
        Text("Add a command", fontWeight = FontWeight.SemiBold, color = LpBlue, modifier = Modifier.clickable { adding = true })
    }

    // Built-in commands are confirmed before they run
    confirm?.let { q ->
        LpDialog(
            title = "${q.label}?",
            onDismiss = { confirm = null },
            primary = {
                PillButton(
                    if (q.kind == QcKind.DANGER) "Restart server" else "Run it",
                    if (q.kind == QcKind.DANGER) LpIcons.power else LpIcons.check,
                    {
                        // Clears the selection so the dialog is not drawn again, closes the sheet,
                        // and only then runs the command.
                        confirm = null
                        close()
                        run(q.command)
                    },
                    style = if (q.kind == QcKind.DANGER) PillStyle.DANGER else PillStyle.POSITIVE,
                )
            },
        ) {
            // Shows the warning when one exists, otherwise the description. For example, "Disk
            // space" has no warning, so the dialog reads "How full the main disk is".
            Facts(q.warn ?: q.about, LpIcons.terminal)
        }
    }

    // The fields below are remembered inside this branch. When adding turns false they leave the
    // composition, so each new opening starts with empty fields.
    if (adding) {
        var label by remember { mutableStateOf("") }
        var command by remember { mutableStateOf("") }
        LpDialog(
            title = "Add a command",
            onDismiss = { adding = false },
            primary = {
                PillButton(
                    "Save",
                    LpIcons.check,
                    {
                        // Save is enabled only when both fields are non-blank, so the trimmed
                        // values are never empty. The name is cut to 40 characters and the command
                        // to 300, so a 50-character name keeps its first 40. The new command is
                        // appended with no duplicate check.
                        save(c, s, s.quickCommands + QuickCommand(label.trim().take(40), command.trim().take(300), login))
                        adding = false
                    },
                    enabled = label.isNotBlank() && command.isNotBlank(),
                )
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tells the user which login and server the command will belong to.
                Fact("For the $login login on ${s.name}", LpIcons.terminal)
                Fact("It is saved with this server", LpIcons.check)
                LpField("Name", label, { label = it }, placeholder = "Disk space")
                LpField("Command", command, { command = it }, placeholder = "df -h /")
            }
        }
    }
}

// Stores the new quick command list on the controller's copy of the server
private fun save(c: Controller, s: Server, list: List<QuickCommand>) {
    // Finds the server by id rather than by object, because the list may hold a newer copy than s.
    val i = c.servers.indexOfFirst { it.id == s.id }
    // If the server is no longer listed, nothing is stored, yet the caller still closes the
    // dialog.
    if (i < 0) return
    // Replaces the whole list entry with a copy holding the new command list. Every other field is
    // taken from the controller's current entry, not from s.
    c.servers[i] = c.servers[i].copy(quickCommands = list)
    // Persists only after the in-memory list has been updated.
    c.save()
}

/**
 * Each getter reads Lp on every access, so these names always follow its current colours.
 */
private val LpInk: Color get() = Lp.ink
private val LpMuted: Color get() = Lp.muted
private val LpLine: Color get() = Lp.cardBorder
private val LpBlue: Color get() = Lp.cyan

/** An icon in [tint]; [description] reads it out, blank for none. */
@Composable
private fun LpIcon(vector: ImageVector, description: String, modifier: Modifier, tint: Color) {
    // A blank description becomes null, so decorative icons such as the row chevrons, which pass
    // "", get no content description.
    Icon(vector, description.ifBlank { null }, modifier, tint = tint)
}
