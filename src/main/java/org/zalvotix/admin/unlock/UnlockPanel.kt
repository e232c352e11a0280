package org.zalvotix.admin.unlock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state for one host's unlock modal.
 */
class UnlockPanel(val serverId: String) {
    /**
     * Starts at ASK, so a freshly opened panel can submit straight away.
     */
    var phase: UnlockPhase by mutableStateOf(UnlockPhase.ASK)
    /** Status line. */
    var message by mutableStateOf("")
    /** Whether the credential should be remembered; off by default. */
    var remember by mutableStateOf(false)
    /** Fingerprint(s) of a newly seen host key, for the user to verify out of band. */
    var fingerprints: List<String> by mutableStateOf(emptyList())

    /** Host key awaiting acceptance. */
    var keyLines: String = ""

    /** Set when the user dismisses the modal mid-wait. */
    @Volatile var closed = false

    /** True while an attempt is in progress. */
    val working get() = phase == UnlockPhase.CONNECTING || phase == UnlockPhase.CHECKING ||
        phase == UnlockPhase.STARTING

    /**
     * Not while a host key awaits a decision, an attempt is running, or the host is online.
     */
    val canSubmit get() = phase == UnlockPhase.ASK || phase == UnlockPhase.WRONG ||
        phase == UnlockPhase.FAILED
}
