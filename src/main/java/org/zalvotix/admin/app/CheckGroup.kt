package org.zalvotix.admin.app

/** A titled group of [CheckItem]s, with an optional [soon] note. */
class CheckGroup(val id: String, val title: String, val items: List<CheckItem> = emptyList(), val soon: String? = null)
