package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

/** The rules that turn what this Command Center can see into the one list it shows. */
object Standbys {
    /** How far a copy may fall behind its server before it counts as late. */
    const val LATE_MS: Long = 30L * 60_000L

    /** How long a copy may read lost before the Status banner asks for attention. */
    const val AMBER_NOTICE_MS: Long = 2L * 60L * 60_000L

    /** The apps whose copies are tracked, in display order. */
    val APPS: List<String> = listOf("librevault", "vaultwarden")

    /**
     * An app outside the known two is shown under its raw id.
     */
    fun appLabel(app: String): String = when (app) {
        "librevault" -> "LibreVault"
        "vaultwarden" -> "Vaultwarden"
        else -> app
    }

    /**
     * The old single-copy field becomes a recorded copy and is cleared. Re-running leaves the list unchanged,
     * so a copy the operator removed stays removed.
     */
    fun migrate(s: Server): Server {
        // Once the old field is cleared, a second run returns here, so the list is not rebuilt.
        if (s.vaultCopy == null) return s
        // distinct keeps a copy already in the list from being added twice.
        return s.copy(vaultCopies = (s.vaultCopies + s.vaultCopy).distinct(), vaultCopy = null)
    }

    /**
     * Case and punctuation are ignored, so "Home-Server 2" and "homeserver2" compare equal.
     */
    private fun norm(x: String): String = x.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Matches a copy to exactly one server, or to none rather than guess. Exact id first, then exact name,
     * then the longest name the source starts with, never for names shorter than five letters, so a short
     * name cannot swallow another's source.
     */
    fun serverOf(row: VcCopyRow, servers: List<Server>): Server? {
        // An exact id match wins over any name match.
        servers.firstOrNull { it.id == row.source }?.let { return it }
        val fields = listOf(norm(row.source), norm(row.serverName))
        for (key in fields) {
            // Two servers sharing a normalised name give no match for this field, and an empty key
            // never matches.
            servers.filter { norm(it.name) == key && key.isNotEmpty() }.singleOrNull()?.let { return it }
        }
        for (key in fields) {
            val hit = servers.filter {
                key.isNotEmpty() && norm(it.name).length >= 5 && key.startsWith(norm(it.name))
            }
            // No prefix hit for this field moves on to the next field.
            val longest = hit.maxOfOrNull { norm(it.name).length } ?: continue
            // A tie at the longest length is ambiguous, so this field gives no match.
            hit.filter { norm(it.name).length == longest }.singleOrNull()?.let { return it }
        }
        return null
    }

    /** The pick among two live rows for one server and app: active, then ok, then not late, then newest. */
    private fun rank(r: VcCopyRow): Long =
        (if (r.active) 4_000_000_000_000_000L else 0L) +
        (if (r.state == "ok") 2_000_000_000_000_000L else 0L) +
        (if (!r.late) 1_000_000_000_000_000L else 0L) +
        (r.fetchedMs ?: 0L)

    class Reading(
        /** (server, app) to the repository this Command Center reads, one per app. */
        val chosen: Map<Pair<String, String>, VcCopyRow>,
        /** Live readings passed over for the same (server, app). */
        val extras: List<Pair<String, VcCopyRow>>,
    )

    fun read(rows: List<VcCopyRow>, servers: List<Server>): Reading {
        val chosen = linkedMapOf<Pair<String, String>, VcCopyRow>()
        val extras = mutableListOf<Pair<String, VcCopyRow>>()
        // Inactive rows never become chosen or extras.
        for (r in rows.filter { it.active }) {
            // A row that matches no server is dropped.
            val s = serverOf(r, servers) ?: continue
            val key = s.id to r.app
            val have = chosen[key]
            if (have == null) {
                chosen[key] = r
            } else if (rank(r) > rank(have)) {
                extras += s.id to have
                chosen[key] = r
            } else {
                extras += s.id to r
            }
        }
        return Reading(chosen, extras)
    }

    /**
     * One server's copy list from what is true now. Copies on hosts that were not read are kept as recorded;
     * copies on read hosts are replaced by what was read. Each copy holds one position, ordered by its host's
     * place in the typed list, then by app, then by key.
     */
    fun reconcile(servers: List<Server>, order: List<String>, read: Map<String, Reading>): List<Server> =
        servers.map { s ->
            val kept = s.vaultCopies.filter { StandbyKey.host(it) !in read }
            // Only keys from hosts read this time are rebuilt here.
            val seen = read
                .flatMap { (src, rd) -> rd.chosen.keys.filter { it.first == s.id }.map { StandbyKey.of(src, it.second) } }
            // Hosts missing from the typed order sort last, and unknown apps sort after known
            // ones.
            val updated = (kept + seen).distinct()
                .sortedWith(compareBy({ order.indexOf(StandbyKey.host(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } },
                                      { APPS.indexOf(StandbyKey.app(it)).let { i -> if (i < 0) APPS.size else i } },
                                      { it }))
            // The same instance is returned when nothing changed.
            if (updated == s.vaultCopies) s else s.copy(vaultCopies = updated)
        }

    /** One line describing a copy's state. */
    fun line(r: VcCopyRow?, now: Long): String {
        if (r == null) return "Waiting to be read"
        // With no fetch time the "checked" suffix is left off.
        val ago = r.fetchedMs?.let { Fmt.ago(it, now) }
        return when (r.state) {
            "stale" -> "Old" + (ago?.let { " · last checked $it" } ?: "")
            "failing" -> "Cannot reach the server" + (ago?.let { " · last checked $it" } ?: "")
            "older-refused" -> "Holds newer data than the server. Check the server, then accept it"
            "version-skew" -> "The vault engine here is older than the server's. Update this Backup Server"
            else -> if (r.late) "Late" + (ago?.let { " · last checked $it" } ?: "")
                    else "Up to date" + (ago?.let { " · checked $it" } ?: "")
        }
    }

    /**
     * When a copy first read lost, counted from its last reading. A row with no reading starts now.
     */
    fun amberSince(r: VcCopyRow?, now: Long): Long? {
        if (r == null || r.ok) return null
        // A row never fetched counts as lost from now.
        val t = r.fetchedMs ?: return now
        val resumed = r.state == "ok"
        // A row fetched at t reads lost from t plus 30 minutes; unless its state is ok, this is
        // capped at now.
        return if (resumed) t + LATE_MS else minOf(now, t + LATE_MS)
    }
}
