package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.WhereReply

/** Where the account with the given server id is kept. */
interface PlaceSource {
    /**
     * Null when no place is known for the id; the caller then passes over it.
     */
    fun where(serverId: String): WhereReply?
}
