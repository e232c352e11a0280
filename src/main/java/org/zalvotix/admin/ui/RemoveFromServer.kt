/*
 * Forwards the server to removeFromServer on the hub receiver, returning its nullable String.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

private suspend fun StorageBoxHub.removeFromServer(server: Server): String? = removeFromServer(server)
