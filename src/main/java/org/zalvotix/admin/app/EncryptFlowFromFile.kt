/*
 * Runs one remote command that prints a fixed JSON file under /root and returns its RunResult.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// Step of Wizard.encryptFlow: reads the summary the server script left behind.
internal class EncryptFlowFromFile(
    val _wiz: Wizard,
    val at: SshTo.Address,
    val _who: SshWho.Key,
) {
    /**
     * Parsing the JSON is left to the caller; this step only sets a 20-second limit on the read.
     */
    suspend operator fun invoke(): RunResult = _wiz.c.ssh.run(
        SshCall(
            to = at,
            who = _who,
            command = "cat /root/libreadmin-summary.json",
            timeoutMs = 20_000
        )
    )
}
