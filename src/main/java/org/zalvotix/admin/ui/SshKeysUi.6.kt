package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.TimeZone
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.plural

/** Card of a server's less frequent settings. Each row opens its task in a sheet;
 *  the card is left out when no row applies. */
@Composable
fun MoreSettingsCard(c: Controller, s: Server) {
    // Which sheet is open: null = none.
    var sheet by remember(s.id) { mutableStateOf<String?>(null) }
    val sudoHub = c.sudo
    // Load the sudo state once the server is reachable over SSH.
    LaunchedEffect(s.id) { if (c.hasSsh(s)) sudoHub.load(s) }
    val sudo = if (c.hasSsh(s)) sudoHub.state(s) else null
    // The row is hidden when the account is root, and when the state is unknown with a reason
    // starting "ZalvoTix is not".
    val showSudo = c.hasSsh(s) && sudo != null && sudo != SudoGrantState.Root &&
        !(sudo is SudoGrantState.Unknown && sudo.why.startsWith("ZalvoTix is not"))
    // This is the zone's offset from UTC in milliseconds at the current time, including daylight
    // saving.
    val localOffset = TimeZone.getDefault().getOffset(c.p.now()).toLong()
    // Current SSH names; without a list, the SSH alias stands in.
    val names = s.sshNames.ifEmpty { listOfNotNull(s.sshAlias?.let { SshName(it, "yours") }) }
        .filter { !it.old }
    val showNames = c.sshNames.available && names.isNotEmpty()
    // The connection row shows when there is an SSH or unlock target, or VPN peers.
    val sshTarget = Commands.sshTarget(s, c.hosts)
    val unlockTarget = Commands.unlockTarget(s, c.hosts)
    val peers = c.status[s.id]?.lp?.vpnPeers.orEmpty()
    val showRemote = sshTarget != null || unlockTarget != null || peers.isNotEmpty()
    // Keys that are no longer active on this server.
    val removedKeys = c.users.history(s)
    // With no rows to show, the card is skipped entirely, and so are any open sheets.
    if (!showSudo && !showNames && !showRemote && removedKeys.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.sliders, "More settings", "Admin password, names, connection, history")
        VSpace(10)
        // True for the first row only.
        var first = true
        // Returns the current flag and then clears it, so only the first row shown gets true.
        fun f() = first.also { first = false }
        if (showSudo) SettingLine(f(), LpIcons.lock, "Admin commands without a password",
            SudoGrant.line(sudo!!, c.p.now(), localOffset)) { sheet = "sudo" }
        if (showNames) SettingLine(f(), LpIcons.terminal, "SSH names",
            names.take(2).joinToString(", ") { it.name } + if (names.size > 2) " and ${names.size - 2} more" else "") { sheet = "names" }
        if (showRemote) {
            val isFirst = f()
            val detail = listOfNotNull(
                if (peers.isNotEmpty()) "Private network" else sshTarget?.first?.takeIf { Commands.isPrivateAddress(it) }?.let { "Private network" },
                sshTarget?.let { "port ${it.second}" },
                peers.takeIf { it.isNotEmpty() }?.let { plural(it.size, "device") }).joinToString(" \u00b7 ")
            // The detail is blank only when there is just an unlock target, so the fallback text
            // shows.
            SettingLine(isFirst, LpIcons.terminal, "Connection", detail.ifBlank { "SSH and disk unlock" }) { sheet = "conn" }
        }
        if (removedKeys.isNotEmpty()) SettingLine(f(), LpIcons.clock, "No longer active", plural(removedKeys.size, "old key") + " removed") { sheet = "old" }
    }
    // Dismissing only closes the sheet.
    val close = { sheet = null }
    // Cards inside the sheets are drawn flat.
    CompositionLocalProvider(localFlatCards provides true) {
    when (sheet) {
        "sudo" -> LpSheet("Admin commands without a password", s.name, onDismiss = close, icon = LpIcons.lock) { SudoSheet(c, s) }
        "names" -> LpSheet("SSH names", s.name, onDismiss = close, icon = LpIcons.terminal) { NamesSheet(c, s) }
        "conn" -> LpSheet("Connection", s.name, onDismiss = close, icon = LpIcons.terminal) { ConnSheet(c, s) }
        "old" -> LpSheet("No longer active", s.name, onDismiss = close, icon = LpIcons.clock) { OldKeysSheet(c, removedKeys) }
    }
    }
}
