package org.zalvotix.admin.platform

/** Lets the user hand the app one text file through the system's own picker. */
interface TextPicker {
    /** Whether a picker is available on this device. */
    val available: Boolean

    /** [then] gets the file's [name] and its [text]. */
    fun pick(then: (name: String, text: String) -> Unit)
}
