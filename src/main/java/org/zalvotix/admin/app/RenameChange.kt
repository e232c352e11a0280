package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One change group shown to the user. Optional ones start unticked; all others start ticked.
 */
class RenameChange(
    val id: String,
    val title: String,
    val detail: String,
    val tickable: Boolean = true,
    val optional: Boolean = false,
    val icon: String = "",
) {
    /**
     * Compose state, so toggling redraws the row; tickable does not affect the starting value.
     */
    var ticked by mutableStateOf(!optional)
}
