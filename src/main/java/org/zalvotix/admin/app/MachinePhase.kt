package org.zalvotix.admin.app

/** Where the machine check is. */
enum class MachinePhase {
    RUNNING,
    DONE,
    UNSUPPORTED,
    FAILED,
}
