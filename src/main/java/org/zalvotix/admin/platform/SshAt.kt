package org.zalvotix.admin.platform

/** Which known-hosts file an SSH call uses. */
enum class SshAt { MAIN, UNLOCK }
