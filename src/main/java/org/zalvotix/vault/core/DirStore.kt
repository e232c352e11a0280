package org.zalvotix.vault.core

import java.io.File

/** A [MachineStore] kept as files in [dir]. */
class DirStore(private val dir: File = MachineState.dir()) : MachineStore {
    override fun load(): MachineState? = MachineState.load(dir)
    override fun save(s: MachineState) = MachineState.save(s, dir)
    override fun forget() = MachineState.forget(dir)
}
