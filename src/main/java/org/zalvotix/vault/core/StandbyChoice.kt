package org.zalvotix.vault.core

/**
 * Restore-preference policy: of the standbys that answered, prefer the first usable one
 * in probe order, unless the one with the highest `revision` is more than
 * [PREFER_NEWER_MS] ahead of it, in which case that one is preferred. Unusable standbys
 * stay in the list with a null status.
 *
 * Returns the chosen endpoint FIRST, then the rest. Order within the tail is preserved
 * from the probe result.
 */
object StandbyChoice {

    /** Preference window in milliseconds: 15 minutes. */
    const val PREFER_NEWER_MS = 15 * 60_000L

    fun order(
        probed: List<Pair<CopyEndpoint, CopyStatusResult>>,
    ): List<Pair<CopyEndpoint, CopyStatus?>> {
        val usable = probed.mapNotNull { (e, r) ->
            when (r) {
                is CopyStatusResult.Ok -> e to r.status
                is CopyStatusResult.Unusable -> e to null
                else -> null // any other result: no usable copy
            }
        }
        val best = usable.firstOrNull { it.second != null } ?: return usable
        val newest = usable.filter { it.second != null }.maxByOrNull { it.second!!.revision }!!
        val preferred = if (newest.second!!.revision - best.second!!.revision > PREFER_NEWER_MS) newest else best
        // Preferred first; the rest follow in probe order (duplicates never appear since
        // `preferred` is one entry of `usable`).
        return listOf(preferred) + usable.filter { it !== preferred }
    }
}
