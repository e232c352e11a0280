/*
 * Passes the box's id and the server to useForBackups, returning its nullable String.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox

private suspend fun StorageBoxHub.useBoxForBackups(server: Server, box: StorageBox): String? =
    useForBackups(server, box.id)
