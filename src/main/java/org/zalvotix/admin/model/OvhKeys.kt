/*
 * Serializable key set whose endpoint defaults to empty when absent from input.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property secret is stored under serialized key as.
 */
@Serializable
data class OvhKeys(val ak: String, @SerialName("as") val secret: String, val ck: String, val endpoint: String = "")
