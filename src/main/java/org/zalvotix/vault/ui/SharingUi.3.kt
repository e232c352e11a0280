package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.SharedFolder

@Composable
fun AddSomeoneDialog(server: String, folders: List<SharedFolder>, onDismiss: () -> Unit, initialWho: String = "", add: (String, List<String>) -> Unit) {
    // `initialWho` is read only on first composition. Later values don't reset the field.
    var who by remember { mutableStateOf(initialWho) }
    // The first folder starts ticked so a new person sees something by default.
    val picked = remember {
        mutableStateListOf<String>().also { list -> folders.firstOrNull()?.let { list.add(it.id) } }
    }
    // With no folders, `picked` stays empty, so Add can never fire.
    val ok = who.isNotBlank() && picked.isNotEmpty()
    // The button always stays clickable. `ok` blocks the call and picks the style. `toList()`
    // hands `add` a snapshot, so ticks changed afterwards don't alter what was passed.
    LpDialog("Add someone", onDismiss, { PillButton("Add", LpIcons.check, remember(ok, add) { { if (ok) add(who, picked.toList()) } }, style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED) }, icon = LpIcons.userPlus, body = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField("Their ZalvoTix name", who, { who = it }, placeholder = "For example alex")
            Small("They need to be a member of $server and to have opened LibreVault once.")
            if (folders.isNotEmpty()) { Text("They see", style = MaterialTheme.typography.labelLarge, color = Lp.ink); Ticks(folders.map { it.id to it.name }, picked) }
            else Small("Make a shared folder first.")
        }
    })
}
