package org.zalvotix.admin.app

import org.zalvotix.admin.status.SshOutcome

/**
 * The result of one login diagnosis: whether the SSH and unlock ports were
 * open, how the SSH attempt went, and when it was taken.
 */
class Diagnosis(
    val sshOpen: Boolean?,
    val unlockOpen: Boolean?,
    val ssh: SshOutcome?,
    val at: Long,
)
