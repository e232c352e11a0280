package org.zalvotix.admin.ui

/**
 * Both fields are fixed at construction.
 */
internal class SshKeyView(val offer: Boolean, val rowTitles: List<String>)
