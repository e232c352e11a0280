package org.zalvotix.admin.app

import kotlinx.coroutines.Job
import org.zalvotix.admin.model.Server

suspend fun ensureLookWait(job: Job, hub: BankHub, server: Server) {
    // Join first so the check below sees whatever the look recorded.
    job.join()
    // a recorded fact for this server clears an earlier failed look
    if (hub.c.settings.keyFacts[server.id] != null) hub.lookFailed.remove(server.id)
}
