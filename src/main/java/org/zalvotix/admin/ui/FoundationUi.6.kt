package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.brand.Brand

/**
 * Each dialog is drawn while its field on the bank is non-null, and dismissing sets it back to
 * null. If its server is no longer in c.servers, nothing is drawn but the field stays set.
 */
@Composable
fun BankDialogs(c: Controller) {
    val bank = c.bank
    // Jobs run in this composition's scope, so they are cancelled if the dialogs leave
    // composition.
    val scope = rememberCoroutineScope()
    // One busy flag and one error text are shared by both dialogs. Busy disables the action button
    // while a job runs.
    val busy = remember { mutableStateOf(false) }
    // An empty string means no error. Dismissing clears it so the next dialog opens without a
    // stale message.
    val error = remember { mutableStateOf("") }

    // Clean-up dialog: the user ticks which keys to remove from the server.
    bank.cleanup?.let { cleanup ->
        val server = c.servers.firstOrNull { it.id == cleanup.serverId } ?: return@let
        // Count only true values, because unticking leaves a false entry. For example, {a=true,
        // b=false} gives 1.
        val chosen = cleanup.chosen.count { it.value }
        LpDialog(
            title = "Clean up ${server.name}",
            onDismiss = { bank.cleanup = null; error.value = "" },
            actions = {
                LpTextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { cleanupJob(bank, error, busy) }
                    },
                    icon = LpIcons.trash,
                    tint = Lp.red,
                    enabled = chosen > 0 && !busy.value,
                ) { Text(cleanupButtonLabel(chosen, busy.value)) }
            },
            content = {
                Column {
                    Brief(
                        "Tick the keys to remove. The key ${Brand.name} logs in with is not listed and " +
                            "is proved before and after.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (cleanup.keys.isEmpty()) {
                        VSpace(8)
                        Text("Nothing to clean up.", style = MaterialTheme.typography.bodyMedium)
                    }
                    // A key with no entry in chosen shows as unticked.
                    cleanup.keys.forEach { key ->
                        CheckRow(
                            checked = cleanup.chosen[key.fp] == true,
                            label = KeyBank.label(key),
                            subLabel = key.fp,
                            onChange = { on -> cleanup.chosen[key.fp] = on },
                        )
                    }
                    if (error.value.isNotBlank()) {
                        VSpace(8)
                        NoteLine(error.value, Lp.red, LpIcons.warn)
                    }
                }
            },
        )
    }

    // Confirmation dialog for removing the old key from the server.
    bank.removal?.let { removal ->
        val server = c.servers.firstOrNull { it.id == removal.serverId } ?: return@let
        LpDialog(
            title = "Remove the old key?",
            onDismiss = { bank.removal = null; error.value = "" },
            actions = {
                LpTextButton(
                    onClick = {
                        busy.value = true
                        scope.launch { removalJob(bank, error, busy) }
                    },
                    icon = LpIcons.trash,
                    tint = Lp.red,
                    enabled = !busy.value,
                ) { Text(removeButtonLabel(busy.value)) }
            },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    Fact("The new key works on ${server.name}", LpIcons.check, Lp.green)
                    Fact("It is handed to LibreVault", LpIcons.shield)
                    Fact("Remove ${removal.label} from the server?", LpIcons.trash)
                    if (error.value.isNotBlank()) NoteLine(error.value, Lp.red, LpIcons.warn)
                }
            },
        )
    }
}
