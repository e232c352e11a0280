package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply that leaves fields out still decodes, and one without ok
 * counts as failed. Each error check below also needs ok to be false, so an error text on a
 * successful reply is ignored.
 */
@Serializable
data class VaultReply(
    val ok: Boolean = false,
    val error: String? = null,
    val hasVault: Boolean = false,
    val unlocked: Boolean = false,
    val ready: Boolean? = null,
    val version: String? = null,
    val servers: List<VaultServer> = emptyList(),
    val secret: String? = null,
    val saved: Boolean = false,
    val waiting: String? = null,
    val held: List<String> = emptyList(),
    val logins: List<VaultWebLogin> = emptyList(),
    val code: String? = null,
    val codeSeconds: Int = 0,
    val allowToken: String? = null,
    val allowState: String? = null,
    val rev: String? = null,
    val changes: List<VaultChange> = emptyList(),
    val v: Int = 1,
) {
    /** The request failed with "not-allowed". */
    val notAllowed: Boolean get() = !ok && error == "not-allowed"

    /** The request failed with "ask" - it has to be approved first. */
    val needsApproval: Boolean get() = !ok && error == "ask"

    /** The request failed with "not-ready". */
    val notReady: Boolean get() = !ok && error == "not-ready"

    /** The request failed because the name is not known. */
    val saysNone: Boolean
        get() = !ok && (
            error == "unknown" || error?.startsWith("There is no ") == true
        )

    /** Locked or without vault. */
    val needsUnlock: Boolean get() = !ok && (error == "locked" || error == "no-vault")
}
