package org.zalvotix.admin.health

/** How a row of the health view reads. */
enum class Light { OK, INFO, WARN, DOWN, UNKNOWN }
