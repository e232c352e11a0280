package org.zalvotix.admin.health

/** Where a repair step stands, and nothing more. */
enum class BlockState(val word: String) {
    DONE("Done"),
    MISSING("Missing"),
    /**
     * Not checked yet, which is kept apart from MISSING.
     */
    UNKNOWN("Not checked"),
}
