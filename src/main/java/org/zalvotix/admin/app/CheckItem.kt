package org.zalvotix.admin.app

/** One check row: its state, an optional action and supporting facts. */
class CheckItem(
  val id: String,
  val title: String,        // human-readable
  val detail: String,
  val state: ItemState,
  val action: CheckAction? = null,
  val facts: List<Fact> = emptyList(),
)
