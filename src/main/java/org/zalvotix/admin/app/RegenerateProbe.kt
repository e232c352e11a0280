package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.NewSshKey

/** Re-probe the server with the new key. */
suspend fun regenerateProbe(hub: BankHub, server: Server, newKey: NewSshKey): Boolean =
    hub.proves(server, SshWho.Pem(newKey.privatePem))
