/*
 * Marks an automatic run as either still running or done, with no failed state.
 */
package org.zalvotix.admin.app

enum class AutoPhase { RUNNING, DONE }
