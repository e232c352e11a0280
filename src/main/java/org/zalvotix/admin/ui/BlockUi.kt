package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.model.Server

private suspend fun unblockBlock(
    hub: BlocksHub,
    server: Server,
    block: Block,
    allow: MutableState<Boolean>,
    error: MutableState<String>,
    pick: MutableState<Block?>,
) {
    // Null means success: the error clears and the selection is dropped; on failure the selection
    // stays.
    val err = hub.unblock(server, block.address, allow.value)
    error.value = err.orEmpty()
    if (err == null) pick.value = null
}
