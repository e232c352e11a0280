package org.zalvotix.admin.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup

/**
 * Where DNS facts about domains live on this device: the records we wrote,
 * backups of zones, and a log of changes.
 *
 * This is local storage, not the vault.
 */
class LocalDnsStore(private val c: Controller) : DnsStore {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val backupList = ListSerializer(ZoneBackup.serializer())
    private val logList = ListSerializer(ChangeLog.serializer())

    /**
     * An unknown domain and an empty list read the same.
     */
    override fun own(domain: String): List<RRset> = c.settings.dnsOwn[domain] ?: emptyList()

    override fun setOwn(domain: String, list: List<RRset>) {
        // An empty list removes the entry rather than storing it, so no domain is kept with
        // nothing in it.
        c.updateSettings(
            c.settings.copy(
                dnsOwn = if (list.isEmpty()) c.settings.dnsOwn - domain else c.settings.dnsOwn + (domain to list),
            )
        )
    }

    /** The domain is read off the server. It becomes part of a file name, and it is
     *  not ours, so anything that could take you out of the folder has to go. */
    private fun name(kind: String, domain: String): String {
        // Only letters, digits, dots and hyphens survive, so "Ex/ample.com" becomes "example.com".
        // Distinct names can therefore share one file.
        val safe = domain.lowercase().filter { it.isLetterOrDigit() || it == '.' || it == '-' }
        return "dns-$kind-$safe.json"
    }

    override fun saveBackup(b0: ZoneBackup) {
        val list = backups(b0.domain)
        // A backup taken at the same moment as a kept one is moved later, so each time stays unique.
        var at = b0.at
        // The time moves forward one at a time until it matches no kept backup.
        while (list.any { it.at == at }) at++
        val zone = if (at != b0.at) b0.copy(at = at) else b0
        // This keeps the newest twelve, so a thirteenth drops the oldest.
        val kept = (list + zone).sortedBy { it.at }.takeLast(BACKUPS_KEPT)
        // Any write failure becomes a DnsException, whose message tells the person nothing was
        // changed.
        try {
            c.p.cache.write(name("backup", zone.domain), json.encodeToString(backupList, kept))
        } catch (e: Exception) {
            throw DnsException("The backup couldn't be kept on this device, so nothing was changed.")
        }
    }

    /**
     * A missing or unreadable file reads as no backups. Results are newest first.
     */
    override fun backups(domain: String): List<ZoneBackup> =
        c.p.cache.read(name("backup", domain))
            ?.let { runCatching { json.decodeFromString(backupList, it) }.getOrNull() }
            .orEmpty()
            .sortedByDescending { it.at }

    /**
     * The log is returned in stored order, unsorted.
     */
    override fun log(domain: String): List<ChangeLog> =
        c.p.cache.read(name("log", domain))
            ?.let { runCatching { json.decodeFromString(logList, it) }.getOrNull() }
            .orEmpty()

    @Throws(DnsException::class)
    override fun setLog(domain: String, list: List<ChangeLog>) {
        try {
            // The given list replaces the whole stored log.
            c.p.cache.write(name("log", domain), json.encodeToString(logList, list))
        } catch (e: Exception) {
            throw DnsException("The change log couldn't be kept on this device.")
        }
    }

    companion object {
        /** How many backups of a zone are kept. */
        const val BACKUPS_KEPT = 12
    }
}
