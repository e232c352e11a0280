/*
 * Renders one server's card, using the id's position in the ordered id list to decide whether the
 * card may move up or down.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

class ServerCardSlot(
    private val servers: List<Server>,
    private val ids: List<String>,
    private val c: Controller,
) {
    @Composable
    operator fun invoke(id: String) {
        val index = ids.indexOf(id)
        // Throws if no server carries this id.
        val server = servers.first { it.id == id }
        val canUp = index > 0
        val canDown = index < ids.lastIndex
        // The callback is remembered per key and passes index plus an offset as the target, so -1
        // from index 3 gives 2.
        val reorder = remember(id, ids, index, c) {
            { to: Int -> c.reorderServers(id, ids, index + to) }
        }
        ServerCard(c, server, Reorder(canUp, canDown, reorder))
    }
}
