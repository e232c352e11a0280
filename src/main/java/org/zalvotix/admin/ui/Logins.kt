package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

fun loginsOf(c: Controller, s: Server): List<String> {
    val admin = s.sshUser.ifBlank { "root" }
    // Any failure reading or parsing the device fingerprint yields null, not an exception.
    val myFp = runCatching { c.ssh.deviceKey(false) }.getOrNull()
        ?.let { runCatching { Encrypt.parseFingerprint(c.ssh.fingerprints(it))?.second }.getOrNull() }
    // Matches when either fingerprint contains the other; expired users and admin are excluded.
    // Without a device fingerprint no key-based logins are added.
    val fromKeys = if (myFp == null) emptyList() else (c.users.users(s) ?: emptyList())
        .filter { u -> !u.expired && u.name != admin && u.keys.any { k -> k.fp.contains(myFp) || myFp.contains(k.fp) } }
        .map { u -> u.name }
    // distinct keeps first occurrences, so admin always stays first.
    return (listOf(admin) + (s.paired?.logins ?: emptyList()) + fromKeys).distinct()
}

@Composable
fun LoginsSheet(
    c: Controller, s: Server, logins: List<String>,
    alts: List<Pair<String, () -> Unit>>,
    close: () -> Unit, openAs: (String) -> Unit,
) = LpSheet("Log in as", s.name, close, icon = LpIcons.signIn) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The sheet closes before the chosen login opens.
        logins.forEachIndexed { i, login ->
            EntryBox(disabled = false, modifier = Modifier.clickable(onClick = { close(); openAs(login) }, role = Role.Button), seam = i > 0) { loginEntry(login, s, c) }
        }
        alts.forEach { (label, action) ->
            EntryBox(disabled = false, modifier = Modifier.clickable(onClick = { close(); action() }, role = Role.Button)) { loginAltContent(label) }
        }
    }
}
