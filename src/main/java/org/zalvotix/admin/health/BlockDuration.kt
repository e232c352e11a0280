package org.zalvotix.admin.health

/** How long a block should last. */
enum class BlockDuration(val title: String, val seconds: Long?, val forArg: String) {
    /**
     * Seconds are held as Long; D30 works out as 30 × 86400 = 2,592,000.
     */
    H4("4 hours", 4L * 3600, "4h"),
    H24("24 hours", 24L * 3600, "24h"),
    D7("7 days", 7L * 86400, "7d"),
    D30("30 days", 30L * 86400, "30d"),
    /** A ban with no end date. */
    FOREVER("Forever", null, "forever"),
    ;

    companion object {
        /**
         * The 24-hour block is the default, one that lifts by itself within a day.
         */
        val DEFAULT = H24
    }
}
