package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Plan

/** Plans ordered by monthly price, cheapest first. */
internal fun cheapestFirst(plans: List<Plan>): List<Plan> = plans.sortedBy { it.monthly }
