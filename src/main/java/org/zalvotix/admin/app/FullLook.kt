package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * The full look for one server: a status poll on its latest entry, logging a failure.
 * Clears the in-flight marker when it finishes.
 */
internal suspend fun fullLook(controller: Controller, server: Server) {
    try {
        // Uses the current list entry if present, else the passed one.
        val latest = controller.servers.find { it.id == server.id } ?: server
        runCatching { controller.pollStatus(latest, force = true) }.onFailure {
            controller.p.log(
                "check ${server.name} the full look failed: " +
                    "${it.javaClass.simpleName}: ${it.message?.take(120)}",
            )
        }
    } finally {
        // In finally, so the marker clears on failure or cancellation too.
        controller.fullPending.remove(server.id)
    }
}
