package org.zalvotix.admin.app

import kotlinx.coroutines.Job

/** Wait for the look to end. Always true. */
suspend fun ensureLookDone(job: Job): Boolean {
    job.join()
    // True even when the job failed or was cancelled; join does not rethrow.
    return true
}
