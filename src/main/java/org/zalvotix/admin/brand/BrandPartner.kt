package org.zalvotix.admin.brand

/** One first-party partner app with its own signing certificate. */
public data class BrandPartner(
    val id: String,
    val pkg: String,
    val title: String,
    val certs: Set<String>,
)
