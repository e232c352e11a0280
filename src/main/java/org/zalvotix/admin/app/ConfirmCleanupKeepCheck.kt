package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

/** Before the cleanup, confirm the login we keep still works. */
suspend fun confirmCleanupKeepCheck(hub: BankHub, server: Server, keep: SshWho): Boolean =
    hub.proves(server, keep)
