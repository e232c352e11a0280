package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.WhereReply

/** Where the account with the given server id is kept. */
interface PlaceSource {
    /**
     * Non-null by type, so every id gets a reply.
     */
    fun where(serverId: String): WhereReply
}
