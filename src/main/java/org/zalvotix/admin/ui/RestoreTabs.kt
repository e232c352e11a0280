/*
 * A suspending wrapper that asks the controller to restore tabs when run.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller

internal class RestoreTabs(private val controller: Controller) {
    suspend fun run() {
        controller.restoreTabs()
    }
}
