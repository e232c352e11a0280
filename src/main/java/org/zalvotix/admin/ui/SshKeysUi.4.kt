package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Sheet for adding an SSH key to a server: make a new key or paste a public one. */
@Composable
private fun AddKeySheet(controller: Controller, server: Server, done: () -> Unit) {
    // "pick" shows the two choices, "make" shows the name form, and any other value shows the
    // paste form.
    var page by remember { mutableStateOf("pick") }
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Set on each press and cleared only through onDone, so the button keeps its busy label until
    // createKey or addPublicKey reports back.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null result closes the sheet; anything else is shown as an error.
    val onDone = remember(done) { { err: String? ->
        busy = false
        if (err == null) done() else error = err
    } }
    val facts = controller.settings.keyFacts[server.id]
    val chosen = facts?.keys?.values?.flatten()?.toSet() ?: emptySet()

    // Back is offered only away from "pick" and also clears the error, so a message from one form
    // is not carried to the other.
    LpSheet("Add a key", null, onDismiss = done,
        onBack = if (page != "pick") ({ page = "pick"; error = null }) else null, icon = LpIcons.Plus) {
        when (page) {
            "pick" -> {
                AddRow(LpIcons.Key, "Make a new key", "Handed to LibreVault") { page = "make" }
                AddRow(LpIcons.Notes, "Paste a public key", "From another computer") { page = "paste" }
            }
            "make" -> {
                LpField("What is it for?", name, { name = it }, placeholder = "e.g. Laptop", leading = LpIcons.Edit)
                error?.let { NoteLine(it, Lp.Red, LpIcons.Warn) }
                // Stays disabled while the name is blank; each press clears the old error before
                // launching.
                PillButton(
                    if (busy) "Making…" else "Make the key", LpIcons.Key,
                    { busy = true; error = null; controller.scope.launch { createKey(controller, server, name, onDone) } },
                    Modifier.fillMaxWidth(), PillStyle.POSITIVE,
                    enabled = name.isNotBlank(), busy = busy,
                )
            }
            else -> {
                LpField("Public key", text, { text = it }, placeholder = "ssh-ed25519 AAAA… name",
                    leading = LpIcons.Notes, singleLine = false, minLines = 3)
                error?.let { NoteLine(it, Lp.Red, LpIcons.Warn) }
                PillButton(
                    if (busy) "Adding…" else "Add the key", LpIcons.Plus,
                    { busy = true; error = null; controller.scope.launch { addPublicKey(controller, server, text, onDone) } },
                    Modifier.fillMaxWidth(), PillStyle.POSITIVE,
                    enabled = text.isNotBlank(), busy = busy,
                )
            }
        }
    }
}
