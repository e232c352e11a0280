package org.zalvotix.admin.health

/**
 * The differ. Given what we knew last time and what we know now, say which things just went bad. Without an
 * earlier doc it falls back to what was already known to be down, and with neither it says nothing.
 *
 * A component dropping is news. A certificate crossing 14, 7 or 1 days left is news; the days in between are
 * not. A backup newly going to a warning is news.
 */
object HealthAlerts {
    const val DOWN = "down"
    const val CERT = "cert"
    const val BACKUP = "backup"

    /**
     * [name] is how the server is called in the messages. [knownDown] is everything we already knew to be down, the
     * fallback when there is no earlier doc to diff against; without either, nothing is reported.
     */
    fun diff(name: String, prev: HealthDoc?, cur: HealthDoc, now: Long, knownDown: Set<String>? = null): List<HealthAlert> {
        // An earlier doc wins over [knownDown]; with neither there is nothing to diff against, so
        // a first look reports nothing rather than everything.
        val already = prev?.down()?.toSet() ?: knownDown ?: return emptyList()
        val out = mutableListOf<HealthAlert>()

        val rows = HealthView.services(cur) + HealthView.apps(cur)
        for (id in cur.down()) {
            if (id in already) continue
            // When no row matches the id, the title falls back to the prettified id and the body
            // to plain "down".
            val row = rows.firstOrNull { it.id == id }
            out += HealthAlert(
                key = "$id:down",
                kind = DOWN,
                title = "${row?.title ?: HealthView.pretty(id)} is down on $name",
                body = "It is ${row?.detail?.lowercase() ?: DOWN}.",
                restart = id,
            )
        }

        // Certificate and backup changes need an earlier doc; [knownDown] only covers components.
        if (prev == null) return out

        val prevCert = prev.certs.associate { it.domain to it.daysLeft }
        for (cert in cur.certs.filter { it.source != "self-signed" }) {
            // A domain missing from the earlier doc is skipped, so a certificate never alerts on
            // its first sighting.
            val was = prevCert[cert.domain] ?: continue
            // The first threshold this certificate just crossed since the last look.
            val mark = listOf(1, 7, 14).firstOrNull { threshold ->
                cert.daysLeft <= threshold && was > threshold
            } ?: continue
            // Thresholds are tried from 1 up, so dropping from 15 days to 0 reports only the 1-day
            // mark. The mark is in the key, so each threshold is a separate alert.
            out += HealthAlert(
                key = "$CERT:${cert.domain}:$mark",
                kind = CERT,
                title = "A certificate on $name runs out ${if (mark == 1) "tomorrow" else "in $mark days"}",
                body = "${cert.domain}. ZalvoTix renews it by itself; look if it doesn't.",
            )
        }

        val prevBackup = HealthView.backup(prev, now)
        val curBackup = HealthView.backup(cur, now)
        // Only the move into WARN alerts; a backup that stays at WARN stays quiet.
        if (curBackup != null && curBackup.light == Light.WARN && (prevBackup == null || prevBackup.light != Light.WARN)) {
            out += HealthAlert(
                key = "$BACKUP:warn",
                kind = BACKUP,
                title = "A backup on $name needs a look",
                body = curBackup.detail + ".",
            )
        }

        return out
    }
}
