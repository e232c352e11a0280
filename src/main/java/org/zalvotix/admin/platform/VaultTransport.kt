package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** How this process reaches the vault. */
interface VaultTransport {
    /** Whether the vault is here and will answer. */
    fun present(): Boolean

    /** Whether the vault is installed; by default the same as [present]. */
    fun installed(): Boolean = present()

    /** Start the vault without asking the user; false by default. */
    fun startQuietly(): Boolean = false

    /** Ask the vault to allow [token]; false by default. */
    fun openAllow(token: String): Boolean = false

    /** Bring the vault's own unlock screen forward, giving [why]. */
    fun openUnlock(why: String): Boolean

    /** One request and its reply. */
    fun ask(method: String, request: VaultRequest): VaultReply?

    /** Runs [block] in the background; by default it runs in place. */
    fun background(block: () -> Unit) = block()
}
