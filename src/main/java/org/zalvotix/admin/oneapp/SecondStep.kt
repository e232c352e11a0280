package org.zalvotix.admin.oneapp

// Whether the second step is wanted and what state it is in; the known states are in STATES.
class SecondStep(val wanted: Boolean, val state: String) {
    /**
     * The constructor accepts any state; nothing here checks it against STATES.
     */
    companion object { val STATES = setOf("none", "pending", "ready", "failed", "own", "off") }
}
