/*
 * Pointer-input handler for the area behind the sheet: each completed tap calls onClose until the
 * scope is cancelled.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Closes the sheet when the area behind it is tapped or clicked. */
internal class LpSheetTapClose(
    private val onClose: () -> Unit,
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures { onClose() }
    }
}
