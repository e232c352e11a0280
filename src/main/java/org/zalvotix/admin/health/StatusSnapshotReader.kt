package org.zalvotix.admin.health

import org.zalvotix.admin.model.Server

/**
 * Reads a server's status snapshot.
 */
interface StatusSnapshotReader {
    /** Null means the server is not checked. */
    suspend fun read(s: Server, refresh: Boolean): HealthDoc?
}
