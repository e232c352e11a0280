package org.zalvotix.admin.app

/**
 * Where the backup vault copy stands, as one word.
 *
 * `on` means the copy is on. `possible` means there is a backup server and LibreVault
 * runs: the copy can be switched on. `none` covers everything else.
 */
object VaultCopyState {
    const val NONE = "none"
    const val POSSIBLE = "possible"
    const val ON = "on"

    /** The vault app the copy works with. */
    const val APP = "librevault"

    /**
     * `on` wins regardless; (false, true, true) gives possible, (false, true, false) gives none.
     */
    fun of(on: Boolean, hasBackupServer: Boolean, runsLibreVault: Boolean): String =
        if (on) ON else if (hasBackupServer && runsLibreVault) POSSIBLE else NONE
}
