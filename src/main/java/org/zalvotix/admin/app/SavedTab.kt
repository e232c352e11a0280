package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/**
 * One saved workspace tab: url + title, plus optional [serverId], [path] and [owner]. Every field
 * has a default, so saved entries that leave some of them out still parse.
 */
@Serializable
internal data class SavedTab(
    val url: String = "", val title: String = "",
    val serverId: String? = null, val path: String? = null, val owner: String? = null,
)
