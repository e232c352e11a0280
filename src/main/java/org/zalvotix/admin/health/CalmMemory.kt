package org.zalvotix.admin.health

/** Calm-mode timing memory kept across polls. */
class CalmMemory {
    /**
     * Zero means not yet seen, and compute() tests for that value.
     */
    var lastActivity: Long = 0 // a run was present / just finished
    var updateSeen: Long = 0 // when this update stream became visible (stalled clock)
    var wasUpdating: Boolean = false // an update stream has been seen
    val downSince = HashMap<String, Long>() // first time we saw each app down
}
