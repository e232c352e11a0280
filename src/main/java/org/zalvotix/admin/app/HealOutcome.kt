/*
 * Three results a heal can end with: network, repaired or pair again.
 */
package org.zalvotix.admin.app

enum class HealOutcome { NETWORK, REPAIRED, PAIR_AGAIN }
