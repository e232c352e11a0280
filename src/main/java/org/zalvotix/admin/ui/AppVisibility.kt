package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether this admin is on screen.
 */
object AppVisibility {
    /**
     * Compose state, so composables reading it recompose when it flips.
     */
    var visible by mutableStateOf(true)
}
