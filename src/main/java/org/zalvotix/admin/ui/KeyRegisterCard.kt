/*
 * Shows the keys stored in settings as a card, sorted by how KeyBank classifies each one, and lets
 * the user act on a key by tapping its row. A tap stores the key's fingerprint in one of three
 * remembered states: unrecognised keys open a keep-or-remove sheet, and all other keys open a
 * dialog for setting their class and purpose. The sheet's remove button clears the sheet's state
 * and sets the removal state, so the confirm dialog replaces the sheet. Each overlay looks its key
 * up again by fingerprint and writes its result through controller.bank. Helpers find the servers
 * a record names in its places and build a display name for a key.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ownFingerprints
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.model.Server

// Key register card: the keys found on the servers, with a sheet for keys that weren't
// recognised, a confirm dialog for removing one and a dialog to say what a key is.
@Composable
internal fun KeyRegisterCard(controller: Controller) {
    val keys = controller.settings.keys
    // With no keys, nothing is drawn, including the sheet and dialogs below.
    if (keys.isEmpty()) return
    val editing = remember { mutableStateOf<String?>(null) }  // fp being classified
    val unknownFp = remember { mutableStateOf<String?>(null) } // fp that isn't recognised
    val removeFp = remember { mutableStateOf<String?>(null) } // fp awaiting removal confirm
    val mePub = controller.enroll.me()
    // This is null when there is no enrolment or its fingerprint is blank, and the "this is your
    // phone" check below then never matches.
    val selfFp = mePub?.sshFp?.takeIf { it.isNotBlank() }

    LpCard {
        CardTitle(LpIcons.List, "Key register", "${plural(keys.size, "key")} on your servers")

        // Keys are ordered by their KeyClass ordinal, so the enum's declaration order decides the
        // order of the groups. sortedBy is stable, so keys in the same class keep their settings
        // order. Each key is classified here and again for its row.
        keys.sortedBy {
            KeyBank.classify(it, controller.servers.toList(), controller.settings.enrolled, controller.ownFingerprints()).ordinal
        }.forEachIndexed { i, k ->
            val unknown = KeyBank.classify(k, controller.servers.toList(), controller.settings.enrolled, controller.ownFingerprints()) == KeyClass.UNKNOWN
            val onServers = keyRegisterCardServersOf(controller, k)
            // The clip comes before clickable so the click ripple stays inside the rounded
            // corners.
            EntryBox(i == 0, Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
                if (unknown) unknownFp.value = k.fp else editing.value = k.fp
            }) {
                Text(k.comment.ifBlank { k.fp }, style = MaterialTheme.typography.bodyLarge)
                if (onServers.isNotEmpty()) Text("On: " + onServers.joinToString(", ") { it.name }, style = MaterialTheme.typography.bodyMedium)
                // The match ignores case. For example, "AB12" matches "ab12".
                if (k.fp.equals(selfFp, true)) Text("this is your phone", style = MaterialTheme.typography.bodyMedium)
                if (unknown) Text("${Brand.name} didn't add this key", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // Sheet for a key that wasn't recognised: keep it or remove it.
    unknownFp.value?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp } ?: return@let
        val onServers = keyRegisterCardServersOf(controller, k)
        // If no listed server matches the key's places, the text reads "a server" instead of an
        // empty name.
        val serverList = onServers.joinToString(", ") { it.name }.ifBlank { "a server" }
        LpSheet(title = "A key ${Brand.name} didn't add", subtitle = "On $serverList" + (k.comment.takeIf { it.isNotBlank() }?.let { " · named \"$it\"" } ?: ""), onClose = { unknownFp.value = null }, icon = LpIcons.Help) {
            Facts("It can log in to $serverList. If you or your hosting company added it, keep it. If you don't know it, remove it.")
            EntryBox(true) {
                Text(k.fp, style = MaterialTheme.typography.bodyMedium)
            }
            VSpace(10)
            PillButton("It's mine, keep it", LpIcons.Check, onClick = {
                controller.bank.classify(fp, KeyClass.OTHER, "Kept by you"); unknownFp.value = null
            }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
            VSpace(8)
            // The remove button is only offered when the key is on at least one known server.
            // Removing with an empty list would change nothing.
            if (onServers.isNotEmpty()) PillButton("Remove it", LpIcons.Trash, onClick = {
                unknownFp.value = null; removeFp.value = fp
            }, modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER)
        }
    }

    // Removal asks for confirmation first.
    removeFp.value?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp }
        // If the key has left settings since the sheet closed, the list is empty. The message then
        // names no servers.
        val onServers = if (k != null) keyRegisterCardServersOf(controller, k) else emptyList()
        val names = onServers.joinToString(", ") { it.name }
        ConfirmDialog("Remove this key?", "It will no longer be able to log in to $names. This can't be undone.", "Remove", onConfirm = {
            controller.bank.remove(fp, onServers)
            removeFp.value = null
        }) { removeFp.value = null }
    }

    editing.value?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp } ?: return@let
        // The saved class name is matched against the enum names, and an unmatched name gives
        // null, which selects "Work it out". Both states are keyed on fp, so they reset when a
        // different key is opened.
        val cls = remember(fp) { mutableStateOf(KeyClass.entries.firstOrNull { it.name == k.cls }) }
        val purpose = remember(fp) { mutableStateOf(k.purpose) }
        LpDialog(title = "What is this key?", onDismiss = { editing.value = null }, actions = {
            LpTextButton(onClick = {
                controller.bank.classify(fp,
                    cls.value,
                    purpose.value)
                editing.value = null
            }) { Text("Save") }
        }) {
            Column {
                Fact(k.fp, LpIcons.Key)
                RadioRow(cls.value == null, "Work it out", "From where it is and its comment.") { cls.value = null }
                RadioRow(cls.value == KeyClass.DEVICE, "One of my devices", "") { cls.value = KeyClass.DEVICE }
                RadioRow(cls.value == KeyClass.OTHER, "Not ZalvoTix", "A backup job, a deploy key…") { cls.value = KeyClass.OTHER }
                // The purpose field only shows for OTHER. Save still passes purpose.value whatever
                // class is chosen.
                if (cls.value == KeyClass.OTHER) LpField("What it is for", purpose.value, { purpose.value = it })
            }
        }
    }
}

private fun keyRegisterCardValue35(state: MutableState<String>): String {
    return state.value
}

// Display name of a key: this device, a legacy desktop key, an enrolled device, or its comment/fingerprint.
internal fun keyRegisterCardNameOf(fp: String, controller: Controller, rec: KeyRecord): String =
    when {
        // This match is exact and case-sensitive, unlike the row check in the card.
        rec.fp == fp -> "This ${here(controller)}"
        rec.comment.contains("libreadmin-key", ignoreCase = true) -> "Old desktop app key"
        else -> controller.settings.enrolled
            .firstOrNull { it.sshFp == rec.fp }?.name
            ?: rec.comment.ifBlank { rec.fp.take(24) }
    }

// Servers referenced by the key's "server:<id>" places, without duplicates.
private fun keyRegisterCardServersOf(controller: Controller, rec: KeyRecord): List<Server> =
    rec.places.filter { it.startsWith("server:") }
        .map { it.split(':')[1] }.distinct()
        .mapNotNull { id -> controller.servers.firstOrNull { it.id == id } }

private fun keyRegisterCardConfirm(
    controller: Controller,
    revoking: MutableState<String?>,
    usedOn: List<Server>,
    fp: String,
) {
    // The state is cleared before the coroutine starts, so the dialog closes without waiting for
    // revokeKey to finish.
    revoking.value = null
    controller.scope.launch {
        controller.revokeKey(fp, usedOn)
    }
}

private fun keyRegisterCardKeyClass73(state: MutableState<KeyClass>): KeyClass = state.value

private fun keyRegisterCardValue38(state: MutableState<String>): String = state.value

private fun keyRegisterCardValue41(state: MutableState<String>): String = state.value

private fun keyRegisterCardValue76(state: MutableState<String>): String = state.value
