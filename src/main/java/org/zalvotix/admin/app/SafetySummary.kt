package org.zalvotix.admin.app

/**
 * The tally of the Safety board: how far the checking has gone and how many
 * rows need a look.
 */
class SafetySummary(val rows: List<SafetyRow>) {
  val total: Int get() = rows.size
  /**
   * Allowed rows count as checked even if never looked at, so allChecked can hold without every
   * check run.
   */
  val checked: Int get() = rows.count { it.checked || it.allowed }
  val toLookAt: Int get() = rows.count { it.toLookAt }
  val allChecked: Boolean get() = checked == total

  /** Text and whether all is clear; only while every row is checked. */
  val chip: Pair<String, Boolean>? get() = when {
    // An empty board gives no chip rather than a pass.
    total == 0 || !allChecked -> null
    toLookAt == 0 -> "Checks passed" to true
    toLookAt == 1 -> "1 issue" to false
    else -> "$toLookAt issues" to false
  }

  /** One line on what was checked and what was found. */
  val line: String get() = when {
    total == 0 -> "Nothing to check yet"
    !allChecked -> "$checked of $total checked" +
      if (toLookAt > 0) " · $toLookAt to look at" else " · all fine so far"
    toLookAt == 0 -> "All checks passed"
    toLookAt == 1 -> "1 issue"
    else -> "$toLookAt issues"
  }
}
