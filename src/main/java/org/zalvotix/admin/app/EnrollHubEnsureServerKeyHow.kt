/*
 * Reports, as an SshOutcome from provesHow, how a login with the stored key's secret went.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.SshOutcome

internal suspend fun EnrollHub.ensureServerKeyHow(server: Server, item: ServerKey): SshOutcome =
    provesHow(server, SshWho.Pem(item.secret))
