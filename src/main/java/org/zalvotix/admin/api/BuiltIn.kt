package org.zalvotix.admin.api

/**
 * The ids of everything the app ships built in.
 */
object BuiltIn {

    /** Built-in server-screen tabs. */
    val serverTabs: List<String> = listOf(
        "overview", "health", "people", "setup", "add", "domains",
        "keys", "costs", "hosting", "logins", "safety", "backups", "dashboards",
    )

    /** Settings rows. */
    val settingsRows: List<String> = listOf(
        "providers", "webaddresses", "unlinked", "checks", "foundation",
        "networks", "notifications", "updates", "applogins", "appearance",
        "permissions", "backup", "ssh", "opens", "about",
    )

    /** Side entries. */
    val sideEntries: List<String> = listOf("notifications", "networks", "settings")

    /** The whole lot, for membership checks. */
    val ids: Set<String> = (serverTabs + settingsRows + sideEntries).toSet()
}
