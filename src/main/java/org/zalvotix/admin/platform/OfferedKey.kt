package org.zalvotix.admin.platform

/** One public key offered to the fleet. [line] is the public key line,
 *  [file] its `.pub` path if any, and [fromAgent] marks a key that came
 *  from ssh-agent. */
class OfferedKey(
    val label: String,
    val line: String,
    val file: String?,
    val fromAgent: Boolean,
)
