package org.zalvotix.admin.app

// The view of the hardware check the screen renders: its phase, the result
// once there is one, a message, and whether it is installed.
class CheckView(val phase: MachinePhase, val result: MachineCheck? = null,
                val message: String = "", val installed: Boolean = false)
