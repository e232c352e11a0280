/*
 * Lists renewal results, from none through done to failed rollback.
 */
package org.zalvotix.admin.app

enum class RenewOutcome { NONE, DONE, DONE_OLD_REMAINS, ROLLED_BACK, ROLLBACK_FAILED }
