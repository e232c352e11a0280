/*
 * Suspends the caller until the deferred read completes, then returns its result.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.Deferred
import org.zalvotix.admin.platform.RunResult

/** Await a pending server read. */
internal class ReadResultAwaiter(private val read: Deferred<RunResult>) {
    /**
     * If the read failed or was cancelled, await rethrows that exception here.
     */
    suspend operator fun invoke(): RunResult = read.await()
}
