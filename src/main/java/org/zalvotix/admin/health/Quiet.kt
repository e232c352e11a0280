/*
 * Holds a set of held names, an optional line, and running and update state; NONE is the empty
 * default.
 */
package org.zalvotix.admin.health

class Quiet(
    val held: Set<String>,
    val line: String?,
    val running: Boolean,
    val updating: Boolean = false,
    val updateLong: Boolean = false,
    val updateTo: String? = null,
) {
    companion object { val NONE = Quiet(emptySet(), null, false) }
}
