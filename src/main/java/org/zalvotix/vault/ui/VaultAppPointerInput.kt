package org.zalvotix.vault.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Calls [VaultModel.touch] on every pointer event, seen in the initial
 * pass before children handle it.
 */
internal suspend fun PointerInputScope.VaultAppPointerInput(model: VaultModel) {
    awaitPointerEventScope {
        // Runs until the pointer input coroutine is cancelled.
        while (true) {
            // The Initial pass sees each event before children do. The event is not consumed, so
            // children still handle it.
            awaitPointerEvent(PointerEventPass.Initial)
            model.touch()
        }
    }
}
