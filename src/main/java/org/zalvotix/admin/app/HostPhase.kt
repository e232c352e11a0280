package org.zalvotix.admin.app

/** Where it stands, a short fact, not advice. */
enum class HostPhase { CHECKING, READY, OLD, FAILED }
