package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

/**
 * Applies [block] now and shows the hub's error, if any; a blank error means it worked.
 */
internal suspend fun applyBlock(
    hub: BlocksHub,
    server: Server,
    block: ManualBlock,
    error: MutableState<String>,
) {
    // A null from applyNow becomes blank, which also clears any earlier error.
    error.value = hub.applyNow(server, block) ?: ""
}
