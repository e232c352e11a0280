package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// Step of Wizard.encryptFlow: counts LUKS-encrypted block devices on the server.
internal class EncryptFlowLook(
    val _wiz: Wizard,
    val at: SshTo.Address,
    val _who: SshWho.Key,
) {
    /**
     * grep -c prints 0 yet exits 1 when nothing matches, so nonzero exit alone isn't failure.
     */
    suspend operator fun invoke(): RunResult = _wiz.c.ssh.run(SshCall(at, _who, "lsblk -n -o FSTYPE | grep -c crypto_LUKS", timeoutMs = 25_000))
}
