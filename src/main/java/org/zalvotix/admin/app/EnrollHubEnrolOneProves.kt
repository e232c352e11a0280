/*
 * Checks whether the given identity can log in, by delegating to proves.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

internal suspend fun EnrollHub.enrolOneProves(server: Server, mine: SshWho): Boolean = proves(server, mine)
