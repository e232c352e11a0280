package org.zalvotix.admin.ui

/** A sweep band's shape: a closed ring or an open one with both ends dropped. */
enum class RingKind { TUNNEL, PORTAL }
