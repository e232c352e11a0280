package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.openPanelTask(s: Server, clean: String, via: String) {
    // Example: "/status#top" opens "/status", and "#top" alone opens "/".
    val path = clean.substringBefore('#').ifEmpty { "/" } // drop the fragment; an empty path means the root
    backupPanel.open(s, path, via)
}
