/*
 * Cancels a relay code through the hub by id; a returned error becomes the hub's bad message.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.RelayCode
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.model.Server

internal suspend fun cancelCodeAction(hub: RelayHub, server: Server, k: RelayCode) {
    val err = hub.cancelCode(server, k.id)
    if (err != null) {
        hub.message = err
        hub.messageBad = true
    }
}
