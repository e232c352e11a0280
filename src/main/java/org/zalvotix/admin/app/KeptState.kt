/*
 * Holds one status as a kind, with time and note defaulting to zero and empty.
 */
package org.zalvotix.admin.app

class KeptState(val kind: Kind, val at: Long = 0, val note: String = "") {
    enum class Kind { CHECKING, KEPT, NOT_YET, NEEDS_VAULT, NOTHING, UNAVAILABLE }
}
