package org.zalvotix.admin.provider

/**
 * A provider's free-credit offer: its text, when it was last checked and
 * where to read about it.
 */
class FreeCredit(
    val text: String,
    /** When [text] was last checked. */
    val checked: String,
    val url: String,
)
