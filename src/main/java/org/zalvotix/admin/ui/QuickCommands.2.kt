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

// ===== QuickCommands: the saved one-tap operations, per server and per login =====
//
// The built-in commands for the login always show; commands saved with the
// server are listed after them, scoped to the login they run as.
@Composable
fun QuickCommandsSheet(c: Controller, s: Server, login: String, run: (String) -> Unit, close: () -> Unit) {
    var confirm by remember { mutableStateOf<QuickCmd?>(null) }
    var adding by remember { mutableStateOf(false) }
    val builtIn = QuickCommands.forLogin(login)
    // Login matching is exact, so commands saved under another login never show here.
    val custom = s.quickCommands.filter { it.login == login }

    LpSheet(
        title = "Quick commands",
        subtitle = "Logged in as $login",
        onClose = close,
        icon = LpIcons.terminal,
    ) {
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
                // Saved commands skip the confirmation dialog. The sheet closes before the command
                // is handed to run.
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
                        // The dialog state is cleared first, then the sheet closes, and only then
                        // does the command run.
                        confirm = null
                        close()
                        run(q.command)
                    },
                    style = if (q.kind == QcKind.DANGER) PillStyle.DANGER else PillStyle.POSITIVE,
                )
            },
        ) {
            // If a command has no warning, its description is shown instead.
            Facts(q.warn ?: q.about, LpIcons.terminal)
        }
    }

    if (adding) {
        // These remember calls sit inside the if, so they leave composition when the dialog
        // closes. Each opening therefore starts with empty fields.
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
                        // The new list is built from the server passed in, not from the
                        // controller's current copy. Input is trimmed and then cut, so a
                        // 50-character name keeps its first 40 characters and a command keeps at
                        // most 300.
                        save(c, s, s.quickCommands + QuickCommand(label.trim().take(40), command.trim().take(300), login))
                        adding = false
                    },
                    enabled = label.isNotBlank() && command.isNotBlank(),
                )
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
    val i = c.servers.indexOfFirst { it.id == s.id }
    // If the server is no longer in the controller's list, nothing is stored and the dialog still
    // closes.
    if (i < 0) return
    // The entry is replaced with a copy rather than edited in place, so the list sees a new value.
    c.servers[i] = c.servers[i].copy(quickCommands = list)
    c.save()
}
