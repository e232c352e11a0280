package org.zalvotix.admin.model

import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** One command in the rescue system, run over SSH as [who]. */
internal suspend fun Wizard.rescueShell(
    at: SshTo.Address,
    who: SshWho,
    cmd: String,
    timeoutMs: Int
): RunResult = c.ssh.run(SshCall(to = at, who = who, command = cmd, timeoutMs = timeoutMs))
