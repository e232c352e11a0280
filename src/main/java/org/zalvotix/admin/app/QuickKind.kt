package org.zalvotix.admin.app

/** What the short action sheet can do to one server. */
enum class QuickKind { RESTART, SHUTDOWN, OVH_RESTART, OVH_OFF, OVH_RESCUE_ON, OVH_RESCUE_OFF }
