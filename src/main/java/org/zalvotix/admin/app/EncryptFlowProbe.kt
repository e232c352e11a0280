/*
 * Runs a fixed echo over SSH so the caller can look for the marker in the output.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// Step of Wizard.encryptFlow: checks that the SSH login works.
internal class EncryptFlowProbe(
    val _wiz: Wizard,
    val at: SshTo.Address,
    val _who: SshWho.Key,
) {
    /**
     * The caller judges success from the RunResult; the 25-second limit is the same as the
     * device-count step's.
     */
    suspend operator fun invoke(): RunResult = _wiz.c.ssh.run(SshCall(to = at, who = _who, command = "echo LIBREADMIN_OK", timeoutMs = 25_000))
}
