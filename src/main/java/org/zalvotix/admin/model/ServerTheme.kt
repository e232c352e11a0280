package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Theme sent by the server. `id` names the theme; `accent` and
 * `background` are optional overrides (null = no override).
 */
@Serializable
data class ServerTheme(
    val id: String,
    val accent: String? = null,
    val background: String? = null,
)
