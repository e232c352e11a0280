package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

/** After the dedupe, re-prove that the kept login still connects. */
suspend fun dedupeKeyCheck(hub: BankHub, server: Server, keep: SshWho): Boolean =
    hub.proves(server, keep)
