package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The server the activity view is filtered by, shared across the UI. */
object ActivityFilter {
    /**
     * Compose state starting empty; reading views recompose when it changes.
     */
    var server by mutableStateOf("")
}
