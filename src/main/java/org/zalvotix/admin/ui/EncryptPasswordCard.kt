/*
 * Builds the disk-password card: two hidden password fields without autocorrect, a strength hint,
 * an optional LibreVault save choice, and any message from the wizard. The card shows pw, again
 * and save as passed to its constructor, but it writes edits only into draft, so the shown values
 * change only when the card is built again from that map.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PasswordStrength
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.install.Explain

internal class EncryptPasswordCard(
    private val explain: Explain,
    private val pw: String,
    private val draft: SnapshotStateMap<String, String>,
    private val wizard: Wizard,
    private val again: String,
    private val controller: Controller,
    private val save: Boolean,
) {
    @Composable
    @JvmName("Content")
    fun ColumnScope.Content() {
        CardTitle(LpIcons.lock, explain.question, null) { InfoButton("Disk encryption", explain.info) }
        VSpace(10)
        Text(explain.body, style = MaterialTheme.typography.bodyMedium)
        VSpace(12)
        // Typing also clears wizard.encMessage, so an earlier encryption message disappears as
        // soon as the password is edited; the repeat field below does not clear it.
        LpField(
            "Disk password",
            pw,
            { draft["pw"] = it; wizard.encMessage = "" },
            password = true,
            autoCorrect = false
        )
        VSpace(10)
        LpField(
            "Repeat the password",
            again,
            { draft["again"] = it },
            password = true,
            autoCorrect = false
        )
        // The strength words appear only once pw has at least one character.
        if (pw.length > 0) {
            VSpace(6)
            val words = PasswordStrength.of(pw).words
            Text(words, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
        VSpace(10)
        LibreVaultLine(controller, "disk password")
        if (controller.secretsAvailable) {
            val saveNow = save
            // Tapping stores the opposite of the current choice under "save", as the string "true"
            // or "false".
            RadioRow(saveNow, "Keep the password in LibreVault", "Unlock can then fill it in. Recommended.") { draft["save"] = (!saveNow).toString() }
        }
        if (wizard.encMessage.isNotBlank()) {
            VSpace(10)
            // Red when the encryption phase is FAILED, amber for any other phase.
            NoteLine(wizard.encMessage, if (wizard.encPhase == Phase.FAILED) Lp.red else Lp.amber, LpIcons.warn)
        }
        // This note depends only on save, so it also shows when secrets aren't available and the
        // save choice above is hidden.
        if (!save) {
            VSpace(6)
            Text("Without LibreVault, the disk password isn't saved anywhere: you'll need to keep it yourself.", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
}
