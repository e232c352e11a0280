package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Resposta com a lista de máquinas: o status e o corpo em texto.
 */
@Serializable
data class MachinesReply(
    val status: Int = 0,
    val body: String = ""
)
