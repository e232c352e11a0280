package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Enter-to-submit handler for the PIN field: on Enter key down, unlocks with a non-empty PIN unless the model is busy, then clears the PIN.
internal class PinKeyHandler(
  private val model: VaultModel,
  private val pin: MutableState<String>,
) : (KeyEvent) -> Boolean {
  /**
   * True only when the key is consumed; key up, other keys, an empty PIN or a busy model give
   * false.
   */
  override fun invoke(keyEvent: KeyEvent): Boolean =
    keyEvent.key in listOf(Key.Enter, Key.NumPadEnter) &&
      keyEvent.type == KeyEventType.KeyDown &&
      pin.value.isNotEmpty() &&
      !model.busy &&
      let {
        model.unlockWithPin(pin.value)
        // The PIN is cleared right after the unlock call, whatever its result.
        pin.value = ""
        true
      }
}
