/*
 * Renders the unlock card: a title chosen by model.passOn, a password field bound to the caller's
 * main state, any lockedError, and an open button. Pressing Enter in the field and tapping the
 * button both pass the typed text to model.unlock. Only the Enter path also checks that the model
 * is not busy.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.foundation.layout.ColumnScope
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Unlock card: password field, Enter to submit, and the open button. */
internal class LockedUnlockContent(
    private val model: VaultModel,
    private val main: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (model.passOn) {
            KeyringCardTitle(
                "Unlock LibreVault",
                "Your password opens your vault. Or your recovery code.",
            )
        } else {
            KeyringCardTitle(
                "Unlock your Keyring",
                "The Keyring password opens the LibreVault Keyring, which opens every server's vault.",
            )
        }
        // Focus the password field, and again whenever focusUnlock changes;
        // a failed focus request is ignored.
        val pwFocus = remember { FocusRequester() }
        // The short delay gives the field time to attach to pwFocus before focus is requested.
        // Changing model.focusUnlock restarts this effect, which lets the model pull focus back to
        // the field, for example after a failed unlock.
        androidx.compose.runtime.LaunchedEffect(model.focusUnlock) {
            kotlinx.coroutines.delay(60)
            runCatching { pwFocus.requestFocus() }
        }
        LpField(
            "", main.value, { main.value = it }, password = true,
            hint = if (model.passOn) "Your password" else "Keyring password",
            modifier = Modifier.focusRequester(pwFocus).onPreviewKeyEvent { e ->
                if ((e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                    e.type == KeyEventType.KeyDown &&
                    main.value.isNotEmpty() && !model.busy
                ) { model.unlock(main.value); true } else false
            },
        )
        model.lockedError?.let { Warn(it) }
        // The button is enabled by non-empty text alone; the busy check used on the Enter path is
        // not part of this condition.
        ButtonRow(
            listOf(
                spin(
                    Btn("Open my vault", LpIcons.unlock, PillStyle.POSITIVE,
                        enabled = main.value.isNotEmpty()
                    ) { model.unlock(main.value) },
                    model, "Opening…",
                )
            )
        )
    }
}
