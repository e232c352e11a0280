/*
 * Deletes the given server's sub-account, passing back the nullable String it returns.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

private suspend fun StorageBoxHub.deleteCardSubaccount(server: Server): String? =
    deleteSubaccount(server)
