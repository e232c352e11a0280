package org.zalvotix.admin.provider

/** One size the provider offers, with its monthly price when known. */
class ResizeOption(
    val code: String,
    val name: String,
    val specs: String,
    val monthly: Double?,
    val currency: String?,
    /** True for the size the server is on today. */
    val current: Boolean = false,
)
