package org.zalvotix.admin.api

/**
 * Group names for where a plugin page or tab is listed.
 */
object ExtGroup {
    const val TOP = "top"
    const val SETTINGS = "settings"
    /**
     * This value is capitalised, unlike TOP and SETTINGS; string comparison is case-sensitive, so
     * group values must match exactly.
     */
    const val EXTRAS = "Extras"
}
