package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

/**
 * Lifts one of our own blocks and shows the hub's error, if any.
 */
internal suspend fun unblockBlock(
    hub: BlocksHub,
    server: Server,
    block: ManualBlock,
    error: MutableState<String>,
    pickMine: MutableState<ManualBlock?>,
) {
    // A null failure means the unblock worked, and the blank error then clears any earlier
    // message.
    val failure = hub.unblockMine(server, block)
    error.value = failure ?: ""
    // Only on success is the picked block let go.
    if (failure == null) pickMine.value = null
}
