package org.zalvotix.admin.app

/** Whether a thing on the catalog is good to add to this server, with the word shown for it. */
enum class AddState(val word: String) {
  /**
   * The NOT row shows AddItem.reason instead of its line when a reason is given.
   */
  FIT("Good fit"),
  ADDED("Installed"),
  NOT("Not for this server"),
}
