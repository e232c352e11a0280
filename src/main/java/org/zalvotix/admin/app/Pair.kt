package org.zalvotix.admin.app

/**
 * What a paired server lets this phone do, from the server's section names. Unknown sections are
 * skipped.
 */
internal fun pairedCan(sections: List<String>, max: Int = 4): List<String> {
    val can = mapOf(
        "apps" to "Open its apps",
        "files" to "Browse its files",
        "vpn" to "Join its private network",
        "terminal" to "Open a terminal on it",
        "people" to "Look after who can sign in",
        "backups" to "Check its backups",
        "domains" to "Manage its domains",
        "notifications" to "Get its alerts",
        "unlock" to "Unlock its disk",
    )
    // Unknown names drop out, then duplicates, before the cap. E.g. ["files", "x", "files", "vpn"]
    // with max 2 gives files and private network. No match gives the fallback line.
    return sections.mapNotNull { can[it] }.distinct().take(max)
        .ifEmpty { listOf("See what the server gives you") }
}

/** What this phone can do with a server in basic mode. */
internal fun basicCan(): List<String> = listOf(
    "See its health and security",
    "Look after its SSH keys",
    "See who has access",
    "Keep its keys in LibreVault",
)
