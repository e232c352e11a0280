package org.zalvotix.admin.domains

/** Result of comparing one expected record against the live DNS answer. */
enum class CheckState { OK, MISSING, DIFFERENT, UNKNOWN }
