package org.zalvotix.admin.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Consumes every Press and Release event in the Initial pass, before the
 * children see them. Other events pass through untouched.
 */
internal suspend fun AwaitPointerEventScope.consumePressAndRelease() {
    // Never returns. It ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass runs before children, so consuming here hides presses from them.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        if (ev.type == PointerEventType.Press || ev.type == PointerEventType.Release)
            ev.changes.forEach { it.consume() }
    }
}
