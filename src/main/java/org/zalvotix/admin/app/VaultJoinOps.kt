package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** The two SSH acts of the join: the join itself and the status read. */
interface VaultJoinOps {
    /**
     * Streams output to onChunk as it comes; start reads the flag as cancelled.
     */
    suspend fun run(s: Server, onChunk: (String) -> Unit): Triple<Int, String, Boolean>

    suspend fun status(s: Server): Triple<Int, String, Boolean>
}
