package org.zalvotix.vault.ui

/**
 * What a Machines call comes back as (see `MachinesReplies`).
 */
class MachinesAnswer(
    val ok: Boolean,
    val status: Int = 0,
    val body: String = "",
    val error: String? = null,
) {
    /**
     * ok alone is not enough: status must be 2xx, so the default status of 0 is never good.
     */
    val good get() =
        ok && status in 200..299

    override fun toString(): String = "MachinesAnswer($status)"
}
