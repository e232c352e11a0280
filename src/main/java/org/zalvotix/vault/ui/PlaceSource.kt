package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.WhereReply

/** Where the account with the given server id is kept. */
fun interface PlaceSource {
    /** Null when this source knows nothing of the id. */
    fun where(serverId: String): WhereReply?
}
