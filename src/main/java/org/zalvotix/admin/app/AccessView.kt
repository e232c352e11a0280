package org.zalvotix.admin.app

/**
 * Access, at the surface: where the install can be reached from ([read],
 * null until it has been read) and the setup window a brand-new device
 * would use ([window], null once it is shut).
 */
class AccessView(
  val read: AccessRead?,
  val busy: Boolean = false,
  val message: String = "",
  val bad: Boolean = false,
  /** Null once the setup window is shut. */
  val window: SetupWindow? = null,
)
