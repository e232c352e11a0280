package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the activity view shows the tasks list. */
object ActivityTab {
    /**
     * Compose state starting false; reading views recompose when it changes.
     */
    var tasks by mutableStateOf(false)
}
