/*
 * Builds the list of accounts a terminal can be opened as on a server, and shows that list in a
 * sheet. loginsOf merges the configured SSH user, the logins saved at pairing and any unexpired
 * accounts holding a key that matches this device's fingerprint. LoginsSheet draws each name
 * through loginEntry and each extra action through loginAltContent.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

fun loginsOf(c: Controller, s: Server): List<String> {
    val admin = s.sshUser.ifBlank { "root" }
    // Any failure reading the device key or parsing its fingerprint leaves myFp null, which skips
    // the key lookup rather than failing the whole list.
    val myFp = runCatching { c.ssh.deviceKey(false) }.getOrNull()
        ?.let { runCatching { Encrypt.parseFingerprint(c.ssh.fingerprints(it))?.second }.getOrNull() }
    // Fingerprints match when either one contains the other. The admin is left out here because it
    // already comes first.
    val fromKeys = if (myFp == null) emptyList() else (c.users.users(s) ?: emptyList())
        .filter { u -> !u.expired && u.name != admin && u.keys.any { k -> k.fp.contains(myFp) || myFp.contains(k.fp) } }
        .map { u -> u.name }
    // distinct keeps first occurrences, so the admin always leads. For example, a blank sshUser,
    // paired logins [deploy, root] and key match [deploy] give [root, deploy].
    return (listOf(admin) + (s.paired?.logins ?: emptyList()) + fromKeys).distinct()
}

@Composable
fun LoginsSheet(
    c: Controller, s: Server, logins: List<String>,
    alts: List<Pair<String, () -> Unit>>,
    close: () -> Unit, openAs: (String) -> Unit,
) = LpSheet("Log in as", s.name, close, icon = LpIcons.signIn) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every row, here and in the alternatives below, closes the sheet before running its
        // callback.
        logins.forEachIndexed { i, login ->
            EntryBox(disabled = false, modifier = Modifier.clickable(onClick = { close(); openAs(login) }, role = Role.Button), seam = i > 0) { loginEntry(login, s, c) }
        }
        alts.forEach { (label, action) ->
            EntryBox(disabled = false, modifier = Modifier.clickable(onClick = { close(); action() }, role = Role.Button)) { loginAltContent(label) }
        }
    }
}

/** One login to open a terminal as: its name, and what it is on [s]. */
@Composable
private fun loginEntry(login: String, s: Server, c: Controller) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(if (login == "root") LpIcons.shield else LpIcons.user, null, Modifier.size(18.dp), tint = Lp.cyan)
        Spacer(Modifier.width(10.dp))
        Text(login, Modifier.weight(1f), color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
        // root is tested first, so when the SSH user is root the row reads Full control.
        val what = when {
            login == "root" -> "Full control"
            login == s.sshUser -> "The app's login"
            else -> null
        }
        what?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Another way in, named by [label]. */
@Composable
private fun loginAltContent(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        Icon(LpIcons.arrowRight, null, Modifier.size(16.dp), tint = Lp.faint)
    }
}
