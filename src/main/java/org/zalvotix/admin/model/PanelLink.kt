/*
 * Serializable pair of a label and a URL string.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class PanelLink(val label: String, val url: String)
