package org.zalvotix.admin.oneapp

/** Vault access of a member: whether it is available, the member's
 *  e-mail, the vault state (one of STATES), the vault address (empty
 *  when there is none) and whether access was already asked for. */
class MemberVault(val available: Boolean, val email: String, val state: String,
                  val vaultUrl: String = "", val asked: Boolean = false) {
    companion object { val STATES = listOf("none", "pending", "ready", "failed", "resetting") }
}
