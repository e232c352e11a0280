package org.zalvotix.vault.core

/** Reserved field names that the app gives a meaning of its own. */
object SysField {
    /**
     * All reserved names share the lv- prefix, like those in MODELLED.
     */
    const val STATUS = "lv-status"
    const val GROUP = "lv-group"
    const val WAS = "lv-was"
    const val REF = "lv-ref"
    const val TIDY = "lv-tidy"

    /** Reserved names that are modelled as fields of their own. */
    val MODELLED = setOf("lv-kind", "lv-account", "lv-uri", "lv-user", "lv-notes")
}
