package org.zalvotix.admin.app

import kotlinx.coroutines.delay

import org.zalvotix.admin.model.Server

// Re-checks a single server after the pause, using its latest copy from the server list,
// and always clears the pending retry flag, even when the re-check throws.
suspend fun Controller.lookAtRetry(pause: Long, s: Server) {
    try {
        delay(pause + 500) // a brief grace after the pause
        gates.remove(s.id)
        // If the server is gone from the list, the passed copy is re-checked instead, so the check
        // still runs once.
        val fresh = servers.firstOrNull { it.id == s.id } ?: s
        checkNow(fresh, false)
    } finally {
        sshRetryPending.remove(s.id)
    }
}
