package org.zalvotix.vault.core

/**
 * Syncs [keyring] with every peer in [peers] through [client], each over the transport
 * [transportFor] builds for it. A peer without a transport (no address known) is unreachable.
 * Returns each peer's outcome by peer id.
 */
fun syncAll(
    peers: PeerBook,
    client: SyncClient,
    keyring: Keyring,
    transportFor: (SyncPeer) -> SyncTransport?,
): Map<String, SyncOutcome> {
    val out = LinkedHashMap<String, SyncOutcome>()
    for (peer in peers.peers) {
        val t = transportFor(peer)
        out[peer.id] = if (t == null) SyncOutcome.Unreachable else client.sync(t, peer, keyring)
    }
    return out
}
