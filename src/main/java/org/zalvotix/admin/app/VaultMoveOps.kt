package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** The move operation on the host, injectable. Streams output through [onChunk]. */
interface VaultMoveOps {
    /**
     * Returns (exit code, output, flag). VaultMoveHub substitutes (1, "", true) when this throws.
     */
    suspend fun run(s: Server, direction: MoveDirection,
                    onChunk: (String) -> Unit): Triple<Int, String, Boolean>
}
