/*
 * Presents a fixed stock link plus a list of edition links as one ZalvoTixLink. servers() asks
 * every link, stock first, merges their server lists and records which link first listed each
 * server id or alias. Per-server calls then go through that record to the owning link, and fall
 * back to stock for ids it lacks, including any call made before servers() has run. backupOffer,
 * reportOwnKey and where ask the links in the same order and pick one answer. A link that throws
 * in those four methods is skipped.
 */
package org.zalvotix.vault.ui

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeptAnswer

/**
 * Combines [stock] with the links from [editions].
 *
 * [servers] merges the servers of every link; later calls for a server id go to the link that listed it,
 * falling back to [stock]. Links that fail or report nothing are skipped.
 */
class MultiZalvoTixLink(
    private val stock: ZalvoTixLink,
    private val editions: () -> List<ZalvoTixLink>
) : ZalvoTixLink {

    override val autoVaults: Boolean get() = stock.autoVaults
    override fun openApp(): Boolean = stock.openApp()
    /**
     * editions() is called again on every use, so the set of links can change between calls, and
     * stock always comes first.
     */
    private fun all(): List<ZalvoTixLink> = listOf(stock) + editions()

    /**
     * servers() writes this map and of() reads it.
     */
    private val owner = ConcurrentHashMap<String, ZalvoTixLink>()

    private fun of(serverId: String): ZalvoTixLink = owner[serverId] ?: stock
    override fun servers(): List<VaultLinkServer>? {
        val seen = LinkedHashMap<String, VaultLinkServer>()
        val fresh = HashMap<String, ZalvoTixLink>()
        var known = false
        for (link in all()) {
            val mine = runCatching { link.servers() }.getOrNull() ?: continue
            known = true
            for (s in mine) {
                // Only the first link to list an id keeps it; for example, if stock lists "a" and
                // an edition lists "a" and "b", then "a" goes to stock and "b" to the edition.
                if (seen.putIfAbsent(s.id, s) == null) {
                    fresh[s.id] = link
                    // Aliases never displace an entry already in fresh, but a server's own id does
                    // overwrite an earlier alias.
                    s.serverId?.let { fresh.putIfAbsent(it, link) }
                    for (n in s.formerIds) fresh.putIfAbsent(n, link)
                }
            }
        }
        owner.putAll(fresh)
        // After these two steps the map holds only entries from this poll, so servers no longer
        // listed by any link fall back to stock.
        owner.keys.retainAll(fresh.keys)
        // Null only if no link answered at all; links that answered with empty lists give an empty
        // list.
        return if (known) seen.values.toList() else null
    }
    override fun backupLink(): Pair<String?, String> {
        val offer = backupOffer()
        return offer.link to offer.name
    }

    /**
     * Returns the first offer that has a link, else the first offer without one, else a "no-link"
     * offer.
     */
    override fun backupOffer(): BackupOffer {
        var first: BackupOffer? = null
        for (link in all()) {
            val offer = runCatching { link.backupOffer() }.getOrNull() ?: continue
            if (offer.link != null) return offer
            if (first == null) first = offer
        }
        return first ?: BackupOffer(null, "no-link")
    }

    /**
     * Routed calls are not wrapped in runCatching, so exceptions from the owning link reach the
     * caller.
     */
    override fun register(serverId: String, signup: String): String? =
        of(serverId).register(serverId, signup)
    override fun askReset(serverId: String) =
        of(serverId).askReset(serverId)
    override fun vaultCopy(serverId: String, action: String): VaultLinkReply? =
        of(serverId).vaultCopy(serverId, action)
    override fun allowDeviceKey(serverId: String, publicLine: String, label: String): String? =
        of(serverId).allowDeviceKey(serverId, publicLine, label)
    override fun reportOwnKey(publicLine: String): String? {
        var saved: String? = "no-link"
        for (link in all()) {
            // A failing link counts as having no link; a null answer ends the search.
            val answer = runCatching { link.reportOwnKey(publicLine) }.getOrElse { "no-link" } ?: return null
            // Later links override earlier answers; for example, stock "no-link" then an edition
            // "k1" gives "k1", and if every link says "no-link" the result is "no-link".
            if (answer != "no-link") saved = answer
        }
        return saved
    }
    override fun keyring(serverId: String, op: String, text: String, replaces: String): KeptAnswer =
        of(serverId).keyring(serverId, op, text, replaces)
    override fun people(serverId: String, find: String, emails: List<String>): DirectoryAnswer =
        of(serverId).people(serverId, find, emails)
    override fun machines(serverId: String, method: String, path: String, body: String): MachinesAnswer =
        of(serverId).machines(serverId, method, path, body)

    /**
     * Returns the first reply marked known; otherwise the last unknown reply, or null if no link
     * replied.
     */
    override fun where(serverId: String): WhereReply? {
        var keptTrue: WhereReply? = null
        for (link in all()) {
            val w = runCatching { link.where(serverId) }.getOrNull() ?: continue
            if (w.known) return w
            keptTrue = w
        }
        return keptTrue
    }
}
