package org.zalvotix.vault.core

/** The states of a password change on one server. Each server is
 * changed individually, and a failed or unreachable one does not
 * hold up the rest. */
enum class ChangeState { PENDING, CHANGING, CHANGED, WAITING, FAILED }
