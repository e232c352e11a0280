package org.zalvotix.admin.app

/** What the box's sshd and firewall look like. */
class SshFacts(
    val ufw: Boolean,
    val port: Int,
    val publicRules: List<String>,
    val vpnRule: Boolean,
    val publicTo: List<String> = emptyList(),
)
