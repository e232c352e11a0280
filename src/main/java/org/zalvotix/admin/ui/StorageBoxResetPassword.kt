/*
 * Delegates the server's storage box password reset to the hub and returns its result.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

suspend fun resetStorageBoxPassword(hub: StorageBoxHub, server: Server): String? = hub.resetPassword(server)
