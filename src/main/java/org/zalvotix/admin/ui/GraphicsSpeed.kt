/*
 * Keeps one app-wide flag in Compose state, so composables that read slow recompose when it
 * changes.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object GraphicsSpeed {
    var slow by mutableStateOf(false)
}
