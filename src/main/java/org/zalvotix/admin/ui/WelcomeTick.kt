package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Whether the welcome agreement box is ticked.
object WelcomeTick {
    /**
     * Compose state, so readers recompose on change; starts unticked.
     */
    var agreed by mutableStateOf(false)
}
