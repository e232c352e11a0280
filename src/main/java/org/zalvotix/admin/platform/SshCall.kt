package org.zalvotix.admin.platform

/** One ssh invocation. */
class SshCall(
    val to: SshTo,
    val who: SshWho = SshWho.Login,
    val command: String,
    val stdin: String? = null,
    val timeoutMs: Int = 20_000,
    val pty: Boolean = false,
)
