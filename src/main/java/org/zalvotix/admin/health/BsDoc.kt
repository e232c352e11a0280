package org.zalvotix.admin.health

import org.zalvotix.admin.app.VcCopyRow
import org.zalvotix.admin.oneapp.NoticeItem

/**
 * What the server's status file says, read once and turned every way the app
 * needs.
 *
 * @property version         what the server is running.
 * @property updateAvailable whether a newer one has shipped.
 * @property takenAt         when the file was written, in ms.
 * @property devices         the owner's devices.
 */
data class BsDoc(
    val version: String?,
    val updateAvailable: Boolean,
    val latest: String?,
    val sources: List<BsSource>,
    val alerts: List<BsAlert>,
    /** When the file was written, in ms. */
    val takenAt: Long,
    /** The owner's devices. */
    val devices: Map<String, Boolean> = emptyMap(),
    /** The server's public endpoint. Null when the server does not report it. */
    val publicEndpoint: String? = null,
    /** The owner's devices in full. Empty when the server does not report them. */
    val deviceList: List<BsDevice> = emptyList(),
    /** Every vault copy the server last checked when the file was written. */
    val vaultCopies: List<VcCopyRow>? = null,
    /** The server's vault details, from the same file. */
    val vaultServer: VaultServerInfo? = null,
    /** The server's own identity, or null when it has none. */
    val id: String? = null,
    /** People, when the server reports them. Null means an older server. */
    val people: List<BsPerson>? = null,
    /** Whether a copy of the vault key is kept for this server. Null when not reported. */
    val keyring: BsKeyring? = null,
    /** The server's own notices. */
    val notices: List<NoticeItem> = emptyList(),
) {
    /** Every source that is not ok or has alerts. */
    val needAttention: List<BsSource> get() = sources.filter { !(it.ok && it.alerts.isEmpty()) }

    /**
     * Exact, case-sensitive match on the name. When two sources share a name, only the first is
     * ever returned. Null when none matches.
     */
    fun source(name: String): BsSource? = sources.firstOrNull { it.name == name }
}
