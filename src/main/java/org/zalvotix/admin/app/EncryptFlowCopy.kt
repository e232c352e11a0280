/*
 * Pushes two text files to the server in one SSH upload call and returns that call's RunResult to
 * the wizard.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.SshWho

// Step of Wizard.encryptFlow: uploads the encryption script and the public key line.
internal class EncryptFlowCopy(
    val _wiz: Wizard,
    val at: SshTo.Address,
    val _who: SshWho.Key,
    val script: kotlin.String,
    val k: KeyChoice,
) {
    /**
     * No remote command is given and the limit is 60 seconds; the key file gets " libreadmin" and
     * a newline after k.line, so a line X is sent as "X libreadmin\n".
     */
    suspend operator fun invoke(): RunResult = _wiz.c.ssh.upload(
        SshCall(
            to = at,
            who = _who,
            command = "",
            timeoutMs = 60_000
        ),
        listOf(
            SshUpload("encrypt_server.sh", script),
            SshUpload("libreadmin-key.pub", k.line + " libreadmin\n"),
        )
    )
}
