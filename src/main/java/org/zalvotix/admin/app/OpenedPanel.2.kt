package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Delegates to pair.health.panel with the same server and address.
 */
private suspend fun Controller.openedPanel(
    server: Server,
    address: String
): PanelOpen = pair.health.panel(
        server,
        address
    )
