/*
 * Pairs a remote server with an optional local Server and derives the picker's display text.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.ServerKind

/** One rented server shown in the picker. */
class RentOption(
    val hostId: String,
    val hostName: String,
    val remote: RemoteServer,
    val server: Server?,
) {
    /**
     * Prefers the local server's name; if the remote name is blank, falls back to its id.
     */
    val name: String get() = server?.name ?: remote.name.ifBlank { remote.id }
    val kindWords: String get() = if (remote.kind == ServerKind.DEDICATED) "Dedicated server" else "Server"
}
