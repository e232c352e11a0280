package org.zalvotix.admin.storagebox

/**
 * A company that this panel can provision and drive repos on: its Storage Boxes and their
 * subaccounts.
 */
interface StorageCompany {
    /** All Storage Boxes on the account. */
    fun boxes(): List<StorageBox>

    /** The subaccounts of a box. */
    fun subaccounts(boxId: Long): List<SubAccount>

    /** Create a subaccount on a box → the new [SubAccount]. */
    fun createSubaccount(boxId: Long, home: String, password: String, name: String, labels: Map<String, String>, external: Boolean): SubAccount

    /** Delete a subaccount. */
    fun deleteSubaccount(boxId: Long, subId: Long)

    /** Set a subaccount's access permissions. */
    fun setAccess(boxId: Long, subId: Long, external: Boolean)

    /** Reset a subaccount's password. */
    fun resetPassword(boxId: Long, subId: Long, password: String)

    /** Give an existing subaccount the same access and a fresh password, as a new one gets. */
    fun updateSubaccount(boxId: Long, sub: SubAccount, password: String) {
        setAccess(boxId, sub.id, true)
        resetPassword(boxId, sub.id, password)
    }

    /**
     * The SSH port for this company's SSH-capable storage.
     */
    val sshPort: Int

    /**
     * Resolve a subaccount to the concrete (host, port, user) the panel syncs to: the
     * subaccount's own [SubAccount.host], falling back to [box]'s host (or empty), with
     * [sshPort].
     */
    fun endpoint(sub: SubAccount, box: StorageBox?): Triple<String, Int, String> =
        Triple(sub.host.ifBlank { box?.host ?: "" }, sshPort, sub.username)

    /**
     * The ZalvoTix subaccount on [boxId] whose `lp-server` label equals [serverLabel], or null.
     */
    fun findFor(boxId: Long, serverLabel: String): SubAccount? =
        subaccounts(boxId).firstOrNull { it.ours && it.serverId == serverLabel }
}
