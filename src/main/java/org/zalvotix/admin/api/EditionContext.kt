package org.zalvotix.admin.api

/**
 * The host as an edition sees it: state and actions.
 */
interface EditionContext {
    /** The servers we know. */
    val servers: List<EditionServer>
    /** The server that was opened; null otherwise. */
    val server: EditionServer?
    /** The argument of the opened page; null otherwise. */
    val arg: String?
    /** The app's brand name. */
    val brandName: String

    fun goHome()
    /**
     * While that page is open, the given arg is what [arg] reports.
     */
    fun openPage(id: String, arg: String? = null)
    fun openServer(serverId: String, tab: String? = null)
    fun openSettings(page: String? = null)
    fun openUrl(url: String)
    fun say(text: String, error: Boolean = false)
    fun notify(title: String, body: String)

    /**
     * runProbe suspends until it has a reading; probeResult never suspends and may give null.
     */
    suspend fun runProbe(probeId: String, server: EditionServer?): ProbeReading
    fun probeResult(probeId: String, server: EditionServer?): ProbeReading?
    fun runAction(actionId: String, server: EditionServer?)

    /** Theme colors. */
    val colors: EditionColors

    /** The vault's secrets, read-only; none by default. */
    val secrets: EditionSecrets get() = EditionSecrets.None

    /** The password vault; not installed by default. */
    val vault: EditionVault get() = EditionVault.NOT_INSTALLED

    /** The vault's state, built from [vault] and [brandName] by default. */
    val vaultStatus: EditionVaultStatus get() = EditionVaultStatus.of(vault, brandName)

    /** Opens the host's vault-connect sheet; does nothing by default. */
    fun connectVault() {}
}
