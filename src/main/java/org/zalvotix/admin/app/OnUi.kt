/*
 * Runs a suspending block on the Main dispatcher and returns the block's result.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> onUi(f: suspend () -> T): T = withContext(Dispatchers.Main) { f() }
