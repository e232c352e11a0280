package org.zalvotix.admin.demo

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson

/**
 * What the demo starts with: a library of two servers at documentation addresses, no accounts and
 * the default settings, and both servers shown as reachable.
 */
object DemoData {
    private val servers = listOf(
        Server(id = "demo-web", name = "Web server", host = "203.0.113.10"),
        Server(id = "demo-backup", name = "Backup server", host = "203.0.113.20"),
    )

    /** The library the demo's storage holds, as the app saves it. */
    fun libraryJson(): String = appJson.encodeToString(Library.serializer(), Library(servers = servers))

    /** Marks the demo servers reachable, since the demo contacts none of them. */
    fun seed(c: Controller) {
        for (s in c.servers) c.reach[s.id] = Reach.ONLINE
    }
}
