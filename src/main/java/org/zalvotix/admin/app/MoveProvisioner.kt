package org.zalvotix.admin.app

import org.zalvotix.admin.model.ServerMove

/** How a server is made when the move itself makes it; [make] returns the new server's id. */
internal interface MoveProvisioner {
    /**
     * A null result means no server id came back.
     */
    suspend fun make(m: ServerMove, hooks: MoveHooks): String?
}
