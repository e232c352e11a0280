/*
 * Checks through proves whether the new key's private PEM can log in.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.NewSshKey

internal suspend fun EnrollHub.ensureServerKeyProves(server: Server, k: NewSshKey): Boolean =
    proves(server, SshWho.Pem(k.privatePem))
