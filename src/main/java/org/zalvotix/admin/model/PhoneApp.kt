/*
 * Serializable record describing one phone app; installUrl may be omitted.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneApp(
    val app: String,
    val pkg: String,
    val name: String,
    val installUrl: String? = null,
)
