package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.ssh.SshHost

/** An ssh candidate with the key, identity file and host keys found for it. */
class FoundServer(
    val candidate: SshCandidate,
    val key: FoundKey?,
    val identityFile: String?,
    val hostKeys: List<String>,
    val unlockHostKeys: List<String>,
    val addedAs: String?,
) {
    /**
     * Held in Compose state, so composables reading ticked or check recompose when they change;
     * both start unset.
     */
    var ticked by mutableStateOf(false)
    var check by mutableStateOf<QuickCheck?>(null)
    val alias get() = candidate.alias
    val host: SshHost get() = candidate.host
}
