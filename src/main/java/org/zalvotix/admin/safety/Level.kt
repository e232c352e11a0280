package org.zalvotix.admin.safety

/** How much a finding matters. */
enum class Level {
    /**
     * Enum order sets compareTo, so OK ranks below INFO and WARN.
     */
    OK,

    INFO,

    WARN,
}
