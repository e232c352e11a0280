package org.zalvotix.vault.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Puts the cursor in the PIN field after a short delay; a failed focus request is ignored.
internal class PinCardFocusTask(private val focus: FocusRequester) {
  suspend fun requestLater() {
    // Waits 60 ms before asking for focus.
    delay(60)
    // requestFocus can throw if the requester isn't attached yet.
    runCatching { focus.requestFocus() }
  }
}
