package org.zalvotix.vault.core

object CopyCheck {
    /** How recently the main must have changed for a lagging copy to count as "catching up". */
    const val CATCH_UP_MS = 10 * 60 * 1000L

    /** Revisions this close are the same revision. */
    const val SAME_MS = 1_500L

    /**
     * Branch order matters. Transport failures come first, then states the copy reports, and only
     * then a comparison of revisions.
     */
    fun line(result: CopyStatusResult, mainRevision: Long?, now: Long): CopyLine = when (result) {
        // These have no status to read, so fetchedAt stays 0.
        CopyStatusResult.WrongCertificate -> CopyLine(CopyHealth.WRONG_CERTIFICATE, CopyTone.AMBER)
        CopyStatusResult.Unreachable -> CopyLine(CopyHealth.UNREACHABLE, CopyTone.AMBER)
        CopyStatusResult.Refused -> CopyLine(CopyHealth.REFUSED, CopyTone.AMBER)
        is CopyStatusResult.Unusable -> CopyLine(CopyHealth.FAILING, CopyTone.AMBER)
        is CopyStatusResult.Ok -> {
            val s = result.status
            when {
                // The backup reports that it failed — that beats any guess
                // from timestamps.
                s.state == "failing" || s.state == "version-skew" ->
                    CopyLine(CopyHealth.FAILING, CopyTone.AMBER, s.fetchedAt)
                s.state == "older-refused" ->
                    CopyLine(CopyHealth.OLDER_REFUSED, CopyTone.AMBER, s.fetchedAt)
                s.state == "stale" ->
                    CopyLine(CopyHealth.STALE, CopyTone.AMBER, s.fetchedAt)
                // Without a main revision there is nothing to compare against.
                mainRevision == null ->
                    CopyLine(CopyHealth.UNCHECKED, CopyTone.GREY, s.fetchedAt)
                // With a main revision of 10_000, a copy at 8_600 is GOOD and one at 8_400 is not.
                s.revision >= mainRevision - SAME_MS ->
                    CopyLine(CopyHealth.GOOD, CopyTone.GREEN, s.fetchedAt)
                // Behind, but the main changed only recently.
                s.revision < mainRevision && now - mainRevision < CATCH_UP_MS ->
                    CopyLine(CopyHealth.CATCHING_UP, CopyTone.ORANGE, s.fetchedAt)
                else -> CopyLine(CopyHealth.BEHIND, CopyTone.AMBER, s.fetchedAt)
            }
        }
    }
}
