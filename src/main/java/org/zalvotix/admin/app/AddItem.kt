package org.zalvotix.admin.app

/** One thing on a server's catalog. */
class AddItem(
  val id: String,
  val title: String,
  val line: String,
  val state: AddState,
  /** The words shown when a thing is NOT. */
  val reason: String?,
  val go: () -> Unit,
) {
  /** What the row shows under its title: the reason when NOT and there is one, else the line. */
  val shown: String get() = if (state == AddState.NOT && reason != null) reason else line
}
