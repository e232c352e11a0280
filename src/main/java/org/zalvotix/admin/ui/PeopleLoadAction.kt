package org.zalvotix.admin.ui

import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

/** Reloads the people list and the device / pending-invite sub-lists for [server]. */
internal class PeopleLoadAction(
    private val hub: PeopleHub,
    private val server: Server,
) {
    suspend operator fun invoke() {
        // Loads run in order. If one throws, the later ones are skipped.
        hub.load(server)
        hub.loadDevices(server)
        hub.loadInvites(server)
    }
}
