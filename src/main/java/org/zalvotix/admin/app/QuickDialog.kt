package org.zalvotix.admin.app

/**
 * An action on hold, waiting for the Yes tap. It remembers the server's
 * id, not a reference to the server.
 */
class QuickDialog(
    val kind: QuickKind,
    val serverId: String,
)
