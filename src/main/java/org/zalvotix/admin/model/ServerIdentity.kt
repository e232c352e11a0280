package org.zalvotix.admin.model

object ServerIdentity {

    /**
     * Reduces ssh key lines to a set of comparable "type blob" tokens: the
     * first token starting with "ssh-", "ecdsa-" or "sk-" together with the
     * token after it. Lines without such a pair are dropped.
     */
    fun keyBlobs(lines: List<String>): Set<String> =
        lines.mapNotNull { raw ->
            val line = raw.trim()
            val parts = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val idx = parts.indexOfFirst { tok ->
                tok.startsWith("ssh-") || tok.startsWith("ecdsa-") || tok.startsWith("sk-")
            }
            // A key type as the last token has no blob after it, so the line is dropped.
            if (idx < 0 || idx + 1 >= parts.size) null
            else "${parts[idx]} ${parts[idx + 1]}"
        }.toSet()

    private fun addr(host: String, port: Int) = "${host.trim().lowercase()}:$port"

    /**
     * Returns 1..3 if [a] and the candidate identity ([hostKeys], [installId],
     * [host]:[port]) identify the same host, strongest first; 0 = no link.
     */
    fun tier(
        a: Server,
        hostKeys: List<String>,
        installId: String?,
        host: String,
        port: Int
    ): Int {
        // Tier 1: shared host key.
        val aKeys = keyBlobs(a.hostKeys)
        val candKeys = keyBlobs(hostKeys)
        if (aKeys.intersect(candKeys).isNotEmpty()) return 1

        // Tier 2: shared install id.
        val candId = installId
        // A null or blank id never links, even when a has no paired id either.
        if (!candId.isNullOrBlank() && a.paired?.serverId == candId) return 2

        // Tier 3: shared "host:sshPort" (normalized host), on either the
        // public or private side of record [a].
        val candAddr = host.trim().lowercase()
        // The port must equal a.sshPort exactly, while only the host is trimmed and lowercased,
        // e.g. " Example.com " with 22 gives "example.com:22".
        if (candAddr.isNotBlank() && port == a.sshPort) {
            val cand = addr(candAddr, port)
            val matchesPublic = addr(a.host, a.sshPort) == cand
            val matchesPrivate = a.privateHost.isNotBlank() && addr(a.privateHost, a.sshPort) == cand
            if (matchesPublic || matchesPrivate) return 3
        }
        return 0
    }

    /**
     * Best [tier] linking two server records, checked in both directions.
     * 0 = no link.
     */
    fun tier(a: Server, b: Server): Int {
        // Zero means no link, so it becomes Int.MAX_VALUE before minOf; otherwise it would beat
        // every real tier. Example: fwd 0 and rev 3 give 3.
        val fwd = tier(a, b.hostKeys, b.paired?.serverId, b.host, b.sshPort).let {
            if (it == 0) Int.MAX_VALUE else it
        }
        val rev = tier(b, a.hostKeys, a.paired?.serverId, a.host, a.sshPort).let {
            if (it == 0) Int.MAX_VALUE else it
        }
        val t = minOf(fwd, rev)
        return if (t == Int.MAX_VALUE) 0 else t
    }

    /**
     * The candidate with the strongest link to the given identity, or null
     * when nothing links. On a tie, the first one in list order wins.
     */
    fun find(
        candidates: List<Server>,
        hostKeys: List<String>,
        installId: String?,
        host: String,
        port: Int
    ): Server? =
        candidates.mapNotNull { s ->
            val t = tier(s, hostKeys, installId, host, port)
            // This drops unlinked candidates, and minByOrNull keeps the first of equal tiers.
            if (t <= 0) null else s to t
        }.minByOrNull { it.second }?.first
}
