/*
 * Deletes the row's sub-account; a non-null result replaces its note, null keeps it.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub

private suspend fun StorageBoxHub.deleteBulkSubaccount(r: StorageBoxHub.BulkRow) {
    deleteSubaccount(r.server)?.let { r.note = it }
}
