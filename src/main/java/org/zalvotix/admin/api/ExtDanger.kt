package org.zalvotix.admin.api

/**
 * How hard an action hits.
 */
enum class ExtDanger {
    /** Reversible change (retune, re-allow …). */
    CHANGE,

    /** Loss of data (wipe the DB …). */
    DANGER,
}
