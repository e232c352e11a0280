/*
 * Three results of a repair: mended, pair again or no way.
 */
package org.zalvotix.admin.app

enum class HealRepair { MENDED, PAIR_AGAIN, NO_WAY }
