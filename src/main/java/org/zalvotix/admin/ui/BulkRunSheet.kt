/*
 * Calls runBulk on the hub receiver, taking no arguments and returning nothing.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub

private suspend fun StorageBoxHub.runBulkSheet() { runBulk() }
