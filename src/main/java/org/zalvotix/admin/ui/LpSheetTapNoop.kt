/*
 * Pointer-input handler with an empty tap callback, so taps on the sheet are handled there and do
 * nothing.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Takes taps on the sheet itself without acting on them. */
internal class LpSheetTapNoop {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
