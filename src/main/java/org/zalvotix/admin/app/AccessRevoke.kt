package org.zalvotix.admin.app

/** What taking a device off a VPN did. */
enum class AccessRevoke {
  DONE,
  GONE,
  KEPT,
  UNREACHABLE,
  NO_KEY,
  FAILED,
}
