package org.zalvotix.admin.app

/** The server's capabilities, as the can-host check reported them. */
class HostServer(
    val ramMb: Long,
    val ramFreeMb: Long,
    val swapMb: Long,
    val diskFreeGb: Long,
    val cpus: Int,
    val arch: String,
    val virt: String,
    val fuse: Boolean,
    val tun: Boolean,
    val ipv6: Boolean
)
