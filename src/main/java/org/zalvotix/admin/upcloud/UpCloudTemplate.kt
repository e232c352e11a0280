/*
 * Immutable value naming one template by uuid and title, with nullable type and state.
 */
package org.zalvotix.admin.upcloud

data class UpCloudTemplate(
    val uuid: String,
    val title: String,
    val type: String?,
    val state: String?,
)
