/*
 * Sorts a calling app into one of four verdicts and keeps the remembered allow-list. After
 * checking that the uid maps to exactly the claimed package and that it has certificates, phone
 * tries the stock package, then a remembered entry, then the operator's declared package as a new
 * candidate. allow and remove return new lists, so callers must store the result.
 */
package org.zalvotix.admin.vpn

import java.util.Locale

object EditionAccess {
    sealed interface Verdict {
        class Allowed(val app: AllowedApp) : Verdict
        class Unknown(val who: Candidate, val ask: Boolean) : Verdict
        object Stock : Verdict
        object Refused : Verdict
    }

    // Decides whether the calling package may use the service, based on its uid and signing certificates.
    fun phone(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        allowed: List<AllowedApp>,
        info: EditionInfo?,
        stockPkg: String,
        stockCert: String,
        labelOf: (String) -> String? = { null }
    ): Verdict {
        if (callingPackage.isNullOrBlank()) return Verdict.Refused
        // The uid must map to exactly the claimed package.
        if (facts.packagesForUid(uid) != listOf(callingPackage)) return Verdict.Refused
        // Lowercasing lets fingerprints match regardless of letter case.
        val certs = facts.certsOf(callingPackage).map { it.lowercase(Locale.ROOT) }
        if (certs.isEmpty()) return Verdict.Refused

        if (callingPackage == stockPkg) {
            return if (stockCert.isNotBlank() && certs.contains(stockCert.lowercase(Locale.ROOT))) {
                Verdict.Stock
            } else {
                Verdict.Refused
            }
        }

        // A remembered key settles the outcome: a fingerprint mismatch refuses rather than falling
        // through to the candidate path.
        val rememberedEntry = allowed.firstOrNull { it.key == callingPackage }
        if (rememberedEntry != null) {
            val remembered = rememberedEntry.fingerprint.lowercase(Locale.ROOT)
            return if (certs.contains(remembered)) Verdict.Allowed(rememberedEntry) else Verdict.Refused
        }

        val operator = info
        // Only the operator's declared package can become a candidate, and never one in the
        // org.zalvotix. namespace.
        if (operator != null && operator.packageId == callingPackage &&
            !callingPackage.startsWith("org.zalvotix.")
        ) {
            // The label falls back to the operator name, then to the package name if blank, and is
            // capped at 60 characters.
            val human = (labelOf(callingPackage) ?: operator.name)
                .trim()
                .ifBlank { callingPackage }
                .take(60)
            // Taking the smallest sorted certificate keeps the candidate fingerprint stable when
            // several exist.
            return Verdict.Unknown(
                Candidate(callingPackage, certs.sorted().first(), human, callingPackage),
                operator.ask
            )
        }
        return Verdict.Refused
    }

    /**
     * Any entry with the same key is dropped first, so each key appears once, appended last.
     */
    fun allow(list: List<AllowedApp>, c: Candidate, now: Long): List<AllowedApp> =
        list.filter { it.key != c.key } +
            AllowedApp(c.key, c.fingerprint, c.name, now)

    fun remove(list: List<AllowedApp>, key: String): List<AllowedApp> =
        list.filter { it.key != key }

    fun shortFingerprint(f: String): String {
        val upper = f.uppercase(Locale.ROOT)
        val head = upper.take(20).chunked(4).joinToString(" ")
        // A 64-character fingerprint yields five uppercase groups of four, then " ...".
        return head + if (f.length > 20) " ..." else ""
    }
}
