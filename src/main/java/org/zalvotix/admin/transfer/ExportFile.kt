package org.zalvotix.admin.transfer

import kotlinx.serialization.Serializable
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server

/** The portable export file. Secrets may be null. */
@Serializable
data class ExportFile(
    val format: String = "libreadmin",
    val version: Int = 1,
    val servers: List<Server>,
    val accounts: List<ProviderAccount>,
    val secrets: SealedSecrets? = null,
)
