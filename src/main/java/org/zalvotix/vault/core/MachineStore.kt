package org.zalvotix.vault.core

import java.io.IOException

/**
 * Where this vault's MachineState lives.
 */
interface MachineStore {
    /**
     * A null result means no state is held.
     */
    fun load(): MachineState?
    @Throws(IOException::class)
    fun save(s: MachineState)
    fun forget()
}
