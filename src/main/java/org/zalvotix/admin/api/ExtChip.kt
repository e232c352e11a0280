package org.zalvotix.admin.api

/**
 * A chip in the status bar with a text and a tone, optionally linked
 * to a tab (null = no tab).
 */
class ExtChip(

    val text: String,
    val tone: ExtTone = ExtTone.INFO,
    val tab: String? = null,
)
