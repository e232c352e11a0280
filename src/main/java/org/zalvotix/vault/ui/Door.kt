package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultReply

/** Whether the door is open, or closed together with the reply that says why. */
sealed class Door {
    /**
     * Open carries no data, so one shared object serves every use.
     */
    object Open : Door()
    class Closed(val reply: VaultReply) : Door()
}
