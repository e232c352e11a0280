package org.zalvotix.admin.app

/** Outcome of an unlock attempt. */
enum class UnlockResult { OK, WRONG, FAILED }
