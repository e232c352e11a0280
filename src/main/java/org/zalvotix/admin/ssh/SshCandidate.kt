package org.zalvotix.admin.ssh

/**
 * One candidate ssh target. [alias] is what the UI labels; [host] is the connect
 * target; [unlock] is the unlock endpoint, null when none.
 */
data class SshCandidate(val alias: String, val host: SshHost, val unlock: SshHost?)
