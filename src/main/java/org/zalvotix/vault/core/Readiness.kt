package org.zalvotix.vault.core

/** What is still missing for each vault to be open, one line per vault. Each line carries the
 *  server. */
object Readiness {
    fun pending(rows: List<ListedVault>): List<String> = rows.mapNotNull { v ->
        when {
            !v.entryFound -> "${v.server}: not linked to the Keyring yet"
            !v.placed     -> "${v.server}: not here yet"
            !v.open       -> "${v.server}: not open yet"
            else          -> null
        }
    }
}
