/*
 * Renders the change-all flow in two phases, chosen by model.changeView. PRE shows the password
 * choice, the Keyring box and a Change all button that only raises the confirm flag. Every other
 * view shows per-server rows under a summary card built from model.changeStates and
 * model.changeLine. The caller owns the strong, own and confirm states and shares them with the
 * child composables.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.Passwords

// Change passwords for all servers, either with suggested strong ones or with an own one per server.
internal class ChangeAllScreenContent(
    private val model: VaultModel,
    private val list: List<ConnServer>,
    private val strong: MutableState<Boolean>,
    private val own: SnapshotStateMap<String, String>,
    private val confirm: MutableState<Boolean>,
    private val keyring: Keyring,
) {
    @Composable
    fun ColumnScope.Content() {
        // Any view other than PRE falls into the else branch, so the running view and the DONE
        // view share it.
        when (model.changeView) {
            ChangeView.PRE -> {
                StatusCard(Tone.PLAIN, plural(list.size, "server") + " will get a new password", "Nothing changes until each new one is proven. On a failure the old one stays.")
                VCard { PasswordChoice(list, strong, own) }
                VCard { KeyringBox(list) }
                // Change all is enabled only when the list is non-empty and either strong
                // passwords are chosen or every server's own entry rates STRONG. A server with no
                // entry is rated as an empty string.
                ButtonRow(listOf(
                    Btn("Cancel", LpIcons.arrowLeft) { model.go(Screen.Settings) },
                    Btn("Change all", LpIcons.refresh, PillStyle.POSITIVE, list.isNotEmpty() && (strong.value || list.all { Passwords.strength(own[it.id].orEmpty()) == Passwords.Strength.STRONG })) { confirm.value = true }.spin(model, "Changing…"),
                ))
            }
            else -> {
                val done = model.changeView == ChangeView.DONE
                val waiting = model.changeStates.values.count { it == ChangeState.WAITING }
                // WAITING is checked before FAILED, so the states {WAITING, FAILED} give WARN, not
                // BAD. Before DONE the tone stays PLAIN.
                val tone = when {
                    !done -> Tone.PLAIN
                    waiting > 0 -> Tone.WARN
                    model.changeStates.values.any { it == ChangeState.FAILED } -> Tone.BAD
                    else -> Tone.GOOD
                }
                StatusCard(tone, if (done) model.changeLine.orEmpty() else "Changing passwords…", if (done && waiting > 0) "A server that can't be reached finishes by itself." else null)
                VCard { ServerRows(list, keyring, model) }
                // The running view shows no buttons here. Done appears only once the view is DONE.
                if (done) ButtonRow(listOf(Btn("Done", LpIcons.check, PillStyle.POSITIVE) { model.go(Screen.Settings) }))
            }
        }
    }
}
