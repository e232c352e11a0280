/*
 * Returns the PanelOpen that pair.health.panel gives for this server and via.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.openedPanel(s: Server, via: String): PanelOpen = pair.health.panel(s, via)
