package org.zalvotix.admin.platform

/** One piece of text storage. */
interface Storage {
    /** Where the text is kept. */
    val location: String
    /**
     * Returns the text kept at [location].
     */
    fun load(): String?
    /**
     * Stores [text] at [location].
     */
    fun save(text: String)
}
