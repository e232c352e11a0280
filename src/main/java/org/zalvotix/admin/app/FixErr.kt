/*
 * Awaits the deferred string; if that work failed, await rethrows its exception.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.Deferred

suspend fun fixErr(work: Deferred<String>): String = work.await()
