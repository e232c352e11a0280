/*
 * Shows an arrow link to the server's apps overview page, or nothing when WebLinks.panel returns
 * null.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

class HealthSectionWebLinkContent(
    private val controller: Controller,
    private val server: Server,
) {
    @Composable
    fun Content() {
        val open = WebLinks.panel(controller, server, "/apps/overview")
        if (open != null) WebLinkArrow("Open apps in ZalvoTix", open)
    }
}
