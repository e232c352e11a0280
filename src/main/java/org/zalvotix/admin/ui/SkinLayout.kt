/*
 * Holds the layout chosen for four UI parts as strings. VALUES lists each key's options in
 * insertion order, and each field defaults to the first option listed for it.
 */
package org.zalvotix.admin.ui

data class SkinLayout(
    val nav: String = "side",
    val dashboard: String = "list",
    val pageHeader: String = "plain",
    val serverPage: String = "list",
) {
    companion object {
        val VALUES = linkedMapOf(
            "nav" to listOf("side", "top"),
            "dashboard" to listOf("list", "grid"),
            "pageHeader" to listOf("plain", "hero"),
            "serverPage" to listOf("list", "cards"),
        )
    }
}
