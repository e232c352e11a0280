package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/** Saved workspace tabs file. */
@Serializable
internal data class SavedTabs(val tabs: List<SavedTab> = emptyList())
