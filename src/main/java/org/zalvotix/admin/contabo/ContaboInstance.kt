package org.zalvotix.admin.contabo

/* A Contabo VPS instance. */
data class ContaboInstance(
    val id: String, val name: String, val displayName: String,
    val status: String, val ip: String?, val productId: String,
    val productName: String?,
    val cpu: Int?, val ramGb: Int?, val diskGb: Int?,
    val regionName: String?, val region: String?,
    val cancelDate: String?, val error: String?
)
