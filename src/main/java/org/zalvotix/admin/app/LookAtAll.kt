package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

/**
 * A full look at [server]: the security, backup-server, backup-key and ext polls plus the
 * disk-unlock target learning, all launched concurrently. Failures of each part are swallowed.
 */
internal fun CoroutineScope.lookAtAll(
    controller: Controller,
    server: Server,
    quiet: Boolean,
): Job {
    launch { lookAtHealth(controller, server, quiet) }
    // Asks for a document only when not quiet and none is cached for this server.
    launch { runCatching { controller.security.poll(server, force = !quiet && controller.security.docs[server.id] == null) } }
    launch { runCatching { controller.backupServers.poll(server, force = !quiet && controller.backupServers.docs[server.id] == null) } }
    launch { runCatching { controller.backupKeys.poll(server) } }
    launch { runCatching { controller.ext.poll(server) } }
    // The returned Job covers only the unlock work; joining it does not wait for the polls above.
    return launch {
        runCatching {
            val t = controller.diskUnlock.learnUnlockTarget(server)
            if (t != null) controller.p.log("check ${server.name} $t")
        }
        // Separate guard, so pinning still runs when learning the target throws.
        runCatching {
            if (controller.diskUnlock.pinUnlockFromServer(server)) {
                controller.p.log("check ${server.name} unlock identity saved")
            }
        }
    }
}

/** The health part of the look: the server's health document, read afresh when the look isn't quiet. */
private suspend fun lookAtHealth(controller: Controller, server: Server, quiet: Boolean) {
    runCatching { controller.health.poll(server, force = !quiet) }
}
