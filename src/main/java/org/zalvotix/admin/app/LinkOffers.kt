package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Offers to link your servers: mail sources to LibrePost relays, backup sources to
 * LibreBackup servers. Everything here reads the in-memory fleet the app already
 * fetched; nothing reaches out from here.
 */
object LinkOffers {

    /** How long a dismissed offer stays quiet: a month. */
    const val SNOOZE_MS: Long = 30L * 24 * 3600 * 1000

    /** Your servers, not one already paired to you. Their boxes are theirs to tell you about. */
    private fun mine(c: Controller): List<Server> =
        c.servers.filterNot { it.paired?.isMember == true }

    /** Whether a server runs ZalvoTix: its known capabilities, else what the server record says. */
    private fun runsLp(c: Controller, s: Server): Boolean =
        c.caps.of(s)?.lp ?: (s.runsZalvoTix == true || s.paired != null)

    /** Your servers with LibrePost on them. */
    fun relays(c: Controller): List<Server> =
        mine(c).filter { Roles.has(it, Product.LIBREPOST) == true }

    /** Your LibreBackup servers. */
    fun backupServers(c: Controller): List<Server> = c.backupServers.backupServers()

    /** Whether a server could send its mail through a relay: a ZalvoTix host with Stalwart and no LibrePost of its own, not yet linked. */
    fun mailSource(c: Controller, s: Server): Boolean {
        // Servers already paired to you are skipped here as in mine(), so a check on a single
        // server agrees with the fleet lists.
        if (s.paired?.isMember == true) return false
        if (!runsLp(c, s)) return false
        val apps = s.apps ?: return false
        // A host with LibrePost of its own is a relay, not a source, even if it also runs
        // Stalwart.
        if (!apps.contains("stalwart") || apps.contains(Product.LIBREPOST.id)) return false
        // A host already linked to a relay is not offered again.
        return s.id !in c.settings.mailLinks.map { it.substringBefore(':') }
    }

    /** Whether a server has no disaster copy: a ZalvoTix host that is no backup server itself and has no backup source. */
    fun backupSource(c: Controller, s: Server): Boolean {
        if (s.paired?.isMember == true) return false
        if (!runsLp(c, s)) return false
        if (c.backupServers.isBackupServer(s)) return false
        if (c.backupServers.sourceFor(s) != null) return false
        // A host getting a remote copy over the link is already covered.
        if (s.paired?.remoteBackup == true) return false
        return true
    }

    /** Offers toward one target: mail for a relay, backups for a LibreBackup box. */
    fun forTarget(c: Controller, target: Server, kind: AddKind): List<LinkOffer> =
        mine(c).filter { it.id != target.id }
            .filter { s -> when (kind) {
                // Any other kind never yields an offer toward a target.
                AddKind.MAIL -> mailSource(c, s)
                AddKind.BACKUPS -> backupSource(c, s)
                else -> false
            } }
            .map { LinkOffer(kind, it, target) }

    /** Offers for one source server. */
    fun forSource(c: Controller, source: Server): List<LinkOffer> {
        // A server is never offered to itself, even when it is also a relay or a backup server.
        val mail = if (mailSource(c, source))
            relays(c).filter { it.id != source.id }.map { LinkOffer(AddKind.MAIL, source, it) }
        else emptyList()
        val bak = if (backupSource(c, source))
            backupServers(c).filter { it.id != source.id }.map { LinkOffer(AddKind.BACKUPS, source, it) }
        else emptyList()
        // Mail offers come first, so pending() keeps the first relay and the first backup server,
        // in list order.
        return mail + bak
    }

    /**
     * A missing entry counts as 0, which is never snoozed. The snooze ends once now reaches the
     * stored time.
     */
    fun snoozed(c: Controller, o: LinkOffer): Boolean =
        (c.settings.offerSnoozed[o.key] ?: 0L) > c.p.now()

    /** What stands open for this server: offered, one of each kind, nothing snoozed. */
    fun pending(c: Controller, source: Server): List<LinkOffer> =
        forSource(c, source).filterNot { snoozed(c, it) }.distinctBy { it.kind }

    /** Quiet an offer for a month. */
    fun snooze(c: Controller, o: LinkOffer) {
        // Stores the end time, not the start. Snoozing again restarts the full month from now,
        // overwriting any earlier end.
        c.updateSettings(c.settings.copy(
            offerSnoozed = c.settings.offerSnoozed + (o.key to (c.p.now() + SNOOZE_MS))))
    }

    /** Clear an offer's snooze before the month is up. */
    fun forget(c: Controller, o: LinkOffer) {
        // Settings are only rewritten when there is a snooze to clear.
        if (c.settings.offerSnoozed.containsKey(o.key))
            c.updateSettings(c.settings.copy(offerSnoozed = c.settings.offerSnoozed - o.key))
    }
}
