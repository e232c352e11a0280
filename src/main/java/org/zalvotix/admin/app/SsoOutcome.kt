package org.zalvotix.admin.app

/** How a single sign-on attempt ended. */
enum class SsoOutcome { SIGNED_IN, SECOND_FACTOR, NO_AUTHELIA, FAILED }
